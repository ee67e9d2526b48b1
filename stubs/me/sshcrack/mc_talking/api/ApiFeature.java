// Stand-in for the optional features an installed Talking Colonists API may offer.
package me.sshcrack.mc_talking.api;

public enum ApiFeature {
    UTTERANCE_EVENTS
}
