/*
 * Drives the in-game HUD for one player at a time: a reusable boss bar, a self-expiring temporary
 * boss bar, a sidebar scoreboard showing the best record, and an action bar refreshed every 10
 * ticks. Each element keeps a single field or task, and starting a new one cancels or replaces the
 * previous one. The action bar task reads live values from the game manager on each run and keeps
 * the player's hunger full while a game runs. cleanup tears down the bar, the action bar task and
 * the scoreboard of the last player passed to createScoreboard.
 */
package com.tortadex.minigames.skyrunner.ui;

import com.tortadex.minigames.skyrunner.SkyrunnerPlugin;
import com.tortadex.minigames.skyrunner.game.GameState;
import com.tortadex.webhook.core.RecordManager;
import com.tortadex.webhook.core.ScoreboardHelper;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.TextComponent;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarStyle;
import org.bukkit.boss.BossBar;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.scheduler.BukkitTask;
import org.bukkit.scoreboard.DisplaySlot;
import org.bukkit.scoreboard.Objective;
import org.bukkit.scoreboard.Scoreboard;
import org.bukkit.scoreboard.ScoreboardManager;

public class UIManager {
    
    private final SkyrunnerPlugin plugin;
    
    /**
     * One bar shared by every caller; hideBossBar sets it to null so the next update builds a
     * fresh one.
     */
    private BossBar gameBossBar;
    /**
     * Countdown task of a temporary bar; any regular update cancels it.
     */
    private BukkitTask tempBossBarTask;
    private Scoreboard gameScoreboard;
    private Objective scoreboardObjective;
    
    private BukkitTask actionBarTask;
    /**
     * Temporary action bar text, shown until the wall-clock millisecond in actionBarMessageExpiry;
     * an expiry of 0 means the default line is shown.
     */
    private String currentActionBarMessage = "";
    private long actionBarMessageExpiry = 0;
    
    /**
     * Last player given a scoreboard, remembered so cleanup can restore the main scoreboard for
     * them.
     */
    private Player currentPlayer;
    
    public UIManager(SkyrunnerPlugin plugin) {
        this.plugin = plugin;
    }
    
    /**
     * A null or offline player is ignored without touching the bar.
     */
    public void updateBossBar(Player player, String title, double progress, BarColor color) {
        if (player == null || !player.isOnline()) return;
        
        // A newer bar ends the timer of a temporary one
        if (tempBossBarTask != null) {
            tempBossBarTask.cancel();
            tempBossBarTask = null;
        }
        
        if (gameBossBar == null) {
            // Create boss bar using standard Bukkit API
            gameBossBar = Bukkit.createBossBar(title, color, BarStyle.SOLID);
        }
        
        // Calling removeAll before addPlayer leaves exactly one viewer, the latest player passed
        // in.
        gameBossBar.removeAll();
        gameBossBar.addPlayer(player);
        gameBossBar.setTitle(title);
        // Clamped because Bukkit rejects a progress value outside 0 to 1 with an exception.
        gameBossBar.setProgress(Math.max(0.0, Math.min(1.0, progress)));
        gameBossBar.setColor(color);
        gameBossBar.setVisible(true);
    }
    
    /**
     * Shows a full bar, then shrinks it each second. updateBossBar runs first and cancels any
     * older temporary task, so only the newest one can hide the bar.
     */
    public void showTempBossBar(Player player, String title, BarColor color, int durationSeconds) {
        updateBossBar(player, title, 1.0, color);
        
        // Auto-hide after duration
        tempBossBarTask = new BukkitRunnable() {
            int remaining = durationSeconds;
            
            @Override
            public void run() {
                // For 3 seconds, runs at ticks 0, 20 and 40 set the progress to 1.0, 0.67 and
                // 0.33, and the run at tick 60 hides the bar. A duration of 0 or less hides the
                // bar on the first run, before any division; a bar removed elsewhere also ends the
                // task.
                if (remaining <= 0 || gameBossBar == null) {
                    hideBossBar();
                    cancel();
                    return;
                }
                
                double progress = (double) remaining / durationSeconds;
                gameBossBar.setProgress(progress);
                remaining--;
            }
        }.runTaskTimer(plugin.getCorePlugin(), 0L, 20L);
    }
    
    /**
     * Drops the bar entirely but leaves a temporary bar's task running, which ends on its next run
     * when it sees null.
     */
    public void hideBossBar() {
        if (gameBossBar != null) {
            gameBossBar.removeAll();
            gameBossBar.setVisible(false);
            gameBossBar = null;
        }
    }
    
