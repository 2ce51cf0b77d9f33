// Stand-in for the Bukkit/Paper server API, no part of the plug-in.
package org.bukkit;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import org.bukkit.entity.Player;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.scheduler.BukkitScheduler;

public final class Bukkit {

    private static final List<Player> players = new ArrayList<>();
    /**
     * Null until reset runs, so isPrimaryThread is false on every thread before then; the real
     * server answers true on its own main thread.
     */
    private static volatile Thread primary;
    private static volatile String version = "1.21.4-R0.1-SNAPSHOT";
    private static ServicesManager services = new ServicesManager();
    private static BukkitScheduler scheduler = new BukkitScheduler();

    /** Makes the calling thread the primary thread and starts a fresh server state. */
    public static void reset(String bukkitVersion) {
        primary = Thread.currentThread();
        version = bukkitVersion;
        services = new ServicesManager();
        scheduler = new BukkitScheduler();
        players.clear();
    }

    public static boolean isPrimaryThread() {
        return Thread.currentThread() == primary;
    }

    public static ServicesManager getServicesManager() {
        return services;
    }

    public static BukkitScheduler getScheduler() {
        return scheduler;
    }

    public static Collection<? extends Player> getOnlinePlayers() {
        return Collections.unmodifiableList(players);
    }

    public static void addPlayer(Player player) {
        if (!players.contains(player)) players.add(player);
    }

    public static void removePlayer(Player player) {
        players.remove(player);
    }

    public static String getBukkitVersion() {
        return version;
    }

    public static void setBukkitVersion(String bukkitVersion) {
        version = bukkitVersion;
    }
}
