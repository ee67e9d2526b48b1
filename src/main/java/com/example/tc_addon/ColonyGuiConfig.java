/*
 * Builds a NeoForge config spec that mirrors the addon's main settings in a separate TOML file and
 * uses the values ColonyConfig loaded as its defaults. The static block defines every entry once,
 * when the class loads. register attaches the spec to the mod container as a COMMON config. Until
 * then, every accessor returns the raw data or a fixed fallback. effective lays the spec's current
 * values over a copy of the raw settings and turns 0 to 100 percents back into fractions. Reads
 * that throw IllegalStateException before the file is loaded fall back the same way.
 */
package com.example.tc_addon;

import java.util.ArrayList;
import java.util.List;

import net.neoforged.fml.ModContainer;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.common.ModConfigSpec;

public final class ColonyGuiConfig {
    public static final ModConfigSpec SPEC;
    private static final ModConfigSpec.BooleanValue ENABLED, PERSONALITIES, DEBUG;
    private static final ModConfigSpec.BooleanValue AMBIENT_ENABLED;
    private static final ModConfigSpec.IntValue AMBIENT_PERCENT;
    private static final ModConfigSpec.IntValue DIRECT_PRACTICAL_PERCENT;
    private static final ModConfigSpec.BooleanValue VISITOR_ENABLED, COMPLAINTS, PRAISE, WARNINGS;
    private static final ModConfigSpec.ConfigValue<String> WARNING_STYLE;
    private static final ModConfigSpec.BooleanValue MYSTERIES;
    private static final ModConfigSpec.IntValue COMMITTEE_WEIGHT, SPIRITS_WEIGHT, STRANGE_WEIGHT;
    private static final ModConfigSpec.IntValue STORY_DAYS, STORY_MENTION_PERCENT;
    private static final ModConfigSpec.BooleanValue AFFINITY, HAPPINESS;
    private static final ModConfigSpec.IntValue HAPPINESS_PERCENT, AFFINITY_LIMIT, HAPPINESS_LIMIT;
    private static final ModConfigSpec.IntValue MOOD_COOLDOWN;
    private static final ModConfigSpec.ConfigValue<String> PERSUASION;
    private static final ModConfigSpec.BooleanValue EXTRAS_ENABLED;
    private static final ModConfigSpec.BooleanValue DIRECT_ASIDES, AMBIENT_GOSSIP, BUILTIN_ENABLED;
    private static final ModConfigSpec.IntValue BUILTIN_DIRECT_PERCENT, BUILTIN_AMBIENT_PERCENT;
    /**
     * Number of username-to-spoken-name slots; each becomes a section from player1 to player8.
     */
    private static final int NAME_SLOTS = 8;
    private static final ModConfigSpec.BooleanValue SPOKEN_NAMES_ENABLED;
    private static final ModConfigSpec.BooleanValue AUTO_SIMPLIFY_NAMES;
    /**
     * Filled by the loop in the static block; index i belongs to section player(i+1), in step with
     * NAME_SPOKEN.
     */
    @SuppressWarnings("unchecked")
    private static final ModConfigSpec.ConfigValue<String>[] NAME_USERNAMES = new ModConfigSpec.ConfigValue[NAME_SLOTS];
    @SuppressWarnings("unchecked")
    private static final ModConfigSpec.ConfigValue<String>[] NAME_SPOKEN = new ModConfigSpec.ConfigValue[NAME_SLOTS];
    /**
     * Set only by register. Being volatile, it is seen by the unsynchronized accessors on other
     * threads, which check it before reading any spec value.
     */
    private static volatile boolean registered;

