// Stand-in for the Bukkit/Paper server API, no part of the plug-in.
package org.bukkit.plugin;

import java.io.File;
import java.util.logging.Logger;

public interface Plugin {

    File getDataFolder();

    Logger getLogger();

    String getName();
}
