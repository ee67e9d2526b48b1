// Stand-in for MineColonies' colony permissions: the owner and each player's rank. A plain class
// here, so that the host can make one; a player without a rank has none (null).
package com.minecolonies.api.colony.permissions;

import net.minecraft.world.entity.player.Player;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class IPermissions {
    private final UUID owner;
    private final String ownerName;
    private final Map<UUID, Rank> ranks = new ConcurrentHashMap<>();

    public IPermissions(UUID owner, String ownerName) {
        this.owner = owner;
        this.ownerName = ownerName;
    }

    public UUID getOwner() {
        return owner;
    }

    public String getOwnerName() {
        return ownerName;
    }

    public Rank getRank(Player player) {
        return getRank(player.getUUID());
    }

    public Rank getRank(UUID player) {
        return ranks.get(player);
    }

    /** Host side: gives a player a rank. */
    public void setPlayerRank(UUID player, Rank rank) {
        ranks.put(player, rank);
    }
}
