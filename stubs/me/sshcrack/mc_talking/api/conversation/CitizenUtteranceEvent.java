// Stand-in for one line said in a citizen's conversation: who spoke (the player or the citizen),
// the words and the game time.
package me.sshcrack.mc_talking.api.conversation;

import com.minecolonies.api.entity.citizen.AbstractEntityCitizen;

import java.util.UUID;

public record CitizenUtteranceEvent(ConversationKind kind, AbstractEntityCitizen citizen, UUID playerId,
                                    Speaker speaker, String text, long gameTime) {
    public enum Speaker { PLAYER, CITIZEN }
}
