// Plays the host for a try of the addon: NeoForge's loader, a Minecraft server with one
// MineColonies colony and Talking Colonists, all through the stand-ins in stubs/. It starts the
// addon, runs one player conversation with a citizen and prints what the addon contributes.
package host;

import com.example.tc_addon.ColonyWorldState;
import com.example.tc_addon.ExampleAddon;
import com.minecolonies.api.colony.ICitizenData;
import com.minecolonies.api.colony.IColony;
import com.minecolonies.api.colony.permissions.IPermissions;
import com.minecolonies.api.colony.permissions.Rank;
import com.minecolonies.api.entity.citizen.AbstractEntityCitizen;
import com.mojang.authlib.GameProfile;
import me.sshcrack.mc_talking.api.conversation.CitizenConversationService;
import me.sshcrack.mc_talking.api.conversation.CitizenUtteranceEvent;
import me.sshcrack.mc_talking.api.conversation.ConversationKind;
import me.sshcrack.mc_talking.api.conversation.ConversationLifecycleEvent;
import me.sshcrack.mc_talking.api.prompt.CitizenPromptService;
import me.sshcrack.mc_talking.api.prompt.PromptContributionContext;
import me.sshcrack.mc_talking.api.prompt.PromptTarget;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.fml.ModContainer;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Locale;
import java.util.UUID;

public final class HostExample {
    private static final String USAGE = "usage: HostExample <world folder> <day> <player name> <rank> [utterance ...]";

    private HostExample() {
    }

    public static void main(String[] args) {
        long day;
        try {
            day = Long.parseLong(args.length < 4 ? "" : args[1]);
        } catch (NumberFormatException missingOrBad) {
            System.err.println(USAGE);
            System.exit(2);
            return;
        }
        // Maven's -q sets this property for its own logger; the addon's log lines are shown all the same.
        System.setProperty("org.slf4j.simpleLogger.defaultLogLevel", "info");
        String name = args[2];
        String rank = args[3].toLowerCase(Locale.ROOT);

        // 1. The loader constructs the mod with its container.
        new ExampleAddon(new ModContainer());

        // 2. The server starts on the given world folder and day.
        MinecraftServer server = new MinecraftServer(Path.of(args[0]));
        long time = day * 24_000L;
        server.overworld().setDayTime(time);
        NeoForge.EVENT_BUS.post(new ServerStartedEvent(server));

        // 3. The player logs in, with an offline-mode id made from the name.
        UUID playerId = offlineId(name);
        ServerPlayer player = new ServerPlayer(new GameProfile(playerId, name));
        server.getPlayerList().add(player);
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));

        // 4. Colony 1 with one citizen; the player owns it or holds the named rank.
        boolean owner = rank.equals("owner");
        String ownerName = owner ? name : "Old_Mayor";
        UUID ownerId = owner ? playerId : offlineId(ownerName);
        IPermissions permissions = new IPermissions(ownerId, ownerName);
        if (!owner) permissions.setPlayerRank(playerId, new Rank(rank, rank.equals("hostile"), rank.equals("officer")));
        AbstractEntityCitizen citizen = new AbstractEntityCitizen(
                UUID.nameUUIDFromBytes("colony 1 citizen 1".getBytes(StandardCharsets.UTF_8)),
                new ICitizenData(new IColony(1, permissions)), server);

        // 5. The player starts talking to the citizen.
        CitizenConversationService.deliver(new ConversationLifecycleEvent(
                ConversationKind.PLAYER, citizen, playerId, ConversationLifecycleEvent.Phase.STARTED));

        // 6. Each utterance is said a little later than the one before.
        for (int i = 4; i < args.length; i++) {
            time += 600;
            server.overworld().setDayTime(time);
            System.out.println("> " + name + " says: " + args[i]);
            CitizenConversationService.deliver(new CitizenUtteranceEvent(ConversationKind.PLAYER, citizen, playerId,
                    CitizenUtteranceEvent.Speaker.PLAYER, args[i], time));
            System.out.println("  affinity toward " + name + ": " + ColonyWorldState.affinity(playerId, citizen.getUUID()));
            System.out.println("  happiness modifiers: " + citizen.getCitizenData().getCitizenHappinessHandler().getModifiers());
        }

        // 7. The prompts of a direct turn and of an ambient turn.
        var colony = new PromptContributionContext.Colony(1, ownerName, ownerId);
        printPrompt(new PromptContributionContext(PromptTarget.CITIZEN_ROLEPLAY,
                new PromptContributionContext.Session(false),
                new PromptContributionContext.View(citizen.getUUID(), playerId, colony)));
        printPrompt(new PromptContributionContext(PromptTarget.SYSTEM_CONTROLLED_ROLEPLAY,
                new PromptContributionContext.Session(false),
                new PromptContributionContext.View(citizen.getUUID(), null, colony)));

        // 8. The conversation ends, the player leaves and the server stops.
        CitizenConversationService.deliver(new ConversationLifecycleEvent(
                ConversationKind.PLAYER, citizen, playerId, ConversationLifecycleEvent.Phase.ENDED));
        server.getPlayerList().remove(player);
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
        NeoForge.EVENT_BUS.post(new ServerStoppedEvent(server));
    }

    private static UUID offlineId(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    private static void printPrompt(PromptContributionContext context) {
        System.out.println();
        System.out.println("== Prompt for a " + context.target() + " turn ==");
        for (var contribution : CitizenPromptService.collect(context)) {
            System.out.println("[" + contribution.id() + "]");
            System.out.println(contribution.text());
        }
    }
}
