// Stand-in for the Bukkit/Paper server API, no part of the plug-in.
package org.bukkit.inventory;

import org.bukkit.Material;

/**
 * Unlike Bukkit's PlayerInventory, which is an interface, this stub is a class that holds only the
 * two hand slots.
 */
public class PlayerInventory {

    private ItemStack mainHand = new ItemStack(Material.AIR);
    private ItemStack offHand = new ItemStack(Material.AIR);

    public ItemStack getItemInMainHand() {
        return mainHand;
    }

    public ItemStack getItemInOffHand() {
        return offHand;
    }

    public void setItemInMainHand(ItemStack item) {
        mainHand = item == null ? new ItemStack(Material.AIR) : item;
    }

    public void setItemInOffHand(ItemStack item) {
        offHand = item == null ? new ItemStack(Material.AIR) : item;
    }
}
