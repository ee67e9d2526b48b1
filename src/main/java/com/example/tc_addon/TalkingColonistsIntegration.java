/*
 * Connects this addon to the Talking Colonists API and builds the extra prompt instructions that
 * shape how colonists speak. register loads the config, subscribes ColonyWorldState to the
 * NeoForge event bus and, when the API is present, registers a prompt contributor plus optional
 * utterance and lifecycle listeners. For each prompt, contribute checks the config and prompt
 * target, then adds instructions in a fixed order: speech style, spoken names, ambient flavor,
 * colony authority, local folklore and direct-conversation priorities. Random rolls through chance
 * and ThreadLocalRandom decide which optional idea is used: the built-in joke first, then
 * configured player profiles, then everyday ideas. The static registration list and flag are
 * shared state, and only the synchronized register changes them.
 */
package com.example.tc_addon;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import me.sshcrack.mc_talking.api.ApiFeature;
import me.sshcrack.mc_talking.api.TalkingColonistsApi;
import me.sshcrack.mc_talking.api.conversation.CitizenConversationService;
import me.sshcrack.mc_talking.api.prompt.CitizenPromptService;
import me.sshcrack.mc_talking.api.prompt.PromptContribution;
import me.sshcrack.mc_talking.api.prompt.PromptContributionContext;
import me.sshcrack.mc_talking.api.prompt.PromptTarget;
import me.sshcrack.mc_talking.api.registration.AddonRegistration;

import net.neoforged.neoforge.common.NeoForge;

public final class TalkingColonistsIntegration {
    /**
     * Namespace prefix for every registration and contribution id built below, e.g.
     * "colony_personalities:dialogue".
     */
    private static final String NS = "colony_personalities";
    /**
     * Handles returned by the API registrations; within this class entries are only added, never
     * removed.
     */
    private static final List<AddonRegistration> REGISTRATIONS = new ArrayList<>();
    /**
     * Set only after the API branch of register completes, so returning early because the API is
     * unavailable leaves it false.
     */
    private static boolean registered;

    // Player name used by the built-in joke rule.
    private static final String BUILT_IN_PLAYER = "BrickPilot";

    /**
     * Twelve manners; each citizen is mapped to one by hashing its id, so the same citizen gets
     * the same manner on every prompt while that hash stays the same.
     */
    private static final String[] PERSONALITIES = {
            "friendly and lively",
            "quietly funny",
            "curious but tactful",
            "proud of your craft",
            "cautiously superstitious",
            "warm and sincere",
            "blunt but fair",
            "reserved and thoughtful",
            "slightly dramatic",
            "down-to-earth",
            "playfully competitive",
            "patient and perceptive"
    };

    private TalkingColonistsIntegration() {
    }

    /**
     * Synchronized so concurrent callers cannot both pass the registered check and register the
     * hooks twice.
     */
    public static synchronized void register() {
        if (registered) return;

        // Config loading and the world-state subscription run before the API check, so both happen
        // even when Talking Colonists hooks cannot be added.
        ColonyConfig.load();
        NeoForge.EVENT_BUS.register(ColonyWorldState.class);

        if (!TalkingColonistsApi.isAvailable()) {
            ExampleAddon.LOGGER.warn("[CPE v0.4.3] Talking Colonists API unavailable. No conversation hooks.");
            return;
        }

        // The prompt contributor is registered without a guard, while the two listeners below are
        // wrapped to survive older API builds.
        REGISTRATIONS.add(CitizenPromptService.registerContributor(
                NS + ":dialogue", 100, TalkingColonistsIntegration::contribute));

        // NoSuchMethodError and NoClassDefFoundError are linkage errors thrown when the installed
        // API lacks the called method or class; catching them lets registration carry on without
        // this listener.
        try {
            if (TalkingColonistsApi.supports(ApiFeature.UTTERANCE_EVENTS)) {
                REGISTRATIONS.add(CitizenConversationService.registerUtteranceListener(
                        NS + ":reactions", 100, ConversationReactions::onUtterance));
                ExampleAddon.LOGGER.info("[CPE v0.4.3] Utterance listener active.");
            } else {
                ExampleAddon.LOGGER.warn("[CPE v0.4.3] Utterance events unavailable; affinity/mood disabled.");
            }
        } catch (NoSuchMethodError | NoClassDefFoundError olderApi) {
            ExampleAddon.LOGGER.warn("[CPE v0.4.3] Utterance events absent in installed Talking Colonists.");
        }

        // Without the lifecycle listener, ColonyDialogueRoles gets no conversation events, which
        // per the warning leaves visitor roles at neutral.
        try {
            REGISTRATIONS.add(CitizenConversationService.registerLifecycleListener(
                    NS + ":player_colony_roles", 100, ColonyDialogueRoles::onLifecycle));
        } catch (NoSuchMethodError | NoClassDefFoundError olderApi) {
            ExampleAddon.LOGGER.warn("[CPE] Conversation lifecycle unavailable; visitor dialogue falls back to neutral.");
        }

        registered = true;
        ExampleAddon.LOGGER.info("[CPE v0.4.3] Prompt hooks registered: ambient + direct.");
        // This setting is only logged; nothing in this class acts on it.
        if (ColonyConfig.current().gossipPositioningRequested) {
            ExampleAddon.LOGGER.info("[CPE v0.4.3] Gossip positioning requested but not implemented in safety-first patch; existing MineColonies navigation is unchanged.");
        }
    }

