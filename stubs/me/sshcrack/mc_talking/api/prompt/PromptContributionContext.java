// Stand-in for what Talking Colonists tells a prompt contributor about one turn: the prompt's
// target, the session and a view of the citizen, the player and the colony.
package me.sshcrack.mc_talking.api.prompt;

import java.util.UUID;

public record PromptContributionContext(PromptTarget target, Session session, View view) {
    public record Session(boolean isControlledTurn) {
    }

    /** playerId is null when no player takes part. */
    public record View(UUID citizenId, UUID playerId, Colony colony) {
    }

    /** ownerName and ownerId may be null when the owner is unknown. */
    public record Colony(int id, String ownerName, UUID ownerId) {
    }
}
