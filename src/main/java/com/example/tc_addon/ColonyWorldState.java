/*
 * Keeps per-world colony data on the server: one slowly advancing folklore story per colony,
 * player–citizen affinity scores and mood-change limits, all stored as JSON under the world's data
 * folder. Server start loads the file and server stop resets everything, while login and logout
 * events keep a UUID-to-name table that spoken names depend on. The public methods that read or
 * change the data or the file path are synchronized on the class, and each change is written out
 * through save(). When loading fails, the file path stays null, so story, affinity and mood calls
 * return null or false and nothing is written.
 */
package com.example.tc_addon;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadLocalRandom;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.storage.LevelResource;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;

public final class ColonyWorldState {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final String COMMITTEE = "committee";
    private static final String SPIRITS = "spirits";
    private static final String SIMULATION = "simulation_theory";

    /**
     * Each story has chapter rows of {title, description}; storyFor's stage index from 0 to 3
     * selects the row, so every table needs at least four rows.
     */
    private static final String[][] COMMITTEE_STAGES = {
            {"Local whispers", "A few citizens hint at a harmless but secretive civic committee. Nobody can say for sure if it is a real organization or a joke."},
            {"Contradictory accounts", "People disagree about invitations, meetings and votes. Some deny any knowledge; a few claim they received strange invitations."},
            {"Taking sides", "Some citizens quietly approve of the supposed committee, others distrust it. Rumors disagree about its purpose and members, without proving anything."},
            {"An unresolved tradition", "The committee is established local folklore. Different citizens hold stable, conflicting beliefs and react to old rumors, but no one reveals a definitive truth."}
    };

    private static final String[][] SPIRIT_STAGES = {
            {"First whispers", "Some townsfolk describe faint footsteps, a familiar whistle or a glimpse of someone just beyond the lantern light. Each incident has a possible ordinary explanation."},
            {"More witnesses", "Accounts of strange sounds and fleeting figures multiply. Some citizens think of departed family fondly; others dismiss stories as tired minds and shadows."},
            {"Personal stories", "A few citizens speak of eerie but deeply personal experiences. Believers, skeptics and worried friends compare conflicting details, with no proof of spirits."},
            {"Living with uncertainty", "The colony has its own quiet customs and competing views around these reports. Comfort, fear and skepticism coexist. The cause remains forever uncertain."}
    };

    private static final String[][] SIMULATION_STAGES = {
            {"A sense of repetition", "Some citizens notice familiar coincidences, days that feel alike, or odd gaps in memory. They have no special knowledge of the cause."},
            {"Uncomfortable patterns", "One or two curious citizens wonder why certain routines repeat so precisely. Others explain it as habit, exhaustion, or coincidence."},
            {"Private questions", "A small group quietly questions whether the world follows rules they cannot perceive. Their examples are contradictory and inconclusive; they do not know the answer."},
            {"Unresolved unease", "The idea becomes a subtle local philosophical disagreement. Some suspect something about existence is strange, some dismiss it, and nobody ever figures it out."}
    };

    /**
     * A concurrent map because the login and logout handlers and the name lookups run without the
     * class lock.
     */
    private static final Map<UUID, String> ONLINE_PLAYER_NAMES = new ConcurrentHashMap<>();

    @SubscribeEvent
    public static synchronized void onServerStarted(ServerStartedEvent event) {
        MinecraftServer server = event.getServer();
        activeServer = server;
        // Clearing here and again on stop keeps names and roles from one server session out of the
        // next.
        ONLINE_PLAYER_NAMES.clear();
        ColonyDialogueRoles.clear();
        file = server.getWorldPath(LevelResource.ROOT).resolve("data")
                .resolve("colony_personalities").resolve("colony_state.json");
        data = new Data();
        if (Files.exists(file)) {
            try {
                Data read = GSON.fromJson(Files.readString(file, StandardCharsets.UTF_8), Data.class);
                if (read != null) data = read;
            } catch(Exception ex) {
                ExampleAddon.LOGGER.error(
                        "[CPE v0.4.3] World state couldn't be loaded; data was NOT overwritten", ex);
                // Without a file path nothing is saved, so the unreadable file stays untouched
                file = null;
            }
        }
        // Gson writes a JSON null straight into a map field, so ensureMaps replaces such nulls
        // with empty maps before any get or put.
        ensureMaps();
        ExampleAddon.LOGGER.info(
                "[CPE v0.4.3] World state ready, stored stories={}",
                data.colonyStories.size());
    }

    @SubscribeEvent
    public static synchronized void onServerStopped(ServerStoppedEvent event) {
        // With file cleared, every persisting method does nothing until the next server start.
        file = null;
        activeServer = null;
        ONLINE_PLAYER_NAMES.clear();
        ColonyDialogueRoles.clear();
        data = new Data();
    }