    /**
     * Called by the API for each prompt build; returns an empty list to add nothing, otherwise an
     * unmodifiable list of instructions in the order they were added.
     */
    private static List<PromptContribution> contribute(PromptContributionContext context) {
        var cfg = ColonyConfig.current();
        if (!cfg.enabled) {
            return List.of();
        }

        PromptTarget target = context.target();
        // CITIZEN_ROLEPLAY counts as a player speaking to the citizen; the other two targets are
        // background talk, and any other target gets nothing.
        boolean direct = target == PromptTarget.CITIZEN_ROLEPLAY;
        boolean ambient = target == PromptTarget.SYSTEM_CONTROLLED_ROLEPLAY
                || target == PromptTarget.CONVERSATIONAL_INFO;

        if (!direct && !ambient) {
            return List.of();
        }

        // Controlled turns are skipped only for ambient targets; direct prompts still get
        // contributions.
        if (ambient && context.session().isControlledTurn()) {
            return List.of();
        }

        List<PromptContribution> additions = new ArrayList<>();

        // Base style rules added to every accepted prompt; the personality and affinity sentences
        // below are appended to this same instruction.
        String basic = "You are this actual MineColonies citizen, not an assistant, narrator, statistician or outside observer. "
                + "Speak IN FIRST PERSON (I, me, my) about yourself and address the person you talk with naturally. Do not describe yourself in third person. "
                + "NEVER say 'according to the data', 'according to recommendations', 'my statistics indicate', 'as an AI', 'the system says', or cite game stats, skill numbers, rankings, or internal notes. "
                + "Turn real colony facts into normal human feelings or observations; do not invent job assignments, player actions, or completed construction. "
                + "Normally speak one or two short sentences per turn, roughly 8-35 words. "
                + "Answer questions instead of launching long rants. "
                + "If another speaker's name is present, never mistakenly refer to their life as your own. "
                + "Any unusual rumor is only local folklore, not verified fact. "
                + "Never break the fourth wall; you have no awareness of being in a game, a simulation, a program, or of an audience outside your world.";

        if (cfg.personalitiesEnabled) {
            // floorMod keeps the index in 0..11 even for a negative hash: a hash of -5 gives
            // floorMod(-5, 12) = 7, whereas -5 % 12 would be -5 and throw.
            int index = Math.floorMod(context.view().citizenId().hashCode(),
                    PERSONALITIES.length);
            basic += " Your personal manner is " + PERSONALITIES[index] + ".";
        }

        // Affinity applies only to direct talk with a known player. The thresholds are inclusive:
        // -30 reads as wary, 29 as neutral and 30 as friendly.
        if (direct && cfg.affinityEnabled && context.view().playerId() != null) {
            UUID player = context.view().playerId();
            int score = ColonyWorldState.affinity(player, context.view().citizenId());
            String tone = score <= -30
                    ? "somewhat wary of this player"
                    : score >= 30
                    ? "comfortable and friendly with this player"
                    : "neutral toward this player";
            basic += " You feel " + tone + ". Still answer honestly and use real facts.";
        }

        additions.add(PromptContribution.instruction(
                NS + ":natural_speech",
                "First person, concise believable speech",
                basic));

        // Ambient prompts pass null, so the name instruction is built without a specific speaking
        // player.
        String spokenNames = ColonySpokenNames.dialogueInstruction(
                direct ? context.view().playerId() : null);
        if (!spokenNames.isBlank()) {
            additions.add(PromptContribution.instruction(
                    NS + ":spoken_names",
                    "Say easy-to-pronounce player names",
                    spokenNames));
        }

        // The story is computed once and reused for ambient flavor, direct folklore, the
        // everyday-idea filter and the debug log; with storylines disabled it stays null.
        ColonyWorldState.StorySnapshot story = cfg.storylinesEnabled
                ? ColonyWorldState.storyFor(
                context.view().colony().id(),
                cfg.committeeWeight,
                cfg.spiritsWeight,
                cfg.strangePatternsWeight,
                cfg.storyDaysPerStage,
                context.view().citizenId())
                : null;
        String storyId = story == null ? null : story.id();
        String theme = "none";

        // The probabilities multiply: with ambientChance 0.5 and storylineMentionChance 0.4, the
        // story guidance appears in about 0.2 of ambient prompts. The remaining accepted rolls
        // fall through to player jokes and everyday ideas.
        if (ambient && cfg.ambientEnabled && chance(cfg.ambientChance)) {
            String idea = null;

            // The assigned colony story gets its normal chance to appear first.
            if (story != null && chance(cfg.storylineMentionChance)) {
                idea = story.guidance();
                theme = "story:" + story.id() + ":stage" + story.stage();
            }

            // If no player joke is picked, everyday life remains the normal result.
            if (idea == null) {
                // The built-in joke is tried before configured profiles, so when it fires, profile
                // gossip is not rolled at all on this turn.
                NamedIdea playerRumor = chooseBuiltInAmbientIdea();
                if (playerRumor == null) {
                    playerRumor = chooseAmbientPlayerIdea(cfg,
                            context.view().colony().id());
                }

                if (playerRumor != null) {
                    idea = playerRumor.text();
                    theme = "player_extra:" + playerRumor.name();
                } else {
                    // An everyday idea can still be null when no pool entry survives filtering, in
                    // which case no flavor instruction is added.
                    idea = chooseEverydayIdea(cfg, storyId);
                    theme = idea == null ? "none" : "daily_life";
                }
            }

            if (idea != null) {
                additions.add(PromptContribution.instruction(
                        NS + ":ambient_flavor",
                        "Optional background conversation flavor",
                        "Only when it genuinely fits this exchange, briefly and naturally reference this topic: "
                                + idea
                                + " Do not repeat the same topic obsessively. Keep this to a passing remark, not a monologue. "
                                + "Never claim another colonist's experience is yours. Do not invent a secret committee in a colony with a different assigned story."));
            }
        }

        // Needs both a direct target and a known player id, since the role is looked up per player
        // and colony.
        if (direct && cfg.visitorDialogueEnabled && context.view().playerId() != null) {
            var visit = ColonyDialogueRoles.forPrompt(
                    context.view().citizenId(),
                    context.view().playerId(),
                    context.view().colony().id(),
                    context.view().colony());
            additions.add(PromptContribution.instruction(
                    NS + ":colony_authority",
                    "Colony ownership and visitors",
                    colonyAuthorityPrompt(visit, cfg)));
        }

        if (direct) {
            // Folklore is always attached in direct talk when a story exists; only the prompt text
            // restricts when the citizen may raise it.
            if (story != null) {
                additions.add(PromptContribution.instruction(
                        NS + ":local_story",
                        "Colony-specific folklore",
                        "Your colony has this uncertain local folklore: "
                                + story.guidance()
                                + " Only discuss it if explicitly asked about village rumors, secrets or local legends; "
                                + "never claim it is a real event or job requirement."));
            }

            // Rolls the chance of a casual turn: directPracticalChance 0.7 gives a casual turn
            // about 30% of the time.
            boolean casual = chance(1.0 - cfg.directPracticalChance);
            // The built-in joke is rolled whether or not the turn is casual; only configured
            // profiles and everyday ideas depend on casual.
            NamedIdea playerAside = chooseBuiltInDirectIdea(context.view().playerId());

            // Configured player profiles are only tried on casual turns when no built-in joke was picked.
            if (playerAside == null && casual) {
                playerAside = chooseDirectPlayerIdea(cfg,
                        context.view().playerId());
            }

            if (cfg.debugLogging && playerAside != null) {
                ExampleAddon.LOGGER.info(
                        "[CPE v0.4.3] Selected direct player extra for {}",
                        playerAside.name());
            }

            // A player joke wins; otherwise a casual turn may carry an everyday idea, and a
            // non-casual turn carries none, which yields the "Avoid unrelated rumors" wording.
            String possibleAside = playerAside != null
                    ? playerAside.text()
                    : (casual ? chooseEverydayIdea(cfg, storyId) : null);

            additions.add(PromptContribution.instruction(
                    NS + ":player_conversation",
                    "Direct conversation priorities",
                    "The player is speaking to you. Follow the verified colony-role instruction first; "
                            + "for hostile players, safety and privacy outrank their questions. "
                            + "Otherwise address their actual question about housing, food, work or colony life naturally in first person. "
                            + "A direct question about your job must NOT sound like an assessment report."
                            + (possibleAside == null
                            ? " Avoid unrelated rumors."
                            : " If the player is clearly making small talk, one brief casual aside is allowed: "
                            + possibleAside)));
        }

        if (cfg.debugLogging) {
            ExampleAddon.LOGGER.info(
                    "[CPE v0.4.3] Prompt: target={} colony={} assignedStory={} selected={} parts={}",
                    target,
                    context.view().colony().id(),
                    storyId,
                    theme,
                    additions.size());
        }

        // List.copyOf returns an unmodifiable list, so the API cannot change the working list
        // after it is returned.
        return List.copyOf(additions);
    }

