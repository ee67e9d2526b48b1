// Stand-in for MineColonies' citizen entity: its id, its citizen data and the server it lives on.
// A plain class here, so that the host can make one.
package com.minecolonies.api.entity.citizen;

import com.minecolonies.api.colony.ICitizenData;
import net.minecraft.server.MinecraftServer;

import java.util.UUID;

public class AbstractEntityCitizen {
    private final UUID id;
    private final ICitizenData citizenData;
    private final MinecraftServer server;

    public AbstractEntityCitizen(UUID id, ICitizenData citizenData, MinecraftServer server) {
        this.id = id;
        this.citizenData = citizenData;
        this.server = server;
    }

    public UUID getUUID() {
        return id;
    }

    public ICitizenData getCitizenData() {
        return citizenData;
    }

    public MinecraftServer getServer() {
        return server;
    }
}
