// Stand-in for the kinds of prompt that Talking Colonists builds.
package me.sshcrack.mc_talking.api.prompt;

public enum PromptTarget {
    /** A player talks to a citizen. */
    CITIZEN_ROLEPLAY,
    /** Citizens talk among themselves, driven by the system. */
    SYSTEM_CONTROLLED_ROLEPLAY,
    /** A citizen tells what it knows. */
    CONVERSATIONAL_INFO,
    /** A summary of a past conversation. */
    CONVERSATION_SUMMARY
}