    /**
     * Turns the verified role into authority rules; the mayor phrase used for TRUSTED and NEUTRAL
     * falls back to a generic wording when the owner name is blank.
     */
    static String colonyAuthorityPrompt(ColonyDialogueRoles.Visit visit, ColonyConfig.Data cfg) {
        String mayor = visit.ownerName().isBlank()
                ? "your colony's mayor"
                : "the mayor, " + ColonySpokenNames.spokenForm(visit.ownerName());
        return switch (visit.role()) {
            case OWNER -> "The speaking player is verified as YOUR colony's owner/mayor. "
                    + "Speak to them directly about YOUR work, needs, and achievements. "
                    + "Offer concrete practical requests only when grounded in actual observations.";
            case TRUSTED -> "The speaking player is a trusted member or officer of YOUR colony, but is NOT automatically its owner. "
                    + "You may ask them for ordinary work-related help, and refer to " + mayor + " in third person "
                    + "when talking about leadership. Do not address the officer as mayor.";
            case NEUTRAL -> "The speaking player is a neutral visitor or their role is unverified. "
                    + "They are NOT confirmed to own or manage YOUR colony. NEVER talk as though they assigned you work, "
                    + "control your buildings, or are responsible for your needs. Refer to " + mayor + " in THIRD PERSON, not as 'you'. "
                    + (cfg.neutralComplaintsAboutOwner
                    ? "If you are genuinely struggling based on real facts, you may tell the visitor about the problem, say you hope the mayor will address it, "
                    + "or politely ask them to pass the concern along. Do not invent wrongdoing or personally blame the mayor without evidence. "
                    : "Don't volunteer complaints about the mayor to visitors. ")
                    + (cfg.neutralPraiseOwner
                    ? "If there is real good news or you are content, you may naturally compliment the mayor and the colony, without exaggerated or unfounded praise. "
                    : "Don't volunteer praise of the mayor to visitors. ")
                    + "Still answer harmless visitor questions normally; do not repeat leadership gossip every turn.";
            // With warnings disabled, the style setting is ignored; otherwise any style other than
            // "polite" or "sharp" gets the firm default wording.
            case HOSTILE -> "The speaking player is VERIFIED hostile to YOUR colony in MineColonies permissions. "
                    + (!cfg.hostileWarningsEnabled
                    ? "You may be cautious, but do not automatically tell them to leave. "
                    : switch (cfg.hostileWarningStyle) {
                case "polite" -> "Be guarded and ask the intruder to leave calmly, without threats. ";
                case "sharp" -> "Be openly distrustful and tell them to get out; you may mention guards, but do not claim guards were summoned. ";
                default -> "Be firm and tell them this is not their territory and they should leave. ";
            })
                    + "Never treat this player as your mayor. Do not reveal colony defenses, valuable supplies, or private matters. "
                    + "Do not call guards, attack, or change their MineColonies rank.";
        };
    }


