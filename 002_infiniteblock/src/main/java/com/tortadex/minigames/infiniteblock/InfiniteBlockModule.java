package com.tortadex.minigames.infiniteblock;

import com.tortadex.webhook.MinecraftWebhookPlugin;
import com.tortadex.webhook.core.LanguageManager;
import com.tortadex.webhook.core.MinigameModule;
import com.tortadex.webhook.resourcepack.ResourcePackManager;
import com.google.gson.JsonObject;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.boss.BossBar;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.Listener;
import org.bukkit.scheduler.BukkitTask;
import org.bukkit.scoreboard.Objective;
import org.bukkit.scoreboard.Scoreboard;

/**
 * Infinite Block minigame.
 * Various webhook actions interact with the minigame.
 */
public class InfiniteBlockModule implements MinigameModule, Listener {
    
    // Core plugin instances
    private MinecraftWebhookPlugin corePlugin;
    private LanguageManager languageManager;
    private FileConfiguration config;
    
    // Module status
    private boolean moduleEnabled = false;
    private String moduleName = "InfiniteBlock";
    private String moduleVersion = "1.0.0";
    private BlockData currentBlock = null;
    
    // Data structure to track player stats
    private static class PlayerStats {
        private String playerName;
        private int totalDamage = 0;
        private int hits = 0;
        
        public PlayerStats(String playerName) {
            this.playerName = playerName;
        }
        
        public void addDamage(int damage) {
            this.totalDamage += damage;
        }
        
        public void addHits(int hits) {
            this.hits += hits;
        }
        
        public String getPlayerName() { return playerName; }
        public int getTotalDamage() { return totalDamage; }
        public int getHits() { return hits; }
    }
    
    // Team system
    private static class TeamData {
        private String name;
        private java.util.Set<String> members = new java.util.HashSet<>();
        private int totalDamage = 0;
        
        public TeamData(String name) {
            this.name = name;
        }
        
        public void addMember(String playerName) {
            members.add(playerName);
        }
        
        public void removeMember(String playerName) {
            members.remove(playerName);
        }
        
        public void addDamage(int damage) {
            this.totalDamage += damage;
        }
        
        public String getName() { return name; }
        public Set<String> getMembers() { return members; }
        public int getTotalDamage() { return totalDamage; }
    }
    
    // Power-up system
    private static class PowerUpData {
        private PowerUpType type;
        private int duration; // seconds
        private long activatedAt;
        private Location location;
        
        public PowerUpData(PowerUpType type, int duration, Location location) {
            this.type = type;
            this.duration = duration;
            this.activatedAt = System.currentTimeMillis();
            this.location = location;
        }
        
        public boolean isExpired() {
            return (System.currentTimeMillis() - activatedAt) / 1000 >= duration;
        }
        
        public PowerUpType getType() { return type; }
        public Location getLocation() { return location; }
    }
    
    // Block type change system
    private static class BlockTypeChange {
        private Location location;
        private Material blockType;
        private int duration; // seconds
        private long activatedAt;
        private String sender;
        
        public BlockTypeChange(Location location, Material blockType, int duration, String sender) {
            this.location = location;
            this.blockType = blockType;
            this.duration = duration;
            this.activatedAt = System.currentTimeMillis();
            this.sender = sender;
        }
        
        public boolean isExpired() {
            return (System.currentTimeMillis() - activatedAt) / 1000 >= duration;
        }
        
        public Location getLocation() { return location; }
        public Material getBlockType() { return blockType; }
        public String getSender() { return sender; }
        
        public void setLocation(Location location) { this.location = location; }
    }
    
    // Player penalties
    private static class PlayerPenalty {
        private long expiryTime;
        private PenaltyType type;
        private double value;
        
        public PlayerPenalty(long duration, PenaltyType type, double value) {
            // duration is given in seconds
            this.expiryTime = System.currentTimeMillis() + duration * 1000L;
            this.type = type;
            this.value = value;
        }
        
        public boolean isExpired() {
            return System.currentTimeMillis() >= expiryTime;
        }
        
        public PenaltyType getType() { return type; }
        public double getValue() { return value; }
        public long getExpiryTime() { return expiryTime; }
        public long getRemainingSeconds() {
            long remaining = (expiryTime - System.currentTimeMillis()) / 1000;
            return Math.max(0, remaining);
        }
    }
    
    // Combo system
    private static class ComboData {
        private int combo = 0;
        private long lastHit = System.currentTimeMillis();
        
        public void addHit() {
            long now = System.currentTimeMillis();
            if (now - lastHit > 3000) { // 3 seconds decay
                combo = 1;
            } else {
                combo++;
            }
            lastHit = now;
        }
        
