package com.lanvitra.freeminecraftmodels.scripting;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lanvitra.freeminecraftmodels.api.magic.MagicWeaponKind;
import com.lanvitra.freeminecraftmodels.magic.MagicWeaponCatalog;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Logger;

import org.bukkit.NamespacedKey;

/**
 * Item definitions, one JSON object a file in the items folder, keyed by the file's base name.
 */
public final class ItemScriptManager {

    /** Marks an item stack with the id of the definition it was made from. */
    public static final NamespacedKey ITEM_ID_KEY = new NamespacedKey("freeminecraftmodels", "item_id");

    /**
     * Replaced as whole new objects by every load and untouched between loads, because
     * ItemConstructionSnapshot compares them by identity.
     */
    private static Map<String, JsonObject> itemDefinitions = Collections.unmodifiableMap(new HashMap<>());
    private static MagicWeaponCatalog weaponCatalog = new MagicWeaponCatalog(List.of());

    private ItemScriptManager() {
    }

    /** Reads every *.json in the folder; an invalid file or an unknown weapon kind is logged and skipped. */
    public static void loadAll(File itemsFolder, Logger logger) {
        Map<String, JsonObject> definitions = new HashMap<>();
        List<MagicWeaponCatalog.MagicWeapon> weapons = new ArrayList<>();
        File[] files = itemsFolder.listFiles((folder, name) -> name.endsWith(".json"));
        for (File file : files == null ? new File[0] : files) {
            String name = file.getName();
            String id = name.substring(0, name.length() - ".json".length()).toLowerCase(Locale.ROOT);
            try {
                JsonObject definition = JsonParser.parseString(Files.readString(file.toPath(), StandardCharsets.UTF_8))
                        .getAsJsonObject();
                JsonElement kind = definition.get("magic_weapon");
                if (kind != null)
                    weapons.add(new MagicWeaponCatalog.MagicWeapon(id,
                            MagicWeaponKind.valueOf(kind.getAsString().toUpperCase(Locale.ROOT))));
                definitions.put(id, definition);
            } catch (IOException | RuntimeException e) {
                logger.warning("Skipping item definition " + name + ": " + e.getMessage());
            }
        }
        itemDefinitions = Collections.unmodifiableMap(definitions);
        weaponCatalog = new MagicWeaponCatalog(weapons);
    }

    public static Map<String, JsonObject> getItemDefinitions() {
        return itemDefinitions;
    }

    public static MagicWeaponCatalog getWeaponCatalog() {
        return weaponCatalog;
    }
}
