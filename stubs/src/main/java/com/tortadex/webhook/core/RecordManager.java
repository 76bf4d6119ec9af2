// Stand-in for the MinecraftWebhook host plugin's record manager; see README.md, stubs/.
package com.tortadex.webhook.core;

import org.bukkit.configuration.file.YamlConfiguration;

import java.io.File;
import java.io.IOException;
import java.util.logging.Logger;

/**
 * Best (lowest) time per minigame, kept in a YAML file.
 */
public class RecordManager {

    private final File file;
    private final YamlConfiguration records;
    private final Logger logger;

    public RecordManager(File file, Logger logger) {
        this.file = file;
        this.records = YamlConfiguration.loadConfiguration(file);
        this.logger = logger;
    }

    /** Saves the time if it beats the minigame's best; answers whether it did. */
    public boolean checkAndSaveRecord(String minigame, String playerName, long seconds) {
        String path = minigame.toLowerCase();
        long best = records.getLong(path + ".time", Long.MAX_VALUE);
        if (seconds >= best) {
            return false;
        }
        records.set(path + ".time", seconds);
        records.set(path + ".player", playerName);
        try {
            records.save(file);
        } catch (IOException e) {
            logger.warning("Could not save records: " + e.getMessage());
        }
        return true;
    }

    /** The best time as MM:SS, or null when the minigame has no record yet. */
    public String getFormattedBestTime(String minigame) {
        long best = records.getLong(minigame.toLowerCase() + ".time", -1);
        return best < 0 ? null : formatTimePublic(best);
    }

    public String formatTimePublic(long seconds) {
        return String.format("%02d:%02d", seconds / 60, seconds % 60);
    }
}
