package com.tortadex.minigames.skyrunner.timer;

import org.bukkit.entity.Player;

/**
 * Hooks a countdown timer reports to, one implementation per player. hasPathInQueue is the check
 * for interrupting the timer, and onNewPathAvailable is the call made when it does.
 */
public interface TimerCallback {
    
    /**
     * Called when timer starts
     * @param seconds Total seconds of the timer
     */
    void onTimerStart(int seconds);
    
    /**
     * Called on each countdown tick
     * @param remainingSeconds Seconds remaining
     */
    void onTimerTick(int remainingSeconds);
    
    /**
     * Called when timer expires
     */
    void onTimerExpired();
    
    /**
     * Called when timer is stopped
     */
    void onTimerStop();
    
    /**
     * Called when timer is paused
     */
    void onTimerPause();
    
    /**
     * Get the player associated with this timer
     * @return Player instance
     */
    Player getPlayer();
    
    /**
     * Check if there's a new path in queue (used to interrupt timer)
     * @return true if new path is available
     */
    boolean hasPathInQueue();
    
    /**
     * Called when a new path is available and timer should be interrupted
     */
    void onNewPathAvailable();
}
