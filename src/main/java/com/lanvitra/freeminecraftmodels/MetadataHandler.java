package com.lanvitra.freeminecraftmodels;

import org.bukkit.plugin.Plugin;

/**
 * Static holder for the plugin instance; PLUGIN is null until something assigns it.
 */
public class MetadataHandler {
    /**
     * Reference to the plugin instance.
     */
    public static Plugin PLUGIN;
}
