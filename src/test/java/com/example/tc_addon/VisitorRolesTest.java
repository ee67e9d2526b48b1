/*
 * Checks how the addon ranks a visiting player in a colony and writes that role into the citizen
 * roleplay prompt. One server and one player are set up once, with utterance events switched off.
 * Each case then gives the player a rank, delivers a conversation STARTED or ENDED event for a
 * citizen of colony 7, and reads the "colony_authority" contribution from the prompt. Roles are
 * recognised by substrings of that text. The last test calls the prompt builder directly with a
 * hostile visit and changes the config settings.
 */
package com.example.tc_addon;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.minecolonies.api.colony.permissions.IPermissions;
import com.minecolonies.api.colony.permissions.Rank;
import com.minecolonies.api.entity.citizen.AbstractEntityCitizen;
import me.sshcrack.mc_talking.api.ApiFeature;
import me.sshcrack.mc_talking.api.TalkingColonistsApi;
import me.sshcrack.mc_talking.api.conversation.CitizenConversationService;
import me.sshcrack.mc_talking.api.conversation.ConversationKind;
import me.sshcrack.mc_talking.api.conversation.ConversationLifecycleEvent;
import me.sshcrack.mc_talking.api.conversation.ConversationLifecycleEvent.Phase;
import me.sshcrack.mc_talking.api.prompt.PromptContributionContext;
import me.sshcrack.mc_talking.api.prompt.PromptTarget;
import net.minecraft.server.MinecraftServer;

