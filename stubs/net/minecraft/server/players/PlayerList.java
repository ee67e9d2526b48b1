// Stand-in for Minecraft's list of online players.
package net.minecraft.server.players;

import net.minecraft.server.level.ServerPlayer;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class PlayerList {
    private final Map<UUID, ServerPlayer> players = new ConcurrentHashMap<>();

    public ServerPlayer getPlayer(UUID id) {
        return players.get(id);
    }

    /** Host side: a player joins. */
    public void add(ServerPlayer player) {
        players.put(player.getUUID(), player);
    }

    /** Host side: a player leaves. */
    public void remove(ServerPlayer player) {
        players.remove(player.getUUID());
    }
}
