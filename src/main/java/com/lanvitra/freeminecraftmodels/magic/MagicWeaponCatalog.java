package com.lanvitra.freeminecraftmodels.magic;

import com.lanvitra.freeminecraftmodels.api.magic.MagicWeaponKind;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

/**
 * Immutable set of the magic weapons named by the loaded item definitions, keyed by item id.
 */
public final class MagicWeaponCatalog {

    public record MagicWeapon(String id, MagicWeaponKind kind) {
    }

    private final Map<String, MagicWeapon> weapons;

    public MagicWeaponCatalog(Collection<MagicWeapon> weapons) {
        Map<String, MagicWeapon> byId = new HashMap<>();
        for (MagicWeapon weapon : weapons) byId.put(weapon.id(), weapon);
        this.weapons = Map.copyOf(byId);
    }

    public Optional<MagicWeapon> find(String id) {
        return Optional.ofNullable(weapons.get(id));
    }
}
