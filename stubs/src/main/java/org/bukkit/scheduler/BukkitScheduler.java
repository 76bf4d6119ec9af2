// Stand-in for the Bukkit/Paper server API (org.bukkit.scheduler.BukkitScheduler); see README.md, stubs/.
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.bukkit.plugin.Plugin;

/**
 * Runs tasks on server ticks ({@code Server.tick()} calls {@link #tick()}). A task with delay d runs on the
 * d-th tick from now (delay 0 means the next tick); a timer then runs every period ticks (at least 1).
 * Tasks due on one tick run in the order they were scheduled.
 */
public class BukkitScheduler {
    private static final Logger LOG = Logger.getLogger("Minecraft");

    private final List<BukkitTask> tasks = new ArrayList<>();
    private long currentTick;
    private int nextId = 1;

    public BukkitTask runTask(Plugin plugin, Runnable task) {
        return schedule(task, 0, -1);
    }

    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) {
        return schedule(task, delay, -1);
    }

    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        return schedule(task, delay, Math.max(1, period));
    }

    BukkitTask schedule(Runnable runnable, long delay, long period) {
        BukkitTask task = new BukkitTask(nextId++, runnable, currentTick + Math.max(1, delay), period);
        tasks.add(task);
        return task;
    }

    /** Stand-in: advances one tick and runs the tasks due. A task that throws is logged; the rest still run. */
    public void tick() {
        currentTick++;
        for (BukkitTask task : new ArrayList<>(tasks)) {
            if (task.isCancelled() || task.nextRun > currentTick) {
                continue;
            }
            try {
                task.runnable.run();
            } catch (Throwable t) {
                LOG.log(Level.WARNING, "Task #" + task.getTaskId() + " threw an exception", t);
            }
            if (task.period > 0) {
                task.nextRun = currentTick + task.period;
            } else {
                tasks.remove(task);
            }
        }
        tasks.removeIf(BukkitTask::isCancelled);
    }

    /** Stand-in: ticks run so far. */
    public long getCurrentTick() {
        return currentTick;
    }
}
