/*
 * Gathers, on the server thread, the item definitions, weapon catalog, registered display models
 * and magic weapon service. It then precomputes each id's item metadata (authored id, item model
 * key and weapon kind) into a frozen map. Callers get a snapshot through capture(), look up
 * entries with item or weapon, and apply them to stacks. Before publishing, requireCurrent, also
 * on the server thread, checks that none of the captured sources changed in the meantime.
 */
package com.lanvitra.freeminecraftmodels.api;

import com.lanvitra.freeminecraftmodels.api.magic.MagicWeaponKind;
import com.lanvitra.freeminecraftmodels.api.magic.MagicWeaponService;
import com.lanvitra.freeminecraftmodels.config.DisplayModelRegistry;
import com.lanvitra.freeminecraftmodels.magic.MagicWeaponCatalog;
import com.lanvitra.freeminecraftmodels.magmacore.util.VersionChecker;
import com.lanvitra.freeminecraftmodels.scripting.ItemScriptManager;

import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.bukkit.Bukkit;
import org.bukkit.NamespacedKey;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;

/** Immutable FMM data collected while on the server thread. */
public final class ItemConstructionSnapshot {
    /**
     * Kept by reference so requireCurrent can compare identity with the live definitions map.
     */
    private final Map<String, ?> definitions;
    private final MagicWeaponCatalog weapons;
    private final Set<String> models;
    private final MagicWeaponService service;
    private final Map<String, ItemData> items;
    private final boolean operational;

    /**
     * authoredId is null when the id is only a display model. model is null before 1.21.4 or for
     * ids with no registered model. kind is null unless the service was operational and the
     * catalog has a weapon for the id.
     */
    public record ItemData(String authoredId, NamespacedKey model, MagicWeaponKind kind) {
        public void apply(ItemStack item) {
            ItemMeta meta = Objects.requireNonNull(item.getItemMeta(), "item metadata");
            if (authoredId != null)
                meta.getPersistentDataContainer().set(ItemScriptManager.ITEM_ID_KEY,
                        PersistentDataType.STRING, authoredId);
            if (model != null) meta.setItemModel(model);
            // A false return means the stack refused the meta, so it is raised as an exception
            // instead of being silently lost.
            if (!item.setItemMeta(meta)) throw new IllegalArgumentException("Item rejected FMM metadata");
        }
    }

    private ItemConstructionSnapshot() {
        if (!Bukkit.isPrimaryThread())
            throw new IllegalStateException("Capture FMM construction data on the server thread");
        definitions = ItemScriptManager.getItemDefinitions();
        weapons = ItemScriptManager.getWeaponCatalog();
        models = DisplayModelRegistry.getRegisteredModels();
        service = Bukkit.getServicesManager().load(MagicWeaponService.class);
        operational = service != null && service.isOperational();
        Map<String, ItemData> prepared = new HashMap<>();
        // Union of model ids and definition ids, so an id in either source gets an entry.
        Set<String> ids = new HashSet<>(models);
        ids.addAll(definitions.keySet());
        for (String id : ids) {
            MagicWeaponKind kind = operational
                    ? weapons.find(id).map(w -> w.kind()).orElse(null)
                    : null;
            // For example, id "sword" on 1.21.4 with a registered model yields the key
            // freeminecraftmodels:display/sword.
            NamespacedKey model = !VersionChecker.serverVersionOlderThan(21, 4) && models.contains(id)
                    ? NamespacedKey.fromString("freeminecraftmodels:display/" + id) : null;
            prepared.put(id, new ItemData(definitions.containsKey(id) ? id : null, model, kind));
        }
        // Map.copyOf yields an unmodifiable map and throws on any null key or value.
        items = Map.copyOf(prepared);
    }

    public static ItemConstructionSnapshot capture() {
        return new ItemConstructionSnapshot();
    }

    public ItemData item(String id) {
        if (id == null) return null;
        return items.get(id);
    }

    /** Weapon descriptors capture their bridge at construction time, so this lookup performs no server I/O. */
    public ItemData weapon(String id) {
        // Unlike item, the id is trimmed and lowercased with Locale.ROOT, so " Sword " finds
        // "sword".
        ItemData item = id == null ? null : items.get(id.trim().toLowerCase(Locale.ROOT));
        return item != null && item.kind() != null ? item : null;
    }

    /** Verifies that every source and the selected bridge are still current. */
    public void requireCurrent() {
        if (!Bukkit.isPrimaryThread())
            throw new IllegalStateException("Publish FMM construction data on the server thread");
        // definitions, weapons and service are compared by identity, so a reload that swaps in a
        // new object fails even with equal content. models is compared by equality.
        if (definitions != ItemScriptManager.getItemDefinitions()
                || weapons != ItemScriptManager.getWeaponCatalog()
                || !models.equals(DisplayModelRegistry.getRegisteredModels())
                || service != Bukkit.getServicesManager().load(MagicWeaponService.class)
                || operational != (service != null && service.isOperational()))
            throw new ConcurrentModificationException("FMM definitions changed during item construction");
    }
}
