/*
 * Loads, migrates and rewrites the colony personality settings kept as JSON under
 * config/colony_personalities, and publishes the result as one Data snapshot. load picks which
 * file to read and detects whether it uses the sectioned layout or the older flat layout. It reads
 * the file through readFriendly or readLegacy, clamps everything in normalize, and may write it
 * back in sectioned form through toFriendlyJson and writeConfig. The snapshot sits in a volatile
 * field read by current, raw and copyOf; until load runs, or after it fails, that field holds
 * defaults().
 */
package com.example.tc_addon;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public final class ColonyConfig {
  /**
   * Pretty printing only shapes written files; the same instance also maps the flat legacy layout
   * onto Data and performs deep copies.
   */
  private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
  /**
   * The only file this class ever writes, through writeConfig.
   */
  private static final Path PATH = Path.of("config", "colony_personalities", "config.json");
  /**
   * Read only during a one-time import and never modified or deleted here.
   */
  private static final Path LEGACY_PATH = Path.of("config", "colony_personalities", "settings.json");
  /**
   * Volatile, so a thread calling current() sees either the old snapshot or the fully built new
   * one, because load assigns a Data only after parsing and normalizing it. It starts at defaults
   * so readers before load still get usable values.
   */
  private static volatile Data active = defaults();

  private ColonyConfig() {
  }

  /**
   * Returns whatever ColonyGuiConfig.effective derives from the active snapshot, whereas raw()
   * hands back the snapshot exactly as loaded from JSON.
   */
  public static Data current() {
    return ColonyGuiConfig.effective(active);
  }

  /**
   * No copy is made, so a caller that changes fields alters the live settings seen by every
   * reader; copyOf exists for editing.
   */
  static Data raw() {
    return active;
  }

  /**
   * Deep copy by serializing to JSON and parsing back, so the nested lists, the pool map and the
   * profiles are new objects and edits to the copy leave the source alone.
   */
  static Data copyOf(Data source) {
    return GSON.fromJson(GSON.toJson(source), Data.class);
  }

  /**
   * Synchronized so two reloads cannot interleave their file writes and the swap of active.
   */
  public static synchronized void load() {
    try {
      Files.createDirectories(PATH.getParent());
      // Import happens only when config.json is missing and settings.json is a regular file; once
      // config.json exists the old file is ignored.
      boolean migrate = Files.notExists(PATH) && Files.isRegularFile(LEGACY_PATH);
      Path readPath = migrate ? LEGACY_PATH : PATH;
      // Neither file exists, so defaults are written out and used directly without parsing.
      if (Files.notExists(readPath)) {
        Data defaults = defaults();
        writeConfig(defaults);
        active = defaults;
        ExampleAddon.LOGGER.info("[CPE] Created config/colony_personalities/config.json");
        return;
      }
      // The whole file is parsed before any write, so a syntax error or the non-object case below
      // reaches the catch with both files untouched.
      JsonElement parsed = JsonParser.parseString(Files.readString(readPath, StandardCharsets.UTF_8));
      if (!parsed.isJsonObject()) {
        throw new IllegalArgumentException(readPath.getFileName() + " must contain a JSON object");
      }
      JsonObject root = parsed.getAsJsonObject();
      // Any one of these five section keys marks the sectioned layout; a file with none of them is
      // treated as the flat layout that Gson maps field by field.
      boolean friendly = root.has("general") || root.has("conversations") || root.has("mysteries")
          || root.has("relationships") || root.has("visitorDialogue");
      Data data = friendly ? readFriendly(root) : readLegacy(root);
      // Runs for both layouts, so every value stored in active has been clamped and has no null
      // collections.
      normalize(data);
      // Imported data goes to config.json while settings.json stays in place, so the next load
      // finds config.json and skips the import.
      if (migrate) {
        writeConfig(data);
        ExampleAddon.LOGGER.info("[CPE] Imported settings.json into config.json (original preserved).");
      } else if (!friendly || !root.has("playerExtras") || !root.has("visitorDialogue")) {
        Path backup = PATH.resolveSibling("config.before-upgrade.json");
        // The backup is made only the first time; later upgrades keep the earliest backup instead
        // of overwriting it.
        if (Files.notExists(backup)) Files.copy(PATH, backup);
        writeConfig(data);
        ExampleAddon.LOGGER.info("[CPE] Updated config.json format (backup: config.before-upgrade.json).");
      }
      // Published only after normalize and any write succeeded; a failed write lands in the catch
      // instead.
      active = data;
      ExampleAddon.LOGGER.info("[CPE v0.4.4] Config loaded: ambient={} direct={} mysteries weights committee={} spirits={} strangePatterns={}",
          data.ambientChance, data.directPracticalChance, data.committeeWeight, data.spiritsWeight, data.strangePatternsWeight);
    } catch (IOException | RuntimeException error) {
      // Catches file errors, malformed JSON, the non-object check above and any other runtime
      // failure in reading or writing.
      ExampleAddon.LOGGER.error("[CPE] Could not read config.json. Running with safe defaults; files unchanged if invalid.", error);
      // This also discards settings from an earlier successful load, so a failed reload falls back
      // to defaults rather than keeping the last good data.
      active = defaults();
    }
  }

  /**
   * Writes the sectioned form to a sibling temp file and then moves it over config.json, so a
   * failure while writing leaves the old config.json in place. Where the file system cannot move
   * atomically, a plain replacing move is used instead.
   */
  private static void writeConfig(Data data) throws IOException {
    Path temp = PATH.resolveSibling("config.json.tmp");
    Files.writeString(temp, GSON.toJson(toFriendlyJson(data)), StandardCharsets.UTF_8,
        StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);
    try {
      Files.move(temp, PATH, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
    } catch (AtomicMoveNotSupportedException unsupported) {
      Files.move(temp, PATH, StandardCopyOption.REPLACE_EXISTING);
    }
  }

  /**
   * Gson copies every JSON field whose name matches a Data field and leaves the rest at Data's
   * initial values; the three mystery weights are then derived from two older chance settings.
   * Example: committeeChance 0.8 and spiritsShareOfAlternatives 0.25 give committee 80, spirits
   * 100 * 0.2 * 0.25 = 5 and strangePatterns 100 * 0.2 * 0.75 = 15. Because both inputs are
   * clamped to 0..1 first, the three weights always sum to 100.
   */
  private static Data readLegacy(JsonObject root) {
    Data data = GSON.fromJson(root, Data.class);
    if (data == null) data = defaults();
    // Without a theme list the file keeps every default pool enabled, as readFriendly does.
    if (!root.has("ambientThemes")) data.ambientThemes = null;
    // Missing or non-numeric inputs fall back to 0.5 each, giving 50, 25 and 25, the same split as
    // Data's initial weights.
    double committee = clamp(readNumber(root, "committeeChance", .50));
    double spirits = clamp(readNumber(root, "spiritsShareOfAlternatives", .50));
    data.committeeWeight = 100 * committee;
    data.spiritsWeight = 100 * (1 - committee) * spirits;
    data.strangePatternsWeight = 100 * (1 - committee) * (1 - spirits);
    // Flat files start from Data's empty theme list and pool map rather than defaults(), so the
    // default topics are added here.
    fillMissingTopics(data);
    return data;
  }

  /**
   * Starts from defaults() and overrides only keys that are present and readable, so an absent
   * section or a wrong-typed value keeps its default. Percent keys are divided by 100 to become
   * chances; for example, ambientFlavorPercent 40 becomes 0.4. Out-of-range results are left for
   * normalize to clamp.
   */
  private static Data readFriendly(JsonObject root) {
    Data data = defaults();
    JsonObject general = object(root, "general");
    data.enabled = readBool(general, "enabled", data.enabled);
    data.personalitiesEnabled = readBool(general, "personalitiesEnabled", data.personalitiesEnabled);
    data.debugLogging = readBool(general, "debugLogging", data.debugLogging);

    JsonObject conversations = object(root, "conversations");
    data.ambientEnabled = readBool(conversations, "ambientEnabled", data.ambientEnabled);
    // The literal fallbacks 65, 95, 35 and 45 below match Data's initial chances once divided by
    // 100.
    data.ambientChance = readNumber(conversations, "ambientFlavorPercent", 65) / 100.0;
    data.directPracticalChance = readNumber(conversations, "directPracticalPercent", 95) / 100.0;

    JsonObject visitor = object(root, "visitorDialogue");
    data.visitorDialogueEnabled = readBool(visitor, "enabled", data.visitorDialogueEnabled);
    data.neutralComplaintsAboutOwner = readBool(visitor, "neutralComplaintsAboutOwner", data.neutralComplaintsAboutOwner);
    data.neutralPraiseOwner = readBool(visitor, "neutralPraiseOwner", data.neutralPraiseOwner);
    data.hostileWarningsEnabled = readBool(visitor, "hostileWarningsEnabled", data.hostileWarningsEnabled);
    data.hostileWarningStyle = readString(visitor, "hostileWarningStyle", data.hostileWarningStyle);

    JsonObject mysteries = object(root, "mysteries");
    data.storylinesEnabled = readBool(mysteries, "enabled", data.storylinesEnabled);
    // The cast truncates toward zero, so 2.9 becomes 2, and a huge value saturates at the int
    // limit; normalize then enforces the range.
    data.storyDaysPerStage = (int) readNumber(mysteries, "daysPerStage", data.storyDaysPerStage);
    data.storylineMentionChance = readNumber(mysteries, "mentionPercent", 35) / 100.0;
    JsonObject weights = object(mysteries, "weights");
    data.committeeWeight = readNumber(weights, "secretCommittee", 50);
    data.spiritsWeight = readNumber(weights, "spirits", 25);
    data.strangePatternsWeight = readNumber(weights, "strangePatterns", 25);

    JsonObject relationships = object(root, "relationships");
    data.affinityEnabled = readBool(relationships, "affinityEnabled", data.affinityEnabled);
    data.happinessEffectsEnabled = readBool(relationships, "happinessEffectsEnabled", data.happinessEffectsEnabled);
    data.happinessEffectChance = readNumber(relationships, "happinessEffectPercent", 45) / 100.0;
    // Unknown strings pass through here and are replaced with a valid choice by normalize.
    data.persuasionDifficulty = readString(relationships, "persuasionDifficulty", "normal");
    data.affinityDailyLimit = (int) readNumber(relationships, "affinityDailyLimit", data.affinityDailyLimit);
    data.happinessDailyLimit = (int) readNumber(relationships, "happinessDailyLimit", data.happinessDailyLimit);
    data.happinessCooldownTicks = (long) readNumber(relationships, "happinessCooldownTicks", data.happinessCooldownTicks);

    JsonObject gossip = object(root, "gossip");
    data.gossipPositioningRequested = readBool(gossip, "positioningRequested", data.gossipPositioningRequested);

    JsonObject playerExtras = object(root, "playerExtras");
    data.playerExtrasEnabled = readBool(playerExtras, "enabled", false);
    data.playerDirectEnabled = readBool(playerExtras, "allowDirectAsides", true);
    data.playerAmbientEnabled = readBool(playerExtras, "allowAmbientGossip", false);
    // The profile list is replaced only when the array is present; without it the example profile
    // from defaults() stays in the data.
    JsonArray profiles = array(playerExtras, "profiles");
    if (profiles != null) {
      data.playerProfiles = new ArrayList<>();
      for (JsonElement element : profiles) {
        // Entries that are not objects are dropped, and absent keys inside an entry get the same
        // values a new PlayerProfile starts with.
        if (!element.isJsonObject()) continue;
        JsonObject profile = element.getAsJsonObject();
        PlayerProfile player = new PlayerProfile();
        player.enabled = readBool(profile, "enabled", false);
        player.username = readString(profile, "username", "");
        player.uuid = readString(profile, "uuid", "");
        player.directAsidePercent = readNumber(profile, "directAsidePercent", 100);
        player.ambientMentionPercent = readNumber(profile, "ambientMentionPercent", 15);
        JsonArray ids = array(profile, "ambientColonyIds");
        if (ids != null) {
          player.ambientColonyIds = new ArrayList<>();
          // Each id is parsed from its string form, so 12 and "12" both give 12, while 12.5 or
          // "abc" throw and only that id is skipped.
          for (JsonElement id : ids) try {
            if (id.isJsonPrimitive()) player.ambientColonyIds.add(Integer.parseInt(id.getAsString()));
          } catch (RuntimeException ignored) {}
        }
        JsonArray prompts = array(profile, "prompts");
        if (prompts != null) {
          player.prompts = new ArrayList<>();
          for (JsonElement prompt : prompts) try {
            if (prompt.isJsonPrimitive()) player.prompts.add(prompt.getAsString());
          } catch (RuntimeException ignored) {}
        }
        data.playerProfiles.add(player);
      }
    }

    // Because the base is defaults(), the theme list stays the full default list when
    // enabledThemes is absent, while an empty array turns every theme off.
    JsonObject topics = object(root, "ambientTopics");
    JsonArray enabledThemes = array(topics, "enabledThemes");
    if (enabledThemes != null) {
      data.ambientThemes = new ArrayList<String>();
      // Numeric or boolean primitives are kept as their string form; objects, arrays and nulls are
      // skipped.
      for (JsonElement theme : enabledThemes) if (theme.isJsonPrimitive()) data.ambientThemes.add(theme.getAsString());
    }
    JsonObject pools = object(topics, "pools");
    // A file pool replaces the default pool with the same key, and default pools the file does not
    // mention stay available. Values that are not arrays are ignored.
    for (Map.Entry<String, JsonElement> pool : pools.entrySet()) {
      if (!pool.getValue().isJsonArray()) continue;
      List<String> prompts = new ArrayList<String>();
      for (JsonElement prompt : pool.getValue().getAsJsonArray()) if (prompt.isJsonPrimitive()) prompts.add(prompt.getAsString());
      data.ambientPools.put(pool.getKey(), prompts);
    }
    return data;
  }

  /**
   * Brings data from either reader into the ranges the rest of the code relies on. It mutates the
   * given object in place and corrects out-of-range values instead of throwing.
   */
  private static void normalize(Data data) {
    if (data.ambientThemes == null) data.ambientThemes = new ArrayList<String>();
    if (data.ambientPools == null) data.ambientPools = new LinkedHashMap<String, List<String>>();
    if (data.playerProfiles == null) data.playerProfiles = new ArrayList<PlayerProfile>();
    // Null entries can arrive from Gson when the flat layout has null inside the profiles array.
    data.playerProfiles.removeIf(Objects::isNull);
    for (PlayerProfile player : data.playerProfiles) {
      player.username = player.username == null ? "" : player.username.trim();
      player.uuid = player.uuid == null ? "" : player.uuid.trim();
      if (player.prompts == null) player.prompts = new ArrayList<String>();
      if (player.ambientColonyIds == null) player.ambientColonyIds = new ArrayList<Integer>();
      // Blank prompts are dropped, and so are null or negative colony ids.
      player.prompts.removeIf(prompt -> prompt == null || prompt.isBlank());
      player.ambientColonyIds.removeIf(id -> id == null || id < 0);
      // Each percent is clamped to 0..100 and rounded to a whole number that is stored back as a
      // double: 33.6 becomes 34.0, 250 becomes 100.0, and NaN becomes 0.0.
      player.directAsidePercent = Math.round(clampPercent(player.directAsidePercent));
      player.ambientMentionPercent = Math.round(clampPercent(player.ambientMentionPercent));
    }
    // Chances are fractions in 0..1, and non-finite values become 0.
    data.ambientChance = clamp(data.ambientChance);
    data.directPracticalChance = clamp(data.directPracticalChance);
    data.storylineMentionChance = clamp(data.storylineMentionChance);
    data.happinessEffectChance = clamp(data.happinessEffectChance);
    // Weights need not sum to 100; each is only kept non-negative and capped at 100000.
    data.committeeWeight = safeWeight(data.committeeWeight);
    data.spiritsWeight = safeWeight(data.spiritsWeight);
    data.strangePatternsWeight = safeWeight(data.strangePatternsWeight);
    // At least one positive weight is required; an all-zero set, including one produced from
    // negative or non-finite inputs, falls back to 50/25/25.
    if (data.committeeWeight + data.spiritsWeight + data.strangePatternsWeight <= 0) {
      data.committeeWeight = 50;
      data.spiritsWeight = 25;
      data.strangePatternsWeight = 25;
      ExampleAddon.LOGGER.warn("[CPE v0.4.3] All mystery weights were zero; restored defaults.");
    }
    // Example: a daysPerStage of 0 becomes 1 and 250 becomes 100. The cooldown further down has a
    // floor of 1200 ticks but no ceiling.
    data.storyDaysPerStage = Math.max(1, Math.min(100, data.storyDaysPerStage));
    data.affinityDailyLimit = Math.max(1, Math.min(12, data.affinityDailyLimit));
    data.happinessDailyLimit = Math.max(1, Math.min(4, data.happinessDailyLimit));
    data.happinessCooldownTicks = Math.max(1200L, data.happinessCooldownTicks);
    // Matching is exact and case-sensitive, so "Polite" is replaced with "firm".
    if (!List.of("polite", "firm", "sharp").contains(data.hostileWarningStyle)) data.hostileWarningStyle = "firm";
    if (!List.of("easy", "normal", "hard").contains(data.persuasionDifficulty)) data.persuasionDifficulty = "normal";
  }

  /**
   * Gives flat-layout data the default theme list and pool texts. A theme list exactly equal to
   * the first three default pools, in that order, is widened to every default theme; any other
   * list is kept as written. Existing pools keep their prompts, and only missing keys are added.
   */
  private static void fillMissingTopics(Data data) {
    Data defaults = defaults();
    if (data.ambientThemes == null) data.ambientThemes = new ArrayList<String>(defaults.ambientThemes);
    if (data.ambientThemes.equals(List.of("daily_life", "workplace_banter", "town_gossip"))) {
      data.ambientThemes = new ArrayList<String>(defaults.ambientThemes);
    }
    if (data.ambientPools == null) data.ambientPools = new LinkedHashMap<String, List<String>>();
    for (Map.Entry<String, List<String>> pool : defaults.ambientPools.entrySet()) {
      data.ambientPools.putIfAbsent(pool.getKey(), pool.getValue());
    }
  }

  /**
   * Builds the sectioned layout that readFriendly reads, with chances multiplied back to percent
   * (0.65 becomes 65.0), so writing and then reading returns the same values. The _guide strings
   * are for people editing the file; readFriendly never looks them up.
   */
  private static JsonObject toFriendlyJson(Data data) {
    JsonObject root = new JsonObject();
    root.addProperty("_guide", "Percent values are 0-100. Mystery weights only affect NEW colonies. playerExtras is OFF by default; enable a profile and assign ambientColonyIds to allow player-specific local gossip. Gossip positioning is not implemented yet. visitorDialogue uses MineColonies owner/ranks when verifiable. Common switches are also available in Configured via colony_personalities-ui.toml; that TOML takes precedence for settings it exposes.");
    JsonObject general = new JsonObject();
    general.addProperty("enabled", data.enabled);
    general.addProperty("personalitiesEnabled", data.personalitiesEnabled);
    general.addProperty("debugLogging", data.debugLogging);
    root.add("general", general);

    JsonObject conversations = new JsonObject();
    conversations.addProperty("ambientEnabled", data.ambientEnabled);
    conversations.addProperty("ambientFlavorPercent", data.ambientChance * 100.0);
    conversations.addProperty("directPracticalPercent", data.directPracticalChance * 100.0);
    root.add("conversations", conversations);

    JsonObject visitor = new JsonObject();
    visitor.addProperty("_guide", "Applies to direct talks. Uses verified MineColonies owner/rank; unknown rank defaults to neutral visitor. Warnings are dialogue only, not guard actions.");
    visitor.addProperty("enabled", data.visitorDialogueEnabled);
    visitor.addProperty("neutralComplaintsAboutOwner", data.neutralComplaintsAboutOwner);
    visitor.addProperty("neutralPraiseOwner", data.neutralPraiseOwner);
    visitor.addProperty("hostileWarningsEnabled", data.hostileWarningsEnabled);
    visitor.addProperty("hostileWarningStyle", data.hostileWarningStyle);
    root.add("visitorDialogue", visitor);

    JsonObject mysteries = new JsonObject();
    mysteries.addProperty("enabled", data.storylinesEnabled);
    JsonObject weights = new JsonObject();
    weights.addProperty("secretCommittee", data.committeeWeight);
    weights.addProperty("spirits", data.spiritsWeight);
    weights.addProperty("strangePatterns", data.strangePatternsWeight);
    mysteries.add("weights", weights);
    mysteries.addProperty("daysPerStage", data.storyDaysPerStage);
    mysteries.addProperty("mentionPercent", data.storylineMentionChance * 100.0);
    root.add("mysteries", mysteries);

    JsonObject relationships = new JsonObject();
    relationships.addProperty("affinityEnabled", data.affinityEnabled);
    relationships.addProperty("happinessEffectsEnabled", data.happinessEffectsEnabled);
    relationships.addProperty("happinessEffectPercent", data.happinessEffectChance * 100.0);
    relationships.addProperty("persuasionDifficulty", data.persuasionDifficulty);
    relationships.addProperty("affinityDailyLimit", data.affinityDailyLimit);
    relationships.addProperty("happinessDailyLimit", data.happinessDailyLimit);
    relationships.addProperty("happinessCooldownTicks", data.happinessCooldownTicks);
    root.add("relationships", relationships);

    JsonObject gossip = new JsonObject();
    gossip.addProperty("positioningRequested", data.gossipPositioningRequested);
    root.add("gossip", gossip);

    JsonObject playerExtras = new JsonObject();
    playerExtras.addProperty("_guide", "Optional. Direct jokes occur only inside the existing casual small-talk window (5% by default), then use directAsidePercent. Ambient gossip needs an explicit ambientColonyIds list; it does NOT detect who's nearby. Built-in optional Easter eggs have independent controls in Configured. Do not put private usernames in public defaults.");
    playerExtras.addProperty("enabled", data.playerExtrasEnabled);
    playerExtras.addProperty("allowDirectAsides", data.playerDirectEnabled);
    playerExtras.addProperty("allowAmbientGossip", data.playerAmbientEnabled);
    // Gson writes each profile under its field names, which are the same keys readFriendly looks
    // up for profiles.
    playerExtras.add("profiles", GSON.toJsonTree(data.playerProfiles));
    root.add("playerExtras", playerExtras);

    JsonObject topics = new JsonObject();
    topics.add("enabledThemes", GSON.toJsonTree(data.ambientThemes));
    topics.add("pools", GSON.toJsonTree(data.ambientPools));
    root.add("ambientTopics", topics);
    return root;
  }

  /**
   * A missing or non-object section yields an empty object, so lookups on it just fall back, and
   * nested calls such as object(object(root, a), b) never return null.
   */
  private static JsonObject object(JsonObject root, String key) {
    return root != null && root.has(key) && root.get(key).isJsonObject() ? root.getAsJsonObject(key) : new JsonObject();
  }

  /**
   * Returns null rather than an empty array so callers can tell an absent list, which keeps the
   * defaults, from an empty one, which clears them.
   */
  private static JsonArray array(JsonObject root, String key) {
    return root != null && root.has(key) && root.get(key).isJsonArray() ? root.getAsJsonArray(key) : null;
  }

  /**
   * A present key of the wrong kind, such as an object or array where a boolean is expected, makes
   * Gson throw, and the fallback is returned instead.
   */
  private static boolean readBool(JsonObject root, String key, boolean fallback) {
    try { return root.has(key) ? root.get(key).getAsBoolean() : fallback; } catch (RuntimeException ignored) { return fallback; }
  }

  /**
   * A string that is not numeric also throws inside Gson and yields the fallback.
   */
  private static double readNumber(JsonObject root, String key, double fallback) {
    try { return root.has(key) ? root.get(key).getAsDouble() : fallback; } catch (RuntimeException ignored) { return fallback; }
  }

  private static String readString(JsonObject root, String key, String fallback) {
    try { return root.has(key) ? root.get(key).getAsString() : fallback; } catch (RuntimeException ignored) { return fallback; }
  }

  /**
   * NaN and the infinities become 0 rather than being pinned to an end of the range.
   */
  private static double clampPercent(double value) {
    return Double.isFinite(value) ? Math.max(0.0, Math.min(100.0, value)) : 0.0;
  }

  private static double clamp(double value) {
    return Double.isFinite(value) ? Math.max(0.0, Math.min(1.0, value)) : 0.0;
  }

  /**
   * The 100000 cap keeps weights finite and bounded; non-finite input counts as 0.
   */
  private static double safeWeight(double value) {
    return Double.isFinite(value) ? Math.max(0.0, Math.min(100000.0, value)) : 0.0;
  }

  /**
   * Mutable settings holder whose public field names double as the flat-layout JSON keys that Gson
   * maps in readLegacy and copyOf. Chances are fractions 0..1 and weights are non-negative
   * numbers. The themes and pools start empty here and are filled by defaults().
   */
  public static final class Data {
    public boolean enabled = true;
    public boolean personalitiesEnabled = true;
    public boolean ambientEnabled = true;
    public double ambientChance = 0.65;
    public double directPracticalChance = 0.95;
    public boolean debugLogging = false;
    public boolean visitorDialogueEnabled = true;
    public boolean neutralComplaintsAboutOwner = true;
    public boolean neutralPraiseOwner = true;
    public boolean hostileWarningsEnabled = true;
    public String hostileWarningStyle = "firm";
    /**
     * Keys into ambientPools; in defaults() this lists every pool key in the order the pools were
     * added.
     */
    public List<String> ambientThemes = new ArrayList<String>();
    /**
     * A LinkedHashMap keeps pool order stable across writes of the file.
     */
    public Map<String, List<String>> ambientPools = new LinkedHashMap<String, List<String>>();
    public boolean storylinesEnabled = true;
    public double committeeWeight = 50;
    public double spiritsWeight = 25;
    public double strangePatternsWeight = 25;
    public int storyDaysPerStage = 3;
    public double storylineMentionChance = 0.35;
    public boolean affinityEnabled = true;
    public boolean happinessEffectsEnabled = true;
    public double happinessEffectChance = 0.45;
    public String persuasionDifficulty = "normal";
    public int affinityDailyLimit = 6;
    public int happinessDailyLimit = 2;
    public long happinessCooldownTicks = 2400L;
    public boolean playerExtrasEnabled = false;
    public boolean playerDirectEnabled = true;
    public boolean playerAmbientEnabled = false;
    public List<PlayerProfile> playerProfiles = new ArrayList<PlayerProfile>();
    public boolean gossipPositioningRequested = true;
  }

  /**
   * One player's optional gossip settings; normalize trims username and uuid, clamps and rounds
   * both percents, and drops blank prompts and negative ids.
   */
  public static final class PlayerProfile {
    public boolean enabled = false;
    public String username = "";
    public String uuid = "";
    public double directAsidePercent = 100;
    public double ambientMentionPercent = 15;
    public List<Integer> ambientColonyIds = new ArrayList<Integer>();
    public List<String> prompts = new ArrayList<String>();
  }

  /**
   * Builds a fresh Data on each call, so a caller may change the result without affecting other
   * copies. Each pool's prompt list is made with List.of and is immutable, so code that edits a
   * pool must replace the list rather than add to it.
   */
  private static Data defaults() {
    Data data = new Data();
    data.ambientPools.put("daily_life", List.of(
        "Chat about a small chore that went surprisingly well; be concise.",
        "Tell a modest story about losing track of time during ordinary errands.",
        "Discuss a comfortable corner of town without claiming specific buildings exist.",
        "Complain lightly about muddy paths or untidy boots, without inventing damage.",
        "Share an unremarkable piece of local good news.",
        "Talk about what makes an ordinary day satisfying."));
    data.ambientPools.put("workplace_banter", List.of(
        "Tease a colleague gently about how different jobs approach the same problem.",
        "Compare a carpenter's patience and a courier's haste with friendly humor.",
        "Discuss taking pride in a finished shift, not imaginary completed projects.",
        "Debate whose work makes everyone else's day easier, without rankings.",
        "Describe an amusing, plausible misunderstanding at work.",
        "Mention a harmless workplace habit that coworkers find funny."));
    data.ambientPools.put("town_gossip", List.of(
        "Share an obviously playful rumor about a market misunderstanding, not verified news.",
        "Wonder why one neighbor always has an oddly specific saying.",
        "Debate a harmless, invented nickname for the village square.",
        "Discuss a silly argument over who makes the best stew.",
        "Share a funny overheard opinion about local manners.",
        "Speculate lightly about a harmless, fictional rivalry between craftspeople."));
    data.ambientPools.put("neighborly_favors", List.of(
        "Talk about returning a borrowed tool and forgetting whose it was.",
        "Thank someone for a small favor without inventing important player actions.",
        "Discuss why sharing food makes a hard day easier.",
        "Joke about the informal favors neighbors owe one another.",
        "Compare different ways people show friendship."));
    data.ambientPools.put("food_and_traditions", List.of(
        "Mention a favorite meal without a long rant about shortages.",
        "Disagree playfully over how to season stew.",
        "Recall a humble recipe learned long ago; keep it believable.",
        "Discuss whether breakfast tastes better after a morning's work.",
        "Talk about an unofficial village food tradition."));
    data.ambientPools.put("market_and_trade", List.of(
        "Debate which everyday item is most useful to keep on hand.",
        "Tell a funny story about trying to bargain badly.",
        "Discuss the difference between a bargain and a poor-quality purchase.",
        "Mention a small market-day custom without asserting specific trades happened.",
        "Joke about how some people can haggle over anything."));
    data.ambientPools.put("weather_and_seasons", List.of(
        "Discuss how the day feels outdoors without inventing dangerous weather.",
        "Compare what different professions enjoy about a cool morning.",
        "Complain about muddy boots after rain as a hypothetical.",
        "Recall an old saying about changing seasons.",
        "Debate whether a cloudy afternoon is better for work or resting."));
    data.ambientPools.put("craftsmanship", List.of(
        "Discuss why careful work matters more than boasting.",
        "Compare the satisfying sounds of different crafts.",
        "Tease a friend who fusses over tiny details.",
        "Talk about learning from mistakes without inventing a real accident.",
        "Describe the quiet pride of making something sturdy."));
    data.ambientPools.put("personal_habits", List.of(
        "Chat about a peculiar but harmless daily habit.",
        "Compare early risers and night owls with gentle humor.",
        "Mention a favorite place to take a break without pretending to know its location.",
        "Tell a short story about misplacing an everyday object.",
        "Discuss what people do to unwind after work."));
    data.ambientPools.put("local_opinions", List.of(
        "Debate whether a village should value quiet evenings or busy markets.",
        "Discuss whether a little competition improves craftsmanship.",
        "Disagree kindly over how long a proper lunch break should be.",
        "Compare practical and decorative architecture without criticizing actual buildings.",
        "Joke about the difficulty of agreeing on any small town decision."));
    data.ambientPools.put("friendships_and_rivalries", List.of(
        "Tease a friend about a harmless habit while staying affectionate.",
        "Describe how old coworkers come to understand one another.",
        "Discuss the kind of person you trust with a small favor.",
        "Mention a friendly rivalry without asserting real relationships not known to you.",
        "Talk about what makes a good neighbor."));
    data.ambientPools.put("guard_and_safety", List.of(
        "Trade a harmless joke about staying alert on long shifts.",
        "Discuss how watching out for neighbors is everyone's job.",
        "Compare the patience of guards and other workers, without inventing a raid.",
        "Talk about quiet evenings and peace of mind.",
        "Mention a comically overcautious safety tip."));
    data.ambientPools.put("hobbies_and_rest", List.of(
        "Discuss a simple pastime after a busy shift.",
        "Chat about a tune that gets stuck in people's heads.",
        "Debate whether a short walk or a warm meal is the best way to relax.",
        "Mention an everyday skill someone enjoys practicing.",
        "Talk about the pleasure of a day without surprises."));
    data.ambientPools.put("old_sayings", List.of(
        "Share an ordinary village proverb with different possible meanings.",
        "Debate whether advice from elders still makes sense.",
        "Invent a harmless proverb about patience and tools.",
        "Compare different interpretations of a folk saying.",
        "Joke about someone always quoting wisdom at the wrong moment."));
    // All fourteen default pools start enabled, in the order they were put.
    data.ambientThemes.addAll(data.ambientPools.keySet());

    // The placeholder profile stays disabled with no colony ids, giving the written file an
    // example of the profile shape to copy.
    PlayerProfile exampleProfile = new PlayerProfile();
    exampleProfile.username = "YOUR_USERNAME_HERE";
    exampleProfile.prompts.add("Playfully suggest the named player has an amusing reputation for unconventional architecture, without claiming a real event.");
    exampleProfile.prompts.add("Make a brief, affectionate inside joke about the named player's fictional building habits.");
    data.playerProfiles.add(exampleProfile);
    return data;
  }
}
