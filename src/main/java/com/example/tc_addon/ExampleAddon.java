package com.example.tc_addon;

import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.server.ServerStartedEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The mod's start class. NeoForge constructs it with the mod's container; it registers the UI
 * config and the Talking Colonists hooks.
 */
@Mod(ExampleAddon.MOD_ID)
public final class ExampleAddon {
    /**
     * Also prefixes the happiness modifier id, so changing it renames what was already added.
     */
    public static final String MOD_ID = "colony_personalities";
    public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);

    /**
     * Registers the UI config before the hooks.
     */
    public ExampleAddon(ModContainer container) {
        ColonyGuiConfig.register(container);
        TalkingColonistsIntegration.register();
        // A call made while the Talking Colonists API was unavailable is retried once the server
        // has started; after a successful call it does nothing.
        NeoForge.EVENT_BUS.addListener(ServerStartedEvent.class, started -> TalkingColonistsIntegration.register());
    }
}