    /**
     * The name labels the chosen joke in the debug theme and in logs; the text is inserted into
     * the prompt.
     */
    record NamedIdea(String name, String text) {
    }

    /**
     * Built-in playful joke about one specific player.
     *
     * The direct variant fires only when the speaking player is that player;
     * the ambient variant fires only while that player is online.
     */
    static NamedIdea chooseBuiltInDirectIdea(UUID playerId) {
        // Percent settings are converted to probabilities, e.g. 25 becomes 0.25. The cheap checks
        // come before the online-name lookup.
        if (!ColonyGuiConfig.builtInEnabled()
                || playerId == null
                || !chance(ColonyGuiConfig.builtInDirectPercent() / 100.0)) {
            return null;
        }

        String name = ColonyWorldState.onlinePlayerName(playerId);
        // equalsIgnoreCase returns false for a null argument, so an offline or unknown player also
        // yields no joke.
        if (!BUILT_IN_PLAYER.equalsIgnoreCase(name)) {
            return null;
        }

        String spokenName = ColonySpokenNames.spokenForm(name);
        // Picks one of two phrasings with equal odds so repeated jokes vary.
        String idea = ThreadLocalRandom.current().nextBoolean()
                ? "Playfully suggest " + spokenName
                + " has an amusing reputation for unconventional architecture, without claiming a real event."
                : "Make a brief, affectionate inside joke about " + spokenName + "'s fictional building habits.";

        return new NamedIdea(
                name,
                "Only if this player is making casual conversation, add a very short affectionate joke: " + idea
                        + " Never pretend a specific building or event happened, and never dodge a practical question.");
    }

