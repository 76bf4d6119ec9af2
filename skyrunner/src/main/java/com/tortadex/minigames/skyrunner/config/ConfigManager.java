/*
 * Reads the Skyrunner settings from the module's configuration into typed fields. The constructor
 * calls loadConfig once, which registers a map of default values with the core's module manager
 * under the module name and then reads each key, falling back to the same literals. Material names
 * go through Material.matchMaterial, and an unknown name keeps the field's initial value. Getters
 * expose the loaded values, while four setters change the timer, checkpoint flag, path material
 * and path length in memory only, not in the file.
 */
package com.tortadex.minigames.skyrunner.config;

import com.tortadex.minigames.skyrunner.SkyrunnerPlugin;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.bukkit.Material;
import org.bukkit.configuration.file.FileConfiguration;

public class ConfigManager {

    private final SkyrunnerPlugin plugin;
    private final FileConfiguration config;

    // Game settings
    private int initialPathCount = 10;
    /**
     * Numeric and boolean initial values are replaced in the constructor by the configured value
     * or by an identical literal fallback.
     */
    private int timerSeconds = 15;
    private int pathLength = 10;
    private boolean checkpointEnabled = true;
    private boolean animateBlocks = true;
    private int animationDelayTicks = 2;
    private int gameHeight = 150;
    private int maxJumpGap = 3;
    private int maxVerticalChange = 3;

    // Materials
    private Material defaultPathMaterial = Material.STONE;
    /**
     * These material initial values, together with defaultPathMaterial, are the fallback used when
     * a configured name matches no material.
     */
    private Material checkpointMaterial = Material.GOLD_BLOCK;
    private Material finishMaterial = Material.REDSTONE_BLOCK;

    // Scoring
    private boolean recordsEnabled = true;
    private int winsForReward = 10;

    // Effects
    private boolean particlesEnabled = true;
    private boolean soundsEnabled = true;

    /**
     * loadConfig calls plugin.getCorePlugin(), so the module must have stored the core plugin
     * before creating this object.
     */
    public ConfigManager(SkyrunnerPlugin plugin, FileConfiguration config) {
        this.plugin = plugin;
        this.config = config;

        loadConfig();
    }

    private void loadConfig() {
        // Alapértelmezett értékek beállítása
        Map<String, Object> defaults = new HashMap<>();

        // "enabled" and "minigame" are registered as defaults but are not read into any field
        // here.
        defaults.put("enabled", true);
        defaults.put("minigame", "Skyrunner");

        // Game settings
        defaults.put("settings.initial_path_count", 10);
        defaults.put("settings.timer_seconds", 15);
        defaults.put("settings.path_length", 10);
        defaults.put("settings.checkpoint_enabled", true);
        defaults.put("settings.animate_blocks", true);
        defaults.put("settings.animation_delay_ticks", 2);
        defaults.put("settings.game_height", 150);
        defaults.put("settings.max_jump_gap", 3);
        defaults.put("settings.max_vertical_change", 3);

        // Materials
        defaults.put("materials.default_path", "STONE");
        defaults.put("materials.checkpoint", "GOLD_BLOCK");
        defaults.put("materials.finish", "REDSTONE_BLOCK");

        // Scoring
        defaults.put("scoring.records_enabled", true);
        defaults.put("scoring.wins_for_reward", 10);

        // Effects
        defaults.put("effects.particles", true);
        defaults.put("effects.sounds", true);

        // Alapértelmezett értékek regisztrálása
        plugin.getCorePlugin().getModuleManager().addModuleConfigDefaults(plugin.getName(), defaults);

        // Értékek betöltése
        this.initialPathCount = config.getInt("settings.initial_path_count", 10);
        // Each fallback repeats the literal in the defaults map above, so a changed default must
        // be edited in both places.
        this.timerSeconds = config.getInt("settings.timer_seconds", 15);
        this.pathLength = config.getInt("settings.path_length", 10);
        this.checkpointEnabled = config.getBoolean("settings.checkpoint_enabled", true);
        this.animateBlocks = config.getBoolean("settings.animate_blocks", true);
        this.animationDelayTicks = config.getInt("settings.animation_delay_ticks", 2);
        this.gameHeight = config.getInt("settings.game_height", 150);
        // No range check is applied; zero or negative gaps are kept as read.
        this.maxJumpGap = config.getInt("settings.max_jump_gap", 3);
        this.maxVerticalChange = config.getInt("settings.max_vertical_change", 3);

        // matchMaterial normalises the name, so "gold block" or "minecraft:gold_block" both give
        // GOLD_BLOCK; an unmatched name returns null and requireNonNullElse keeps the current
        // field value.
        this.defaultPathMaterial = Objects.requireNonNullElse(Material.matchMaterial(config.getString("materials.default_path", "STONE")), defaultPathMaterial);
        this.checkpointMaterial = Objects.requireNonNullElse(Material.matchMaterial(config.getString("materials.checkpoint", "GOLD_BLOCK")), checkpointMaterial);
        this.finishMaterial = Objects.requireNonNullElse(Material.matchMaterial(config.getString("materials.finish", "REDSTONE_BLOCK")), finishMaterial);

        this.recordsEnabled = config.getBoolean("scoring.records_enabled", true);
        // Read as is, with the same fallback of 10 as the defaults map.
        this.winsForReward = config.getInt("scoring.wins_for_reward", 10);

        this.particlesEnabled = config.getBoolean("effects.particles", true);
        this.soundsEnabled = config.getBoolean("effects.sounds", true);
    }

    // Getters
    public int getInitialPathCount() {
        return initialPathCount;
    }

    public int getTimerSeconds() {
        return timerSeconds;
    }

    public int getPathLength() {
        return pathLength;
    }

    public boolean isCheckpointEnabled() {
        return checkpointEnabled;
    }

    public boolean isAnimateBlocks() {
        return animateBlocks;
    }

    public int getAnimationDelayTicks() {
        return animationDelayTicks;
    }

    public int getGameHeight() {
        return gameHeight;
    }

    public int getMaxJumpGap() {
        return maxJumpGap;
    }

    public int getMaxVerticalChange() {
        return maxVerticalChange;
    }

    public Material getDefaultPathMaterial() {
        return defaultPathMaterial;
    }

    public Material getCheckpointMaterial() {
        return checkpointMaterial;
    }

    public Material getFinishMaterial() {
        return finishMaterial;
    }

    public boolean isRecordsEnabled() {
        return recordsEnabled;
    }

    public int getWinsForReward() {
        return winsForReward;
    }

    public boolean isParticlesEnabled() {
        return particlesEnabled;
    }

    public boolean isSoundsEnabled() {
        return soundsEnabled;
    }

    // Setters for runtime changes
    public void setTimerSeconds(int seconds) {
        // Runtime setters do no validation and write nothing back to the configuration.
        this.timerSeconds = seconds;
    }

    public void setCheckpointEnabled(boolean enabled) {
        this.checkpointEnabled = enabled;
    }

    /**
     * Accepts null, whereas loadConfig never stores a null material.
     */
    public void setDefaultPathMaterial(Material material) {
        this.defaultPathMaterial = material;
    }

    public void setPathLength(int length) {
        this.pathLength = length;
    }
}
