/*
 * Holds the particle settings as public static fields that initialize overwrites from config.yml.
 * An absent key falls back to the same value as the field's initializer, so a config without it
 * behaves as if it were never read.
 */
package com.lanvitra.freeminecraftmodels.config;

import org.bukkit.configuration.file.FileConfiguration;

/**
 * The plug-in's settings from config.yml, read at enable.
 */
public final class DefaultConfig {

    public static boolean particleEffectsEnabled = true;
    public static int maxParticlesPerEmitter = 100;
    public static int maxParticlesPerViewer = 500;

    private DefaultConfig() {
    }

    public static void initialize(FileConfiguration config) {
        particleEffectsEnabled = config.getBoolean("particleEffectsEnabled", true);
        maxParticlesPerEmitter = config.getInt("maxParticlesPerEmitter", 100);
        maxParticlesPerViewer = config.getInt("maxParticlesPerViewer", 500);
    }
}
