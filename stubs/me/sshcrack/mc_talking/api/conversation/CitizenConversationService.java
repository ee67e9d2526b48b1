// Stand-in for the Talking Colonists conversation service: keeps the registered utterance and
// lifecycle listeners and, for the host, delivers events to them in priority order.
package me.sshcrack.mc_talking.api.conversation;

import me.sshcrack.mc_talking.api.registration.AddonRegistration;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.stream.Stream;

public final class CitizenConversationService {
    private static final List<Map.Entry<AddonRegistration, Consumer<CitizenUtteranceEvent>>> UTTERANCE = new ArrayList<>();
    private static final List<Map.Entry<AddonRegistration, Consumer<ConversationLifecycleEvent>>> LIFECYCLE = new ArrayList<>();

    private CitizenConversationService() {
    }

    public static AddonRegistration registerUtteranceListener(String id, int priority, Consumer<CitizenUtteranceEvent> listener) {
        return AddonRegistration.add(UTTERANCE, id, priority, listener);
    }

    public static AddonRegistration registerLifecycleListener(String id, int priority, Consumer<ConversationLifecycleEvent> listener) {
        return AddonRegistration.add(LIFECYCLE, id, priority, listener);
    }

    /** Host side: delivers a line said to every utterance listener. */
    public static void deliver(CitizenUtteranceEvent event) {
        deliver(UTTERANCE, event);
    }

    /** Host side: delivers a conversation's start or end to every lifecycle listener. */
    public static void deliver(ConversationLifecycleEvent event) {
        deliver(LIFECYCLE, event);
    }

    /** Host side: what is registered. */
    public static List<AddonRegistration> registrations() {
        synchronized (UTTERANCE) {
            synchronized (LIFECYCLE) {
                return Stream.concat(UTTERANCE.stream(), LIFECYCLE.stream()).map(Map.Entry::getKey).toList();
            }
        }
    }

    private static <T> void deliver(List<Map.Entry<AddonRegistration, Consumer<T>>> listeners, T event) {
        synchronized (listeners) {
            for (var listener : listeners) listener.getValue().accept(event);
        }
    }
}
