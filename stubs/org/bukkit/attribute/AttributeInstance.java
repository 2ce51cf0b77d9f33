// Stand-in for the Bukkit/Paper server API, no part of the plug-in.
package org.bukkit.attribute;

public interface AttributeInstance {

    double getValue();
}
