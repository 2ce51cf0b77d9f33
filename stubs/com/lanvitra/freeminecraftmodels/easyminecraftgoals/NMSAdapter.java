// Stand-in for the easyminecraftgoals helper library (relocated), no part of the plug-in.
package com.lanvitra.freeminecraftmodels.easyminecraftgoals;

import com.lanvitra.freeminecraftmodels.easyminecraftgoals.internal.AbstractPacketBundle;
import com.lanvitra.freeminecraftmodels.easyminecraftgoals.internal.PacketModelEntity;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import org.bukkit.Location;
import org.bukkit.entity.Player;

public class NMSAdapter {

    private final List<PacketModelEntity> displayEntities = new ArrayList<>();

    public AbstractPacketBundle createPacketBundle() {
        return new AbstractPacketBundle();
    }

    public float getBodyRotation(Player player) {
        return player.getLocation().getYaw();
    }

    public PacketModelEntity createPacketDisplayEntity(Location location) {
        PacketModelEntity entity = new PacketModelEntity(location);
        displayEntities.add(entity);
        return entity;
    }

    /** Every display entity this adapter created, in order, removed ones included. */
    public List<PacketModelEntity> getDisplayEntities() {
        return Collections.unmodifiableList(displayEntities);
    }
}
