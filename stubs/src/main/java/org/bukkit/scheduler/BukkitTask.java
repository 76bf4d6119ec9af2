// Stand-in for the Bukkit/Paper server API (org.bukkit.scheduler.BukkitTask); see README.md, stubs/.
package org.bukkit.scheduler;

/** A scheduled task (made by {@link BukkitScheduler}). */
public class BukkitTask {
    private final int taskId;
    final Runnable runnable;
    /** Period in ticks for a timer, or -1 for a task that runs once. */
    final long period;
    long nextRun;
    private boolean cancelled;

    BukkitTask(int taskId, Runnable runnable, long nextRun, long period) {
        this.taskId = taskId;
        this.runnable = runnable;
        this.nextRun = nextRun;
        this.period = period;
    }

    public int getTaskId() {
        return taskId;
    }

    /** True once {@link #cancel()} was called (a one-shot task that has run is not "cancelled"). */
    public boolean isCancelled() {
        return cancelled;
    }

    public void cancel() {
        cancelled = true;
    }
}
