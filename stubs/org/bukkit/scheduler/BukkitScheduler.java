// Stand-in for the Bukkit/Paper server API, no part of the plug-in: runs tasks as server ticks advance.
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.List;
import org.bukkit.plugin.Plugin;

public class BukkitScheduler {

    private final List<BukkitTask> tasks = new ArrayList<>();
    private long currentTick;

    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        BukkitTask scheduled = new BukkitTask(task, currentTick + Math.max(0, delay), Math.max(1, period));
        tasks.add(scheduled);
        return scheduled;
    }

    /** Advances one server tick and runs every task that is due, in the order they were scheduled. */
    public void tick() {
        currentTick++;
        for (BukkitTask task : new ArrayList<>(tasks)) {
            if (task.isCancelled() || task.nextRun > currentTick) continue;
            task.nextRun = currentTick + task.period;
            task.task.run();
        }
        tasks.removeIf(BukkitTask::isCancelled);
    }
}