        public void decay() {
            long now = System.currentTimeMillis();
            if (now - lastHit > 3000) { // 3 seconds decay
                combo = Math.max(0, combo - 1);
            }
        }
        
        public int getCombo() { return combo; }
    }
    
    // Boss mode system
    private static class BossModeData {
        private Location location;
        private int phases;
        private int currentPhase = 0;
        private int totalHealth;
        
        public BossModeData(Location location, int phases, int totalHealth) {
            this.location = location;
            this.phases = phases;
            this.totalHealth = totalHealth;
        }
        
        public void nextPhase() {
            currentPhase++;
        }
        
        public Location getLocation() { return location; }
        public int getPhases() { return phases; }
        public int getCurrentPhase() { return currentPhase; }
        public int getTotalHealth() { return totalHealth; }
    }
    
    // Leaderboard system
    private static class LeaderboardEntry {
        private String playerName;
        private int totalDamage;
        private int hits;
        
        public LeaderboardEntry(String playerName, int totalDamage, int hits) {
            this.playerName = playerName;
            this.totalDamage = totalDamage;
            this.hits = hits;
        }
        
        public String getPlayerName() { return playerName; }
        public int getTotalDamage() { return totalDamage; }
        public int getHits() { return hits; }
    }
    
    // World and gameplay settings
    private GameMode currentGameMode = GameMode.SURVIVAL;
    private BossModeData bossModeData = null;
    private boolean multiBlockMode = false;
    
    // Maps to store game data
    private final Map<UUID, PlayerStats> playerStats = new ConcurrentHashMap<>();
    private final Map<String, TeamData> teams = new ConcurrentHashMap<>();
    private final Map<UUID, PowerUpData> activePowerUps = new ConcurrentHashMap<>();
    private final Map<UUID, ComboData> comboData = new ConcurrentHashMap<>();
    private final List<LeaderboardEntry> leaderboard = new ArrayList<>();
    
    // Tasks
    private BukkitTask healthDisplayTask;
    private BukkitTask powerUpTask;
    private BukkitTask comboTask;
    private BukkitTask bossPhaseTask;
    private BukkitTask blockTypeChangeTask;
    private final Map<Location, BlockTypeChange> temporaryBlockChanges = new ConcurrentHashMap<>();
    
    // Penalty systems
    private final Map<Location, LocationChangePenalty> locationChangePenalties = new ConcurrentHashMap<>();
    private final Map<UUID, PlayerPenalty> playerPenalties = new ConcurrentHashMap<>();
    private final Map<Location, BlockPenalty> blockPenalties = new ConcurrentHashMap<>();
    private BukkitTask locationChangeTask;
    private BukkitTask healthRegenTask;
    private BukkitTask penaltyTask;
    
    // Hold time and time control settings
    private int currentHoldTimeRequired = 10; // default hold time in seconds
    private double timeMultiplier = 1.0; // default time speed multiplier
    private final Map<UUID, TimePenaltyData> activeTimePenalties = new ConcurrentHashMap<>();
    private final Map<UUID, HoldTimerPenaltyData> activeHoldTimerPenalties = new ConcurrentHashMap<>();
    
    // Default settings
    private int defaultHealth = 200;
    private int holdTimeRequired = 10; // default hold time in seconds
    private Material defaultBlockType = Material.STONE;
    private boolean autoGamerules = true;
    
    // Current game data
    private Player activePlayer;
    private Location gameCenter;
    private World gameWorld;
    private Set<Location> platformBlocks = new HashSet<>();
    private Map<Location, Material> originalBlocks = new HashMap<>();
    // Map to store original blocks by coordinate key (backup for location mismatches)
private Map<String, Material> originalBlocksByKey = new HashMap<>();
    private boolean gameActive = false;
    private long gameStartTime = 0;
    private long accumulatedTime = 0; // Accumulated time in milliseconds 
    private long lastTimeUpdate = 0; // Last time the timer was updated
    private int wins = 0;
    
    // Tasks
    private BukkitTask actionBarTask;
    
    // Visuals
    private BossBar healthBossBar;
    private Scoreboard gameScoreboard;
    private Objective logoObjective;
    
    private ResourcePackManager resourcePackManager;
    
    // Action bar persistent message support
    private String currentActionBarMessage = "";
    private long actionBarMessageExpiry = 0;
    
