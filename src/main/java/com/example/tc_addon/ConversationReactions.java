package com.example.tc_addon;

import com.minecolonies.api.entity.citizen.AbstractEntityCitizen;
import com.minecolonies.api.entity.citizen.happiness.ExpirationBasedHappinessModifier;
import com.minecolonies.api.entity.citizen.happiness.StaticHappinessSupplier;

import java.util.Locale;
import java.util.UUID;

import me.sshcrack.mc_talking.api.conversation.CitizenUtteranceEvent;
import me.sshcrack.mc_talking.api.conversation.ConversationKind;

/**
 * Turns what a player says to a citizen into small affinity and mood changes. Friendly and rude
 * cues are counted in the player's own words; the side with more cues decides the remark.
 */
public final class ConversationReactions {
    private static final String[] FRIENDLY_CUES = {
            "thank", "please", "well done", "great work", "good job", "nice work", "appreciate", "kind of you"
    };
    private static final String[] RUDE_CUES = {
            "idiot", "useless", "shut up", "stupid", "lazy", "worthless", "pathetic"
    };

    private ConversationReactions() {
    }

    /**
     * Reacts only to the player's own words in a player conversation. Anything missing, null or
     * blank ends the call before any state changes.
     */
    static void onUtterance(CitizenUtteranceEvent event) {
        var cfg = ColonyConfig.current();
        if (!cfg.enabled || event == null || event.kind() != ConversationKind.PLAYER
                || event.citizen() == null || event.playerId() == null
                || event.speaker() != CitizenUtteranceEvent.Speaker.PLAYER
                || event.text() == null || event.text().isBlank()) return;

        // Locale.ROOT keeps the lowering the same on every default locale, so "GREAT WORK" still
        // matches "great work".
        String words = event.text().toLowerCase(Locale.ROOT);
        // +1 for a friendly remark, -1 for a rude one, 0 when the cues are even or absent.
        int tone = Integer.signum(cues(words, FRIENDLY_CUES) - cues(words, RUDE_CUES));
        if (tone == 0) return;

        AbstractEntityCitizen citizen = event.citizen();
        UUID citizenId = citizen.getUUID();
        // Stays null when affinity is off or the state refused the change, and the log then prints
        // "unchanged".
        Integer affinity = null;
        if (cfg.affinityEnabled) {
            // Persuasion difficulty slows only the friendly side; rudeness always costs 3.
            int delta = tone < 0 ? -3 : switch (cfg.persuasionDifficulty) {
                case "easy" -> 3;
                case "hard" -> 1;
                default -> 2;
            };
            affinity = ColonyWorldState.adjustAffinity(event.playerId(), citizenId, delta,
                    event.gameTime(), cfg.affinityDailyLimit);
        }

        boolean moodApplied = false;
        // The chance roll comes before the per-citizen limit check. Marking the mood as applied
        // starts the cooldown, and without it every remark would add another modifier.
        if (cfg.happinessEffectsEnabled && TalkingColonistsIntegration.chance(cfg.happinessEffectChance)
                && ColonyWorldState.canApplyMood(citizenId, event.gameTime(), cfg.happinessDailyLimit)) {
            // A small modifier that expires after one day, raising or lowering happiness.
            citizen.getCitizenData().getCitizenHappinessHandler().addModifier(new ExpirationBasedHappinessModifier(
                    ExampleAddon.MOD_ID + ":conversation", 0.5, new StaticHappinessSupplier(tone), 1));
            ColonyWorldState.markMoodApplied(citizenId, event.gameTime(), cfg.happinessCooldownTicks);
            moodApplied = true;
        }

        if (cfg.debugLogging) {
            ExampleAddon.LOGGER.info(
                    "[CPE v0.4.3] Conversation reaction: citizen={} player={} remark={} affinity={} mood={}",
                    citizenId, event.playerId(), tone > 0 ? "friendly" : "rude",
                    affinity == null ? "unchanged" : affinity, moodApplied);
        }
    }

    /**
     * Counts each cue at most once and matches substrings, so "thanks" matches "thank". "Shut up,
     * you useless idiot" has 3 rude cues and no friendly ones, giving -3.
     */
    private static int cues(String words, String[] cues) {
        int found = 0;
        for (String cue : cues) {
            if (words.contains(cue)) found++;
        }
        return found;
    }
}
