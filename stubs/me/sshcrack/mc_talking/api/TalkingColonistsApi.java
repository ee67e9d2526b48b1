// Stand-in for the Talking Colonists API entry point. The host (or a test) may switch the API, or
// one of its features, off.
package me.sshcrack.mc_talking.api;

import java.util.EnumSet;
import java.util.Set;

public final class TalkingColonistsApi {
    private static volatile boolean available = true;
    private static final Set<ApiFeature> UNSUPPORTED = EnumSet.noneOf(ApiFeature.class);

    private TalkingColonistsApi() {
    }

    public static boolean isAvailable() {
        return available;
    }

    public static synchronized boolean supports(ApiFeature feature) {
        return available && !UNSUPPORTED.contains(feature);
    }

    /** Host side: makes the API available or not. */
    public static void setAvailable(boolean isAvailable) {
        available = isAvailable;
    }

    /** Host side: makes one feature supported or not. */
    public static synchronized void setSupported(ApiFeature feature, boolean supported) {
        if (supported) UNSUPPORTED.remove(feature);
        else UNSUPPORTED.add(feature);
    }
}