    static {
        // The raw values must be loaded first because they become the defaults of the entries
        // defined below.
        ColonyConfig.load();
        ColonyConfig.Data c = ColonyConfig.raw();
        ModConfigSpec.Builder b = new ModConfigSpec.Builder();
        // Every push is paired with a pop, and each pushed name becomes its own TOML table, such
        // as general or conversations.
        b.push("general");
        ENABLED = b.comment("Enable Colony Personalities Expanded prompts.").define("enabled", c.enabled);
        PERSONALITIES = b.comment("Give each citizen a stable personality style.").define("personalitiesEnabled", c.personalitiesEnabled);
        DEBUG = b.comment("Write extra diagnostics to the host log.").define("debugLogging", c.debugLogging);
        b.pop();
        b.push("conversations");
        AMBIENT_ENABLED = b.comment("Add everyday topics to citizen ambient conversations.").define("ambientEnabled", c.ambientEnabled);
        // Raw fractions are shown as whole percents: percent(0.25) gives 25, and out-of-range
        // fractions clamp, so 1.3 gives 100 and the default stays inside 0 to 100.
        AMBIENT_PERCENT = b.comment("Chance to inject ambient flavor, 0 to 100 percent.").defineInRange("ambientFlavorPercent", percent(c.ambientChance), 0, 100);
        DIRECT_PRACTICAL_PERCENT = b.comment("Prioritize useful/direct responses, 0 to 100 percent.")
            .defineInRange("directPracticalPercent", percent(c.directPracticalChance), 0, 100);
        b.pop();
        b.push("visitorDialogue");
        // Several sections reuse the key "enabled"; they stay distinct because each lives in its
        // own pushed section.
        VISITOR_ENABLED = b.comment("Use colony ownership and ranks in direct conversations.").define("enabled", c.visitorDialogueEnabled);
        COMPLAINTS = b.comment("Allow neutral visitors to hear grounded complaints ABOUT the mayor.")
            .define("neutralComplaintsAboutOwner", c.neutralComplaintsAboutOwner);
        PRAISE = b.comment("Allow neutral visitors to hear genuine praise ABOUT the mayor.").define("neutralPraiseOwner", c.neutralPraiseOwner);
        WARNINGS = b.comment("Allow verified colony enemies to receive verbal leave warnings.").define("hostileWarningsEnabled", c.hostileWarningsEnabled);
        // defineInList accepts only the three listed strings for this key.
        WARNING_STYLE = b.comment("Enemy warning style: polite, firm, or sharp.")
            .defineInList("hostileWarningStyle", c.hostileWarningStyle, List.of("polite", "firm", "sharp"));
        b.pop();
        b.push("mysteries");
        MYSTERIES = b.comment("Enable colony-specific mystery folklore.").define("enabled", c.storylinesEnabled);
        // Weights are clamped to 0 to 1000 before becoming defaults, so a raw value of 5000 yields
        // a default of 1000 inside the declared range.
        COMMITTEE_WEIGHT = b.comment("Weight of secret committee story for NEW colonies.").defineInRange("secretCommitteeWeight", clampInt(c.committeeWeight, 0, 1000), 0, 1000);
        SPIRITS_WEIGHT = b.comment("Weight of spirits story for NEW colonies.").defineInRange("spiritsWeight", clampInt(c.spiritsWeight, 0, 1000), 0, 1000);
        STRANGE_WEIGHT = b.comment("Weight of strange patterns story for NEW colonies.").defineInRange("strangePatternsWeight", clampInt(c.strangePatternsWeight, 0, 1000), 0, 1000);
        STORY_DAYS = b.comment("In-game days until a mystery advances a stage.").defineInRange("daysPerStage", c.storyDaysPerStage, 1, 100);
        STORY_MENTION_PERCENT = b.comment("Ambient chance for a relevant colony mystery to be mentioned.").defineInRange("mentionPercent", percent(c.storylineMentionChance), 0, 100);
        b.pop();
        b.push("relationships");
        AFFINITY = b.comment("Enable citizen affinity toward individual players.").define("affinityEnabled", c.affinityEnabled);
        HAPPINESS = b.comment("Enable conservative happiness changes from conversations.").define("happinessEffectsEnabled", c.happinessEffectsEnabled);
        HAPPINESS_PERCENT = b.comment("Percent chance of a happiness reaction when conditions qualify.").defineInRange("happinessEffectPercent", percent(c.happinessEffectChance), 0, 100);
        PERSUASION = b.comment("Difficulty of positive conversation reactions.")
            .defineInList("persuasionDifficulty", c.persuasionDifficulty, List.of("easy", "normal", "hard"));
        AFFINITY_LIMIT = b.comment("Maximum affinity changes per player per day.").defineInRange("affinityDailyLimit", c.affinityDailyLimit, 1, 12);
        HAPPINESS_LIMIT = b.comment("Maximum happiness changes per citizen per day.").defineInRange("happinessDailyLimit", c.happinessDailyLimit, 1, 4);
        // The clamp runs in long arithmetic before the int cast, so a raw value far above
        // 10,000,000 becomes 10,000,000 and anything below 1,200 becomes 1,200, which is one
        // minute at 20 ticks per second.
        MOOD_COOLDOWN = b.comment("Minimum ticks between happiness reactions.")
            .defineInRange("happinessCooldownTicks", (int) Math.max(1_200L, Math.min(10_000_000L, c.happinessCooldownTicks)), 1_200, 10_000_000);
        b.pop();
        b.push("playerExtras");
        EXTRAS_ENABLED = b.comment("Enable CUSTOM player profiles listed in config.json.").define("enabled", c.playerExtrasEnabled);
        DIRECT_ASIDES = b.comment("Allow custom direct-conversation player asides.").define("allowDirectAsides", c.playerDirectEnabled);
        AMBIENT_GOSSIP = b.comment("Allow custom ambient player mentions in configured colony IDs.").define("allowAmbientGossip", c.playerAmbientEnabled);
        b.pop();
        b.push("optionalEasterEggs");
        // The easter-egg entries use fixed defaults instead of raw values, and effective does not
        // copy them; they are read through builtInEnabled and the two percent accessors.
        BUILTIN_ENABLED = b.comment("Enable optional, playful fictional references to particular players.").define("enabled", true);
        BUILTIN_DIRECT_PERCENT = b.comment("Chance to suggest an occasional gentle, fictional player joke.",
            "A joke only appears when casual speech is appropriate.")
            .defineInRange("directChancePercent", 20, 0, 100);
        BUILTIN_AMBIENT_PERCENT = b.comment("Chance of a playful ambient rumor when a matching player is online.",
            "Does not imply they are nearby or that an event really happened.")
            .defineInRange("ambientChancePercent", 6, 0, 100);
        b.pop();
        b.push("spokenPlayerNames");
        SPOKEN_NAMES_ENABLED = b.comment("Use friendly, easy-to-pronounce spoken names instead of awkward Minecraft usernames.",
                "Only affects AI dialogue: never changes account identity, permissions or actual Minecraft usernames.")
            .define("enabled", true);
        AUTO_SIMPLIFY_NAMES = b.comment("Automatically separate underscores and CamelCase in unmapped usernames.",
                "Examples: Pebble_On_Shore -> Pebble On Shore; QuietBaker -> Quiet Baker.",
                "Exact per-player spokenName slots override this fallback.")
            .define("autoSimplifyUnmappedUsernames", true);
        // Each slot gets a section holding a username and spoken-name pair, both blank by default.
        for (int i = 0; i < NAME_SLOTS; i++) {
            b.push("player" + (i + 1));
            NAME_USERNAMES[i] = b.comment("Exact Minecraft username of this player (case-insensitive); blank disables this slot.",
                    "Example: Pebble_On_Shore").define("minecraftUsername", "");
            NAME_SPOKEN[i] = b.comment("What citizens should SAY aloud when referring to this player.",
                    "Use normal written words, not a phonetic spelling. Example: Pebble").define("spokenName", "");
            b.pop();
        }
        // Closes spokenPlayerNames; each per-slot section was already popped inside the loop.
        b.pop();
        // Built only after every value is defined; each final field above is assigned exactly once
        // in this block.
        SPEC = b.build();
    }