    /**
     * Prefers the core plugin's helper, which builds a scoreboard with record info, and reads its
     * sidebar objective; otherwise builds a plain scoreboard with a dummy objective and assigns it
     * to the player. Any exception is logged as a warning, and fields set before the failure keep
     * their values.
     */
    public void createScoreboard(Player player) {
        if (player == null || !player.isOnline()) return;
        
        // Salvar referência ao player atual
        currentPlayer = player;
        
        try {
            ScoreboardHelper scoreboardHelper = plugin.getCorePlugin().getScoreboardHelper();
            if (scoreboardHelper != null) {
                // Use the helper to create a scoreboard with record info
                gameScoreboard = scoreboardHelper.createScoreboardWithRecord(player, plugin.getName());
                if (gameScoreboard != null) {
                    scoreboardObjective = gameScoreboard.getObjective(DisplaySlot.SIDEBAR);
                }
            } else {
                // Fallback to basic scoreboard if helper not available
                ScoreboardManager manager = Bukkit.getScoreboardManager();
                if (manager == null) return;
                
                gameScoreboard = manager.getNewScoreboard();
                scoreboardObjective = gameScoreboard.registerNewObjective("skyrunner", "dummy", 
                        ChatColor.GOLD + "§l" + plugin.getName());
                scoreboardObjective.setDisplaySlot(DisplaySlot.SIDEBAR);
                player.setScoreboard(gameScoreboard);
            }
            
            // Fills the record line right away on both paths.
            updateScoreboard();
            
        } catch (Exception e) {
            plugin.getLogger().warning("Failed to create scoreboard: " + e.getMessage());
        }
    }
    
    public void updateScoreboard() {
        // Nothing to do until createScoreboard has set an objective.
        if (scoreboardObjective == null) return;
        
        // Limpar scores existentes
        for (String entry : gameScoreboard.getEntries()) {
            // Every entry is reset first, so repeated calls never accumulate lines.
            gameScoreboard.resetScores(entry);
        }
        
        // Apenas adicionar informação de recorde se disponível
        if (plugin.getConfigManager().isRecordsEnabled() && plugin.getCorePlugin().getRecordManager() != null) {
            try {
                RecordManager recordManager = plugin.getCorePlugin().getRecordManager();
                // Get best time via reflection
                String bestTimeStr = null;
                
                // Try different method names that might exist
                try {
                    // Three method names are tried by reflection, in order; the first one that
                    // exists and does not throw wins, and each failure falls through to the next.
                    Method method = recordManager.getClass().getMethod("getFormattedBestTime", String.class);
                    bestTimeStr = (String) method.invoke(recordManager, plugin.getName());
                } catch (Exception e1) {
                    try {
                        Method method = recordManager.getClass().getMethod("getRecordFormatted", String.class);
                        bestTimeStr = (String) method.invoke(recordManager, plugin.getName());
                    } catch (Exception e2) {
                        try {
                            Method method = recordManager.getClass().getMethod("getBestTime", String.class);
                            Object result = method.invoke(recordManager, plugin.getName());
                            // The Long result is taken as seconds; 0, negatives and Long.MAX_VALUE
                            // count as no record.
                            if (result != null && result instanceof Long) {
                                long bestTime = (Long) result;
                                if (bestTime > 0 && bestTime != Long.MAX_VALUE) {
                                    // Convert to MM:SS format
                                    long seconds = bestTime;
                                    long minutes = seconds / 60;
                                    seconds = seconds % 60;
                                    // For 125 this gives 2 minutes and 5 seconds, formatted as
                                    // "02:05".
                                    bestTimeStr = String.format("%02d:%02d", minutes, seconds);
                                }
                            }
                        } catch (Exception e3) {
                            // No method available or no record
                        }
                    }
                }
                
                // A null or empty string means no record, so the sidebar stays empty.
                if (bestTimeStr != null && !bestTimeStr.isEmpty()) {
                    Map<String, String> replacements = new HashMap<>();
                    replacements.put("time", bestTimeStr);
                    String recordLine = plugin.getLanguageManager().getMessage("minigames.skyrunner.scoreboard_record", replacements);
                    // Score 1 is the only line written to this objective.
                    scoreboardObjective.getScore(recordLine).setScore(1);
                }
            } catch (Exception e) {
                // No record available - this is OK, don't show it
            }
        }
    }
    
    /**
     * For a null or offline player the method returns before clearing the fields, so the stored
     * scoreboard and currentPlayer stay set.
     */
    public void removeScoreboard(Player player) {
        if (player == null || !player.isOnline()) return;
        
        try {
            // Restaurar scoreboard padrão
            ScoreboardManager manager = Bukkit.getScoreboardManager();
            if (manager != null) {
                // Puts the server's main scoreboard back in place of the game one.
                player.setScoreboard(manager.getMainScoreboard());
            }
        } catch (Exception e) {
            // Ignorar erro
        }
        
        gameScoreboard = null;
        scoreboardObjective = null;
        currentPlayer = null;
    }
    
