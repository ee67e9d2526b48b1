/*
 * Checks three things: TOML slots that map usernames to spoken names reach both the spoken_names
 * prompt part and spokenForm; slots with a too-short username or a spoken name holding markup are
 * ignored; and names without a slot are split into words. The slots and the switch are shared by
 * all tests, so the test that turns the feature off turns it back on in a finally block.
 */
package com.example.tc_addon;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import me.sshcrack.mc_talking.api.prompt.PromptContributionContext;
import me.sshcrack.mc_talking.api.prompt.PromptTarget;
import net.minecraft.server.MinecraftServer;

import java.util.UUID;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ColonySpokenNamesTest {
    private static MinecraftServer server;

    @BeforeAll
    static void start() throws Exception {
        TestHost.fresh();
        // Slot two's username has two letters and slot three's spoken name holds angle brackets;
        // the tests expect both slots to be ignored.
        TestHost.write(TestHost.TOML, """
                [spokenPlayerNames.player1]
                minecraftUsername = "xX_Pebble_Xx"
                spokenName = "Pebble"
                [spokenPlayerNames.player2]
                minecraftUsername = "ab"
                spokenName = "Too Short"
                [spokenPlayerNames.player3]
                minecraftUsername = "Moss_Keeper"
                spokenName = "Moss<script>"
                """);
        TestHost.load();
        server = TestHost.startServer(0);
    }

    private static String spokenNames(String playerName) {
        // Login derives the UUID from the name, so calling this twice with one name gives the same
        // player.
        UUID player = TestHost.login(server, playerName).getUUID();
        return TestHost.text(TestHost.prompt(PromptTarget.CITIZEN_ROLEPLAY, false, UUID.randomUUID(), player,
                new PromptContributionContext.Colony(1, "Old_Mayor", null)), "spoken_names");
    }

    @Test
    void usernameBecomesItsSpokenNameInThePrompt() {
        String instruction = spokenNames("xX_Pebble_Xx");
        // The instruction names both the username and the spoken form, and lists the mapping as
        // 'username' => 'spoken'.
        assertTrue(instruction.contains("username 'xX_Pebble_Xx'. When addressing them aloud, say 'Pebble'"), instruction);
        assertTrue(instruction.contains("'xX_Pebble_Xx' => 'Pebble'"));
    }

    @Test
    void unmappedNamesAreSplitAndInvalidSlotsIgnored() {
        // Without a slot, underscores become spaces and a change from lower to upper case starts a
        // new word, so dark_MoonRider becomes dark Moon Rider.
        assertEquals("dark Moon Rider", ColonySpokenNames.spokenForm("dark_MoonRider"));
        assertEquals("Moss Keeper", ColonySpokenNames.spokenForm("Moss_Keeper"));
        // The ignored slot leaves "ab" as it is, since it has nothing to split.
        assertEquals("ab", ColonySpokenNames.spokenForm("ab"));
        String instruction = spokenNames("Moss_Keeper");
        assertFalse(instruction.contains("Too Short") || instruction.contains("script"), instruction);
    }

    @Test
    void spokenNamesOffKeepsRawNameAndGivesNoInstruction() {
        TestHost.setToml("spokenPlayerNames.enabled", false);
        try {
            assertEquals("xX_Pebble_Xx", ColonySpokenNames.spokenForm("xX_Pebble_Xx"));
            // With the feature off no spoken_names part is produced, so text returns null.
            assertNull(spokenNames("Quiet_Baker"));
        } finally {
            TestHost.setToml("spokenPlayerNames.enabled", true);
        }
    }
}