    private ColonyGuiConfig() {}
    /**
     * Clamps as a double, then truncates toward zero: 12.7 gives 12, and -5 gives 0.
     */
    private static int clampInt(double n, int low, int high) { return (int) Math.max(low, Math.min(high, n)); }
    /**
     * Rounds fraction * 100 and clamps to 0 to 100; 0.125 gives 13 because Math.round rounds half
     * up.
     */
    private static int percent(double fraction) { return Math.max(0, Math.min(100, (int) Math.round(fraction * 100.0))); }

    /**
     * synchronized plus the flag makes repeated calls register the spec only once. The flag is set
     * only after registerConfig returns, so a registration that throws leaves it false.
     */
    public static synchronized void register(ModContainer container) {
        if (registered) return;
        container.registerConfig(ModConfig.Type.COMMON, SPEC, "colony_personalities-ui.toml");
        registered = true;
    }

    /**
     * Before register it returns raw unchanged. Afterwards it writes every spec-backed field into
     * the copy from copyOf, so 25 percent becomes 0.25, and other fields keep their copied values.
     * If any getter throws IllegalStateException, the partly filled copy is dropped and raw is
     * returned.
     */
    static ColonyConfig.Data effective(ColonyConfig.Data raw) {
        if (!registered) return raw;
        try {
            ColonyConfig.Data c = ColonyConfig.copyOf(raw);
            c.enabled = ENABLED.get(); c.personalitiesEnabled = PERSONALITIES.get(); c.debugLogging = DEBUG.get();
            c.ambientEnabled = AMBIENT_ENABLED.get(); c.ambientChance = AMBIENT_PERCENT.get() / 100.0;
            c.directPracticalChance = DIRECT_PRACTICAL_PERCENT.get() / 100.0;
            c.visitorDialogueEnabled = VISITOR_ENABLED.get(); c.neutralComplaintsAboutOwner = COMPLAINTS.get();
            c.neutralPraiseOwner = PRAISE.get(); c.hostileWarningsEnabled = WARNINGS.get();
            c.hostileWarningStyle = WARNING_STYLE.get();
            c.storylinesEnabled = MYSTERIES.get(); c.committeeWeight = COMMITTEE_WEIGHT.get();
            c.spiritsWeight = SPIRITS_WEIGHT.get(); c.strangePatternsWeight = STRANGE_WEIGHT.get();
            c.storyDaysPerStage = STORY_DAYS.get(); c.storylineMentionChance = STORY_MENTION_PERCENT.get() / 100.0;
            c.affinityEnabled = AFFINITY.get(); c.happinessEffectsEnabled = HAPPINESS.get();
            c.happinessEffectChance = HAPPINESS_PERCENT.get() / 100.0; c.persuasionDifficulty = PERSUASION.get();
            c.affinityDailyLimit = AFFINITY_LIMIT.get(); c.happinessDailyLimit = HAPPINESS_LIMIT.get();
            c.happinessCooldownTicks = MOOD_COOLDOWN.get();
            c.playerExtrasEnabled = EXTRAS_ENABLED.get(); c.playerDirectEnabled = DIRECT_ASIDES.get();
            c.playerAmbientEnabled = AMBIENT_GOSSIP.get();
            return c;
        } catch (IllegalStateException notYetLoaded) { return raw; }
    }