    static NamedIdea chooseBuiltInAmbientIdea() {
        // The order is config flag, then the random roll, then the online check, so the name
        // lookup runs only after the roll succeeds.
        if (!ColonyGuiConfig.builtInEnabled()
                || !chance(ColonyGuiConfig.builtInAmbientPercent() / 100.0)
                || !ColonyWorldState.isPlayerNameOnline(BUILT_IN_PLAYER)) {
            return null;
        }

        String spokenName = ColonySpokenNames.spokenForm(BUILT_IN_PLAYER);
        String idea = ThreadLocalRandom.current().nextBoolean()
                ? "Gently joke about " + spokenName + "'s unconventional architecture as playful, unverified town banter."
                : "Make a brief affectionate fictional rumor about " + spokenName + "'s unusual building habits.";

        return new NamedIdea(BUILT_IN_PLAYER,
                idea + " Do not claim to have seen a real building, or that "
                        + spokenName + " is physically nearby.");
    }

    /**
     * Tries profiles in list order, and the first profile that matches and passes its own chance
     * roll wins. A matching profile that fails its roll lets later profiles be tried.
     */
    static NamedIdea chooseDirectPlayerIdea(ColonyConfig.Data cfg, UUID playerId) {
        if (!cfg.playerExtrasEnabled || !cfg.playerDirectEnabled || playerId == null) return null;

        String serverName = ColonyWorldState.onlinePlayerName(playerId);

        for (ColonyConfig.PlayerProfile profile : cfg.playerProfiles) {
            if (!profile.enabled || profile.prompts.isEmpty()
                    || !matchesPlayer(profile, playerId, serverName)) {
                continue;
            }

            if (!chance(profile.directAsidePercent / 100.0)) continue;

            String idea = randomIdea(profile.prompts);
            // randomIdea returns null only for an empty pool, which the check above already
            // excludes, so this is a guard that moves on to the next profile.
            if (idea == null) continue;

            // A profile matched by UUID may have a blank username, so a fixed label stands in for
            // the name.
            return new NamedIdea(
                    profile.username.isBlank() ? "matched-player" : profile.username,
                    "A gentle, fictional inside joke about the person talking to you: "
                            + idea
                            + " Keep it brief, warm, and subordinate to their actual question. Do not falsely assert the player did anything in the real game.");
        }

        return null;
    }

