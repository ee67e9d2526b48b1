// Stand-in for the start or end of a citizen's conversation; playerId is null when no player
// takes part.
package me.sshcrack.mc_talking.api.conversation;

import com.minecolonies.api.entity.citizen.AbstractEntityCitizen;

import java.util.UUID;

public record ConversationLifecycleEvent(ConversationKind kind, AbstractEntityCitizen citizen, UUID playerId, Phase phase) {
    public enum Phase { STARTED, ENDED }
}
