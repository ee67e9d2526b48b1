// Stand-in for MineColonies' citizen happiness handler: it keeps the modifiers it is given.
package com.minecolonies.api.entity.citizen.citizenhandlers;

import com.minecolonies.api.entity.citizen.happiness.ExpirationBasedHappinessModifier;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ICitizenHappinessHandler {
    private final List<ExpirationBasedHappinessModifier> modifiers = new CopyOnWriteArrayList<>();

    public void addModifier(ExpirationBasedHappinessModifier modifier) {
        modifiers.add(modifier);
    }

    /** Host side: the modifiers given so far. */
    public List<ExpirationBasedHappinessModifier> getModifiers() {
        return List.copyOf(modifiers);
    }
}
