// Stand-in for the Bukkit/Paper server API, no part of the plug-in.
package org.bukkit;

import java.util.regex.Pattern;

public final class NamespacedKey {

    private static final Pattern NAMESPACE = Pattern.compile("[a-z0-9._-]+");
    private static final Pattern KEY = Pattern.compile("[a-z0-9._/-]+");

    private final String namespace;
    private final String key;

    public NamespacedKey(String namespace, String key) {
        if (namespace == null || key == null || !NAMESPACE.matcher(namespace).matches() || !KEY.matcher(key).matches())
            throw new IllegalArgumentException("Invalid key: " + namespace + ":" + key);
        this.namespace = namespace;
        this.key = key;
    }

    /** Null when the text is not a valid key; text without a colon is in the minecraft namespace. */
    public static NamespacedKey fromString(String text) {
        if (text == null) return null;
        int colon = text.indexOf(':');
        try {
            return new NamespacedKey(colon < 0 ? "minecraft" : text.substring(0, colon), text.substring(colon + 1));
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof NamespacedKey other && namespace.equals(other.namespace) && key.equals(other.key);
    }

    @Override
    public int hashCode() {
        return 31 * namespace.hashCode() + key.hashCode();
    }

    @Override
    public String toString() {
        return namespace + ":" + key;
    }
}