    /**
     * Called when module is loaded
     */
    @Override
    public boolean onLoad(MinecraftWebhookPlugin plugin, FileConfiguration config, LanguageManager languageManager) {
        this.corePlugin = plugin;
        this.config = config;
        this.languageManager = languageManager;
        
        // Add default configurations
        addConfigDefaults();
        
        // Add language entries
        addLanguageEntries();
        
        
        // Load module settings
        moduleEnabled = config.getBoolean("enabled", true);
        
        // Clear any existing holograms from previous games
        clearAllHolograms();
        
        // Load health settings
        defaultHealth = config.getInt("settings.default_health", 200);
        holdTimeRequired = config.getInt("settings.hold_time_required", 10);
        currentHoldTimeRequired = holdTimeRequired; // Initialize current hold time
        
        String blockTypeStr = config.getString("settings.default_block_type", "STONE");
        try {
            Material configBlockType = Material.valueOf(blockTypeStr.toUpperCase());
            
            // Validate block type - exclude substances not intended for block breaking
            if (!configBlockType.isBlock() || 
                configBlockType == Material.BEDROCK) {
                
                // Use safe default instead
                this.defaultBlockType = Material.STONE;
                corePlugin.getLogger().warning("[InfiniteBlock] Invalid block type in config: " + blockTypeStr + ". Using STONE instead.");
            } else {
                this.defaultBlockType = configBlockType;
            }
        } catch (IllegalArgumentException e) {
            this.defaultBlockType = Material.STONE;
            corePlugin.getLogger().warning("[InfiniteBlock] Invalid block type in config: " + blockTypeStr + ". Using STONE instead.");
        }
        autoGamerules = config.getBoolean("settings.auto_gamerules", true);
        
        // Get ResourcePackManager
        this.resourcePackManager = corePlugin.getResourcePackManager();
        
        // Register event listeners
        corePlugin.getServer().getPluginManager().registerEvents(this, corePlugin);
        
        // Register command
        try {
            PluginCommand command = corePlugin.getCommand("inf_block");
            if (command != null) {
                InfiniteBlockCommand commandHandler = new InfiniteBlockCommand(this, corePlugin);
                command.setExecutor(commandHandler);
                command.setTabCompleter(commandHandler);
            }
        } catch (Exception e) {
            corePlugin.getLogger().warning("Could not register InfiniteBlock command: " + e.getMessage());
        }
        
        // Apply gamerules if auto-apply is enabled
        if (autoGamerules) {
            applyGamerules();
        }
        
        // Start tasks
        startTasks();
        
        // Log module loaded
        Map<String, String> replacements = java.util.Map.of("%version%", moduleVersion);
        corePlugin.getLogger().info(languageManager.getMessage("minigames.infiniteblock.module_loaded", replacements));
        
        return true;
    }
    
    /**
     * Called when module is unloaded
     */
    @Override
    public void onUnload() {
        // Stop tasks
        stopTasks();
        
        
        
        // Remove current block if exists
        if (currentBlock != null) {
            deleteBlock();
        }
        
        // Reset platform blocks to original materials
        for (Location loc : platformBlocks) {
            Material originalMaterial = originalBlocks.get(loc);
            if (originalMaterial != null) {
                loc.getBlock().setType(originalMaterial);
            } else {
                loc.getBlock().setType(Material.AIR);
            }
        }
        
        // Clear all data
        currentBlock = null;
        platformBlocks.clear();
        originalBlocks.clear();
        playerStats.clear();
        teams.clear();
        activePowerUps.clear();
        comboData.clear();
        leaderboard.clear();
        
        corePlugin.getLogger().info(languageManager.getMessage("minigames.infiniteblock.module_unloaded"));
    }
    
    
    /**
     * Handle webhook call
     */
    @Override
    public JsonObject handleWebhook(String action, JsonObject params) {
        // Check if module is enabled
        if (!moduleEnabled) {
            return createErrorResponse(languageManager.getMessage("minigames.infiniteblock.disabled"));
        }
        
        
        try {
            JsonObject result;
            
            // Process action
            switch (action.toLowerCase()) {
                case "create":
                    result = createBlock(params);
                    break;
                case "stop":
                    result = stopGame(params);
                    // Also delete the block
                    deleteBlockWebhook(params);
                    break;
                case "pauseresume":
                result = pauseGame(params);
                    break;
                case "addhealth":
                case "+":
                    result = addHealth(params);
                    break;
                case "removehealth":
                case "-":
                    result = removeHealth(params);
                    break;
                case "sethealth":
                case "set":
                    result = setHealth(params);
                    break;
                case "changeblock":
                    result = changeBlockType(params);
                    break;
                case "gift":
                case "gift_received":
                case "viewer_block":
                    result = handleGiftReceived(params);
                    break;
                case "slow":
                    result = slowBreaking(params);
                    break;
                case "fast":
                    result = fastBreaking(params);
                    break;
                case "spawnzombie":
                case "zombie":
                    result = spawnZombie(params);
                    break;
                case "spawnzombiejack":
                case "zombie_jack":
                    result = spawnZombieJack(params);
                    break;
                case "powerup":
                            result = activatePowerUp(params);
                    break;
                case "combo":
                            result = getComboInfo(params);
                    break;
                case "team":
                            result = manageTeam(params);
                    break;
                case "bossmode":
                            result = toggleBossMode(params);
                    break;
                case "multiblock":
                            result = toggleMultiBlock(params);
                    break;
                case "leaderboard":
                            result = getLeaderboard(params);
                    break;
                case "vote":
                            result = handleVote(params);
                    break;
                case "status":
                    result = getStatus(params);
                    break;
                // Penalty webhooks
                case "penalty_location_change":
                case "penalty_location":
                    result = applyLocationChangePenalty(params);
                    break;
                case "penalty_blindness":
                    result = applyBlindnessPenalty(params);
                    break;
                case "penalty_slow_breaking":
                case "penalty_slow":
                    result = applySlowBreakingPenalty(params);
                    break;
                case "penalty_knockback":
                    result = applyKnockbackPenalty(params);
                    break;
                case "penalty_health_regen":
                case "penalty_regen":
                    result = applyHealthRegenPenalty(params);
                    break;
                case "penalty_health_shield":
                case "penalty_shield":
                    result = applyHealthShieldPenalty(params);
                    break;
                case "penalty_health_boost":
                case "penalty_boost":
                    result = applyHealthBoostPenalty(params);
                    break;
                case "penalty_mob_spawn":
                case "penalty_mob":
                    result = applyMobSpawnPenalty(params);
                    break;
                case "penalty_time":
                case "penalty_time_speed":
                    result = applyTimePenalty(params);
                    break;
                case "penalty_hold_timer":
                case "penalty_hold":
                    result = applyHoldTimerPenalty(params);
                    break;
                default:
                    result = createErrorResponse(
                        languageManager.getMessage("minigames.infiniteblock.unknown_action", 
                        java.util.Map.of("%action%", action))
                    );
            }
            
            return result;
        } catch (Exception e) {
            Map<String, String> errorReplacements = java.util.Map.of("%error%", String.valueOf(e.getMessage()));
            corePlugin.getLogger().severe(languageManager.getMessage("minigames.infiniteblock.error_log", errorReplacements));
            e.printStackTrace();
            return createErrorResponse(languageManager.getMessage("minigames.infiniteblock.error", errorReplacements));
        }
    }
    
