// Stand-in for the MinecraftWebhook host plugin (the Bukkit plugin that loads the minigame modules);
// see README.md, stubs/.
package com.tortadex.webhook;

import com.tortadex.webhook.core.LanguageManager;
import com.tortadex.webhook.core.ModuleManager;
import com.tortadex.webhook.core.RecordManager;
import com.tortadex.webhook.core.ScoreboardHelper;
import com.tortadex.webhook.resourcepack.ResourcePackManager;
import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.logging.Logger;

/**
 * The host plugin: its settings (config.yml in the data folder), its commands and its managers.
 */
public class MinecraftWebhookPlugin implements Plugin {

    private static final Map<String, Object> DEFAULT_SETTINGS = Map.of(
            "language", "EN",
            "resourcepack.file", "resourcepack.zip",
            "resourcepack.url", "http://localhost:8080/resourcepack.zip",
            "resourcepack.server_url", "http://localhost:8080/resourcepack.zip");

    private final Server server;
    private final File dataFolder;
    private final Logger logger = Logger.getLogger("MinecraftWebhook");
    private final LanguageManager languageManager;
    private final ModuleManager moduleManager;
    private final RecordManager recordManager;
    private final ScoreboardHelper scoreboardHelper;
    private final ResourcePackManager resourcePackManager;

    /**
     * Bukkit creates a real plugin through its plugin loader with no constructor arguments; this
     * stub is built directly from a server and data folder, and it sets up its settings, command
     * and managers at once.
     */
    public MinecraftWebhookPlugin(Server server, File dataFolder) {
        this.server = server;
        this.dataFolder = dataFolder;
        File settingsFile = new File(dataFolder, "config.yml");
        YamlConfiguration settings = YamlConfiguration.loadConfiguration(settingsFile);
        DEFAULT_SETTINGS.forEach((key, value) -> {
            if (!settings.contains(key)) {
                settings.set(key, value);
            }
        });
        try {
            settings.save(settingsFile);
        } catch (IOException e) {
            logger.warning("Could not save " + settingsFile + ": " + e.getMessage());
        }
        // the commands that the host's plugin.yml declares
        server.registerCommand("inf_block");
        this.languageManager = new LanguageManager(settings.getString("language", "EN"));
        this.moduleManager = new ModuleManager(this);
        this.recordManager = new RecordManager(new File(dataFolder, "records.yml"), logger);
        this.scoreboardHelper = new ScoreboardHelper(recordManager);
        this.resourcePackManager = new ResourcePackManager(dataFolder, settings);
    }

    public Server getServer() {
        return server;
    }

    public Logger getLogger() {
        return logger;
    }

    public File getDataFolder() {
        return dataFolder;
    }

    /**
     * This returns any registered command of that name, whereas JavaPlugin returns a command only
     * when it belongs to that plugin.
     */
    public PluginCommand getCommand(String name) {
        return server.getPluginCommand(name);
    }

    public LanguageManager getLanguageManager() {
        return languageManager;
    }

    public ModuleManager getModuleManager() {
        return moduleManager;
    }

    public RecordManager getRecordManager() {
        return recordManager;
    }

    public ScoreboardHelper getScoreboardHelper() {
        return scoreboardHelper;
    }

    public ResourcePackManager getResourcePackManager() {
        return resourcePackManager;
    }
}
