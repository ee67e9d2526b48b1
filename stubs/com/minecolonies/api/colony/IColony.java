// Stand-in for MineColonies' colony: its id and permissions. A plain class here, so that the host
// can make one.
package com.minecolonies.api.colony;

import com.minecolonies.api.colony.permissions.IPermissions;

public class IColony {
    private final int id;
    private final IPermissions permissions;

    public IColony(int id, IPermissions permissions) {
        this.id = id;
        this.permissions = permissions;
    }

    public int getID() {
        return id;
    }

    public IPermissions getPermissions() {
        return permissions;
    }
}
