// Stand-in for the Bukkit/Paper server API (org.bukkit.scheduler.BukkitRunnable); see README.md, stubs/.
package org.bukkit.scheduler;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;

/** A task that can schedule and cancel itself (also from inside {@link #run()}). */
public abstract class BukkitRunnable implements Runnable {
    private BukkitTask task;
    private boolean cancelled;

    public BukkitTask runTask(Plugin plugin) {
        return schedule(0, -1);
    }

    public BukkitTask runTaskLater(Plugin plugin, long delay) {
        return schedule(delay, -1);
    }

    public BukkitTask runTaskTimer(Plugin plugin, long delay, long period) {
        return schedule(delay, Math.max(1, period));
    }

    private BukkitTask schedule(long delay, long period) {
        if (task != null) {
            throw new IllegalStateException("Already scheduled as " + task.getTaskId());
        }
        task = Bukkit.getServer().getScheduler().schedule(this, delay, period);
        if (cancelled) {
            task.cancel();
        }
        return task;
    }

    public void cancel() {
        // Bukkit throws IllegalStateException when a runnable that is not yet scheduled is
        // cancelled; here the cancel is remembered and applied once it is scheduled.
        cancelled = true;
        if (task != null) {
            task.cancel();
        }
    }

    public boolean isCancelled() {
        return task != null ? task.isCancelled() : cancelled;
    }
}
