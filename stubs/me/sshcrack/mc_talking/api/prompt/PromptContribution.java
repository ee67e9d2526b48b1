// Stand-in for one piece of prompt text that an addon contributes: an id, a title and the text.
package me.sshcrack.mc_talking.api.prompt;

public record PromptContribution(String id, String title, String text) {
    public static PromptContribution instruction(String id, String title, String text) {
        return new PromptContribution(id, title, text);
    }
}
