/*
 * Plugs the Skyrunner minigame into the webhook core as a module. onLoad stores the core plugin
 * and language manager, then builds the config, UI and game managers in that order and registers
 * listeners, marking the module enabled only if every step succeeds. Webhook calls are refused
 * while the flag is off; otherwise the optional "player" parameter is resolved to an online player
 * and the action is handed to the game manager. onUnload shuts the managers down and clears the
 * flag, and the static helpers build the JSON reply shape.
 */
package com.tortadex.minigames.skyrunner;

import com.tortadex.minigames.skyrunner.config.ConfigManager;
import com.tortadex.minigames.skyrunner.game.GameManager;
import com.tortadex.minigames.skyrunner.lang.LanguageKeys;
import com.tortadex.minigames.skyrunner.ui.UIManager;
import com.tortadex.webhook.MinecraftWebhookPlugin;
import com.tortadex.webhook.core.LanguageManager;
import com.tortadex.webhook.core.MinigameModule;
import com.google.gson.JsonObject;

import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.Listener;

/**
 * Skyrunner - MinecraftWebhook Minigame Module
 */
public class SkyrunnerPlugin implements MinigameModule, Listener {

    private static final String MODULE_NAME = "Skyrunner";
    private static final String MODULE_VERSION = "1.0.0";

    private MinecraftWebhookPlugin corePlugin;
    private LanguageManager languageManager;
    private ConfigManager configManager;
    private GameManager gameManager;
    private UIManager uiManager;

    private boolean moduleEnabled = false;

    // ═══════════════════════════════════════════════════════════
    // MINIGAME MODULE INTERFACE IMPLEMENTATION
    // ═══════════════════════════════════════════════════════════

    @Override
    public String getName() {
        return MODULE_NAME;
    }

    @Override
    public String getVersion() {
        return MODULE_VERSION;
    }

    @Override
    public boolean isEnabled() {
        return moduleEnabled;
    }

    /**
     * Modul betöltése
     *
     * @param plugin Bukkit plugin referencia
     * @param config Modul konfig fájl
     * @param languageManager Nyelvkezelő
     * @return true ha sikeres volt a betöltés
     */
    @Override
    public boolean onLoad(MinecraftWebhookPlugin plugin, FileConfiguration config, LanguageManager languageManager) {
        // Stored before the try block so that getLogger, which reads corePlugin, also works in the
        // catch branch.
        this.corePlugin = plugin;
        this.languageManager = languageManager;

        // ConfigManager reads plugin.getCorePlugin() and getName() while it is constructed, so
        // corePlugin must already be set at this point.
        try {
            // Nyelvi bejegyzések regisztrálása
            LanguageKeys.registerLanguageEntries(this);

            // Konfiguráció betöltése
            configManager = new ConfigManager(this, config);

            // UI manager inicializálása
            uiManager = new UIManager(this);

            // Game manager inicializálása
            gameManager = new GameManager(this);

            // Event-ek regisztrálása
            plugin.getServer().getPluginManager().registerEvents(this, plugin);
            // Both this module and the game manager are registered as separate listeners with the
            // core plugin as owner.
            plugin.getServer().getPluginManager().registerEvents(gameManager, plugin);

            // Reached only when every step above succeeded; after any exception the flag keeps its
            // previous value.
            moduleEnabled = true;
            getLogger().info(String.format("%s v%s loaded successfully!", MODULE_NAME, MODULE_VERSION));
            return true;

        } catch (Exception e) {
            // Any exception is logged and turned into a false result; managers created before the
            // failure remain assigned.
            getLogger().severe("Failed to load Skyrunner: " + e.getMessage());
            e.printStackTrace();
            return false;
        }
    }

    @Override
    public void onUnload() {
        // Null checks cover unloading after an onLoad that failed before these managers were
        // built.
        if (gameManager != null) {
            gameManager.shutdown();
        }

        if (uiManager != null) {
            uiManager.cleanup();
        }

        // The flag is cleared only after both managers have been torn down.
        moduleEnabled = false;
        getLogger().info("Skyrunner unloaded!");
    }

    /**
     * Webhook kezelés
     *
     * @param action Webhook action
     * @param params Paraméterek JSON formátumban
     * @return Válasz JSON formátumban
     */
    @Override
    public JsonObject handleWebhook(String action, JsonObject params) {
        // Checked first so a disabled module never reaches the game manager.
        if (!moduleEnabled) {
            return createErrorResponse("Module is disabled");
        }

        // Player objektum keresése a paraméterekből
        Player player = null;
        // getPlayerExact matches the exact name of an online player; when the key is absent or the
        // player is offline, the game manager receives null.
        if (params.has("player")) {
            String playerName = params.get("player").getAsString();
            player = Bukkit.getPlayerExact(playerName);
        }

        // Továbbítás a game managernek
        return gameManager.handleWebhook(action, params, player);
    }

    /**
     * Only flips the flag; managers are neither created nor shut down, so the flag just gates
     * handleWebhook.
     */
    @Override
    public void setEnabled(boolean enabled) {
        this.moduleEnabled = enabled;
    }

    // ═══════════════════════════════════════════════════════════
    // UTILITY METÓDUSOK
    // ═══════════════════════════════════════════════════════════

    /**
     * Sikeres válasz létrehozása
     */
    public static JsonObject createSuccessResponse(String message) {
        // Produces {"success": true, "message": ...}.
        JsonObject response = new JsonObject();
        response.addProperty("success", true);
        response.addProperty("message", message);
        return response;
    }

    /**
     * Hiba válasz létrehozása
     */
    public static JsonObject createErrorResponse(String error) {
        // Failures carry their text under "error", not "message", so readers pick the key by the
        // success value.
        JsonObject response = new JsonObject();
        response.addProperty("success", false);
        response.addProperty("error", error);
        return response;
    }

    // ═══════════════════════════════════════════════════════════
    // GETTER METÓDUSOK
    // ═══════════════════════════════════════════════════════════

    public MinecraftWebhookPlugin getCorePlugin() { return corePlugin; }
    public LanguageManager getLanguageManager() { return languageManager; }
    public ConfigManager getConfigManager() { return configManager; }
    public GameManager getGameManager() { return gameManager; }
    public UIManager getUIManager() { return uiManager; }
    /**
     * Delegates to the core plugin, so it is usable only after onLoad has stored it.
     */
    public Logger getLogger() { return corePlugin.getLogger(); }
}
