/*
 * Runs a per-second countdown on the server scheduler for one player, reporting each phase to a
 * TimerCallback and drawing its HUD, particles and sounds. start resets the counters and schedules
 * a repeating task. Each run first asks the callback whether a path is queued, which ends the
 * countdown early. Otherwise the run refreshes the boss bar and titles through the plugin's
 * UIManager, spawns particles at the stored location, and then either ticks or expires. In the
 * last three seconds the task reschedules itself with longer intervals, so the final seconds last
 * longer in real time.
 */
package com.tortadex.minigames.skyrunner.timer;

import com.tortadex.minigames.skyrunner.SkyrunnerPlugin;

import java.util.HashMap;
import java.util.Map;

import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.boss.BarColor;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.scheduler.BukkitTask;

/**
 * Holds one countdown at a time; calling start again stops the running one before beginning the
 * new one.
 */
public class GameTimer {
    
    private final SkyrunnerPlugin plugin;
    private final TimerCallback callback;
    /**
     * The repeating scheduler task; it is replaced whenever the interval changes, and it is null
     * after stop or pause.
     */
    private BukkitTask timerTask;
    
    /**
     * Stays true across pause, which is what lets resume restart the task; only stop clears it.
     */
    private boolean isActive = false;
    /**
     * Decremented at the end of each non-final run, so between runs it is one below the value last
     * shown.
     */
    private int remainingSeconds = 0;
    private int totalSeconds = 0;
    /**
     * Block position the particles are centred on; when it is null no particles are spawned.
     */
    private Location timerLocation;
    
    // Variable timer speed (the countdown slows down near the end)
    private long currentTickDelay = 20L; // Normal: 1 second
    
    public GameTimer(SkyrunnerPlugin plugin, TimerCallback callback) {
        this.plugin = plugin;
        this.callback = callback;
    }
    
    /**
     * Restarting an active timer goes through stop first, so the callback sees onTimerStop before
     * the new onTimerStart. The first run happens at once with delay 0 and shows the full value.
     */
    public void start(int seconds, Location location) {
        if (isActive) {
            stop();
        }
        
        this.totalSeconds = seconds;
        this.remainingSeconds = seconds;
        this.timerLocation = location;
        this.isActive = true;
        // Reset to the one-second interval because a previous countdown may have left it stretched
        // to 40 ticks.
        this.currentTickDelay = 20L;
        
        // Notify callback
        if (callback != null) {
            callback.onTimerStart(seconds);
        }
        
        startTimerTask(0L);
    }
    
    /**
     * The period is read from currentTickDelay when the task is scheduled, so a new interval only
     * takes effect by cancelling the task and calling this again.
     */
    private void startTimerTask(long delay) {
        // Cancelling first keeps a single task alive; when called from inside a run, this cancels
        // the calling task itself.
        if (timerTask != null) {
            timerTask.cancel();
        }
        
        timerTask = new BukkitRunnable() {
            @Override
            public void run() {
                // Stops a run that was already queued before stop cancelled the task.
                if (!isActive) {
                    cancel();
                    return;
                }
                
                // Check if new path is available (from callback)
                if (callback != null && callback.hasPathInQueue()) {
                    // stop runs first, so the callback gets onTimerStop before onNewPathAvailable,
                    // and the countdown cannot expire afterwards.
                    stop();
                    if (callback != null) {
                        callback.onNewPathAvailable();
                    }
                    return;
                }
                
                updateUI();
                
                // Spawn timer particles
                if (timerLocation != null) {
                    spawnTimerParticles();
                }
                
                // Expiry happens on the run after the counter reached zero, so 0 is displayed once
                // before onTimerExpired and then onTimerStop fire.
                if (remainingSeconds <= 0) {
                    // Timer expired
                    if (callback != null) {
                        callback.onTimerExpired();
                    }
                    stop();
                } else {
                    // Timer tick
                    if (callback != null) {
                        callback.onTimerTick(remainingSeconds);
                    }
                    
                    // Play sound effects based on urgency
                    playTimerSound();
                    
                    // Stretch the tick interval at the end and restart the task with it (its first step after the new interval)
                    if (remainingSeconds == 3 && currentTickDelay == 20L) {
                        // 25 ticks per step
                        currentTickDelay = 25L;
                        // Each step requires the previous interval, so the chain only starts if
                        // the countdown passes 3 at 20 ticks; a timer started at 2 or 1 seconds
                        // keeps one-second steps. For 5 seconds, runs at ticks 0, 20, 40, 65, 95
                        // and 135 show 5, 4, 3, 2, 1 and 0, so 3, 2 and 1 stay on screen for 25,
                        // 30 and 40 ticks.
                        cancel();
                        startTimerTask(currentTickDelay);
                    } else if (remainingSeconds == 2 && currentTickDelay == 25L) {
                        // 30 ticks per step
                        currentTickDelay = 30L;
                        cancel();
                        startTimerTask(currentTickDelay);
                    } else if (remainingSeconds == 1 && currentTickDelay == 30L) {
                        // 40 ticks per step
                        currentTickDelay = 40L;
                        cancel();
                        startTimerTask(currentTickDelay);
                    }
                    
                    // Still runs after a reschedule, because the new task only fires after its
                    // delay; the counter then holds the next value to show.
                    remainingSeconds--;
                }
            }
        }.runTaskTimer(plugin.getCorePlugin(), delay, currentTickDelay);
    }
    
