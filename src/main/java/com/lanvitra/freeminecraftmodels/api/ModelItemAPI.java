package com.lanvitra.freeminecraftmodels.api;

import com.lanvitra.freeminecraftmodels.config.DisplayModelRegistry;
import com.lanvitra.freeminecraftmodels.magmacore.util.VersionChecker;

import org.bukkit.NamespacedKey;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Public API for applying FreeMinecraftModels display-model data to items.
 * <p>
 * This class uses the 1.21.4+ item-model component and only writes it on demand.
 */
public final class ModelItemAPI {

    private ModelItemAPI() {
    }

    /**
     * Applies a registered display model to an ItemStack.
     * <p>
     * This simply sets the vanilla custom item model component to `freeminecraftmodels:display/&lt;modelId&gt;`.
     * <p>
     * Requires a server version of 1.21.4+ and a model registered in the display model registry.
     *
     * @param itemStack the item to apply the model to
     * @param modelId the model ID
     * @return true if successfully applied, false if the model isn't registered, the item has no metadata,
     *         or the server is too old
     */
    public static boolean applyDisplayModel(ItemStack itemStack, String modelId) {
        // Validate inputs
        if (itemStack == null || modelId == null || modelId.isBlank()) {
            // Null and blank ids are rejected before any registry lookup.
            return false;
        }

        // Check server version (1.21.4+ required for item model component)
        if (VersionChecker.serverVersionOlderThan(21, 4)) {
            return false;
        }

        // Check that the model is a registered display model
        if (!DisplayModelRegistry.hasDisplayModel(modelId)) {
            return false;
        }

        // Apply the item model component
        ItemMeta meta = itemStack.getItemMeta();
        // Items such as air have no metadata to carry the component.
        if (meta == null) {
            return false;
        }

        // Create namespaced key for the item model: freeminecraftmodels:display/<modelId>
        NamespacedKey modelKey = NamespacedKey.fromString("freeminecraftmodels:display/" + modelId);
        // fromString returns null for ids that do not form a valid key, such as ones with
        // uppercase letters or spaces.
        if (modelKey == null) {
            return false;
        }

        // This replaces any item model already set on the meta.
        meta.setItemModel(modelKey);
        itemStack.setItemMeta(meta);

        return true;
    }
}
