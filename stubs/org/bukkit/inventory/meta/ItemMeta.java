// Stand-in for the Bukkit/Paper server API, no part of the plug-in.
package org.bukkit.inventory.meta;

import org.bukkit.NamespacedKey;
import org.bukkit.persistence.PersistentDataContainer;

public class ItemMeta {

    private final PersistentDataContainer container = new PersistentDataContainer();
    private NamespacedKey itemModel;

    public PersistentDataContainer getPersistentDataContainer() {
        return container;
    }

    public NamespacedKey getItemModel() {
        return itemModel;
    }

    public void setItemModel(NamespacedKey itemModel) {
        this.itemModel = itemModel;
    }

    /** A copy with the same item model and container contents. */
    public ItemMeta copy() {
        ItemMeta copy = new ItemMeta();
        copy.itemModel = itemModel;
        container.copyTo(copy.container);
        return copy;
    }
}
