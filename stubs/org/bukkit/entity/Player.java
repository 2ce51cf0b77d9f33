// Stand-in for the Bukkit/Paper server API, no part of the plug-in: the stand-in server's players
// are alive, standing, right-handed and of normal size (no scale attribute).
package org.bukkit.entity;

import java.util.UUID;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.inventory.MainHand;
import org.bukkit.inventory.PlayerInventory;

public class Player {

    private final UUID id;
    private final PlayerInventory inventory = new PlayerInventory();
    private final Location location;

    public Player(UUID id, Location location) {
        this.id = id;
        this.location = location;
    }

    public UUID getUniqueId() {
        return id;
    }

    public PlayerInventory getInventory() {
        return inventory;
    }

    public boolean isDead() {
        return false;
    }

    public World getWorld() {
        return location.getWorld();
    }

    public Location getLocation() {
        return location;
    }

    public MainHand getMainHand() {
        return MainHand.RIGHT;
    }

    public boolean isSneaking() {
        return false;
    }

    public AttributeInstance getAttribute(Attribute attribute) {
        return null;
    }
}