    @SubscribeEvent
    public static void playerLoggedIn(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            ONLINE_PLAYER_NAMES.put(player.getUUID(), player.getGameProfile().getName());
        }
    }

    @SubscribeEvent
    public static void playerLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            ONLINE_PLAYER_NAMES.remove(player.getUUID());
        }
    }

    public static String onlinePlayerName(UUID playerId) {
        return ONLINE_PLAYER_NAMES.get(playerId);
    }

    public static boolean isPlayerNameOnline(String name) {
        return name != null && ONLINE_PLAYER_NAMES.values().stream().anyMatch(name::equalsIgnoreCase);
    }

    /**
     * Gson-serialized state whose keys are strings built from ids: colony id for stories,
     * 'player:citizen' for affinity with ':day' added for daily counters, and citizen UUID plus
     * optional ':day' for mood limits.
     */
    public static final class Data {
        public Map<String, String> colonyStories = new HashMap<>();
        public Map<String, Long> colonyStoryStartDays = new HashMap<>();
        public Map<String, Integer> affinities = new HashMap<>();
        public Map<String, Integer> affinityDailyUses = new HashMap<>();
        public Map<String, Integer> happinessDailyUses = new HashMap<>();
        public Map<String, Long> nextMoodAllowedTick = new HashMap<>();
    }

    private static volatile MinecraftServer activeServer;
    private static Path file;
    private static Data data = new Data();

    private ColonyWorldState() {}

    private static void ensureMaps() {
        if (data.colonyStories == null) data.colonyStories = new HashMap<>();
        if (data.colonyStoryStartDays == null) data.colonyStoryStartDays = new HashMap<>();
        if (data.affinities == null) data.affinities = new HashMap<>();
        if (data.affinityDailyUses == null) data.affinityDailyUses = new HashMap<>();
        if (data.happinessDailyUses == null) data.happinessDailyUses = new HashMap<>();
        if (data.nextMoodAllowedTick == null) data.nextMoodAllowedTick = new HashMap<>();
    }

    public record StorySnapshot(String id, int stage, String guidance) {}

    public static synchronized StorySnapshot storyFor(
            int colonyId, double committeeWeight, double spiritsWeight,
            double strangePatternsWeight, int daysPerStage, UUID citizenId) {
        // Returns null when no file is loaded or the colony id is negative.
        if (file == null || colonyId < 0) return null;
        String key = Integer.toString(colonyId);
        long today = currentDay();
        String story = data.colonyStories.get(key);
        boolean changed = false;
        // A stored id that is not one of the three known stories is replaced through
        // chooseAlternative with spirits or simulation; a missing one gets a weighted draw over
        // all three.
        if(!isCurrentStory(story)) {
            if(story == null) {
                story = chooseWeighted(committeeWeight, spiritsWeight, strangePatternsWeight);
                ExampleAddon.LOGGER.info(
                        "[CPE v0.4.3] Colony {} assigned mystery '{}'", colonyId, story);
            } else {
                String previous = story;
                story = chooseAlternative(spiritsWeight, strangePatternsWeight);
                ExampleAddon.LOGGER.info(
                        "[CPE v0.4.3] Colony {} migrated old mystery '{}' -> '{}'",
                        colonyId, previous, story);
            }
            data.colonyStories.put(key, story);
            changed = true;
        }
        // The start day is set only once and kept when a story is replaced, so the replacement
        // continues at the same chapter.
        if(!data.colonyStoryStartDays.containsKey(key)) {
            data.colonyStoryStartDays.put(key, today);
            changed = true;
        }
        if(changed) save();

        long start = data.colonyStoryStartDays.get(key);
        // Clamped at zero in case the world's day count is now below the stored start day.
        long elapsed = Math.max(0, today - start);
        // Whole elapsed days divided by daysPerStage, capped at 3, with 0 counted as 1: at 5 days
        // per stage and 12 elapsed, 12/5 gives index 2, and the snapshot reports stage 3 because
        // it counts from 1.
        int stage = (int) Math.min(3, elapsed / Math.max(1, daysPerStage));
        String guidance = buildGuidance(story, stage, citizenId);
        return new StorySnapshot(story, stage + 1, guidance);
    }

    private static boolean isCurrentStory(String story) {
        return COMMITTEE.equals(story) || SPIRITS.equals(story) || SIMULATION.equals(story);
    }

    private static String chooseWeighted(double committee, double spirits, double strange) {
        double total = committee + spirits + strange;
        // Weights are laid end to end on [0, total): with 1, 2 and 1, a draw of 0.5 gives
        // committee, 2.0 spirits and 3.5 simulation; weights that sum to zero or less fall back to
        // committee.
        if (total <= 0.0) return COMMITTEE;
        double draw = ThreadLocalRandom.current().nextDouble(total);
        return draw < committee ? COMMITTEE : draw < committee + spirits ? SPIRITS : SIMULATION;
    }

    private static String chooseAlternative(double spirits, double strange) {
        double total = spirits + strange;
        // Committee comes out here only when the two remaining weights sum to zero or less.
        if (total <= 0.0) return COMMITTEE;
        return ThreadLocalRandom.current().nextDouble(total) < spirits ? SPIRITS : SIMULATION;
    }

    private static long currentDay() {
        MinecraftServer server = activeServer;
        // The day number is day time divided by 24000 ticks, so 50000 gives day 2; with no server
        // running it is 0.
        return server == null ? 0L : Math.max(0L, server.overworld().getDayTime() / 24_000L);
    }

    private static String buildGuidance(String story, int stage, UUID citizenId) {
        String[][] stages = switch (story) {
            case COMMITTEE -> COMMITTEE_STAGES;
            case SPIRITS -> SPIRIT_STAGES;
            default -> SIMULATION_STAGES;
        };
        String legend = switch (story) {
            case COMMITTEE -> "Local legend: there may be a secret civic committee, but its nature is never confirmed. ";
            case SPIRITS -> "Local legend: some citizens believe unexplained experiences may involve departed spirits. It is never confirmed whether spirits exist. ";
            default -> "Local philosophical rumor: something about the world's familiar routines can feel strangely off. These people are ordinary citizens, not enlightened observers. ";
        };
        // Hashing the citizen id together with the story gives each citizen a fixed one of five
        // attitudes per story, so repeated prompts stay consistent; floorMod keeps negative hash
        // codes within 0 to 4.
        String perspective = switch (Math.floorMod((citizenId + ":" + story).hashCode(), 5)) {
            case 0 -> "You are skeptical and prefer mundane explanations.";
            case 1 -> "You are privately intrigued, but you have no proof.";
            case 2 -> "You are undecided and ask gentle questions.";
            case 3 -> "You treat the rumor with wry humor, not certainty.";
            default -> "You rarely discuss the rumor, but might share a cautious impression.";
        };
        return legend + "Current chapter: " + stages[stage][0] + ". " + stages[stage][1] + " "
                + perspective + " Express everything as uncertain hearsay, not as a factual event. "
                + "There is no final reveal, discovery, proof, quest resolution or escalation to certainty. "
                + "Never break the fourth wall or refer to Minecraft, video games, players, NPCs, AI, programming, code, scripts, servers, simulations, or a digital world. "
                + "Do not present this world's underlying nature as known. Only mention this folklore when contextually appropriate, and never in every conversation.";
    }

    public static synchronized int affinity(UUID player, UUID citizen) {
        return data.affinities.getOrDefault(player + ":" + citizen, 0);
    }

    public static synchronized Integer adjustAffinity(
            UUID player, UUID citizen, int delta, long gameTime, int dailyLimit) {
        // A null return means nothing changed, either because no file is loaded or because the
        // daily limit is reached.
        if (file == null) return null;
        String relationship = player + ":" + citizen;
        // Uses are counted per relationship per game day, so the limit resets once gameTime
        // crosses a 24000-tick boundary.
        String dailyKey = relationship + ":" + (gameTime / 24_000L);
        int used = data.affinityDailyUses.getOrDefault(dailyKey, 0);
        if (used >= dailyLimit)
            return null;
        // The use is counted before clamping, so a change that cannot move a score already at 100
        // still takes a daily slot.
        data.affinityDailyUses.put(dailyKey, used + 1);
        // Keeps the score within -100 to 100: 95 plus 10 stores 100.
        int updated = Math.max(-100, Math.min(100, data.affinities.getOrDefault(relationship, 0) + delta));
        data.affinities.put(relationship, updated);
        save();
        return updated;
    }

    public static synchronized boolean canApplyMood(UUID citizen, long gameTime, int dailyLimit) {
        if (file == null)
            return false;
        String key = citizen.toString();
        String today = key + ":" + (gameTime / 24_000L);
        // Both the cooldown tick and the per-day count must allow the change; this only checks,
        // while markMoodApplied records the use without checking, so callers check first and mark
        // afterwards.
        return gameTime >= data.nextMoodAllowedTick.getOrDefault(key, 0L)
                && data.happinessDailyUses.getOrDefault(today, 0) < dailyLimit;
    }

    public static synchronized void markMoodApplied(UUID citizen, long gameTime, long cooldownTicks) {
        if (file == null)
            return;
        String key = citizen.toString();
        String today = key + ":" + (gameTime / 24_000L);
        data.happinessDailyUses.merge(today, 1, Integer::sum);
        // The next allowed tick counts from this call's gameTime: a call at 1000 with a cooldown
        // of 600 blocks changes until tick 1600.
        data.nextMoodAllowedTick.put(key, gameTime + cooldownTicks);
        save();
    }

    private static void save() {
        if (file == null) return;
        try {
            Files.createDirectories(file.getParent());
            // Writing a temp file beside the target and then moving it over the target means a
            // crash mid-write leaves the previous JSON in place; the plain move is used where the
            // file system cannot move atomically.
            Path tmp = file.resolveSibling("colony_state.json.tmp");
            Files.writeString(tmp, GSON.toJson(data), StandardCharsets.UTF_8);
            try {
                Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING,
                        StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException ex) {
                Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING);
            }
        } catch(IOException ex) {
            ExampleAddon.LOGGER.error(
                    "[CPE v0.4.3] Can't save world story/affinity data", ex);
        }
    }
}
