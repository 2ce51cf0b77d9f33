// Stand-in for the Bukkit/Paper server API, no part of the plug-in.
package org.bukkit.plugin;

public enum ServicePriority {
    Lowest, Low, Normal, High, Highest
}