    /**
     * Returns an empty list when not registered, when spoken names are disabled, or when the file
     * is not loaded. Each slot goes through ColonySpokenNames.Entry.create, slots it turns into
     * null are skipped, and the result is an unmodifiable list in slot order.
     */
    static List<ColonySpokenNames.Entry> spokenPlayerNames() {
        if (!registered) return List.of();
        try {
            if (!SPOKEN_NAMES_ENABLED.get()) return List.of();
            ArrayList<ColonySpokenNames.Entry> list = new ArrayList<>();
            for (int i = 0; i < NAME_SLOTS; i++) {
                String account = NAME_USERNAMES[i].get();
                String spoken = NAME_SPOKEN[i].get();
                ColonySpokenNames.Entry entry = ColonySpokenNames.Entry.create(account, spoken);
                if (entry != null) list.add(entry);
            }
            return List.copyOf(list);
        } catch (IllegalStateException notYetLoaded) { return List.of(); }
    }

    /**
     * The fallback true matches this entry's spec default, so callers see the same behaviour
     * before the file loads as with an untouched file.
     */
    static boolean autoSimplifyUnmappedUsernames() {
        if (!registered) return true;
        try { return AUTO_SIMPLIFY_NAMES.get(); } catch (IllegalStateException notYetLoaded) { return true; }
    }

    static boolean spokenNamesEnabled() {
        if (!registered) return true;
        try { return SPOKEN_NAMES_ENABLED.get(); } catch (IllegalStateException notYetLoaded) { return true; }
    }

    /**
     * Returns true before registration or loading, the same as the entry's default.
     */
    static boolean builtInEnabled() {
        if (!registered) return true;
        try { return BUILTIN_ENABLED.get(); } catch (IllegalStateException notYetLoaded) { return true; }
    }

    /**
     * The fallback 20 repeats the spec default, so a change to one should be made in both places.
     */
    static int builtInDirectPercent() {
        if (!registered) return 20;
        try { return BUILTIN_DIRECT_PERCENT.get(); } catch (IllegalStateException notYetLoaded) { return 20; }
    }

    /**
     * The fallback 6 likewise mirrors ambientChancePercent's default.
     */
    static int builtInAmbientPercent() {
        if (!registered) return 6;
        try { return BUILTIN_AMBIENT_PERCENT.get(); } catch (IllegalStateException notYetLoaded) { return 6; }
    }
}