    /**
     * Replaces any previous task; the new one runs now and then every 10 ticks for the given
     * player, and cancels itself once that player is offline.
     */
    public void startActionBarUpdates(Player player) {
        stopActionBarUpdates();
        
        actionBarTask = new BukkitRunnable() {
            @Override
            public void run() {
                if (player == null || !player.isOnline()) {
                    cancel();
                    return;
                }
                
                // Keep player full while game is running
                GameState currentState = plugin.getGameManager().getGameState();
                // Hunger is held full in every state other than NONE and STOPPING.
                if (currentState != GameState.NONE && currentState != GameState.STOPPING) {
                    player.setFoodLevel(20);
                    player.setSaturation(20f);
                    player.setExhaustion(0f);
                }
                
                StringBuilder actionBar = new StringBuilder();
                
                // Check for temporary message
                if (System.currentTimeMillis() < actionBarMessageExpiry) {
                    // A temporary message fills the whole bar until its expiry time passes.
                    actionBar.append(currentActionBarMessage);
                } else {
                    // Show default game info
                    GameInfo gameInfo = getGameInfo();
                    if (gameInfo != null) {
                        actionBar.append(ChatColor.AQUA).append("Paths: ").append(gameInfo.pathsInQueue);
                        actionBar.append(ChatColor.GRAY).append(" | ");
                        actionBar.append(ChatColor.GOLD).append("Wins: ").append(gameInfo.wins);
                        
                        // An active timer takes precedence over elapsed game time; with neither,
                        // only paths and wins appear.
                        if (gameInfo.timerActive) {
                            actionBar.append(ChatColor.GRAY).append(" | ");
                            actionBar.append(ChatColor.RED).append("Timer: ").append(gameInfo.timerSeconds).append("s");
                        } else if (gameInfo.gameTime > 0) {
                            actionBar.append(ChatColor.GRAY).append(" | ");
                            // gameTime is in milliseconds; 754000 gives 754 seconds, shown as
                            // 12:34.
                            long seconds = gameInfo.gameTime / 1000;
                            long minutes = seconds / 60;
                            seconds = seconds % 60;
                            String timeFormatted = String.format("%02d:%02d", minutes, seconds);
                            
                            actionBar.append(ChatColor.YELLOW).append("Time: ").append(timeFormatted);
                        }
                    }
                }
                
                sendActionBar(player, actionBar.toString());
            }
        }.runTaskTimer(plugin.getCorePlugin(), 0L, 10L); // Update every 0.5 seconds
    }
    
    public void stopActionBarUpdates() {
        if (actionBarTask != null) {
            actionBarTask.cancel();
            actionBarTask = null;
        }
    }
    
    /**
     * Nothing is sent here; the repeating action bar task picks up the text on its next run, so it
     * only appears while updates are running. Ticks become milliseconds at 50 ms each, so 60 ticks
     * last 3000 ms.
     */
    public void showTempActionBar(Player player, String message, int durationTicks) {
        currentActionBarMessage = message;
        actionBarMessageExpiry = System.currentTimeMillis() + (durationTicks * 50L); // Convert ticks to ms
    }
    
    private void sendActionBar(Player player, String message) {
        if (player == null || !player.isOnline() || message == null) return;
        
        try {
            // Tried first; if it throws an exception, the Spigot chat API sends the same text as
            // an action bar, and a second failure is dropped.
            player.sendActionBar(message);
        } catch (Exception e) {
            // Fallback: Spigot's action bar message type
            try {
                player.spigot().sendMessage(ChatMessageType.ACTION_BAR,
                    TextComponent.fromLegacyText(message));
            } catch (Exception e2) {
                // Ignore - action bar not supported
            }
        }
    }
    
    /**
     * The scoreboard is restored only for the player remembered by createScoreboard.
     */
    public void cleanup() {
        hideBossBar();
        stopActionBarUpdates();
        if (currentPlayer != null) {
            removeScoreboard(currentPlayer);
        }
    }
    
    private GameInfo getGameInfo() {
        // Returns null before the game manager exists, in which case the action bar is sent empty.
        if (plugin.getGameManager() == null) return null;
        
        // A fresh snapshot on each run, so the action bar reflects live values.
        GameInfo info = new GameInfo();
        info.wins = plugin.getGameManager().getWins();
        info.pathsInQueue = plugin.getGameManager().getPathQueueSize();
        info.timerActive = plugin.getGameManager().isTimerActive();
        info.timerSeconds = plugin.getGameManager().getTimerRemainingSeconds();
        info.gameTime = plugin.getGameManager().getGameTime();
        
        return info;
    }
    
    /**
     * Plain value holder for one action bar refresh.
     */
    private static class GameInfo {
        int wins = 0;
        int pathsInQueue = 0;
        boolean timerActive = false;
        int timerSeconds = 0;
        long gameTime = 0;
    }
}
