/*
 * Checks ItemConstructionSnapshot and ModelItemAPI.applyDisplayModel. The snapshot joins the
 * loaded models, the item definitions from ItemScriptManager and the weapon kind from a registered
 * MagicWeaponService into one ItemData per item id. Before each test the Bukkit test server is
 * reset to 1.21.4 and models and item scripts are reloaded. A captured snapshot stops being
 * current once the item scripts are reloaded or the service reports it is no longer operational;
 * requireCurrent then throws ConcurrentModificationException.
 */
package com.lanvitra.freeminecraftmodels.api;

import static org.junit.jupiter.api.Assertions.*;

import com.lanvitra.freeminecraftmodels.api.ItemConstructionSnapshot.ItemData;
import com.lanvitra.freeminecraftmodels.api.magic.MagicWeaponKind;
import com.lanvitra.freeminecraftmodels.api.magic.MagicWeaponService;
import com.lanvitra.freeminecraftmodels.dataconverter.FileModelConverter;
import com.lanvitra.freeminecraftmodels.scripting.ItemScriptManager;
import java.io.File;
import java.util.ConcurrentModificationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.logging.Logger;
import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.ServicePriority;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class ItemConstructionSnapshotTest {

    static final File ITEMS = new File("src/test/resources/items");

    /**
     * Display keys use the freeminecraftmodels namespace with a display/ prefix, so staff becomes
     * freeminecraftmodels:display/staff.
     */
    static NamespacedKey display(String id) {
        return new NamespacedKey("freeminecraftmodels", "display/" + id);
    }

    @BeforeEach
    void load() {
        // The reset sets the version that applyDisplayModel checks, which undoes the
        // setBukkitVersion call made in applyDisplayModel.
        Bukkit.reset("1.21.4-R0.1-SNAPSHOT");
        FileModelConverter.loadAll(new File("src/test/resources/models"), Logger.getAnonymousLogger());
        ItemScriptManager.loadAll(ITEMS, Logger.getAnonymousLogger());
    }

    @Test
    void snapshotJoinsModelsDefinitionsAndWeapons() {
        // A one-element array lets the service lambda read a flag that the test flips later.
        boolean[] operational = {true};
        MagicWeaponService bridge = () -> operational[0];
        Bukkit.getServicesManager().register(MagicWeaponService.class, bridge, null, ServicePriority.Normal);
        ItemConstructionSnapshot snapshot = ItemConstructionSnapshot.capture();
        // staff has a model, a display and a weapon kind; plain has only a display; wand has a
        // kind but no display; the unknown sword gives null.
        assertEquals(new ItemData("staff", display("staff"), MagicWeaponKind.STAFF), snapshot.item("staff"));
        assertEquals(new ItemData(null, display("plain"), null), snapshot.item("plain"));
        assertEquals(new ItemData("wand", null, MagicWeaponKind.WAND), snapshot.item("wand"));
        assertNull(snapshot.item("sword"));
        // weapon trims and ignores case in the id and returns the same ItemData instance; an item
        // without a kind gives null.
        assertSame(snapshot.item("wand"), snapshot.weapon(" Wand "));
        assertNull(snapshot.weapon("plain"));

        ItemStack stick = new ItemStack(Material.STICK);
        // apply writes the item id under ITEM_ID_KEY in the persistent data container and sets the
        // item model to the display key.
        snapshot.item("staff").apply(stick);
        assertEquals("staff", stick.getItemMeta().getPersistentDataContainer()
                .get(ItemScriptManager.ITEM_ID_KEY, PersistentDataType.STRING));
        assertEquals(display("staff"), stick.getItemMeta().getItemModel());

        snapshot.requireCurrent();
        // Reloading the same files is enough to make the earlier snapshot stale.
        ItemScriptManager.loadAll(ITEMS, Logger.getAnonymousLogger());
        assertThrows(ConcurrentModificationException.class, snapshot::requireCurrent);
        ItemConstructionSnapshot fresh = ItemConstructionSnapshot.capture();
        fresh.requireCurrent();
        operational[0] = false;
        assertThrows(ConcurrentModificationException.class, fresh::requireCurrent);
        // A capture run on a common-pool thread fails with IllegalStateException, which join wraps
        // in CompletionException.
        assertInstanceOf(IllegalStateException.class, assertThrows(CompletionException.class,
                () -> CompletableFuture.supplyAsync(ItemConstructionSnapshot::capture).join()).getCause());

        Bukkit.getServicesManager().unregister(bridge);
        // Once the service is unregistered, wand is still captured but its kind is null.
        assertNull(ItemConstructionSnapshot.capture().item("wand").kind());
    }

    @Test
    void applyDisplayModel() {
        ItemStack stick = new ItemStack(Material.STICK);
        assertTrue(ModelItemAPI.applyDisplayModel(stick, "staff"));
        assertEquals(display("staff"), stick.getItemMeta().getItemModel());
        // Only an exact, registered display id works: a blank id, an id with no display (wand) and
        // a different case all return false.
        assertFalse(ModelItemAPI.applyDisplayModel(stick, " "));
        assertFalse(ModelItemAPI.applyDisplayModel(stick, "wand"));
        assertFalse(ModelItemAPI.applyDisplayModel(stick, "STAFF"));
        // AIR and a server version below 1.21.4 also make applyDisplayModel return false.
        assertFalse(ModelItemAPI.applyDisplayModel(new ItemStack(Material.AIR), "staff"));
        Bukkit.setBukkitVersion("1.21.3-R0.1-SNAPSHOT");
        assertFalse(ModelItemAPI.applyDisplayModel(new ItemStack(Material.STICK), "staff"));
    }
}
