/*
 * Checks the ambient_flavor prompt part against one fixed setup: every chance is at 100 percent,
 * mystery mentions are at 0, the topic pool holds a single idea, a player profile's gossip is
 * listed only for colony 2, and saved state gives colonies 1, 2 and 3 different stories. All tests
 * share one server started once, so a test that logs a player in also logs them out before it
 * ends.
 */
package com.example.tc_addon;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import me.sshcrack.mc_talking.api.prompt.PromptContributionContext;
import me.sshcrack.mc_talking.api.prompt.PromptTarget;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class AmbientPromptTest {
    private static MinecraftServer server;

    @BeforeAll
    static void start() throws Exception {
        TestHost.fresh();
        // The pool idea mentions the committee, and the tests expect it only in colonies whose
        // saved story is the committee one; the profile's gossip has its mention chance at 100
        // percent.
        TestHost.write(TestHost.CONFIG, """
                {"general": {}, "visitorDialogue": {},
                 "conversations": {"ambientFlavorPercent": 100},
                 "mysteries": {"mentionPercent": 0},
                 "playerExtras": {"enabled": true, "allowAmbientGossip": true, "profiles": [
                   {"enabled": true, "username": "Pebble_On_Shore", "ambientMentionPercent": 100,
                    "ambientColonyIds": [2], "prompts": ["tease them about muddy boots."]}]},
                 "ambientTopics": {"enabledThemes": ["test"], "pools": {"test": ["Whisper about the secret committee."]}}}""");
        // Sets the built-in joke's ambient chance to 100 percent, so the joke appears whenever its
        // player is online.
        TestHost.write(TestHost.TOML, "[optionalEasterEggs]\nambientChancePercent = 100\n");
        // Written before loading so each colony already has a story and none has to be chosen:
        // colony 1 committee, 2 spirits, 3 simulation theory.
        TestHost.write(TestHost.STATE, "{\"colonyStories\": {\"1\": \"committee\", \"2\": \"spirits\", \"3\": \"simulation_theory\"}}");
        TestHost.load();
        server = TestHost.startServer(0);
    }

    private static String flavor(PromptTarget target, int colonyId) {
        // Uses a random citizen, no player and an uncontrolled session, and returns null when no
        // ambient_flavor part was produced.
        return TestHost.text(TestHost.prompt(target, false, UUID.randomUUID(), null,
                new PromptContributionContext.Colony(colonyId, "Old_Mayor", null)), "ambient_flavor");
    }

    @Test
    void ambientTurnGetsFlavour() {
        // Both the roleplay target and the conversational-info target count as ambient turns for
        // this part.
        assertTrue(flavor(PromptTarget.SYSTEM_CONTROLLED_ROLEPLAY, 1).contains("Whisper about the secret committee."));
        assertTrue(flavor(PromptTarget.CONVERSATIONAL_INFO, 1).contains("Whisper about the secret committee."));
    }

    @Test
    void controlledAmbientTurnAndUnhandledTargetGetNothing() {
        var colony = new PromptContributionContext.Colony(1, "Old_Mayor", null);
        // A controlled session yields no parts at all, not merely no flavour, and the summary
        // target also yields an empty list.
        assertEquals(List.of(), TestHost.prompt(PromptTarget.SYSTEM_CONTROLLED_ROLEPLAY, true, UUID.randomUUID(), null, colony));
        assertEquals(List.of(), TestHost.prompt(PromptTarget.CONVERSATION_SUMMARY, false, UUID.randomUUID(), null, colony));
    }

    @Test
    void storyGatedIdeasAndProfileGossipFollowTheColony() {
        // Colony 3's story is not the committee, so the only everyday idea is dropped.
        assertNull(flavor(PromptTarget.SYSTEM_CONTROLLED_ROLEPLAY, 3));
        // Only colony 2 is listed for the profile's gossip.
        assertTrue(flavor(PromptTarget.SYSTEM_CONTROLLED_ROLEPLAY, 2).contains("gossip about Pebble On Shore, tease them"));
        // The gossip checked above shows the username with its underscores read as spaces; colony
        // 1, whose story is the committee, keeps the pool idea.
        assertTrue(flavor(PromptTarget.SYSTEM_CONTROLLED_ROLEPLAY, 1).contains("secret committee"));
    }

    @Test
    void builtInJokeNeedsItsPlayerOnline() {
        // Logs in the player the built-in joke is about; the joke's text splits that name into
        // words.
        ServerPlayer brick = TestHost.login(server, "BrickPilot");
        assertTrue(flavor(PromptTarget.SYSTEM_CONTROLLED_ROLEPLAY, 1).contains("Brick Pilot"));
        // The logout event must drop the player from the online set, so the joke stops and later
        // tests in this class see no joke.
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(brick));
        assertTrue(flavor(PromptTarget.SYSTEM_CONTROLLED_ROLEPLAY, 1).contains("secret committee"));
    }
}
