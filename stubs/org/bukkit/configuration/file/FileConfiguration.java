// Stand-in for the Bukkit/Paper server API, no part of the plug-in.
package org.bukkit.configuration.file;

import java.util.Map;

public class FileConfiguration {

    private final Map<?, ?> root;

    public FileConfiguration(Map<?, ?> root) {
        this.root = root;
    }

    private Object find(String path) {
        Object node = root;
        for (String part : path.split("\\.")) {
            if (!(node instanceof Map<?, ?> map)) return null;
            node = map.get(part);
        }
        return node;
    }

    public boolean getBoolean(String path, boolean def) {
        return find(path) instanceof Boolean value ? value : def;
    }

    /**
     * Only an Integer counts here; Bukkit also converts other numbers, such as 2.0, to an int.
     */
    public int getInt(String path, int def) {
        return find(path) instanceof Integer value ? value : def;
    }
}
