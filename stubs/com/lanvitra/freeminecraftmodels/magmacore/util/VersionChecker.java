// Stand-in for the magmacore helper library (relocated), no part of the plug-in.
package com.lanvitra.freeminecraftmodels.magmacore.util;

import org.bukkit.Bukkit;

public final class VersionChecker {

    /** True when the server's 1.minor.patch is older than the given one; "1.21-R0.1" means patch 0. */
    public static boolean serverVersionOlderThan(int minor, int patch) {
        String version = Bukkit.getBukkitVersion();
        int dash = version.indexOf('-');
        String[] parts = (dash < 0 ? version : version.substring(0, dash)).split("\\.");
        int serverMinor = parts.length > 1 ? Integer.parseInt(parts[1]) : 0;
        int serverPatch = parts.length > 2 ? Integer.parseInt(parts[2]) : 0;
        return serverMinor != minor ? serverMinor < minor : serverPatch < patch;
    }
}
