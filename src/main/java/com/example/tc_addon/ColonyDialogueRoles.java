/*
 * Records how a player stands in a citizen's colony when a player conversation with that citizen
 * starts, so prompt building can look the role up later. onLifecycle handles conversation events.
 * A STARTED event finds the colony, its permissions and the player's rank through reflection and
 * stores a Visit. Any other phase drops every entry for that citizen and player. forPrompt returns
 * a stored Visit when there is one, and otherwise checks ownership against a colony snapshot
 * object. The concurrent static map is the only shared state, and clear empties it.
 */
package com.example.tc_addon;

import com.minecolonies.api.entity.citizen.AbstractEntityCitizen;

import java.lang.reflect.Method;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import me.sshcrack.mc_talking.api.conversation.ConversationKind;
import me.sshcrack.mc_talking.api.conversation.ConversationLifecycleEvent;

/**
 * Captures the player's current colony relationship when a player conversation
 * with a citizen starts. Dialogue reads this snapshot instead of scanning colony data.
 */
public final class ColonyDialogueRoles {
    public enum Role { OWNER, TRUSTED, NEUTRAL, HOSTILE }

    /**
     * ownerName is the cleaned owner name, or empty when none could be read.
     */
    public record Visit(Role role, String ownerName) {}

    /**
     * Keying on colonyId as well lets one citizen and player pair hold a separate Visit per colony
     * id.
     */
    private record Key(UUID citizenId, UUID playerId, int colonyId) {}
    private static final Map<Key, Visit> VISITS = new ConcurrentHashMap<>();

    private ColonyDialogueRoles() {}

    /**
     * Role precedence: an owner UUID match comes first. Only when no owner UUID is readable, a
     * case-insensitive match of the owner name against the player's online name counts. After that
     * the rank decides: hostile checks beat owner or mayor, which beat the trusted checks, and
     * everything else stays NEUTRAL.
     */
    public static void onLifecycle(ConversationLifecycleEvent event) {
        if (event == null || event.kind() != ConversationKind.PLAYER
                || event.citizen() == null || event.playerId() == null) return;
        AbstractEntityCitizen citizen = event.citizen();
        UUID citizenId = citizen.getUUID();
        UUID playerId = event.playerId();
        // Removal ignores colonyId, so ending a conversation clears this pair's entries for every
        // colony.
        if (event.phase() != ConversationLifecycleEvent.Phase.STARTED) {
            VISITS.keySet().removeIf(k -> k.citizenId.equals(citizenId)
                    && k.playerId.equals(playerId));
            return;
        }
        Object colony = findColony(citizen);
        int colonyId = numeric(read(colony, "getID", "getId"));
        // numeric gives -1 when the colony or its id getter is missing, so nothing is stored and
        // forPrompt later takes its fallback.
        if (colonyId < 0) return;

        Object perms = read(colony, "getPermissions");
        String ownerName = cleanName(read(perms, "getOwnerName"));
        Role role = Role.NEUTRAL;
        UUID ownerId = uuid(read(perms, "getOwner", "getOwnerUUID", "getOwnerId"));
        if (ownerId != null && ownerId.equals(playerId)) {
            role = Role.OWNER;
        } else if (ownerId == null && !ownerName.isEmpty()
                && ownerName.equalsIgnoreCase(ColonyWorldState.onlinePlayerName(playerId))) {
            role = Role.OWNER;
        } else {
            Object playerList = read(read(citizen, "getServer"), "getPlayerList");
            // The rank is looked up first with the online player object, then by UUID under three
            // method names; an offline player skips the first lookup.
            Object online = callWithUuid(playerList, playerId, "getPlayer");
            Object rank = online == null ? null : callWithObject(perms, online, "getRank");
            if (rank == null) rank = callWithUuid(perms, playerId, "getRank",
                    "getRankForPlayer", "getPlayerRank");
            String rankName = cleanRank(rank);
            // Rank names are compared after cleanRank, so a rank named "Hostile" or "ENEMY" still
            // matches here.
            if (Boolean.TRUE.equals(read(rank, "isHostile"))
                    || rankName.equals("hostile") || rankName.equals("enemy")) {
                role = Role.HOSTILE;
            } else if (rankName.equals("owner") || rankName.equals("mayor")) {
                role = Role.OWNER;
            } else if (Boolean.TRUE.equals(read(rank, "isColonyManager"))
                    || rankName.equals("officer") || rankName.equals("friend")
                    || rankName.equals("ally") || rankName.equals("trusted")) {
                role = Role.TRUSTED;
            }
        }
        // put replaces any earlier Visit for the same key, so a restarted conversation reflects
        // the current rank.
        VISITS.put(new Key(citizenId, playerId, colonyId), new Visit(role, ownerName));
        if (ColonyConfig.current().debugLogging) {
            ExampleAddon.LOGGER.info("[CPE] Colony dialogue role: citizen={} colony={} player={} role={} owner={}",
                    citizenId, colonyId, playerId, role, ownerName.isEmpty() ? "unknown" : ownerName);
        }
    }

