// Stand-in for the magmacore helper library (relocated), no part of the plug-in.
package com.lanvitra.freeminecraftmodels.magmacore.util;

import java.util.Locale;
import org.bukkit.attribute.Attribute;

public final class AttributeManager {

    /** The attribute for a name like "generic_scale", null when unknown. */
    public static Attribute getAttribute(String name) {
        try {
            return Attribute.valueOf(name.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
