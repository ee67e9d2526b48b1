// Stand-in for MineColonies' citizen data: the citizen's colony and happiness handler.
// A plain class here, so that the host can make one.
package com.minecolonies.api.colony;

import com.minecolonies.api.entity.citizen.citizenhandlers.ICitizenHappinessHandler;

public class ICitizenData {
    private final IColony colony;
    private final ICitizenHappinessHandler happinessHandler = new ICitizenHappinessHandler();

    public ICitizenData(IColony colony) {
        this.colony = colony;
    }

    public IColony getColony() {
        return colony;
    }

    public ICitizenHappinessHandler getCitizenHappinessHandler() {
        return happinessHandler;
    }
}
