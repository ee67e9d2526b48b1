// Stand-in for NeoForge's mod container, handed to the mod's constructor by the loader.
package net.neoforged.fml;

import java.nio.file.Path;

import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.common.ModConfigSpec;

public class ModContainer {
    /** Loads config/&lt;fileName&gt; from the working folder, as the game folder's config/ is. */
    public void registerConfig(ModConfig.Type type, ModConfigSpec spec, String fileName) {
        // Loads the file at once, where NeoForge only registers it here and loads it later.
        spec.load(Path.of("config", fileName));
    }
}
