// Stand-in for the Talking Colonists record of one addon registration: its id and priority.
package me.sshcrack.mc_talking.api.registration;

import java.util.Comparator;
import java.util.List;
import java.util.Map;

public record AddonRegistration(String id, int priority) {
    /** Host side: adds a registered value to a list kept in priority order, lowest first. */
    public static <T> AddonRegistration add(List<Map.Entry<AddonRegistration, T>> list, String id, int priority, T value) {
        AddonRegistration registration = new AddonRegistration(id, priority);
        synchronized (list) {
            list.add(Map.entry(registration, value));
            list.sort(Comparator.comparingInt(entry -> entry.getKey().priority()));
        }
        return registration;
    }
}
