// Stand-in for the MinecraftWebhook host plugin's scoreboard helper; see README.md, stubs/.
package com.tortadex.webhook.core;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.entity.Player;
import org.bukkit.scoreboard.DisplaySlot;
import org.bukkit.scoreboard.Objective;
import org.bukkit.scoreboard.Scoreboard;
import org.bukkit.scoreboard.ScoreboardManager;

/**
 * Sidebar scoreboards that show the minigame's best time.
 */
public class ScoreboardHelper {

    private static final String RECORD_PREFIX = ChatColor.GOLD + "Record: ";

    private final RecordManager recordManager;

    public ScoreboardHelper(RecordManager recordManager) {
        this.recordManager = recordManager;
    }

    public Scoreboard createScoreboardWithRecord(Player player, String minigame) {
        ScoreboardManager manager = Bukkit.getScoreboardManager();
        if (manager == null) {
            return null;
        }
        Scoreboard scoreboard = manager.getNewScoreboard();
        Objective objective = scoreboard.registerNewObjective(minigame.toLowerCase(), "dummy",
                ChatColor.GOLD + minigame);
        objective.setDisplaySlot(DisplaySlot.SIDEBAR);
        updateScoreboardRecord(scoreboard, minigame);
        player.setScoreboard(scoreboard);
        return scoreboard;
    }

    /** Replaces the record line of the sidebar with the current best time. */
    public void updateScoreboardRecord(Scoreboard scoreboard, String minigame) {
        Objective objective = scoreboard.getObjective(DisplaySlot.SIDEBAR);
        if (objective == null) {
            return;
        }
        for (String entry : scoreboard.getEntries()) {
            if (entry.startsWith(RECORD_PREFIX)) {
                scoreboard.resetScores(entry);
            }
        }
        String best = recordManager.getFormattedBestTime(minigame);
        objective.getScore(RECORD_PREFIX + (best != null ? best : "--:--")).setScore(0);
    }
}
