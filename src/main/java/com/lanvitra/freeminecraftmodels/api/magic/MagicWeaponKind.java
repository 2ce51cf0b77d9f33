package com.lanvitra.freeminecraftmodels.api.magic;

/**
 * The kinds of magic weapon an item definition may name with "magic_weapon".
 */
public enum MagicWeaponKind {
    WAND,
    STAFF
}
