/*
 * Drives the JSON config loader through five cases: no file, a current sectioned file, a legacy
 * flat file, an older sectioned file that lacks sections, and unparseable text. Each test starts
 * from an empty folder. Each test checks both the values the addon holds and the exact text left
 * on disk, because the loader is expected to rewrite only files it upgrades and to keep at most
 * one backup.
 */
package com.example.tc_addon;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Reads config.json as register() does, without the UI TOML, so the file alone decides. */
class ColonyConfigTest {
    /**
     * A flat settings file in the same folder, which the loader imports and leaves exactly as it
     * was.
     */
    private static final Path LEGACY = TestHost.CONFIG.resolveSibling("settings.json");
    /**
     * Receives the pre-upgrade text of an older config.json; the tests check it is written once
     * and never replaced.
     */
    private static final Path BACKUP = TestHost.CONFIG.resolveSibling("config.before-upgrade.json");

    @BeforeEach
    void clean() throws Exception {
        TestHost.fresh();
    }

    private static JsonObject written() throws Exception {
        // Parses what the loader left on disk, so tests can check sections and values that
        // current() does not expose.
        return JsonParser.parseString(Files.readString(TestHost.CONFIG)).getAsJsonObject();
    }

    /**
     * Orders the three mystery weights as committee, spirits and strange patterns, matching the
     * expected arrays.
     */
    private static double[] weights() {
        ColonyConfig.Data c = ColonyConfig.current();
        return new double[] {c.committeeWeight, c.spiritsWeight, c.strangePatternsWeight};
    }

    @Test
    void firstLoadWritesTheDefaultsFile() throws Exception {
        ColonyConfig.load();
        JsonObject file = written();
        // The file stores percentages while the held value is a fraction, so 65 becomes 0.65.
        assertEquals(65, file.getAsJsonObject("conversations").get("ambientFlavorPercent").getAsDouble());
        assertTrue(file.has("playerExtras") && file.has("visitorDialogue") && file.has("ambientTopics"));
        assertEquals(0.65, ColonyConfig.current().ambientChance);
    }

    @Test
    void sectionedFileIsNormalized() throws Exception {
        TestHost.write(TestHost.CONFIG, """
                {"general": {}, "visitorDialogue": {"hostileWarningStyle": "Sharp"}, "playerExtras": {},
                 "conversations": {"ambientFlavorPercent": 150, "directPracticalPercent": 40},
                 "mysteries": {"weights": {"secretCommittee": 0, "spirits": 0, "strangePatterns": -5}}}""");
        String before = Files.readString(TestHost.CONFIG);
        ColonyConfig.load();
        ColonyConfig.Data c = ColonyConfig.current();
        // 150 percent is clamped to 1.0, while 40 percent becomes 0.4.
        assertEquals(1.0, c.ambientChance);
        assertEquals(0.4, c.directPracticalChance);
        // The style given as Sharp is expected to be held as firm.
        assertEquals("firm", c.hostileWarningStyle);
        // With no positive weight (0, 0 and -5), the weights come back as 50, 25 and 25.
        assertArrayEquals(new double[] {50, 25, 25}, weights());
        // A current file is read as it is, not rewritten.
        assertEquals(before, Files.readString(TestHost.CONFIG));
        assertFalse(Files.exists(BACKUP));
    }

    @Test
    void legacyFilesAreImportedAndUpgradedWithOneBackup() throws Exception {
        // Legacy values are fractions, and the spirits value is a share of what remains after the
        // committee.
        String legacy = "{\"committeeChance\": 0.2, \"spiritsShareOfAlternatives\": 0.75, \"ambientChance\": 0.3}";
        TestHost.write(LEGACY, legacy);
        ColonyConfig.load();
        assertEquals(legacy, Files.readString(LEGACY));
        assertEquals(0.3, written().getAsJsonObject("conversations").get("ambientFlavorPercent").getAsDouble() / 100, 1e-9);
        // Worked through: committee 0.2 gives 20; the remaining 0.8 times 0.75 gives 60 for
        // spirits; the last 0.2 gives 20 for strange patterns.
        assertArrayEquals(new double[] {20, 60, 20}, weights(), 1e-9);
        assertFalse(Files.exists(BACKUP));

        // A sectioned file without playerExtras is treated as older and upgraded, while its own
        // values such as enabled=false are kept.
        String older = "{\"general\": {\"enabled\": false}, \"visitorDialogue\": {}}";
        TestHost.write(TestHost.CONFIG, older);
        ColonyConfig.load();
        assertEquals(older, Files.readString(BACKUP));
        assertTrue(written().has("playerExtras"));
        assertFalse(ColonyConfig.current().enabled);

        // This file lacks visitorDialogue, so it is upgraded too, yet the backup still holds the
        // first older file rather than this one.
        TestHost.write(TestHost.CONFIG, "{\"general\": {}, \"playerExtras\": {}}");
        ColonyConfig.load();
        assertEquals(older, Files.readString(BACKUP));
        assertTrue(written().has("visitorDialogue"));
    }

    @Test
    void brokenFileLeavesDefaultsActiveAndFileUntouched() throws Exception {
        TestHost.write(TestHost.CONFIG, "{\"general\": {\"enabled\": false}, \"visitorDialogue\": {}, \"playerExtras\": {}}");
        ColonyConfig.load();
        assertFalse(ColonyConfig.current().enabled);
        // Truncated JSON: loading fails, the held config falls back to defaults instead of keeping
        // the previous enabled=false, and the file is not replaced.
        TestHost.write(TestHost.CONFIG, "{\"general\": {\"enabled\": false");
        ColonyConfig.load();
        assertTrue(ColonyConfig.current().enabled);
        assertEquals("{\"general\": {\"enabled\": false", Files.readString(TestHost.CONFIG));
    }
}
