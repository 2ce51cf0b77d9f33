/*
 * Starts and stops the plug-in. On enable it publishes itself through MetadataHandler, writes
 * config.yml if it is absent and reads it into DefaultConfig, sets up the NMS adapter, makes sure
 * the models and items folders exist, loads both, and only then starts the held-item particles. On
 * disable it stops those particles and resets the per-viewer particle counts.
 */
package com.lanvitra.freeminecraftmodels;

import com.lanvitra.freeminecraftmodels.config.DefaultConfig;
import com.lanvitra.freeminecraftmodels.dataconverter.FileModelConverter;
import com.lanvitra.freeminecraftmodels.easyminecraftgoals.NMSManager;
import com.lanvitra.freeminecraftmodels.particles.held.HeldItemParticles;
import com.lanvitra.freeminecraftmodels.particles.runtime.ParticleSpriteRenderer;
import com.lanvitra.freeminecraftmodels.scripting.ItemScriptManager;

import java.io.File;

import org.bukkit.plugin.java.JavaPlugin;

/**
 * The plug-in's main class, named in plugin.yml.
 */
public class FmmPlugin extends JavaPlugin {

    @Override
    public void onEnable() {
        MetadataHandler.PLUGIN = this;
        saveDefaultConfig();
        DefaultConfig.initialize(getConfig());
        NMSManager.initializeAdapter(this);
        File models = new File(getDataFolder(), "models");
        File items = new File(getDataFolder(), "items");
        // The folders are created before loading, so a first run finds empty folders and loads
        // nothing.
        models.mkdirs();
        items.mkdirs();
        FileModelConverter.loadAll(models, getLogger());
        ItemScriptManager.loadAll(items, getLogger());
        HeldItemParticles.start(this);
    }

    @Override
    public void onDisable() {
        HeldItemParticles.shutdown();
        ParticleSpriteRenderer.resetViewerCounts();
    }
}
