/*
 * Checks the direct conversation prompt for one logged-in player in colony 1: the five parts and
 * their order, the affinity bands in the natural_speech part, a manner fixed per citizen, and the
 * master switch. Each test uses new random citizens, so affinity from one test cannot reach
 * another.
 */
package com.example.tc_addon;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import me.sshcrack.mc_talking.api.prompt.PromptContribution;
import me.sshcrack.mc_talking.api.prompt.PromptContributionContext;
import me.sshcrack.mc_talking.api.prompt.PromptTarget;
import net.minecraft.server.MinecraftServer;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class DirectPromptTest {
    private static final PromptContributionContext.Colony COLONY = new PromptContributionContext.Colony(1, "Old_Mayor", null);
    /**
     * The order the parts must come in for a direct turn, controlled or not, with the mod prefix
     * removed.
     */
    private static final List<String> PARTS = List.of("natural_speech", "spoken_names", "colony_authority",
            "local_story", "player_conversation");
    private static MinecraftServer server;
    private static UUID player;

    @BeforeAll
    static void start() throws Exception {
        TestHost.fresh();
        TestHost.load();
        server = TestHost.startServer(0);
        // Logged in before the tests so that spoken_names has a player to name.
        player = TestHost.login(server, "Quiet_Baker").getUUID();
    }

    private static List<PromptContribution> direct(UUID citizen, boolean controlled) {
        return TestHost.prompt(PromptTarget.CITIZEN_ROLEPLAY, controlled, citizen, player, COLONY);
    }

    private static String speech(UUID citizen) {
        return TestHost.text(direct(citizen, false), "natural_speech");
    }

    @Test
    void directTurnGetsItsPartsInOrder() {
        UUID citizen = UUID.randomUUID();
        assertEquals(PARTS, TestHost.ids(direct(citizen, false)));
        // Unlike ambient flavour, direct turns keep their parts in a controlled session.
        assertEquals(PARTS, TestHost.ids(direct(citizen, true)));
        assertTrue(TestHost.text(direct(citizen, false), "spoken_names").contains("say 'Quiet Baker'"));
    }

    @Test
    void affinityBandsAreInclusiveAtThirty() {
        UUID citizen = UUID.randomUUID();
        // Each pair is an affinity change and a game day; the limit of 12 counts changes, not
        // points, so the large changes go through. Running totals are -30 on day 0, then -29, 29
        // and 30.
        int[][] steps = {{-30, 0}, {1, 1}, {58, 1}, {1, 2}};
        // -30 is wary, -29 to 29 are neutral, and 30 is already friendly.
        String[] tones = {"somewhat wary", "neutral toward", "neutral toward", "comfortable and friendly"};
        for (int i = 0; i < steps.length; i++) {
            ColonyWorldState.adjustAffinity(player, citizen, steps[i][0], 24_000L * steps[i][1], 12);
            assertTrue(speech(citizen).contains("You feel " + tones[i]), "step " + i);
        }
        assertEquals(30, ColonyWorldState.affinity(player, citizen));
    }

    @Test
    void sameCitizenAlwaysGetsTheSameManner() {
        UUID citizen = UUID.randomUUID();
        // Extracts the manner phrase between "Your personal manner is " and the next full stop.
        String manner = speech(citizen).replaceAll(".*Your personal manner is ([^.]+)\\..*", "$1");
        Set<String> others = new HashSet<>();
        for (int i = 0; i < 20; i++) {
            assertTrue(speech(citizen).contains("Your personal manner is " + manner + "."));
            others.add(speech(UUID.randomUUID()).replaceAll(".*Your personal manner is ([^.]+)\\..*", "$1"));
        }
        // Twenty random citizens yielding more than one manner shows that the manner varies by
        // citizen rather than being constant.
        assertTrue(others.size() > 1);
    }

    @Test
    void disabledAddonGivesNothing() {
        TestHost.setToml("general.enabled", false);
        try {
            // With the addon disabled, not even the parts that need no stored state are added.
            assertEquals(List.of(), direct(UUID.randomUUID(), false));
        } finally {
            // Restored in finally because the server and config are shared by all tests in the
            // class.
            TestHost.setToml("general.enabled", true);
        }
    }
}
