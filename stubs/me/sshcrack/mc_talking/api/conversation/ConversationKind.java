// Stand-in for who a citizen's conversation is with.
package me.sshcrack.mc_talking.api.conversation;

public enum ConversationKind {
    PLAYER,
    CITIZEN
}
