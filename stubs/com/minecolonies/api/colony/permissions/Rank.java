// Stand-in for a MineColonies permission rank: its name and whether it is hostile or manages the
// colony.
package com.minecolonies.api.colony.permissions;

public class Rank {
    private final String name;
    private final boolean hostile;
    private final boolean colonyManager;

    public Rank(String name, boolean hostile, boolean colonyManager) {
        this.name = name;
        this.hostile = hostile;
        this.colonyManager = colonyManager;
    }

    public String getName() {
        return name;
    }

    public boolean isHostile() {
        return hostile;
    }

    public boolean isColonyManager() {
        return colonyManager;
    }
}
