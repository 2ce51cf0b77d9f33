// Stand-in for the easyminecraftgoals helper library (relocated), no part of the plug-in.
package com.lanvitra.freeminecraftmodels.easyminecraftgoals;

import org.bukkit.plugin.Plugin;

public final class NMSManager {

    private static NMSAdapter adapter;

    public static void initializeAdapter(Plugin plugin) {
        adapter = new NMSAdapter();
    }

    public static NMSAdapter getAdapter() {
        return adapter;
    }

    public static boolean isEnabled() {
        return adapter != null;
    }
}