import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class VisitorRolesTest {
    /**
     * These phrases identify each role in the prompt, so they must appear word for word in the
     * prompt text for the asserts to pass.
     */
    private static final String OWNER = "verified as YOUR colony's owner/mayor";
    private static final String TRUSTED = "trusted member or officer";
    private static final String NEUTRAL = "neutral visitor";
    private static final String HOSTILE = "VERIFIED hostile";
    /**
     * Shared by every test and set once in start(); only the player's rank changes from case to
     * case.
     */
    private static MinecraftServer server;
    private static UUID player;

    @BeforeAll
    static void start() throws Exception {
        TestHost.fresh();
        // An API without utterance events: the addon still hooks prompts and conversation starts.
        TalkingColonistsApi.setSupported(ApiFeature.UTTERANCE_EVENTS, false);
        // Loading comes after the feature switch, so the addon registers while utterance events
        // are already unsupported.
        TestHost.load();
        server = TestHost.startServer(0);
        player = TestHost.login(server, "Visiting_Vera").getUUID();
    }

    /** Starts a conversation with a citizen of a colony with these permissions, and returns the role prompt. */
    private static String talk(IPermissions permissions, Rank rank) {
        // A null rank leaves the player unranked, since getRank then returns null, so the role can
        // only come from the owner id or owner name.
        if (rank != null) permissions.setPlayerRank(player, rank);
        AbstractEntityCitizen citizen = TestHost.citizen(server, 7, permissions);
        lifecycle(citizen, Phase.STARTED);
        // This colony context carries no owner name or id, so the expected roles here rest on the
        // permissions read when the conversation started.
        return authority(citizen, new PromptContributionContext.Colony(7, null, null));
    }

    private static void lifecycle(AbstractEntityCitizen citizen, Phase phase) {
        CitizenConversationService.deliver(new ConversationLifecycleEvent(ConversationKind.PLAYER, citizen, player, phase));
    }

    private static String authority(AbstractEntityCitizen citizen, PromptContributionContext.Colony colony) {
        return TestHost.text(TestHost.prompt(PromptTarget.CITIZEN_ROLEPLAY, false, citizen.getUUID(), player, colony),
                "colony_authority");
    }

    @Test
    void withoutUtteranceEventsOnlyPromptsAndLifecycleAreHooked() {
        // Exactly these two registrations, in this order; no utterance listener appears.
        assertEquals(List.of("colony_personalities:dialogue", "colony_personalities:player_colony_roles"),
                TestHost.registered());
    }

    @Test
    void conversationStartTakesTheRoleFromColonyPermissions() {
        // The owner is recognised by id even though the owner name is someone else's.
        assertTrue(talk(new IPermissions(player, "Someone_Else"), null).contains(OWNER));
        // Without an owner id, the name "visiting_vera" still matches the login "Visiting_Vera"
        // regardless of case.
        assertTrue(talk(new IPermissions(null, "visiting_vera"), null).contains(OWNER));
        // The hostile flag outweighs the manager flag and the name "Officer".
        assertTrue(talk(new IPermissions(UUID.randomUUID(), "Old_Mayor"), new Rank("Officer", true, true)).contains(HOSTILE));
        assertTrue(talk(new IPermissions(UUID.randomUUID(), "Old_Mayor"), new Rank("Enemy", false, false)).contains(HOSTILE));
        // A rank named "Officer" with neither flag still counts as trusted, and the prompt shows
        // "Old_Mayor" as "Old Mayor".
        String officer = talk(new IPermissions(UUID.randomUUID(), "Old_Mayor"), new Rank("Officer", false, false));
        assertTrue(officer.contains(TRUSTED) && officer.contains("the mayor, Old Mayor"), officer);
        // The manager flag alone is enough for trusted.
        assertTrue(talk(new IPermissions(UUID.randomUUID(), "Old_Mayor"), new Rank("Deputy", false, true)).contains(TRUSTED));
        // Neither flag and any other name gives neutral.
        assertTrue(talk(new IPermissions(UUID.randomUUID(), "Old_Mayor"), new Rank("Stranger", false, false)).contains(NEUTRAL));
    }

    @Test
    void afterTheConversationEndsTheColonyViewDecides() {
        AbstractEntityCitizen citizen = TestHost.citizen(server, 7, new IPermissions(UUID.randomUUID(), "Old_Mayor"));
        citizen.getCitizenData().getColony().getPermissions().setPlayerRank(player, new Rank("Friend", false, false));
        lifecycle(citizen, Phase.STARTED);
        // While the conversation is open, the rank named "Friend" with no flags counts as trusted.
        assertTrue(authority(citizen, new PromptContributionContext.Colony(7, "Old_Mayor", null)).contains(TRUSTED));
        lifecycle(citizen, Phase.ENDED);
        // After ENDED the colony rank no longer applies, and a context naming another owner leaves
        // the player neutral.
        assertTrue(authority(citizen, new PromptContributionContext.Colony(7, "Old_Mayor", null)).contains(NEUTRAL));
        // An owner id in the context equal to the player's id makes the player the owner.
        assertTrue(authority(citizen, new PromptContributionContext.Colony(7, "Old_Mayor", player)).contains(OWNER));
        // An owner name in the context equal to the login makes the player the owner.
        assertTrue(authority(citizen, new PromptContributionContext.Colony(7, "Visiting_Vera", null)).contains(OWNER));
    }

    @Test
    void hostileWarningFollowsItsSettings() {
        var visit = new ColonyDialogueRoles.Visit(ColonyDialogueRoles.Role.HOSTILE, "Old_Mayor");
        ColonyConfig.Data cfg = ColonyConfig.current();
        // Each pair is a style setting and a phrase that its warning must contain.
        String[][] styles = {{"polite", "leave calmly"}, {"sharp", "tell them to get out"}, {"firm", "not their territory"}};
        for (String[] style : styles) {
            // This changes the shared current config, so the last style and the disabled warnings
            // stay in effect afterwards.
            cfg.hostileWarningStyle = style[0];
            assertTrue(TalkingColonistsIntegration.colonyAuthorityPrompt(visit, cfg).contains(style[1]), style[0]);
        }
        cfg.hostileWarningsEnabled = false;
        String quiet = TalkingColonistsIntegration.colonyAuthorityPrompt(visit, cfg);
        // The last style tried was "firm", so the missing "territory" shows that its warning
        // wording is dropped.
        assertTrue(quiet.contains("do not automatically tell them to leave") && !quiet.contains("territory"));
    }
}