    /**
     * Null ids give NEUTRAL with an empty owner name. The fallback can only yield OWNER or
     * NEUTRAL, never TRUSTED or HOSTILE, and its result is not stored.
     */
    public static Visit forPrompt(UUID citizen, UUID player, int colony, Object colonySnapshot) {
        if (citizen == null || player == null) return new Visit(Role.NEUTRAL, "");
        Visit known = VISITS.get(new Key(citizen, player, colony));
        if (known != null) return known;
        String ownerName = cleanName(read(colonySnapshot, "ownerName", "mayorName"));
        UUID ownerId = uuid(read(colonySnapshot, "ownerId", "ownerUUID", "ownerUuid"));
        if ((ownerId != null && ownerId.equals(player))
                || (ownerId == null && !ownerName.isEmpty()
                && ownerName.equalsIgnoreCase(ColonyWorldState.onlinePlayerName(player)))) {
            return new Visit(Role.OWNER, ownerName);
        }
        return new Visit(Role.NEUTRAL, ownerName);
    }

    public static void clear() { VISITS.clear(); }

    /**
     * Tries the citizen data first, then the citizen's colony handler; gives null when neither
     * yields a colony.
     */
    private static Object findColony(AbstractEntityCitizen citizen) {
        Object citizenData = citizen.getCitizenData();
        Object colony = read(citizenData, "getColony");
        if (colony != null) return colony;
        Object handler = read(citizen, "getCitizenColonyHandler");
        return read(handler, "getColony");
    }

    /**
     * Returns the result of the first public no-argument method among names that invokes without
     * throwing, even if that result is null; exceptions move on to the next name.
     */
    private static Object read(Object obj, String... names) {
        if (obj == null) return null;
        for (String name : names) {
            try { return obj.getClass().getMethod(name).invoke(obj); }
            catch (ReflectiveOperationException | RuntimeException ignored) {}
        }
        return null;
    }

    /**
     * Matches one-parameter overloads whose parameter type accepts a UUID, such as UUID or Object;
     * the first overload that invokes without throwing wins.
     */
    private static Object callWithUuid(Object obj, UUID id, String... names) {
        if (obj == null) return null;
        for (String name : names) for (Method method : obj.getClass().getMethods()) {
            if (!method.getName().equals(name) || method.getParameterCount() != 1
                    || !method.getParameterTypes()[0].isAssignableFrom(UUID.class)) continue;
            try { return method.invoke(obj, id); }
            catch (ReflectiveOperationException | RuntimeException ignored) {}
        }
        return null;
    }

    private static Object callWithObject(Object obj, Object argument, String... names) {
        if (obj == null || argument == null) return null;
        for (String name : names) for (Method method : obj.getClass().getMethods()) {
            if (!method.getName().equals(name) || method.getParameterCount() != 1
                    || !method.getParameterTypes()[0].isInstance(argument)) continue;
            try { return method.invoke(obj, argument); }
            catch (ReflectiveOperationException | RuntimeException ignored) {}
        }
        return null;
    }

    private static int numeric(Object value) {
        return value instanceof Number n ? n.intValue() : -1;
    }

    /**
     * Accepts a UUID, a parseable UUID string, or an object whose getId, getUUID or getUuid
     * returns a UUID; anything else gives null.
     */
    private static UUID uuid(Object value) {
        if (value instanceof UUID u) return u;
        if (value instanceof String s) try { return UUID.fromString(s); }
        catch (IllegalArgumentException ignored) {}
        Object nested = read(value, "getId", "getUUID", "getUuid");
        return nested instanceof UUID u ? u : null;
    }

    private static String cleanRank(Object rank) {
        if (rank == null) return "";
        Object name = read(rank, "getName", "name");
        String value = name == null ? rank.toString() : name.toString();
        // Keeps only ASCII letters, lowercased, so "Officer_2" becomes "officer"; results longer
        // than 30 letters become empty and match no role.
        String cleaned = value.toLowerCase(Locale.ROOT).replaceAll("[^a-z]", "");
        return cleaned.length() <= 30 ? cleaned : "";
    }

    private static String cleanName(Object name) {
        if (!(name instanceof String s)) return "";
        // Control characters are removed and surrounding whitespace stripped, then the name is cut
        // to 40 characters; a 45-character name keeps its first 40.
        String cleaned = s.replaceAll("[\\p{Cntrl}]", "").strip();
        return cleaned.length() <= 40 ? cleaned : cleaned.substring(0, 40);
    }
}
