package com.lanvitra.freeminecraftmodels.api.magic;

/**
 * Implemented by a bridge plug-in and registered with the server's ServicesManager; weapon kinds
 * are only handed out while it is operational.
 */
public interface MagicWeaponService {

    boolean isOperational();
}
