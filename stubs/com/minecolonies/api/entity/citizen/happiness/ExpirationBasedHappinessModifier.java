// Stand-in for MineColonies' happiness modifier that expires after a number of days: an id, a
// weight, the value it supplies and its lifetime in days.
package com.minecolonies.api.entity.citizen.happiness;

public record ExpirationBasedHappinessModifier(String id, double factor, StaticHappinessSupplier supplier, int days) {
}
