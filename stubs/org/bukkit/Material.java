// Stand-in for the Bukkit/Paper server API, no part of the plug-in.
package org.bukkit;

public enum Material {
    AIR, STICK
}
