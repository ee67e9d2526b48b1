// Stand-in for MineColonies' happiness supplier that always gives the same value.
package com.minecolonies.api.entity.citizen.happiness;

public record StaticHappinessSupplier(double value) {
}
