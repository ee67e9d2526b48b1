/*
 * Checks that constructing the addon writes both config files even while the Talking Colonists API
 * is unavailable, and that a later server start registers the three hooks exactly once.
 */
package com.example.tc_addon;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import me.sshcrack.mc_talking.api.TalkingColonistsApi;

import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.Test;

class ExampleAddonTest {
    @Test
    void loaderStartsAddonAndServerStartRetriesHooksWhileApiWasUnavailable() throws Exception {
        TestHost.fresh();
        TalkingColonistsApi.setAvailable(false);
        TestHost.load();
        assertTrue(Files.isRegularFile(TestHost.CONFIG));
        assertTrue(Files.isRegularFile(TestHost.TOML));
        // The API was unavailable at construction, so nothing was registered then.
        assertEquals(List.of(), TestHost.registered());

        TalkingColonistsApi.setAvailable(true);
        // The server-start listener retries registration now that the API is available.
        TestHost.startServer(0);
        assertEquals(List.of("colony_personalities:dialogue", "colony_personalities:reactions",
                "colony_personalities:player_colony_roles"), TestHost.registered());
        // A second server start finds the hooks in place and registers nothing twice.
        TestHost.startServer(0);
        assertEquals(3, TestHost.registered().size());
    }
}