    /**
     * Get module name
     */
    @Override
    public String getName() {
        return moduleName;
    }
    
    /**
     * Get module version
     */
    @Override
    public String getVersion() {
        return moduleVersion;
    }
    
    /**
     * Check if module is enabled
     */
    @Override
    public boolean isEnabled() {
        return moduleEnabled;
    }
    
    /**
     * Set module enabled state
     */
    @Override
    public void setEnabled(boolean enabled) {
        this.moduleEnabled = enabled;
        
        if (!enabled) {
            // Clean up game if it's active
            stopGame(new JsonObject());
        }
    }
    
    /**
     * Add default configuration values
     */
    private void addConfigDefaults() {
        Map<String, Object> defaults = new HashMap<>();
        
        // Add module settings
        defaults.put("enabled", true);
        defaults.put("minigame", "InfiniteBlock");
        
        // Add health settings
        defaults.put("settings.default_health", 200);
        defaults.put("settings.hold_time_required", 10);
        defaults.put("settings.default_block_type", "STONE");
        defaults.put("settings.auto_gamerules", true);
        
        // Add power-ups settings
        defaults.put("settings.powerup.enabled", true);
        defaults.put("settings.powerup.default_duration", 30);
        
        // Add combo settings
        defaults.put("settings.combo.enabled", true);
        defaults.put("settings.combo.decay_time", 3);
        defaults.put("settings.combo.multiplier_cap", 5);
        
        // Add boss mode settings
        defaults.put("settings.boss_mode.enabled", true);
        defaults.put("settings.boss_mode.default_phases", 3);
        defaults.put("settings.boss_mode.mobs_per_phase", 2);
        
        // Add multi-block settings
        defaults.put("settings.multi_block.enabled", true);
        defaults.put("settings.multi_block.default_pattern_size", 3);
        
        // Add team settings
        defaults.put("settings.teams.enabled", true);
        defaults.put("settings.teams.max_teams", 4);
        
        // Add voting settings
        defaults.put("settings.voting.enabled", true);
        defaults.put("settings.voting.vote_threshold", 10);
        
        // Add leaderboard settings
        defaults.put("settings.leaderboard.enabled", true);
        defaults.put("settings.leaderboard.max_entries", 10);
        
        // Save defaults
        corePlugin.getModuleManager().addModuleConfigDefaults(getName(), defaults);
        
        // Load config
        File configFile = new File(corePlugin.getDataFolder(), "minigames/" + getName().toLowerCase() + ".yml");
        config = YamlConfiguration.loadConfiguration(configFile);
    }
}
