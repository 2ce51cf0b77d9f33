// Stand-in for the Bukkit/Paper server API, no part of the plug-in.
package org.bukkit.entity;

public interface Display {

    enum Billboard {
        FIXED, VERTICAL, HORIZONTAL, CENTER
    }
}