    /**
     * Shared by external stops, expiry and path interruption; onTimerStop fires on every call,
     * even when the timer was already inactive.
     */
    public void stop() {
        this.isActive = false;
        this.remainingSeconds = 0;
        
        if (timerTask != null) {
            timerTask.cancel();
            timerTask = null;
        }
        
        // Notify callback
        if (callback != null) {
            callback.onTimerStop();
        }
    }
    
    /**
     * Leaves isActive, remainingSeconds and currentTickDelay untouched, so resume continues at the
     * same interval. The callback is notified even if no task was running.
     */
    public void pause() {
        if (timerTask != null) {
            timerTask.cancel();
            timerTask = null;
        }
        
        // Notify callback
        if (callback != null) {
            callback.onTimerPause();
        }
    }
    
    /**
     * Restarts with no delay, so the already-decremented value shows at once rather than after a
     * full interval; does nothing after stop.
     */
    public void resume() {
        if (isActive) {
            startTimerTask(0L);
        }
    }
    
    private void updateUI() {
        // Update boss bar using UIManager
        if (callback != null && callback.getPlayer() != null) {
            // Fraction of time left; for example, 4 of 10 seconds gives 0.4, which UIManager
            // clamps to the 0 to 1 range.
            double progress = (double) remainingSeconds / totalSeconds;
            BarColor color;
            String title;
            
            // Bands: at most 3 seconds is red with warning marks, 4 to 5 is yellow, and above 5 is
            // green.
            if (remainingSeconds <= 3) {
                color = BarColor.RED;
                title = "⏱ " + remainingSeconds + "s";
                title = "⚠ " + title + " ⚠";
            } else if (remainingSeconds <= 5) {
                color = BarColor.YELLOW;
                title = "⏱ " + remainingSeconds + "s";
            } else {
                color = BarColor.GREEN;
                title = "⏱ " + remainingSeconds + "s";
            }
            
            plugin.getUIManager().updateBossBar(callback.getPlayer(), title, progress, color);
            
            // Show title for the last seconds with language support
            if (remainingSeconds <= 10) {
                // From 10 seconds down, each run also shows a title; the critical message keys
                // take over at 3 seconds or less.
                Player player = callback.getPlayer();
                Map<String, String> replacements = new HashMap<>();
                replacements.put("seconds", String.valueOf(remainingSeconds));
                
                String timerTitle = remainingSeconds <= 3 ? 
                    plugin.getLanguageManager().getMessage("minigames.skyrunner.timer_title_critical_seconds", replacements) :
                    plugin.getLanguageManager().getMessage("minigames.skyrunner.timer_title_normal_seconds", replacements);
                
                String subtitle = remainingSeconds <= 3 ? 
                    plugin.getLanguageManager().getMessage("minigames.skyrunner.timer_subtitle_critical") :
                    plugin.getLanguageManager().getMessage("minigames.skyrunner.timer_subtitle_normal");
                
                // Fade-in 0, stay 40 and fade-out 10 ticks; the 40-tick stay is at least as long
                // as every interval, so the next title replaces the previous one before it fades.
                player.sendTitle(timerTitle, subtitle, 0, 40, 10);
            }
        }
    }
    
