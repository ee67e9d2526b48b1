/*
 * Checks per-world state: each colony's mystery story is chosen once, saved to the state file and
 * restored after a restart, and its chapter advances with the game day. It also checks that old
 * story ids are migrated, that an unreadable file is left untouched, and that online players,
 * affinity and stories are dropped when the server stops. Before each test a stop event clears the
 * held state and the state file is deleted, so every test begins with no stories.
 */
package com.example.tc_addon;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import me.sshcrack.mc_talking.api.prompt.PromptContributionContext;
import me.sshcrack.mc_talking.api.prompt.PromptTarget;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;

import java.nio.file.Files;
import java.util.UUID;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class ColonyWorldStateTest {
    private static final UUID CITIZEN = UUID.randomUUID();

    @BeforeAll
    static void load() throws Exception {
        TestHost.fresh();
        // Only the strange-patterns story has weight, so every new colony gets it.
        TestHost.write(TestHost.CONFIG, """
                {"general": {}, "visitorDialogue": {}, "playerExtras": {},
                 "mysteries": {"daysPerStage": 2, "weights": {"secretCommittee": 0, "spirits": 0, "strangePatterns": 1}}}""");
        TestHost.load();
    }

    @BeforeEach
    void stopServer() throws Exception {
        // The stop event clears what the addon holds, and deleting the file afterwards keeps a
        // previous test's saved stories from being loaded.
        NeoForge.EVENT_BUS.post(new ServerStoppedEvent(null));
        Files.deleteIfExists(TestHost.STATE);
    }

    private static String story(int colonyId) {
        return TestHost.text(TestHost.prompt(PromptTarget.CITIZEN_ROLEPLAY, false, CITIZEN, null,
                new PromptContributionContext.Colony(colonyId, "Old_Mayor", null)), "local_story");
    }

    private static String chapter(MinecraftServer server, long day, int colonyId) {
        // A day is 24,000 ticks, so day 12 is time 288,000.
        server.overworld().setDayTime(day * 24_000L);
        // Pulls out the text between "Current chapter: " and the next full stop.
        return story(colonyId).replaceAll(".*Current chapter: ([^.]+)\\..*", "$1");
    }

    @Test
    void colonyStoryIsChosenSavedAndKeptAfterRestart() throws Exception {
        // Starts on day 4; with only strange patterns weighted, colony 1 gets the simulation
        // theory story and the file records it.
        TestHost.startServer(24_000L * 4);
        String first = story(1);
        assertTrue(first.contains("Local philosophical rumor"), first);
        assertTrue(Files.readString(TestHost.STATE).contains("\"1\": \"simulation_theory\""));
        // Stopping and starting again brings the story back from the file, unchanged.
        NeoForge.EVENT_BUS.post(new ServerStoppedEvent(null));
        TestHost.startServer(24_000L * 4);
        assertEquals(first, story(1));
    }

    @Test
    void stageAdvancesEveryDaysPerStageAndStopsAtFour() {
        // The server starts on day 10, which becomes colony 2's start day at its first prompt.
        MinecraftServer server = TestHost.startServer(24_000L * 10);
        assertEquals("A sense of repetition", chapter(server, 10, 2));
        assertEquals("A sense of repetition", chapter(server, 11, 2));
        // Stage is 1 plus whole days since the start divided by daysPerStage: (12 - 10) / 2 = 1
        // gives stage 2, while day 11 gives 1 / 2 = 0, still stage 1.
        assertEquals("Uncomfortable patterns", chapter(server, 12, 2));
        assertEquals("Private questions", chapter(server, 14, 2));
        assertEquals("Unresolved unease", chapter(server, 16, 2));
        // The stage stops at 4 however many days pass; day 90 would otherwise give (90 - 10) / 2 +
        // 1 = 41.
        assertEquals("Unresolved unease", chapter(server, 90, 2));
        assertEquals(4, ColonyWorldState.storyFor(2, 0, 0, 1, 2, CITIZEN).stage());
    }

    @Test
    void oldStoryIdMigratesAndKeepsItsStartDay() throws Exception {
        // A story saved under the old id ghosts, started on day 1.
        TestHost.write(TestHost.STATE, "{\"colonyStories\": {\"5\": \"ghosts\"}, \"colonyStoryStartDays\": {\"5\": 1}}");
        TestHost.startServer(24_000L * 3);
        // On day 3, (3 - 1) / 2 = 1, so the story is at stage 2.
        assertTrue(story(5).contains("Current chapter: Uncomfortable patterns"));
        String saved = Files.readString(TestHost.STATE);
        // The file is rewritten with the new id, while the start day 1 is kept.
        assertTrue(saved.contains("\"5\": \"simulation_theory\"") && saved.contains("\"5\": 1"), saved);
    }

    @Test
    void unreadableStateFileIsNeverOverwritten() throws Exception {
        TestHost.write(TestHost.STATE, "{\"colonyStories\": [broken");
        TestHost.startServer(0);
        // With the file unreadable, no story is given and affinity changes return null, and the
        // file keeps its broken text.
        assertNull(story(1));
        assertNull(ColonyWorldState.adjustAffinity(UUID.randomUUID(), CITIZEN, 3, 0, 6));
        assertEquals("{\"colonyStories\": [broken", Files.readString(TestHost.STATE));
    }

    @Test
    void loginLogoutAndServerStopTrackOnlinePlayers() {
        MinecraftServer server = TestHost.startServer(0);
        ServerPlayer player = TestHost.login(server, "Night_Owl");
        assertEquals("Night_Owl", ColonyWorldState.onlinePlayerName(player.getUUID()));
        // Online name lookups ignore letter case.
        assertTrue(ColonyWorldState.isPlayerNameOnline("night_owl"));
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
        assertFalse(ColonyWorldState.isPlayerNameOnline("Night_Owl"));

        TestHost.login(server, "Night_Owl");
        UUID other = UUID.randomUUID();
        // A first change for a new player-citizen pair returns the new total, 3.
        assertEquals(3, ColonyWorldState.adjustAffinity(other, CITIZEN, 3, 0, 6));
        NeoForge.EVENT_BUS.post(new ServerStoppedEvent(server));
        assertNull(ColonyWorldState.onlinePlayerName(player.getUUID()));
        // After the stop, affinity reads 0 and stories are gone, so nothing from this world
        // carries into the next server start.
        assertEquals(0, ColonyWorldState.affinity(other, CITIZEN));
        assertNull(ColonyWorldState.storyFor(1, 1, 1, 1, 1, CITIZEN));
    }
}
