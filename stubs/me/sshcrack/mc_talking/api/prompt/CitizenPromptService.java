// Stand-in for the Talking Colonists prompt service: keeps the registered contributors and, for
// the host, collects their contributions for one turn.
package me.sshcrack.mc_talking.api.prompt;

import me.sshcrack.mc_talking.api.registration.AddonRegistration;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

public final class CitizenPromptService {
    private static final List<Map.Entry<AddonRegistration, Function<PromptContributionContext, List<PromptContribution>>>> CONTRIBUTORS = new ArrayList<>();

    private CitizenPromptService() {
    }

    public static AddonRegistration registerContributor(String id, int priority,
            Function<PromptContributionContext, List<PromptContribution>> contributor) {
        return AddonRegistration.add(CONTRIBUTORS, id, priority, contributor);
    }

    /** Host side: the contributions of every contributor for one turn, in priority order. */
    public static List<PromptContribution> collect(PromptContributionContext context) {
        List<PromptContribution> all = new ArrayList<>();
        synchronized (CONTRIBUTORS) {
            for (var contributor : CONTRIBUTORS) all.addAll(contributor.getValue().apply(context));
        }
        return all;
    }

    /** Host side: what is registered. */
    public static List<AddonRegistration> registrations() {
        synchronized (CONTRIBUTORS) {
            return CONTRIBUTORS.stream().map(Map.Entry::getKey).toList();
        }
    }
}
