/*
 * Turns Minecraft usernames into names that text-to-speech can say, and builds a prompt paragraph
 * telling dialogue which name to use. spokenForm checks the configured alias entries first and can
 * then split the username into words. dialogueInstruction looks up the online player's name in
 * ColonyWorldState by UUID, runs it through spokenForm and appends every configured alias pair.
 */
package com.example.tc_addon;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Maps technical Minecraft usernames to names that natural TTS can pronounce.
 */
public final class ColonySpokenNames {
    private ColonySpokenNames() {}

    public record Entry(String minecraftUsername, String spokenName) {
        /**
         * Validates and trims one configured pair, returning null instead of throwing: the account
         * must be 3 to 16 letters, digits or underscores, and the alias 1 to 32 letters, digits,
         * spaces, periods, apostrophes or hyphens, so 'Bob Jr.' passes but 'Bob!' does not.
         */
        static Entry create(String username, String spoken) {
            if (username == null || spoken == null) return null;
            String account = username.trim();
            String alias = spoken.trim();
            if (!account.matches("[A-Za-z0-9_]{3,16}")) return null;
            if (alias.length() > 32 || alias.isEmpty() || !alias.matches("[\\p{L}\\p{N} .'-]+")) return null;
            return new Entry(account, alias);
        }
    }

    /** Returns the configured or deterministically simplified TTS name. */
    public static String spokenForm(String username) {
        if (username == null || username.isBlank()) return "";
        // Configured aliases win over simplification and match case-insensitively; this lookup
        // runs even when spokenNamesEnabled is false.
        for (Entry entry : ColonyGuiConfig.spokenPlayerNames()) {
            if (entry.minecraftUsername().equalsIgnoreCase(username)) return entry.spokenName();
        }
        if (ColonyGuiConfig.spokenNamesEnabled() && ColonyGuiConfig.autoSimplifyUnmappedUsernames()) {
            // Example: 'Steve_BuildsHQ' becomes 'Steve Builds HQ', since underscores turn into
            // spaces and a space goes only where a lowercase letter meets an uppercase one, so
            // 'HQ' stays joined.
            String auto = username
                    .replace('_', ' ')
                    .replaceAll("(?<=[a-z])(?=[A-Z])", " ")
                    .replaceAll(" +", " ")
                    .trim();
            // A name made only of underscores simplifies to blank, so the raw username is returned
            // instead.
            if (!auto.isBlank()) return auto;
        }
        return username;
    }

    /** A compact pronunciation contract suitable for every spoken-dialogue prompt. */
    public static String dialogueInstruction(UUID playerId) {
        if (!ColonyGuiConfig.spokenNamesEnabled()) return "";
        List<Entry> entries = ColonyGuiConfig.spokenPlayerNames();
        String currentUsername = playerId == null ? null : ColonyWorldState.onlinePlayerName(playerId);
        // Returns nothing when the speaker's name is unknown and no aliases are configured; a null
        // playerId skips the lookup because the name map cannot take a null key.
        if ((currentUsername == null || currentUsername.isBlank()) && entries.isEmpty()) return "";

        StringBuilder instruction = new StringBuilder(
                "PLAYER NAME PRONUNCIATION: Speak easy, natural human names. These aliases are pronunciation/display preferences only, not different players. Never change a player's actual identity or colony role. ");
        if (currentUsername != null && !currentUsername.isBlank()) {
            String spoken = spokenForm(currentUsername);
            // The spoken form differs from the raw name, so the prompt names both; otherwise a
            // name with underscores or digits only gets advice to say 'you'.
            if (!spoken.equals(currentUsername)) {
                instruction.append("The verified player speaking to you has Minecraft username '")
                        .append(currentUsername).append("'. When addressing them aloud, say '")
                        .append(spoken).append("', NOT their raw username. ");
            } else if (currentUsername.contains("_") || currentUsername.matches(".*[0-9].*")) {
                instruction.append("When addressing the current player, default to 'you' unless a name is needed; ")
                        .append("do not read underscores or digits aloud mechanically. ");
            }
        }
        if (!entries.isEmpty()) {
            instruction.append("If any of these Minecraft usernames are mentioned, use the specified spoken name in the citizen's speech: ");
            List<String> rendered = new ArrayList<>();
            for (Entry entry : entries) {
                rendered.add("'" + entry.minecraftUsername() + "' => '" + entry.spokenName() + "'");
            }
            instruction.append(String.join("; ", rendered)).append(". ");
            instruction.append("Do not read out a phonetic key, spell out a username, or announce this rule. ");
            instruction.append("Don't bring up mapped players unless relevant or already part of the conversation. ");
        }
        return instruction.toString().trim();
    }
}
