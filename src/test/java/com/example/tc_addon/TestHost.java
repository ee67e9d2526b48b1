/*
 * Gives tests the host's side of the addon's life: it clears and writes the files the addon reads,
 * constructs the addon as the loader would, and posts server start, login and logout events. It
 * also calls the Talking Colonists prompt service and reads its registrations. All paths are
 * relative to the working folder, so each test class begins with fresh() to clear what an earlier
 * one left behind.
 */
package com.example.tc_addon;

import com.minecolonies.api.colony.ICitizenData;
import com.minecolonies.api.colony.IColony;
import com.minecolonies.api.colony.permissions.IPermissions;
import com.minecolonies.api.entity.citizen.AbstractEntityCitizen;
import com.electronwill.nightconfig.core.file.CommentedFileConfig;
import com.electronwill.nightconfig.toml.TomlFormat;
import com.mojang.authlib.GameProfile;
import me.sshcrack.mc_talking.api.conversation.CitizenConversationService;
import me.sshcrack.mc_talking.api.prompt.CitizenPromptService;
import me.sshcrack.mc_talking.api.prompt.PromptContribution;
import me.sshcrack.mc_talking.api.prompt.PromptContributionContext;
import me.sshcrack.mc_talking.api.prompt.PromptTarget;
import me.sshcrack.mc_talking.api.registration.AddonRegistration;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.fml.ModContainer;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;
import java.util.stream.Stream;

/** Plays the host in tests, as the loader, the server and Talking Colonists join the addon. */
final class TestHost {
    /**
     * The JSON config the addon reads and writes, under the config folder.
     */
    static final Path CONFIG = Path.of("config", "colony_personalities", "config.json");
    /**
     * The UI TOML, a sibling of the addon's config folder; setToml edits it.
     */
    static final Path TOML = Path.of("config", "colony_personalities-ui.toml");
    static final Path WORLD = Path.of("world");
    /**
     * The per-world state file; it sits inside the world folder, so fresh() clears it together
     * with the world.
     */
    static final Path STATE = WORLD.resolve("data/colony_personalities/colony_state.json");

    private TestHost() {
    }

    /** Empties the test's working folder; the addon classes must not have been touched yet. */
    static void fresh() throws IOException {
        // Missing folders are skipped because Files.walk fails on a path that does not exist.
        for (Path folder : List.of(Path.of("config"), WORLD)) {
            if (Files.notExists(folder)) continue;
            try (Stream<Path> paths = Files.walk(folder)) {
                // Reverse order puts each file before its folder, since Files.delete fails on a
                // non-empty folder; the list is collected before any deletion starts.
                for (Path path : paths.sorted(Comparator.reverseOrder()).toList()) Files.delete(path);
            }
        }
    }

    static void write(Path file, String text) throws IOException {
        // Making the path absolute gives it a parent even for a bare file name, and
        // createDirectories does nothing when the folders already exist.
        Files.createDirectories(file.toAbsolutePath().getParent());
        Files.writeString(file, text);
    }

    /** Edits one value of the UI TOML, then has it loaded again, as the host does on a change. */
    static void setToml(String path, Object value) {
        // The dotted path given to set is split into nested tables, so
        // "relationships.persuasionDifficulty" edits that key in the relationships table.
        try (CommentedFileConfig config = CommentedFileConfig.builder(TOML, TomlFormat.instance()).sync().build()) {
            config.load();
            config.set(path, value);
            config.save();
        }
        ColonyGuiConfig.SPEC.load(TOML);
    }

    /** The loader constructs the addon. */
    static void load() {
        // The constructor registers the UI config and the hooks, and adds the server-start
        // listener that retries registration.
        new ExampleAddon(new ModContainer());
    }

    static MinecraftServer startServer(long dayTime) {
        MinecraftServer server = new MinecraftServer(WORLD);
        // The day time is set before the started event is posted, so listeners see the given time
        // from the start; 24,000 ticks make one day.
        server.overworld().setDayTime(dayTime);
        // Posting this runs the addon's server-start listener, which retries hook registration.
        NeoForge.EVENT_BUS.post(new ServerStartedEvent(server));
        return server;
    }

    static ServerPlayer login(MinecraftServer server, String name) {
        // The UUID is derived from the name, so the same name always logs in as the same player.
        ServerPlayer player = new ServerPlayer(new GameProfile(UUID.nameUUIDFromBytes(name.getBytes()), name));
        // The player is added to the list before the login event is posted, so listeners can
        // already find them on the server.
        server.getPlayerList().add(player);
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
        return player;
    }

    static AbstractEntityCitizen citizen(MinecraftServer server, int colonyId, IPermissions permissions) {
        // Each citizen gets a random UUID, so its affinity and mood records start empty.
        return new AbstractEntityCitizen(UUID.randomUUID(), new ICitizenData(new IColony(colonyId, permissions)), server);
    }

    static List<PromptContribution> prompt(PromptTarget target, boolean controlled, UUID citizen, UUID player,
                                           PromptContributionContext.Colony colony) {
        // Builds the context from the target, whether the session is controlled, and the view of
        // citizen, player and colony, then returns the contributions the registered hooks give.
        return CitizenPromptService.collect(new PromptContributionContext(target,
                new PromptContributionContext.Session(controlled),
                new PromptContributionContext.View(citizen, player, colony)));
    }

    /** The ids of the addon's hooks that the Talking Colonists API holds. */
    static List<String> registered() {
        // Prompt hooks are listed before conversation hooks; that is the order ExampleAddonTest
        // expects.
        return Stream.concat(CitizenPromptService.registrations().stream(),
                CitizenConversationService.registrations().stream()).map(AddonRegistration::id).toList();
    }

    static List<String> ids(List<PromptContribution> contributions) {
        // Strips the mod prefix, so "colony_personalities:local_story" becomes "local_story".
        return contributions.stream().map(c -> c.id().replace("colony_personalities:", "")).toList();
    }

    /** The text of the contribution whose id ends with the given name, or null. */
    static String text(List<PromptContribution> contributions, String name) {
        // Matching on a colon plus the name avoids picking a part whose id merely ends with the
        // same letters.
        return contributions.stream().filter(c -> c.id().endsWith(":" + name))
                .map(PromptContribution::text).findFirst().orElse(null);
    }
}