    private void spawnTimerParticles() {
        if (timerLocation == null || timerLocation.getWorld() == null) return;
        
        World world = timerLocation.getWorld();
        // Offset by half a block on each axis to centre the particles inside the block at the
        // stored location.
        Location particleLoc = timerLocation.clone().add(0.5, 0.5, 0.5);
        
        // Calculate particle density based on elapsed time
        int particleCount = (totalSeconds - remainingSeconds) * 2 + 10;
        
        // Different particles based on urgency
        if (remainingSeconds <= 3) {
            // Critical - lots of flames
            world.spawnParticle(Particle.FLAME, particleLoc, particleCount, 0.3, 0.3, 0.3, 0.05);
            // Density grows with elapsed time; with 10 total and 2 left, (10 - 2) * 2 + 10 = 26
            // flames, then 13 spores and a fixed 5 lava.
            world.spawnParticle(Particle.CRIMSON_SPORE, particleLoc, particleCount / 2, 0.5, 0.5, 0.5, 0.1);
            world.spawnParticle(Particle.LAVA, particleLoc, 5, 0.4, 0.4, 0.4, 0.02);
        } else if (remainingSeconds <= 5) {
            // Warning - some flames
            world.spawnParticle(Particle.FLAME, particleLoc, particleCount / 2, 0.2, 0.2, 0.2, 0.03);
            // In the 4 to 5 second band only the flames scale, at half the computed count.
            world.spawnParticle(Particle.SMOKE, particleLoc, 3, 0.3, 0.3, 0.3, 0.01);
        } else {
            // Normal - calm particles
            world.spawnParticle(Particle.END_ROD, particleLoc, 5, 0.2, 0.2, 0.2, 0.05);
            // Above 5 seconds the counts are fixed and ignore elapsed time.
            world.spawnParticle(Particle.ENCHANT, particleLoc, 3, 0.3, 0.5, 0.3, 0.5);
        }
    }
    
    private void playTimerSound() {
        if (callback != null && callback.getPlayer() != null) {
            // With sounds disabled in the config, no band plays anything.
            if (!plugin.getConfigManager().isSoundsEnabled()) return;
            
            Location playerLoc = callback.getPlayer().getLocation();
            if (remainingSeconds <= 3) {
                callback.getPlayer().playSound(playerLoc, Sound.BLOCK_NOTE_BLOCK_PLING, 1.0f, 2.0f);
                callback.getPlayer().playSound(playerLoc, Sound.BLOCK_ANVIL_LAND, 0.3f, 1.5f);
            } else if (remainingSeconds <= 5) {
                callback.getPlayer().playSound(playerLoc, Sound.BLOCK_NOTE_BLOCK_PLING, 0.7f, 1.5f);
            } else if (remainingSeconds <= 10) {
                // Between 6 and 10 seconds a quiet click plays; above 10 seconds there is silence.
                callback.getPlayer().playSound(playerLoc, Sound.UI_BUTTON_CLICK, 0.5f, 1.0f);
            }
        }
    }
    
    // Getters
    
    public boolean isActive() {
        // Also true while paused.
        return isActive;
    }
    
    public int getRemainingSeconds() {
        // While running, this reads one below the value currently displayed; after stop it reads
        // 0.
        return remainingSeconds;
    }
    
    public int getTotalSeconds() {
        return totalSeconds;
    }
    
    public Location getTimerLocation() {
        return timerLocation;
    }
}
