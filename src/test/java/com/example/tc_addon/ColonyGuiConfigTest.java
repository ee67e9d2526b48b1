/*
 * Checks how the UI TOML layers over config.json: where both set a value, raw() gives the JSON
 * value and current() gives the TOML value, and loading fills the TOML's missing entries from the
 * JSON. It also checks that a spoken-name slot from the TOML reaches the name mapping and that the
 * easter-egg switches reach the direct prompt.
 */
package com.example.tc_addon;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import me.sshcrack.mc_talking.api.prompt.PromptContributionContext;
import me.sshcrack.mc_talking.api.prompt.PromptTarget;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import java.nio.file.Files;
import java.util.UUID;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ColonyGuiConfigTest {
    private static MinecraftServer server;

    @BeforeAll
    static void start() throws Exception {
        TestHost.fresh();
        // The JSON sets 10 percent ambient and 100 percent direct practical; the TOML below
        // overrides only the ambient value, with 90.
        TestHost.write(TestHost.CONFIG, """
                {"general": {}, "visitorDialogue": {}, "playerExtras": {},
                 "conversations": {"ambientFlavorPercent": 10, "directPracticalPercent": 100}}""");
        TestHost.write(TestHost.TOML, """
                [conversations]
                ambientFlavorPercent = 90
                [optionalEasterEggs]
                directChancePercent = 100
                [spokenPlayerNames.player3]
                minecraftUsername = "Pebble_On_Shore"
                spokenName = "Pebble"
                """);
        TestHost.load();
        server = TestHost.startServer(0);
    }

    @Test
    void tomlValueWinsOverConfigJson() throws Exception {
        assertEquals(0.1, ColonyConfig.raw().ambientChance);
        assertEquals(0.9, ColonyConfig.current().ambientChance);
        // Values the TOML lacked are written to it with config.json's values as defaults.
        assertTrue(Files.readString(TestHost.TOML).contains("directPracticalPercent = 100"));
    }

    @Test
    void spokenNameSlotMapsItsUsername() {
        // The slot's username matches regardless of letter case.
        assertEquals("Pebble", ColonySpokenNames.spokenForm("PEBBLE_ON_SHORE"));
    }

    @Test
    void easterEggSwitchesReachTheBuiltInJoke() throws Exception {
        ServerPlayer brick = TestHost.login(server, "BrickPilot");
        var colony = new PromptContributionContext.Colony(1, "Mayor", null);
        // With directChancePercent at 100, the direct turn for the joke's player always carries
        // the joke.
        String direct = TestHost.text(TestHost.prompt(PromptTarget.CITIZEN_ROLEPLAY, false, UUID.randomUUID(),
                brick.getUUID(), colony), "player_conversation");
        assertTrue(direct.contains("affectionate joke"), direct);

        // With the easter eggs off, the direct part has nothing after its closing sentence.
        TestHost.setToml("optionalEasterEggs.enabled", false);
        direct = TestHost.text(TestHost.prompt(PromptTarget.CITIZEN_ROLEPLAY, false, UUID.randomUUID(),
                brick.getUUID(), colony), "player_conversation");
        assertTrue(direct.endsWith("Avoid unrelated rumors."), direct);
    }
}
