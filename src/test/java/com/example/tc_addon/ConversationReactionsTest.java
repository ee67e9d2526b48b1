/*
 * Feeds utterances through the conversation service into the reaction hook, then reads back
 * affinity and happiness modifiers. The config turns mood effects on at 100 percent and allows 3
 * affinity changes a day, 4 mood changes a day and a 1,200-tick mood cooldown. Every test uses a
 * new citizen, so affinity for the shared player starts at 0 in each.
 */
package com.example.tc_addon;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.minecolonies.api.colony.permissions.IPermissions;
import com.minecolonies.api.entity.citizen.AbstractEntityCitizen;
import com.minecolonies.api.entity.citizen.happiness.ExpirationBasedHappinessModifier;
import me.sshcrack.mc_talking.api.conversation.CitizenConversationService;
import me.sshcrack.mc_talking.api.conversation.CitizenUtteranceEvent;
import me.sshcrack.mc_talking.api.conversation.CitizenUtteranceEvent.Speaker;
import me.sshcrack.mc_talking.api.conversation.ConversationKind;
import net.minecraft.server.MinecraftServer;

import java.nio.file.Files;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ConversationReactionsTest {
    private static final UUID PLAYER = UUID.randomUUID();
    private static MinecraftServer server;

    @BeforeAll
    static void start() throws Exception {
        TestHost.fresh();
        TestHost.write(TestHost.CONFIG, """
                {"general": {"enabled": true}, "visitorDialogue": {}, "playerExtras": {},
                 "relationships": {"happinessEffectPercent": 100, "affinityDailyLimit": 3,
                   "happinessDailyLimit": 4, "happinessCooldownTicks": 1200}}""");
        TestHost.load();
        server = TestHost.startServer(0);
    }

    private static AbstractEntityCitizen citizen() {
        // Each call gives a fresh citizen in colony 1 with a random id, so no affinity or mood
        // limit from an earlier call applies to it.
        return TestHost.citizen(server, 1, new IPermissions(null, "Mayor"));
    }

    private static int say(AbstractEntityCitizen citizen, Speaker speaker, String words, long gameTime) {
        CitizenConversationService.deliver(new CitizenUtteranceEvent(ConversationKind.PLAYER, citizen, PLAYER,
                speaker, words, gameTime));
        return ColonyWorldState.affinity(PLAYER, citizen.getUUID());
    }

    @Test
    void playerWordsMoveAffinityByDifficultyAndAreSaved() throws Exception {
        AbstractEntityCitizen citizen = citizen();
        // Two friendly cues and no rude one make the tone +1, and the default difficulty adds 2.
        assertEquals(2, say(citizen, Speaker.PLAYER, "Thank you, GREAT WORK!", 100));
        // No cue gives tone 0, so nothing changes.
        assertEquals(2, say(citizen, Speaker.PLAYER, "What are you building?", 200));
        // The citizen's own words are ignored, even though they hold cues.
        assertEquals(2, say(citizen, Speaker.CITIZEN, "Thank you, you idiot.", 300));
        // One friendly and one rude cue cancel to tone 0.
        assertEquals(2, say(citizen, Speaker.PLAYER, "Thanks, you idiot.", 400));
        // A rude tone costs 3 whatever the cue count: 2 - 3 = -1.
        assertEquals(-1, say(citizen, Speaker.PLAYER, "Shut up, you useless idiot", 500));
        // The state file keys affinity by the player and citizen ids joined with a colon.
        assertTrue(Files.readString(TestHost.STATE).contains(PLAYER + ":" + citizen.getUUID() + "\": -1"));

        TestHost.setToml("relationships.persuasionDifficulty", "easy");
        // A new citizen starts at 0, so easy gives 3 and hard gives 1 for one friendly remark.
        assertEquals(3, say(citizen(), Speaker.PLAYER, "please", 600));
        TestHost.setToml("relationships.persuasionDifficulty", "hard");
        assertEquals(1, say(citizen(), Speaker.PLAYER, "please", 700));
        // Reset so later tests see the default amount of 2.
        TestHost.setToml("relationships.persuasionDifficulty", "normal");
    }

    @Test
    void dailyLimitStopsChangesUntilTheNextDay() {
        AbstractEntityCitizen citizen = citizen();
        long day = 24_000L * 5;
        assertEquals(2, say(citizen, Speaker.PLAYER, "thanks", day + 1));
        assertEquals(4, say(citizen, Speaker.PLAYER, "thanks", day + 2));
        assertEquals(6, say(citizen, Speaker.PLAYER, "thanks", day + 3));
        // Day + 23,999 is still the same day, so the fourth change is refused and affinity stays
        // 6.
        assertEquals(6, say(citizen, Speaker.PLAYER, "thanks", day + 23_999));
        // Day + 24,000 starts a new day and the count resets: 6 + 2 = 8.
        assertEquals(8, say(citizen, Speaker.PLAYER, "thanks", day + 24_000));
    }

    @Test
    void moodModifierIsAddedOnceThenHeldBackByCooldown() {
        AbstractEntityCitizen citizen = citizen();
        long time = 24_000L * 10;
        say(citizen, Speaker.PLAYER, "well done", time);
        // Inside the 1,200-tick cooldown, the rude remark still changes affinity but adds no
        // modifier.
        say(citizen, Speaker.PLAYER, "you idiot", time + 1_199);
        List<ExpirationBasedHappinessModifier> modifiers = citizen.getCitizenData().getCitizenHappinessHandler().getModifiers();
        assertEquals(1, modifiers.size());
        assertTrue(modifiers.get(0).supplier().value() > 0);
        // At exactly 1,200 ticks the cooldown is over and a negative modifier is added.
        say(citizen, Speaker.PLAYER, "you idiot", time + 1_200);
        modifiers = citizen.getCitizenData().getCitizenHappinessHandler().getModifiers();
        assertEquals(2, modifiers.size());
        assertTrue(modifiers.get(1).supplier().value() < 0);
    }
}
