// Stand-in for NeoForge's config kinds; only the common config is used.
package net.neoforged.fml.config;

public final class ModConfig {
    private ModConfig() {
    }

    /**
     * Only COMMON exists in this stub, while NeoForge also has CLIENT and SERVER.
     */
    public enum Type { COMMON }
}