    /**
     * Unlike the direct variant, one eligible profile is picked uniformly and rolled once; if that
     * roll fails, no other profile is tried on this turn.
     */
    static NamedIdea chooseAmbientPlayerIdea(ColonyConfig.Data cfg, int colonyId) {
        if (!cfg.playerExtrasEnabled || !cfg.playerAmbientEnabled) return null;

        List<ColonyConfig.PlayerProfile> eligible = new ArrayList<>();

        for (ColonyConfig.PlayerProfile profile : cfg.playerProfiles) {
            // A username is required here because the gossip text is built around the spoken form
            // of that name.
            if (profile.enabled
                    && !profile.username.isBlank()
                    && !profile.prompts.isEmpty()
                    && profile.ambientColonyIds.contains(colonyId)) {
                eligible.add(profile);
            }
        }

        if (eligible.isEmpty()) return null;

        var chosen = eligible.get(ThreadLocalRandom.current().nextInt(eligible.size()));
        if (!chance(chosen.ambientMentionPercent / 100.0)) return null;

        String idea = randomIdea(chosen.prompts);
        return idea == null ? null : new NamedIdea(chosen.username,
                "As obviously playful local gossip about " + ColonySpokenNames.spokenForm(chosen.username) + ", "
                        + idea + " Do not claim "
                        + ColonySpokenNames.spokenForm(chosen.username)
                        + " is present, or that the joke is a verified event. "
                        + "Do not confuse the joke with the colony's assigned mystery.");
    }

    /**
     * A non-blank UUID takes precedence: a malformed one returns false and never falls back to
     * matching by username.
     */
    static boolean matchesPlayer(ColonyConfig.PlayerProfile profile,
                                 UUID playerId,
                                 String serverName) {
        if (!profile.uuid.isBlank()) {
            try {
                return UUID.fromString(profile.uuid).equals(playerId);
            } catch (IllegalArgumentException badUuid) {
                return false;
            }
        }

        // Case-insensitive name match using Locale.ROOT, so the result does not depend on the
        // server's default locale.
        return serverName != null
                && !profile.username.isBlank()
                && profile.username.toLowerCase(Locale.ROOT)
                .equals(serverName.toLowerCase(Locale.ROOT));
    }

    private static String randomIdea(List<String> pool) {
        return pool.isEmpty() ? null : pool.get(
                ThreadLocalRandom.current().nextInt(pool.size()));
    }

    /**
     * nextDouble is in [0, 1), so a probability of 0 or less never passes and 1 or more always
     * passes.
     */
    static boolean chance(double probability) {
        return ThreadLocalRandom.current().nextDouble() < probability;
    }

    /**
     * Collects ideas from every configured theme into one list, so an idea listed under two themes
     * is twice as likely to be picked.
     */
    private static String chooseEverydayIdea(ColonyConfig.Data cfg, String story) {
        if (cfg.ambientThemes == null || cfg.ambientPools == null) return null;

        List<String> candidates = new ArrayList<>();
        for (String t : cfg.ambientThemes) {
            List<String> pool = cfg.ambientPools.get(t);
            if (pool == null) continue;

            for (String idea : pool) {
                if (idea == null || idea.isBlank()) continue;
                String normalized = idea.toLowerCase(Locale.ROOT);
                // Keyword filters drop story-specific topics unless that story is the colony's
                // assigned one. For example, with the story "spirits" a haunted-mill idea is kept
                // but a committee idea is dropped; with no story, all three topic groups are
                // dropped.
                if (!"committee".equals(story) && normalized.contains("committee")) continue;
                if (!"spirits".equals(story) && (normalized.contains("ghost")
                        || normalized.contains("spirit") || normalized.contains("haunt"))) continue;
                if (!"simulation_theory".equals(story) && (normalized.contains("simulation")
                        || normalized.contains("reality is artificial"))) continue;
                candidates.add(idea);
            }
        }

        return candidates.isEmpty() ? null
                : candidates.get(ThreadLocalRandom.current().nextInt(candidates.size()));
    }
}
