/*
 * Runs a one-player block-breaking minigame, driven by webhook actions and by in-game events.
 * handleWebhook sends each action to a handler. The handlers edit shared state: the BlockData in
 * currentBlock, the arena maps, and the penalty, combo, team and stats maps. Each returns a Gson
 * object with success and message. onBlockBreak cancels real breaking and turns each hit into
 * health loss. At zero health a hold timer runs, and the one-second health display task calls
 * onBlockDestroyed once the scaled hold is long enough; that method places a fresh block 40 ticks
 * later. createBlock must run first, and stopGame restores the world.
 */
package com.tortadex.minigames.infiniteblock;

import com.tortadex.webhook.MinecraftWebhookPlugin;
import com.tortadex.webhook.core.LanguageManager;
import com.tortadex.webhook.core.MinigameModule;
import com.tortadex.webhook.core.ScoreboardHelper;
import com.tortadex.webhook.resourcepack.ResourcePackManager;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.TextComponent;
import org.bukkit.Bukkit;
import org.bukkit.Effect;
import org.bukkit.GameMode;
import org.bukkit.GameRule;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarStyle;
import org.bukkit.boss.BossBar;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Zombie;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.scheduler.BukkitTask;
import org.bukkit.scoreboard.DisplaySlot;
import org.bukkit.scoreboard.Objective;
import org.bukkit.scoreboard.Scoreboard;
import org.bukkit.scoreboard.Team;
import org.bukkit.util.Vector;

/**
 * Infinite Block minigame.
 * Various webhook actions interact with the minigame.
 */
public class InfiniteBlockModule implements MinigameModule, Listener {
    
    // Core plugin instances
    private MinecraftWebhookPlugin corePlugin;
    private LanguageManager languageManager;
    /**
     * Replaced inside addConfigDefaults by the contents of minigames/infiniteblock.yml, so the
     * boss mode, voting and multi-block settings read later at use time come from that file rather
     * than from the object handed to onLoad.
     */
    private FileConfiguration config;
    
    // Module status
    private boolean moduleEnabled = false;
    private String moduleName = "InfiniteBlock";
    private String moduleVersion = "1.0.0";
    /**
     * The only live game block. It is null before createBlock, after stopGame, and during the
     * 40-tick gap between a destroyed block and its replacement; onBlockBreak relies on that gap
     * state to cancel every break until the new block exists.
     */
    private BlockData currentBlock = null;
    
    // Data structure to track player stats
    private static class PlayerStats {
        /**
         * Totals for one player on the current block only: onBlockBreak adds a hit and its damage
         * on every hit that leaves the block alive, and the map holding these objects is cleared
         * whenever a block is created or replaced.
         */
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
        /**
         * Members are kept as player names, not UUIDs, so onBlockBreak matches them against
         * Player.getName(). A name may sit in several teams, and each of those teams is credited
         * with the same damage.
         */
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
        /**
         * Kept only so the cleanup task can drop it once its duration has passed; the potion
         * effects that the power-up gave out run out on their own from the tick length they were
         * created with.
         */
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
            // Elapsed milliseconds are floored to whole seconds before comparing, so a 30-second
            // power-up counts as expired once 30000 ms have passed, and it is removed at the next
            // once-a-second cleanup run.
            return (System.currentTimeMillis() - activatedAt) / 1000 >= duration;
        }
        
        public PowerUpType getType() { return type; }
        public Location getLocation() { return location; }
    }
    
    // Block type change system
    private static class BlockTypeChange {
        /**
         * One temporary material for the block at location. startBlockTypeChangeTask polls
         * isExpired each second to put the original type back, and the teleport task moves the
         * entry to a new key and calls setLocation whenever the block jumps.
         */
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
        /**
         * Stored one per player UUID, so a new player penalty of any type replaces whatever
         * penalty that player had. value holds the potion level for blindness and slow breaking
         * and the push strength for knockback.
         */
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
            // Integer division floors, so 2.9 seconds left reports 2; once the expiry has passed
            // the negative difference is clamped to 0.
            long remaining = (expiryTime - System.currentTimeMillis()) / 1000;
            return Math.max(0, remaining);
        }
    }
    
    // Combo system
    private static class ComboData {
        /**
         * Counts hits that follow each other within 3000 ms. onBlockBreak creates and updates
         * these per player, the combo task decays them once a second, and an entry is removed as
         * soon as its combo reaches 0.
         */
        private int combo = 0;
        private long lastHit = System.currentTimeMillis();
        
        public void addHit() {
            long now = System.currentTimeMillis();
            // Example: hits at 0, 1000 and 2500 ms give combo 1, 2 and 3; a further hit at 6000 ms
            // comes 3500 ms after the last, so the combo restarts at 1 instead of becoming 4.
            if (now - lastHit > 3000) { // 3 seconds decay
                combo = 1;
            } else {
                combo++;
            }
            lastHit = now;
        }
        
        public void decay() {
            long now = System.currentTimeMillis();
            // Called once a second by the combo task. After 3 seconds without a hit the combo
            // loses one point per call, so a combo of 4 reaches 0 roughly four seconds later, and
            // the task then removes the entry.
            if (now - lastHit > 3000) { // 3 seconds decay
                combo = Math.max(0, combo - 1);
            }
        }
        
        public int getCombo() { return combo; }
    }
    
    // Boss mode system
    private static class BossModeData {
        /**
         * totalHealth is a snapshot of the block's health when boss mode was switched on. The
         * phase thresholds in startBossMode are fixed fractions of that number, not of any later
         * max health.
         */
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
        /**
         * Copy of one player's totals taken by updateLeaderboard, so the sort works on its own
         * list and never reorders or changes the live stats map.
         */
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
    private GameMode originalGameMode = GameMode.SURVIVAL;
    /**
     * Non-null exactly while boss mode is on; toggleBossMode uses this null check to choose
     * between switching the mode on and off, and getStatus reports it.
     */
    private BossModeData bossModeData = null;
    /**
     * A flag only: toggleMultiBlock flips it and getStatus reports it. The pattern blocks placed
     * when it turns on stay in the world until stopGame restores them.
     */
    private boolean multiBlockMode = false;
    
    // Maps to store game data
    private final Map<UUID, PlayerStats> playerStats = new ConcurrentHashMap<>();
    /**
     * Keyed by team name exactly as given, so two names differing only in letter case are separate
     * teams.
     */
    private final Map<String, TeamData> teams = new ConcurrentHashMap<>();
    /**
     * Each activation gets a random UUID key, so repeated power-ups of the same type are stored
     * side by side until each expires.
     */
    private final Map<UUID, PowerUpData> activePowerUps = new ConcurrentHashMap<>();
    /**
     * One combo per player UUID, created on the first counted hit and removed by the decay task at
     * zero.
     */
    private final Map<UUID, ComboData> comboData = new ConcurrentHashMap<>();
    /**
     * Rebuilt from scratch by updateLeaderboard on every leaderboard request; nothing else adds to
     * it.
     */
    private final List<LeaderboardEntry> leaderboard = new ArrayList<>();
    
    // Tasks
    private BukkitTask healthDisplayTask;
    /**
     * Each task handle is kept so stopTasks can cancel it; the penalty tasks below also check
     * isCancelled so that only one copy of each runs.
     */
    private BukkitTask powerUpTask;
    private BukkitTask comboTask;
    private BukkitTask bossPhaseTask;
    private BukkitTask blockTypeChangeTask;
    /**
     * Keyed by block location, so a second temporary change on the same block replaces the first,
     * and the later change's own expiry decides when the original type returns.
     */
    private final Map<Location, BlockTypeChange> temporaryBlockChanges = new ConcurrentHashMap<>();
    
    // Penalty systems
    private final Map<Location, LocationChangePenalty> locationChangePenalties = new ConcurrentHashMap<>();
    /**
     * One player penalty per UUID; the penalty task reapplies or expires them every half second
     * and cancels itself when this map is empty.
     */
    private final Map<UUID, PlayerPenalty> playerPenalties = new ConcurrentHashMap<>();
    /**
     * Shield and regeneration state of the block, keyed by its normalized location and carried to
     * the new key whenever a teleport moves the block.
     */
    private final Map<Location, BlockPenalty> blockPenalties = new ConcurrentHashMap<>();
    private BukkitTask locationChangeTask;
    private BukkitTask healthRegenTask;
    private BukkitTask penaltyTask;
    
    // Hold time and time control settings
    private int currentHoldTimeRequired = 10; // default hold time in seconds
    /**
     * Highest multiplier among live time penalties, 1.0 with none. It scales both the action bar
     * clock and the held seconds counted toward destruction; stopTasks puts it back to 1.0.
     */
    private double timeMultiplier = 1.0; // default time speed multiplier
    /**
     * Each time penalty has its own random UUID, so several can be active at once with different
     * multipliers and expiries.
     */
    private final Map<UUID, TimePenaltyData> activeTimePenalties = new ConcurrentHashMap<>();
    /**
     * Hold timer penalties add their seconds together; currentHoldTimeRequired holds the base plus
     * that sum, and updateHoldTimeRequired recomputes it on every change.
     */
    private final Map<UUID, HoldTimerPenaltyData> activeHoldTimerPenalties = new ConcurrentHashMap<>();
    
    // Default settings
    private int defaultHealth = 200;
    /**
     * Base hold seconds read from settings.hold_time_required in onLoad. Together with
     * defaultHealth and defaultBlockType it is also used for every replacement block spawned after
     * a destruction.
     */
    private int holdTimeRequired = 10; // default hold time in seconds
    private Material defaultBlockType = Material.STONE;
    /**
     * When true, applyGamerules runs at load and again two ticks after each createBlock.
     */
    private boolean autoGamerules = true;
    
    // Current game data
    private Player activePlayer;
    /**
     * The exact location the game was started at, not aligned to a block; the arena uses its block
     * coordinates, with the top layer at its block Y and the game block one above.
     */
    private Location gameCenter;
    private World gameWorld;
    /**
     * Every position the module changed, arena and multi-block pattern alike; stopGame's final
     * pass writes the recorded original material back for each one.
     */
    private Set<Location> platformBlocks = new HashSet<>();
    /**
     * Material each position held before the module first changed it, keyed by Location; the
     * coordinate-keyed map declared next holds the same values under a text key.
     */
    private Map<Location, Material> originalBlocks = new HashMap<>();
    // Map to store original blocks by coordinate key (backup for location mismatches)
private Map<String, Material> originalBlocksByKey = new HashMap<>();
    private boolean gameActive = false;
    /**
     * Wall-clock start of the current block's round. It is used for record seconds and for the
     * join action bar, and it is reset after each destruction.
     */
    private long gameStartTime = 0;
    /**
     * Scaled game time shown on the action bar. The action bar task adds each real interval
     * multiplied by timeMultiplier, and lastTimeUpdate marks the end of the interval already
     * counted.
     */
    private long accumulatedTime = 0; // Accumulated time in milliseconds 
    private long lastTimeUpdate = 0; // Last time the timer was updated
    /**
     * Blocks destroyed since the game began; stopGame resets it to 0.
     */
    private int wins = 0;
    
    // Tasks
    private BukkitTask actionBarTask;
    
    // Visuals
    private BossBar healthBossBar;
    /**
     * Board shown to the active player; updatePenaltyScoreboard draws the penalty rows on its
     * sidebar objective.
     */
    private Scoreboard gameScoreboard;
    private Objective logoObjective;
    
    private ResourcePackManager resourcePackManager;
    
    // Action bar persistent message support
    private String currentActionBarMessage = "";
    /**
     * A non-empty currentActionBarMessage is shown as the first action bar segment until this time
     * passes, after which the action bar task empties it.
     */
    private long actionBarMessageExpiry = 0;
    
    /**
     * Called when module is loaded
     */
    @Override
    public boolean onLoad(MinecraftWebhookPlugin plugin, FileConfiguration config, LanguageManager languageManager) {
        // Stores the core references, reads settings, registers the listener and the inf_block
        // command, optionally applies gamerules and starts the periodic tasks. No game starts
        // here. The method returns true in every case.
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
        // The reads in onLoad use the parameter named config, which shadows the field that
        // addConfigDefaults has just reloaded from the module's file.
        holdTimeRequired = config.getInt("settings.hold_time_required", 10);
        // The effective hold time starts equal to the base; hold timer penalties later raise it.
        currentHoldTimeRequired = holdTimeRequired; // Initialize current hold time
        
        // An unknown name makes Material.valueOf throw IllegalArgumentException, which is caught
        // below. A name that exists but is not a placeable block, such as DIAMOND_SWORD, or is
        // bedrock, falls back to stone as well. Either way a warning is logged.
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
            // getCommand returns null when the plugin does not declare the command, and
            // registration is then skipped without a message; any exception here is only logged,
            // so loading continues.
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
        // The module_loaded message carries the %version% placeholder, filled here from
        // moduleVersion.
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
            // deleteBlock removes the hologram and sets the block to air before the platform
            // positions are restored.
            deleteBlock();
        }
        
        // Reset platform blocks to original materials
        for (Location loc : platformBlocks) {
            // Restores from the Location-keyed map only, and positions without a recorded material
            // become air. Unlike stopGame, this does not give back the player's game mode,
            // inventory or scoreboard.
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
            // A disabled module answers every action with this error and changes nothing.
            return createErrorResponse(languageManager.getMessage("minigames.infiniteblock.disabled"));
        }
        
        
        try {
            JsonObject result;
            
            // Process action
            switch (action.toLowerCase()) {
                // Actions are matched after lowercasing, so Create and CREATE both start a game,
                // and several actions take a short alias such as + or -. Each handler returns its
                // own response object.
                case "create":
                    result = createBlock(params);
                    break;
                case "stop":
                    // stopGame already clears currentBlock, so the delete call that follows finds
                    // no block. Its reply is discarded and the stop reply is returned.
                    result = stopGame(params);
                    // Also delete the block
                    deleteBlockWebhook(params);
                    break;
                case "pauseresume":
                // The same action pauses a running game and resumes a paused one.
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
                    // All three names go through handleGiftReceived, which makes a temporary block
                    // type change.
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
                // Every penalty action has a long and a short name; they are routed to the same
                // handler.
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
                    // The unknown action name is echoed back through the %action% placeholder.
                    result = createErrorResponse(
                        languageManager.getMessage("minigames.infiniteblock.unknown_action", 
                        java.util.Map.of("%action%", action))
                    );
            }
            
            return result;
        } catch (Exception e) {
            // String.valueOf turns a null exception message into the text null, so the placeholder
            // is always filled. The stack trace is printed, and the caller still receives a JSON
            // error object instead of the exception.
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
        // Disabling also stops a running game and restores the arena; enabling only lifts the
        // check at the top of handleWebhook and does not start anything.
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
        // Passes every default to the module manager under this module's name, then reloads the
        // config field from the module's own file, so later reads of the field see that file's
        // values.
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
        // The file name comes from getName(), lowercased: minigames/infiniteblock.yml inside the
        // plugin data folder.
        config = YamlConfiguration.loadConfiguration(configFile);
    }

    // Builds the module's messages for every supported language and registers them with the language manager
    private void addLanguageEntries() {
        // German (DE)
        Map<String, Map<String, String>> translations = new HashMap<>();
        // Each language map uses the same keys. Brace placeholders are filled by the replacement
        // maps passed to getMessage at each call site, and the load, action and error messages use
        // percent-style placeholders instead.
        Map<String, String> de = new HashMap<>();
        de.put("module_loaded", "InfiniteBlock Modul v%version% geladen!");
        de.put("module_unloaded", "InfiniteBlock Modul entladen!");
        de.put("disabled", "InfiniteBlock ist deaktiviert!");
        de.put("unknown_action", "Unbekannte Aktion: %action%");
        de.put("error", "Fehler: %error%");
        de.put("error_log", "InfiniteBlock Fehler: %error%");
        de.put("block_created", "Block erstellt mit {health} HP bei {location}");
        de.put("block_destroyed", "Block erfolgreich zerstört! 🎉");
        de.put("powerup_activated", "Power-Up {type} für {duration} Sekunden aktiviert!");
        de.put("combo", "COMBO x{combo}!");
        de.put("boss_phase", "Boss Phase {phase} aktiviert!");
        de.put("team_created", "Team {teamName} erstellt");
        de.put("team_joined", "{player} ist Team {teamName} beigetreten");
        de.put("team_left", "{player} hat Team {teamName} verlassen");
        de.put("vote_registered", "Stimme für {option} registriert");
        de.put("vote_executed", "Stimmen-Option {option} ausgeführt!");
        de.put("game_started", "InfiniteBlock gestartet für {player}!");
        de.put("game_start_title", "🎮 InfiniteBlock");
        de.put("game_start_subtitle", "Baue den Block ab!");
        de.put("win_title", "🎉 GEWONNEN!");
        de.put("win_subtitle", "Block erfolgreich zerstört!");
        de.put("win_actionbar", "WIN #{wins}! 🎉");
        de.put("new_record", "NEUER REKORD!");
        de.put("scoreboard_health", "Leben: {health}/{maxHealth}");
        de.put("scoreboard_time", "Zeit: {time}");
        de.put("scoreboard_hits", "Treffer: {hits}");
        de.put("scoreboard_damage", "Schaden: {damage}");
        de.put("pickaxe_name", "Infinite Block Pickaxe");
        de.put("actionbar_hold", "Warten: {time}s");
        de.put("actionbar_health", "❤ {health} HP");
        de.put("actionbar_wins", "🏆 Wins: {wins}");
        de.put("actionbar_time", "⏱ {time}");
        de.put("bossbar_health", "❤ Leben: {health}/{maxHealth}");
        de.put("block_changed", "🎁 Block changed to {type} for {duration}s!");
        de.put("block_reverted", "Block reverted to original type");
        // Penalty messages
        de.put("penalty_location_change", "Strafe: Block teleportiert sich alle {interval}s für {duration}s!");
        de.put("penalty_blindness", "Strafe: Blindheit für {duration}s!");
        de.put("penalty_slow_breaking", "Strafe: Langsameres Abbauen für {duration}s!");
        de.put("penalty_knockback", "Strafe: Rückstoß für {duration}s!");
        de.put("penalty_health_regen", "Strafe: Block regeneriert {amount} HP alle {interval}s für {duration}s!");
        de.put("penalty_health_shield", "Strafe: Block-Schutz ({reduction}% Schaden reduziert) für {duration}s!");
        de.put("penalty_health_boost", "Strafe: Block bekommt +{amount} HP!");
        de.put("penalty_mob_spawn", "Strafe: {count}x {mob_type} gespawnt!");
        de.put("penalty_time", "Strafe: Zeit läuft {multiplier}x schneller für {duration}s!");
        de.put("penalty_hold_timer", "Strafe: Hold-Timer +{additional_seconds}s für {duration}s!");
        // Penalties management messages
        de.put("penalties_title", "⚠ Aktive Strafen");
        de.put("penalties_line", "{name}: {time}");
        de.put("penalties_more", "+{count} weitere...");
        de.put("penalty_name_location_change", "Block Teleport");
        de.put("penalty_name_blindness", "Blindheit");
        de.put("penalty_name_slow_breaking", "Langsames Abbauen");
        de.put("penalty_name_knockback", "Rückstoß");
        de.put("penalty_name_health_regen", "Lebensregeneration");
        de.put("penalty_name_health_shield", "Lebensschild");
        de.put("penalty_name_time", "Zeitstrafe");
        de.put("penalty_name_hold_timer", "Hold-Timer");
        translations.put("DE", de);

        // English (EN)
        Map<String, String> en = new HashMap<>();
        en.put("module_loaded", "InfiniteBlock Module v%version% loaded!");
        en.put("module_unloaded", "InfiniteBlock Module unloaded!");
        en.put("disabled", "InfiniteBlock is disabled!");
        en.put("unknown_action", "Unknown action: %action%");
        en.put("error", "Error: %error%");
        en.put("error_log", "InfiniteBlock Error: %error%");
        en.put("block_created", "Block created with {health} HP at {location}");
        en.put("block_destroyed", "Block successfully destroyed! 🎉");
        en.put("powerup_activated", "Power-Up {type} activated for {duration} seconds!");
        en.put("combo", "COMBO x{combo}!");
        en.put("boss_phase", "Boss Phase {phase} activated!");
        en.put("team_created", "Team {teamName} created");
        en.put("team_joined", "{player} joined team {teamName}");
        en.put("team_left", "{player} left team {teamName}");
        en.put("vote_registered", "Vote for {option} registered");
        en.put("vote_executed", "Vote option {option} executed!");
        en.put("game_started", "InfiniteBlock started for {player}!");
        en.put("game_start_title", "🎮 InfiniteBlock");
        en.put("game_start_subtitle", "Break the block!");
        en.put("win_title", "🎉 WON!");
        en.put("win_subtitle", "Block successfully destroyed!");
        en.put("win_actionbar", "WIN #{wins}! 🎉");
        en.put("new_record", "NEW RECORD!");
        en.put("scoreboard_health", "Health: {health}/{maxHealth}");
        en.put("scoreboard_time", "Time: {time}");
        en.put("scoreboard_hits", "Hits: {hits}");
        en.put("scoreboard_damage", "Damage: {damage}");
        en.put("pickaxe_name", "Infinite Block Pickaxe");
        en.put("actionbar_hold", "Hold: {time}s");
        en.put("actionbar_health", "❤ {health} HP");
        en.put("actionbar_wins", "🏆 Wins: {wins}");
        en.put("actionbar_time", "⏱ {time}");
        en.put("bossbar_health", "❤ Health: {health}/{maxHealth}");
        en.put("block_changed", "🎁 Block changed to {type} for {duration}s!");
        en.put("block_reverted", "Block reverted to original type");
        // Penalty messages
        en.put("penalty_location_change", "Penalty: Block teleports every {interval}s for {duration}s!");
        en.put("penalty_blindness", "Penalty: Blindness for {duration}s!");
        en.put("penalty_slow_breaking", "Penalty: Slow breaking for {duration}s!");
        en.put("penalty_knockback", "Penalty: Knockback for {duration}s!");
        en.put("penalty_health_regen", "Penalty: Block regenerates {amount} HP every {interval}s for {duration}s!");
        en.put("penalty_health_shield", "Penalty: Block shield ({reduction}% damage reduction) for {duration}s!");
        en.put("penalty_health_boost", "Penalty: Block gains +{amount} HP!");
        en.put("penalty_mob_spawn", "Penalty: {count}x {mob_type} spawned!");
        en.put("penalty_time", "Penalty: Time runs {multiplier}x faster for {duration}s!");
        en.put("penalty_hold_timer", "Penalty: Hold timer +{additional_seconds}s for {duration}s!");
        // Penalties management messages
        en.put("penalties_title", "⚠ Active Penalties");
        en.put("penalties_line", "{name}: {time}");
        en.put("penalties_more", "+{count} more...");
        en.put("penalty_name_location_change", "Block Teleport");
        en.put("penalty_name_blindness", "Blindness");
        en.put("penalty_name_slow_breaking", "Slow Breaking");
        en.put("penalty_name_knockback", "Knockback");
        en.put("penalty_name_health_regen", "Health Regeneration");
        en.put("penalty_name_health_shield", "Health Shield");
        en.put("penalty_name_time", "Time Boost");
        en.put("penalty_name_hold_timer", "Hold Timer Boost");
        translations.put("EN", en);

        // Spanish (ES)
        Map<String, String> es = new HashMap<>();
        es.put("module_loaded", "¡Módulo InfiniteBlock v%version% cargado!");
        es.put("module_unloaded", "¡Módulo InfiniteBlock descargado!");
        es.put("disabled", "¡InfiniteBlock está desactivado!");
        es.put("unknown_action", "Acción desconocida: %action%");
        es.put("error", "Error: %error%");
        es.put("error_log", "Error InfiniteBlock: %error%");
        es.put("block_created", "Bloque creado con {health} HP en {location}");
        es.put("block_destroyed", "¡Bloque destruido con éxito! 🎉");
        es.put("powerup_activated", "¡Power-Up {type} activado por {duration} segundos!");
        es.put("combo", "¡COMBO x{combo}!");
        es.put("boss_phase", "¡Fase de Jefe {phase} activada!");
        es.put("team_created", "Equipo {teamName} creado");
        es.put("team_joined", "{player} se unió al equipo {teamName}");
        es.put("team_left", "{player} dejó el equipo {teamName}");
        es.put("vote_registered", "Voto para {option} registrado");
        es.put("vote_executed", "¡Opción de voto {option} ejecutada!");
        es.put("game_started", "¡InfiniteBlock iniciado para {player}!");
        es.put("game_start_title", "🎮 InfiniteBlock");
        es.put("game_start_subtitle", "¡Rompe el bloque!");
        es.put("win_title", "🎉 ¡GANADO!");
        es.put("win_subtitle", "¡Bloque destruido con éxito!");
        es.put("win_actionbar", "¡GANADO #{wins}! 🎉");
        es.put("new_record", "¡NUEVO RÉCORD!");
        es.put("scoreboard_health", "Vida: {health}/{maxHealth}");
        es.put("scoreboard_time", "Tiempo: {time}");
        es.put("scoreboard_hits", "Golpes: {hits}");
        es.put("scoreboard_damage", "Daño: {damage}");
        es.put("pickaxe_name", "Pico de Bloque Infinito");
        es.put("actionbar_hold", "Mantener: {time}s");
        es.put("actionbar_health", "❤ {health} HP");
        es.put("actionbar_wins", "🏆 Victorias: {wins}");
        es.put("actionbar_time", "⏱ {time}");
        es.put("bossbar_health", "❤ Vida: {health}/{maxHealth}");
        es.put("block_changed", "🎁 ¡Bloque cambiado a {type} por {duration}s!");
        es.put("block_reverted", "Bloque revertido al tipo original");
        // Penalty messages
        es.put("penalty_location_change", "Penalización: ¡El bloque se teletransporta cada {interval}s por {duration}s!");
        es.put("penalty_blindness", "Penalización: Ceguera por {duration}s!");
        es.put("penalty_slow_breaking", "Penalización: Romper más lento por {duration}s!");
        es.put("penalty_knockback", "Penalización: Retroceso por {duration}s!");
        es.put("penalty_health_regen", "Penalización: El bloque regenera {amount} HP cada {interval}s por {duration}s!");
        es.put("penalty_health_shield", "Penalización: Escudo del bloque ({reduction}% reducción de daño) por {duration}s!");
        es.put("penalty_health_boost", "Penalización: El bloque obtiene +{amount} HP!");
        es.put("penalty_mob_spawn", "Penalización: ¡{count}x {mob_type} generados!");
        es.put("penalty_time", "Penalización: El tiempo corre {multiplier}x más rápido por {duration}s!");
        es.put("penalty_hold_timer", "Penalización: Temporizador de espera +{additional_seconds}s por {duration}s!");
        // Penalties management messages
        es.put("penalties_title", "⚠ Penalizaciones activas");
        es.put("penalties_line", "{name}: {time}");
        es.put("penalties_more", "+{count} más...");
        es.put("penalty_name_location_change", "Teletransporte de bloque");
        es.put("penalty_name_blindness", "Ceguera");
        es.put("penalty_name_slow_breaking", "Ruptura lenta");
        es.put("penalty_name_knockback", "Retroceso");
        es.put("penalty_name_health_regen", "Regeneración de vida");
        es.put("penalty_name_health_shield", "Escudo de vida");
        es.put("penalty_name_time", "Tiempo acelerado");
        es.put("penalty_name_hold_timer", "Temporizador extra");
        translations.put("ES", es);

        // French (FR)
        Map<String, String> fr = new HashMap<>();
        fr.put("module_loaded", "Module InfiniteBlock v%version% chargé!");
        fr.put("module_unloaded", "Module InfiniteBlock déchargé!");
        fr.put("disabled", "InfiniteBlock est désactivé!");
        fr.put("unknown_action", "Action inconnue: %action%");
        fr.put("error", "Erreur: %error%");
        fr.put("error_log", "Erreur InfiniteBlock: %error%");
        fr.put("block_created", "Bloc créé avec {health} HP à {location}");
        fr.put("block_destroyed", "Bloc détruit avec succès! 🎉");
        fr.put("powerup_activated", "Power-Up {type} activé pendant {duration} secondes!");
        fr.put("combo", "COMBO x{combo}!");
        fr.put("boss_phase", "Phase de Boss {phase} activée!");
        fr.put("team_created", "Équipe {teamName} créée");
        fr.put("team_joined", "{player} a rejoint l'équipe {teamName}");
        fr.put("team_left", "{player} a quitté l'équipe {teamName}");
        fr.put("vote_registered", "Vote pour {option} enregistré");
        fr.put("vote_executed", "Option de vote {option} exécutée!");
        fr.put("game_started", "InfiniteBlock démarré pour {player}!");
        fr.put("game_start_title", "🎮 InfiniteBlock");
        fr.put("game_start_subtitle", "Cassez le bloc!");
        fr.put("win_title", "🎉 GAGNÉ!");
        fr.put("win_subtitle", "Bloc détruit avec succès!");
        fr.put("win_actionbar", "GAGNÉ #{wins}! 🎉");
        fr.put("new_record", "NOUVEAU RECORD!");
        fr.put("scoreboard_health", "Vie: {health}/{maxHealth}");
        fr.put("scoreboard_time", "Temps: {time}");
        fr.put("scoreboard_hits", "Coups: {hits}");
        fr.put("scoreboard_damage", "Dégâts: {damage}");
        fr.put("pickaxe_name", "Pioche de Bloc Infini");
        fr.put("actionbar_hold", "Maintenir: {time}s");
        fr.put("actionbar_health", "❤ {health} HP");
        fr.put("actionbar_wins", "🏆 Victoires: {wins}");
        fr.put("actionbar_time", "⏱ {time}");
        fr.put("bossbar_health", "❤ Vie: {health}/{maxHealth}");
        fr.put("block_changed", "🎁 Bloc changé en {type} pour {duration}s!");
        fr.put("block_reverted", "Bloc revenu au type original");
        // Penalty messages
        fr.put("penalty_location_change", "Pénalité: Le bloc se téléporte toutes les {interval}s pendant {duration}s!");
        fr.put("penalty_blindness", "Pénalité: Cécité pendant {duration}s!");
        fr.put("penalty_slow_breaking", "Pénalité: Casser plus lentement pendant {duration}s!");
        fr.put("penalty_knockback", "Pénalité: Recul pendant {duration}s!");
        fr.put("penalty_health_regen", "Pénalité: Le bloc régénère {amount} PV toutes les {interval}s pendant {duration}s!");
        fr.put("penalty_health_shield", "Pénalité: Bouclier du bloc ({reduction}% réduction de dégâts) pendant {duration}s!");
        fr.put("penalty_health_boost", "Pénalité: Le bloc gagne +{amount} PV!");
        fr.put("penalty_mob_spawn", "Pénalité: {count}x {mob_type} générés!");
        fr.put("penalty_time", "Pénalité: Le temps passe {multiplier}x plus vite pendant {duration}s!");
        fr.put("penalty_hold_timer", "Pénalité: Temporisateur de maintien +{additional_seconds}s pendant {duration}s!");
        // Penalties management messages
        fr.put("penalties_title", "⚠ Pénalités actives");
        fr.put("penalties_line", "{name} : {time}");
        fr.put("penalties_more", "+{count} de plus...");
        fr.put("penalty_name_location_change", "Téléportation du bloc");
        fr.put("penalty_name_blindness", "Cécité");
        fr.put("penalty_name_slow_breaking", "Cassure lente");
        fr.put("penalty_name_knockback", "Recul");
        fr.put("penalty_name_health_regen", "Régénération de vie");
        fr.put("penalty_name_health_shield", "Bouclier de vie");
        fr.put("penalty_name_time", "Accélération du temps");
        fr.put("penalty_name_hold_timer", "Temps de maintien");
        translations.put("FR", fr);

        // Italian (IT)
        Map<String, String> it = new HashMap<>();
        it.put("module_loaded", "Modulo InfiniteBlock v%version% caricato!");
        it.put("module_unloaded", "Modulo InfiniteBlock scaricato!");
        it.put("disabled", "InfiniteBlock è disabilitato!");
        it.put("unknown_action", "Azione sconosciuta: %action%");
        it.put("error", "Errore: %error%");
        it.put("error_log", "Errore InfiniteBlock: %error%");
        it.put("block_created", "Blocco creato con {health} HP a {location}");
        it.put("block_destroyed", "Blocco distrutto con successo! 🎉");
        it.put("powerup_activated", "Power-Up {type} attivato per {duration} secondi!");
        it.put("combo", "COMBO x{combo}!");
        it.put("boss_phase", "Fase Boss {phase} attivata!");
        it.put("team_created", "Squadra {teamName} creata");
        it.put("team_joined", "{player} si è unito alla squadra {teamName}");
        it.put("team_left", "{player} ha lasciato la squadra {teamName}");
        it.put("vote_registered", "Voto per {option} registrato");
        it.put("vote_executed", "Opzione di voto {option} eseguita!");
        it.put("game_started", "InfiniteBlock avviato per {player}!");
        it.put("game_start_title", "🎮 InfiniteBlock");
        it.put("game_start_subtitle", "Rompi il blocco!");
        it.put("win_title", "🎉 VINTO!");
        it.put("win_subtitle", "Blocco distrutto con successo!");
        it.put("win_actionbar", "VINTO #{wins}! 🎉");
        it.put("new_record", "NUOVO RECORD!");
        it.put("scoreboard_health", "Vita: {health}/{maxHealth}");
        it.put("scoreboard_time", "Tempo: {time}");
        it.put("scoreboard_hits", "Colpi: {hits}");
        it.put("scoreboard_damage", "Danno: {damage}");
        it.put("pickaxe_name", "Piccone di Blocco Infinito");
        it.put("actionbar_hold", "Mantieni: {time}s");
        it.put("actionbar_health", "❤ {health} HP");
        it.put("actionbar_wins", "🏆 Vittorie: {wins}");
        it.put("actionbar_time", "⏱ {time}");
        it.put("bossbar_health", "❤ Salute: {health}/{maxHealth}");
        it.put("block_changed", "🎁 Blocco cambiato in {type} per {duration}s!");
        it.put("block_reverted", "Blocco ripristinato al tipo originale");
        // Penalty messages
        it.put("penalty_location_change", "Penalità: Il blocco si teletrasporta ogni {interval}s per {duration}s!");
        it.put("penalty_blindness", "Penalità: Cecità per {duration}s!");
        it.put("penalty_slow_breaking", "Penalità: Rottura più lenta per {duration}s!");
        it.put("penalty_knockback", "Penalità: Rinculo per {duration}s!");
        it.put("penalty_health_regen", "Penalità: Il blocco rigenera {amount} HP ogni {interval}s per {duration}s!");
        it.put("penalty_health_shield", "Penalità: Scudo del blocco ({reduction}% riduzione danni) per {duration}s!");
        it.put("penalty_health_boost", "Penalità: Il blocco guadagna +{amount} HP!");
        it.put("penalty_mob_spawn", "Penalità: {count}x {mob_type} generati!");
        it.put("penalty_time", "Penalità: Il tempo scorre {multiplier}x più veloce per {duration}s!");
        it.put("penalty_hold_timer", "Penalità: Timer di attesa +{additional_seconds}s per {duration}s!");
        // Penalties management messages
        it.put("penalties_title", "⚠ Penalità attive");
        it.put("penalties_line", "{name}: {time}");
        it.put("penalties_more", "+{count} altre...");
        it.put("penalty_name_location_change", "Teletrasporto blocco");
        it.put("penalty_name_blindness", "Cecità");
        it.put("penalty_name_slow_breaking", "Rottura lenta");
        it.put("penalty_name_knockback", "Rinculo");
        it.put("penalty_name_health_regen", "Rigenerazione vita");
        it.put("penalty_name_health_shield", "Scudo vita");
        it.put("penalty_name_time", "Tempo accelerato");
        it.put("penalty_name_hold_timer", "Tempo di attesa");
        translations.put("IT", it);

        // Registered under the lowercased module name, the same segment that every
        // minigames.infiniteblock message key looked up in this class contains.
        languageManager.addMinigameTranslations(getName().toLowerCase(), translations);
    }
    
    /**
     * Schedules the work on the main server thread, where Bukkit expects world changes. It then
     * applies to every loaded world, not only the game world: inventories are kept, command
     * feedback is hidden, and the daylight and weather cycles stop with a clear noon sky.
     */
    private void applyGamerules() {
        // Apply gamerules on the main thread
        corePlugin.getServer().getScheduler().runTask(corePlugin, () -> {
            for (World world : corePlugin.getServer().getWorlds()) {
                // Always keep inventory and disable command feedback
                world.setGameRule(GameRule.KEEP_INVENTORY, true);
                world.setGameRule(GameRule.SEND_COMMAND_FEEDBACK, false);
                
                // Disable daylight cycle, weather, and set day
                world.setGameRule(GameRule.DO_DAYLIGHT_CYCLE, false);
                world.setGameRule(GameRule.DO_WEATHER_CYCLE, false);
                // 6000 ticks into the 24000-tick day is noon; with the daylight cycle off, time
                // stays there.
                world.setTime(6000); // Set to day (6000 = noon)
                world.setStorm(false);
                world.setThundering(false);
            }
            
            corePlugin.getLogger().info("Gamerules applied automatically for InfiniteBlock!");
        });
    }
    
    /**
     * Starts a new game: picks the player, ends any previous game, builds the arena, places the
     * block one above the centre and teleports the player. Pickaxe, displays, tasks and
     * announcement follow over the next three ticks. Success is returned as soon as the block is
     * placed; each later tick first checks gameActive and the player, so a stop in between cancels
     * the rest.
     */
    private JsonObject createBlock(JsonObject params) {
        Player player = null;
        Location location = null;
        
        // Check if params contains player - if so, find location from player
        if (params.has("player")) {
            // @a must match exactly while @all ignores case. Both take the first player of the
            // online collection, whose order is up to the server.
            String playerName = params.get("player").getAsString();
            
            // If @a or @all, get first online player
            if (playerName.equals("@a") || playerName.equalsIgnoreCase("@all")) {
                List<Player> onlinePlayers = new ArrayList<>(corePlugin.getServer().getOnlinePlayers());
                if (onlinePlayers.isEmpty()) {
                    return createErrorResponse("No players online");
                }
                player = onlinePlayers.get(0);
            } else {
                // Regular player name
                player = corePlugin.getServer().getPlayer(playerName);
                // A named player must be online; an unknown or offline name fails before anything
                // in the world changes.
                if (player == null) {
                    return createErrorResponse("Player not found: " + playerName);
                }
            }
            // Use player's location as center
            location = player.getLocation();
        } else {
            // Fallback: use position from params
            location = parseLocation(params);
            // With neither player nor usable position, the first online player is both target and
            // centre. With a position, the nearest player in that world is chosen, and an empty
            // world leaves player null for the check below.
            if (location == null) {
                // If no location and no player, use first online player's location
                List<Player> onlinePlayers = new ArrayList<>(corePlugin.getServer().getOnlinePlayers());
                if (onlinePlayers.isEmpty()) {
                    return createErrorResponse("No players online and no location provided");
                }
                player = onlinePlayers.get(0);
                location = player.getLocation();
            } else {
                // Find player that is closest to the location
                player = findNearestPlayer(location);
            }
        }
        
        // Reached only in the nearest-player case; every other branch has already returned an
        // error or set a player.
        if (player == null) {
            return createErrorResponse("No player available");
        }
        
        // Stop current game if exists
        stopGame();
        
        // Setup game - but don't teleport yet, platform must be created first
        activePlayer = player;
        // The clone keeps the exact, unaligned position; later geometry uses only its block
        // coordinates.
        gameCenter = location.clone();
        gameWorld = location.getWorld();
        // Saved before the game forces survival, so stopGame can give the player's own mode back.
        originalGameMode = player.getGameMode();
        gameActive = true;
        gameStartTime = System.currentTimeMillis();
        // The scaled clock and its last update both restart, so time from a previous game is never
        // carried over.
        accumulatedTime = 0; // Reset accumulated time for new game
        lastTimeUpdate = System.currentTimeMillis(); // Reset last update time
        platformBlocks.clear();
        currentBlock = null;
        
        // Clear previous stats for new game
        playerStats.clear();
        // Stats and combos start empty; stopGame has cleared them already, and they are cleared
        // again here.
        comboData.clear();
        
        // Create platform first
        createPlatform(gameCenter);
        
        // Clear any existing holograms that might be stuck
        clearAllHolograms();
        
        // Create block one block above gameCenter
        Location blockLocation = new Location(gameCenter.getWorld(), gameCenter.getBlockX(), gameCenter.getBlockY() + 1, gameCenter.getBlockZ());
        // No lower bound is applied here; a health of 0 or less means the first break or the next
        // health display run starts the hold timer at once.
        int health = params.has("health") ? params.get("health").getAsInt() : defaultHealth;
        
        // Get block type from params or use default
        Material blockType = defaultBlockType;
        if (params.has("blockType")) {
            try {
                // An invalid name is ignored without an error and the default type is kept, unlike
                // changeBlockType, which reports a bad type.
                Material paramBlockType = Material.valueOf(params.get("blockType").getAsString().toUpperCase());
                // Validate block type (must be a valid block, not bedrock)
                if (paramBlockType.isBlock() && paramBlockType != Material.BEDROCK) {
                    blockType = paramBlockType;
                }
            } catch (IllegalArgumentException e) {
                // Invalid material, use default
            }
        }
        
        // If bedrock or not a block, use the default block type
        if (blockType == Material.BEDROCK || !blockType.isBlock()) {
            // Guards the default too, although onLoad has already replaced an invalid configured
            // type with stone.
            blockType = defaultBlockType;
        }
        
        // The clone keeps later changes to blockLocation from reaching the stored block position.
        BlockData blockData = new BlockData(blockLocation.clone(), health, blockType, System.currentTimeMillis());
        // Ensure timer is reset for new block (should be -1 initially, but reset to be safe)
        blockData.resetHoldTimer();
        // Double-check: if holdStartTime is not -1, log error and fix it
        if (blockData.getHoldStartTime() != -1L) {
            corePlugin.getLogger().severe("[InfiniteBlock] FATAL: Timer was not reset for initial block! holdStartTime=" + blockData.getHoldStartTime());
            blockData.resetHoldTimer();
        }
        // Set before the world block is placed so onBlockBreak already treats this position as the
        // game block.
        currentBlock = blockData;
        Block block = blockLocation.getBlock();
        // applyPhysics false places the block without sending block updates to its neighbours.
        block.setType(blockType, false);
        
        // Capture variables for use in lambda
        final Player finalPlayer = player;
        final Location finalBlockLocation = blockLocation.clone();
        final BlockData finalBlockData = blockData;
        final int finalHealth = health;
        
        // Teleport player to the edge of platform so we can see the block
        // Position player at the edge, looking toward the block (toward center)
        if (currentBlock != null) {
            // Offset 2.5 along +X and 1 up puts the player on the top layer beside the block; yaw
            // 90 faces -X, back toward the block column. If terrain there is higher than that Y,
            // the player is lifted to stand on it.
            Location tpLoc = gameCenter.clone().add(2.5, 1, 0.5);
            int highestY = gameWorld.getHighestBlockYAt(tpLoc.getBlockX(), tpLoc.getBlockZ());
            if (highestY > tpLoc.getBlockY()) tpLoc.setY(highestY + 1);
            tpLoc.setYaw(90);
            tpLoc.setPitch(0);
            finalPlayer.teleport(tpLoc);
        }
        
        // Create mining pickaxe right after teleport so player can start mining right away
        // Use small delay to ensure inventory is ready
        corePlugin.getServer().getScheduler().runTaskLater(corePlugin, () -> {
            // Tick 1: pickaxe, scoreboard and boss bar. The boss bar is created before it is
            // updated, so the first update already has a bar to fill.
            if (!gameActive || !finalPlayer.isOnline()) return;
            
            givePickaxe(finalPlayer);
            
            // Create scoreboard (simple) - needs to be right after pickaxe
            createScoreboard(finalPlayer);
            // Create boss bar for block health
            createBossBar();
            // Update health display and boss bar with current block health
            updateHealthDisplay(finalBlockLocation, finalBlockData);
            updateBossBar(finalBlockData);
        }, 1L); // Very short delay - just enough for inventory to be ready
        
        // Small delay to start tasks after pickaxe is ready
        corePlugin.getServer().getScheduler().runTaskLater(corePlugin, () -> {
            // Tick 2: tasks start only after the tick-1 displays exist. Survival mode, full food
            // and saturation and zero exhaustion are forced because the game is played by breaking
            // in survival.
            if (!gameActive || !finalPlayer.isOnline()) return;
            
            // Start action bar updates and tasks after pickaxe is ready
            startActionBarUpdates();
            startTasks();
            
            // Make sure the player is in survival with full hunger
            finalPlayer.setGameMode(GameMode.SURVIVAL);
            finalPlayer.setFoodLevel(20);
            finalPlayer.setSaturation(20f);
            finalPlayer.setExhaustion(0f);
            
            // Auto-apply gamerules when game starts
            if (autoGamerules) {
                applyGamerules();
            }
        }, 2L); // Small delay to ensure pickaxe is in inventory first
        
        // Announce game start
        corePlugin.getServer().getScheduler().runTaskLater(corePlugin, () -> {
            // Tick 3: title, sound and a chat broadcast with the health and block coordinates,
            // sent to every online player.
            if (!gameActive || !finalPlayer.isOnline()) return;
            
            // Announce game start
            sendTitle(finalPlayer, ChatColor.GOLD + languageManager.getMessage("minigames.infiniteblock.game_start_title"), 
                ChatColor.GREEN + languageManager.getMessage("minigames.infiniteblock.game_start_subtitle"), 0, 40, 10);
            playSound(finalPlayer.getLocation(), Sound.ENTITY_PLAYER_LEVELUP, 1.0f, 1.2f);
            
            Map<String, String> replacements = Map.of(
                "{health}", String.valueOf(finalHealth),
                "{location}", finalBlockLocation.getBlockX() + ", " + finalBlockLocation.getBlockY() + ", " + finalBlockLocation.getBlockZ()
            );
            String message = languageManager.getMessage("minigames.infiniteblock.block_created", replacements);
            broadcastMessage(ChatColor.GREEN + message);
        }, 3L); // Additional delay to ensure everything is ready
        
        // The reply reports the health actually used, which is the parameter or defaultHealth.
        return createSuccessResponse("Block created with " + health + " health");
    }
    
    /**
     * Builds the arena around center's block column: a 9x9 square in three layers up to the
     * centre's Y, patterned on top, five-block pillars outside each corner and four sea lanterns
     * on the top layer. Every changed position goes into platformBlocks, with its prior material
     * recorded in both original maps.
     */
    private void createPlatform(Location center) {
        // Create a large platform - 9x9, centered at center
        // Example: if center is at (0, 64, 0), platform is from (-4, 64, -4) to (4, 64, 4)
        int platformSize = 9;
        // halfSize 4 makes x and z run from -4 to 4, giving nine cells per side.
        int halfSize = platformSize / 2; // 4 for size 9
        
        // Create platform layers with different materials for visual depth
        Material[] layers = {
            Material.BEDROCK,           // Bottom layer
            Material.DEEPSLATE_BRICKS,  // Middle layer
            Material.POLISHED_BLACKSTONE_BRICKS  // Top layer
        };
        
        for (int layer = 0; layer < layers.length; layer++) {
            Material mat = layers[layer];
            // Layer 0 lands at Y-2, layer 1 at Y-1 and layer 2 at Y itself, so the last layer is
            // the top surface that the next loop repaints.
            int y = center.getBlockY() - (layers.length - 1 - layer); // Build from bottom up
            
            for (int x = -halfSize; x <= halfSize; x++) {
                for (int z = -halfSize; z <= halfSize; z++) {
                    Location loc = new Location(center.getWorld(), 
                        center.getBlockX() + x, 
                        y, 
                        center.getBlockZ() + z);
                    Block block = loc.getBlock();
                    // Store original material before changing
                    originalBlocks.put(loc, block.getType());
                    // Both maps get the material so a later lookup succeeds whether it goes by
                    // Location or by coordinate key.
                    originalBlocksByKey.put(getLocationKey(loc), block.getType());
                    block.setType(mat);
                    platformBlocks.add(loc);
                }
            }
        }
        
        // Add decorative border on top layer with gold and emerald blocks
        int topY = center.getBlockY();
        Material borderMaterial = Material.GOLD_BLOCK;
        Material cornerMaterial = Material.EMERALD_BLOCK;
        Material centerMaterial = Material.POLISHED_BLACKSTONE_BRICKS;
        
        // Create top layer with center and border
        for (int x = -halfSize; x <= halfSize; x++) {
            for (int z = -halfSize; z <= halfSize; z++) {
                Location loc = new Location(center.getWorld(), 
                    center.getBlockX() + x, 
                    topY, 
                    center.getBlockZ() + z);
                Material mat = centerMaterial;
                
                int absX = Math.abs(x);
                int absZ = Math.abs(z);
                
                // With halfSize 4: a cell with |x| or |z| equal to 4 is gold, one with both equal
                // to 4 is an emerald corner, and the ring at distance 3 is polished blackstone.
                // The inner 5x5 keeps the bricks.
                if (absX == halfSize || absZ == halfSize) {
                    if (absX == halfSize && absZ == halfSize) {
                        // Corner
                        mat = cornerMaterial;
                    } else {
                        // Border
                        mat = borderMaterial;
                    }
                } else if (absX == halfSize - 1 || absZ == halfSize - 1) {
                    // Inner border
                    mat = Material.POLISHED_BLACKSTONE;
                }
                
                Block block = loc.getBlock();
                // Store original material before changing
                // Only store if not already stored by key
                String locKey = getLocationKey(loc);
                // The layer loop above already recorded this cell at the centre Y; without the
                // check, the bricks it just placed would overwrite the true original.
                if (!originalBlocksByKey.containsKey(locKey)) {
                    originalBlocks.put(loc, block.getType());
                    originalBlocksByKey.put(locKey, block.getType());
                }
                block.setType(mat);
                platformBlocks.add(loc);
            }
        }
        
        // Add pillars at the corners
        for (int i = 0; i < 4; i++) {
            // i = 0..3 gives (-5,-5), (5,-5), (-5,5) and (5,5) from the centre, one block outside
            // the 9x9 square on each axis.
            int x = (i % 2 == 0 ? -1 : 1) * (halfSize + 1);
            int z = (i < 2 ? -1 : 1) * (halfSize + 1);
            
            // The base starts at Y-3, so the five materials reach from Y-3 to Y+1: the gold block
            // is level with the top layer and the emerald cap is one above it.
            Location pillarBase = new Location(center.getWorld(), 
                center.getBlockX() + x, 
                center.getBlockY() - layers.length, 
                center.getBlockZ() + z);
            
            Material[] pillarMaterials = {
                Material.BEDROCK,
                Material.DEEPSLATE_BRICKS,
                Material.POLISHED_BLACKSTONE_BRICKS,
                Material.GOLD_BLOCK,
                Material.EMERALD_BLOCK
            };
            
            for (int y = 0; y < pillarMaterials.length; y++) {
                Location loc = pillarBase.clone().add(0, y, 0);
                Block block = loc.getBlock();
                // Recorded without a check, since these columns lie outside the square and no
                // earlier loop in this call touched them.
                originalBlocks.put(loc, block.getType());
                originalBlocksByKey.put(getLocationKey(loc), block.getType());
                block.setType(pillarMaterials[y]);
                platformBlocks.add(loc);
            }
        }
        
        // Add sea lanterns around the edges for visibility
        for (int i = 0; i < 4; i++) {
            int x = 0, z = 0;
            switch (i) {
                // Lanterns sit at distance 3 on each axis, on top of the polished blackstone ring,
                // one block above the top layer.
                case 0: x = -halfSize + 1; z = 0; break;
                case 1: x = halfSize - 1; z = 0; break;
                case 2: x = 0; z = -halfSize + 1; break;
                case 3: x = 0; z = halfSize - 1; break;
            }
            
            Location lanternLoc = new Location(center.getWorld(), 
                center.getBlockX() + x, 
                topY + 1, 
                center.getBlockZ() + z);
            Block block = lanternLoc.getBlock();
            originalBlocks.put(lanternLoc, block.getType());
            originalBlocksByKey.put(getLocationKey(lanternLoc), block.getType());
            block.setType(Material.SEA_LANTERN);
            platformBlocks.add(lanternLoc);
        }
    }
    
    /**
     * Clears the whole inventory, then puts an unbreakable diamond pickaxe in the main hand. The
     * item is renamed with the localized name only when item meta is available.
     */
    private void givePickaxe(Player player) {
        ItemStack pickaxe = new ItemStack(Material.DIAMOND_PICKAXE);
        ItemMeta meta = pickaxe.getItemMeta();
        if (meta != null) {
            meta.setDisplayName(ChatColor.GOLD + languageManager.getMessage("minigames.infiniteblock.pickaxe_name"));
            // Make pickaxe unbreakable
            meta.setUnbreakable(true);
            pickaxe.setItemMeta(meta);
        }
        
        // Clear player's inventory first
        player.getInventory().clear();
        
        // Put pickaxe in main hand
        player.getInventory().setItemInMainHand(pickaxe);
        
        // Update inventory to ensure pickaxe is visible
        player.updateInventory();
    }
    
    /**
     * Searches only the location's own world and returns null when that world has no players.
     * Distance is straight-line, and on a tie the first player found is kept.
     */
    private Player findNearestPlayer(Location location) {
        Player nearest = null;
        double nearestDistance = Double.MAX_VALUE;
        
        for (Player player : location.getWorld().getPlayers()) {
            double distance = player.getLocation().distance(location);
            if (distance < nearestDistance) {
                nearestDistance = distance;
                nearest = player;
            }
        }
        
        return nearest;
    }
    
    /**
     * With a single game block, every path that resolves to anything deletes that block; the
     * position or player given only decides whether the reply is Block deleted or No block found.
     */
    private JsonObject deleteBlockWebhook(JsonObject params) {
        Location location = null;
        
        // Check if position is provided
        if (params.has("position")) {
            location = parseLocation(params);
        } else if (params.has("player")) {
            String playerName = params.get("player").getAsString();
            Player player = corePlugin.getServer().getPlayer(playerName);
            if (player != null) {
                location = findNearestBlock(player.getLocation());
            }
        }
        
        // If no location found, delete the current block if any
        if (location == null) {
            // Try to delete current block
            if (currentBlock != null) {
                deleteBlock();
                return createSuccessResponse("All blocks deleted");
            }
            
            // With no target and no block, the reply still reports success.
            return createSuccessResponse("All blocks deleted");
        }
        
        // Delete the current block
        if (currentBlock == null) {
            return createErrorResponse("No block found");
        }
        
        deleteBlock();
        return createSuccessResponse("Block deleted");
    }
    
    /**
     * The hologram goes first so the floating label does not outlive the block. Unlike stopGame,
     * this leaves the destroyed flag, the timers and the rest of the game state untouched.
     */
    private void deleteBlock() {
        if (currentBlock != null) {
            currentBlock.clearHologram();
            Location loc = currentBlock.getLocation();
            if (loc != null && loc.getWorld() != null) {
                loc.getBlock().setType(Material.AIR);
            }
            currentBlock = null;
        }
    }
    
    /**
     * Ends the game and puts the world back. It cancels tasks and boss mode, gives the player back
     * their mode, empties their inventory and removes the block, then restores the arena in
     * several passes and clears every tracking map. Each step checks for null first, so it can run
     * when no game exists.
     */
    private void stopGame() {
        // Cleared first so the delayed lambdas from createBlock and the pending respawn runnable
        // see the game as over and do nothing.
        gameActive = false;
        
        // Stop tasks
        if (healthDisplayTask != null) {
            healthDisplayTask.cancel();
            healthDisplayTask = null;
        }
        if (actionBarTask != null) {
            actionBarTask.cancel();
            actionBarTask = null;
        }
        
        // Remove boss bar
        removeBossBar();
        
        if (activePlayer != null && activePlayer.isOnline()) {
            // Remove scoreboard
            removeScoreboard(activePlayer);
            
            activePlayer.setGameMode(originalGameMode);
            // The whole inventory is emptied, not just the pickaxe, since givePickaxe cleared it
            // at the start as well.
            activePlayer.getInventory().clear();
            activePlayer.setFoodLevel(20);
            activePlayer.setSaturation(20f);
        }
        
        // stopTasks also clears every penalty map and resets hold time and multiplier to their
        // base values.
        stopTasks();
        stopBossMode();
        multiBlockMode = false;
        // Wins count only within one game.
        wins = 0;
        
        // Delete current block
        if (currentBlock != null) {
            currentBlock.clearHologram();
            // Marked destroyed before removal so any code still holding this object skips it.
            currentBlock.setDestroyed(true); // Mark as destroyed
            Location loc = currentBlock.getLocation();
            if (loc != null && loc.getWorld() != null) {
                loc.getBlock().setType(Material.AIR);
            }
            currentBlock = null;
        }
        
        // Remove platform (restore all blocks to original material)
        if (gameCenter != null) {
            // Remove blocks above the platform
            clearBlocksAbovePlatform();
            
            // Recomputes the same 9x9 geometry as createPlatform from gameCenter; the two methods
            // must agree on size and layout.
            int platformSize = 9;
            int halfSize = platformSize / 2;
            int topY = gameCenter.getBlockY();
            
            // Restore the sea lantern positions on top of the platform
            for (int i = 0; i < 4; i++) {
                int x = 0, z = 0;
                switch (i) {
                    case 0: x = -halfSize + 1; z = 0; break;
                    case 1: x = halfSize - 1; z = 0; break;
                    case 2: x = 0; z = -halfSize + 1; break;
                    case 3: x = 0; z = halfSize - 1; break;
                }
                
                Location lanternLoc = new Location(gameCenter.getWorld(), 
                    gameCenter.getBlockX() + x, 
                    topY + 1, 
                    gameCenter.getBlockZ() + z);
                // The coordinate key is tried first and the Location map second; a lantern cell
                // with neither becomes air.
                Material originalMaterial = originalBlocksByKey.get(getLocationKey(lanternLoc));
                if (originalMaterial == null) {
                    originalMaterial = originalBlocks.get(lanternLoc);
                }
                if (originalMaterial != null) {
                    lanternLoc.getBlock().setType(originalMaterial);
                } else {
                    lanternLoc.getBlock().setType(Material.AIR);
                }
            }
            
            // Reset all platform layers to their ORIGINAL materials (not remove them!)
            // Check if current material is a platform material, and if so, restore to original
            Material[] layers = {
                Material.BEDROCK,
                Material.DEEPSLATE_BRICKS,
                Material.POLISHED_BLACKSTONE_BRICKS
            };
            
            // Platform materials that should be restored to original
            Set<Material> platformMaterials = Set.of(
                Material.BEDROCK, Material.DEEPSLATE_BRICKS, Material.POLISHED_BLACKSTONE_BRICKS,
                Material.POLISHED_BLACKSTONE, Material.GOLD_BLOCK, Material.EMERALD_BLOCK, Material.SEA_LANTERN
            );
            
            // A cell still holding a platform material goes back to its recorded original unless
            // that original is itself a platform material, in which case it becomes air here. Any
            // other cell takes its original only when one is recorded. Example: dirt turned into
            // bedrock returns to dirt, while a cell that was bedrock before becomes air for now.
            for (int layer = 0; layer < layers.length; layer++) {
                int y = gameCenter.getBlockY() - (layers.length - 1 - layer);
                for (int x = -halfSize; x <= halfSize; x++) {
                    for (int z = -halfSize; z <= halfSize; z++) {
                        Location layerLoc = new Location(gameCenter.getWorld(), 
                            gameCenter.getBlockX() + x, 
                            y, 
                            gameCenter.getBlockZ() + z);
                        Block block = layerLoc.getBlock();
                        Material currentMaterial = block.getType();
                        
                        // Check if this is a platform material
                        if (platformMaterials.contains(currentMaterial)) {
                            // This was placed by the platform, restore to original
                            Material originalMaterial = originalBlocksByKey.get(getLocationKey(layerLoc));
                            if (originalMaterial == null) {
                                originalMaterial = originalBlocks.get(layerLoc);
                            }
                            
                            if (originalMaterial != null && !platformMaterials.contains(originalMaterial)) {
                                // Restore to original material (not a platform material)
                                block.setType(originalMaterial);
                            } else {
                                // No original material found or original was also a platform material
                                // Set to AIR (should be empty space)
                                block.setType(Material.AIR);
                            }
                        } else {
                            // Not a platform material - restore the original if one is stored
                            Material originalMaterial = originalBlocksByKey.get(getLocationKey(layerLoc));
                            if (originalMaterial == null) {
                                originalMaterial = originalBlocks.get(layerLoc);
                            }
                            
                            if (originalMaterial != null && !platformMaterials.contains(originalMaterial)) {
                                block.setType(originalMaterial);
                            }
                            // Otherwise, leave as is
                        }
                    }
                }
            }
            
            // Reset top layer blocks to their original materials (not just remove them)
            for (int x = -halfSize; x <= halfSize; x++) {
                // Only top cells still showing a platform material are changed here; a cell whose
                // block was replaced by something else waits for the final pass.
                for (int z = -halfSize; z <= halfSize; z++) {
                    Location topLayerLoc = new Location(gameCenter.getWorld(), 
                        gameCenter.getBlockX() + x, 
                        topY, 
                        gameCenter.getBlockZ() + z);
                    Block block = topLayerLoc.getBlock();
                    Material currentMaterial = block.getType();
                    
                    // Check if this is a platform material
                    if (platformMaterials.contains(currentMaterial)) {
                        // This was placed by the platform, restore to original
                        Material originalMaterial = originalBlocksByKey.get(getLocationKey(topLayerLoc));
                        if (originalMaterial == null) {
                            originalMaterial = originalBlocks.get(topLayerLoc);
                        }
                        
                        if (originalMaterial != null && !platformMaterials.contains(originalMaterial)) {
                            // Restore to original material (not a platform material)
                            block.setType(originalMaterial);
                        } else {
                            // No original material found or original was also a platform material
                            // Set to AIR (should be empty space)
                            block.setType(Material.AIR);
                        }
                    }
                }
            }
            
            // Also reset pillars at corners to their original materials
            for (int i = 0; i < 4; i++) {
                // Pillars are restored whatever they now hold, using the same five heights from
                // Y-3 that createPlatform used.
                int x = (i % 2 == 0 ? -1 : 1) * (halfSize + 1);
                int z = (i < 2 ? -1 : 1) * (halfSize + 1);
                
                Location pillarBase = new Location(gameCenter.getWorld(), 
                    gameCenter.getBlockX() + x, 
                    gameCenter.getBlockY() - layers.length, 
                    gameCenter.getBlockZ() + z);
                
                for (int y = 0; y < 5; y++) {
                    Location pillarLoc = pillarBase.clone().add(0, y, 0);
                    Material originalMaterial = originalBlocksByKey.get(getLocationKey(pillarLoc));
                    if (originalMaterial == null) {
                        originalMaterial = originalBlocks.get(pillarLoc);
                    }
                    if (originalMaterial != null) {
                        pillarLoc.getBlock().setType(originalMaterial);
                    } else {
                        pillarLoc.getBlock().setType(Material.AIR);
                    }
                }
            }
        }
        
        // Now reset all platformBlocks to their original materials
        for (Location loc : platformBlocks) {
            // Covers every tracked position, pattern cells included, and writes the recorded
            // material back unconditionally, so it decides the final state of any cell the earlier
            // passes touched. The cell that was bedrock before the game becomes bedrock again
            // here.
            Material originalMaterial = originalBlocksByKey.get(getLocationKey(loc));
            if (originalMaterial == null) {
                originalMaterial = originalBlocks.get(loc);
            }
            
            if (originalMaterial != null) {
                loc.getBlock().setType(originalMaterial);
            } else {
                // If no original material found, set to AIR
                loc.getBlock().setType(Material.AIR);
            }
        }
        // The maps are cleared only after the restore passes, since clearing them earlier would
        // lose the originals.
        platformBlocks.clear();
        originalBlocks.clear(); // Clear original blocks map
        originalBlocksByKey.clear(); // Clear original blocks by key map
        
        // Reset game state
        playerStats.clear();
        comboData.clear();
        activePlayer = null;
        gameCenter = null;
        gameWorld = null;
    }
    
    /**
     * amount defaults to 100. The target lookup only has to find something; the change always
     * applies to the single current block. Health above 0 afterwards revives a block whose hold
     * timer or destroyed flag was set.
     */
    private JsonObject addHealth(JsonObject params) {
        int amount = params.has("amount") ? params.get("amount").getAsInt() : 100;
        
        Location location = getTargetBlock(params);
        
        if (location == null) {
            return createErrorResponse("No block found");
        }
        
        if (currentBlock == null) {
            return createErrorResponse("Block not found");
        }
        
        // BlockData.addHealth raises maxHealth when the new total exceeds it: 150 of 200 plus 100
        // becomes 250 of 250.
        currentBlock.addHealth(amount);
        
        // If health was added after block was destroyed, reset destroyed state
        if (currentBlock.getHealth() > 0) {
            currentBlock.resetHoldTimer();
            currentBlock.setDestroyed(false);
        }
        
        // Clear all holograms first to avoid duplicates
        clearAllHolograms();
        // All holograms were removed just before, so this call spawns one fresh label for the
        // block.
        updateHealthDisplay(currentBlock.getLocation(), currentBlock);
        
        Location blockLoc = currentBlock.getLocation();
        spawnParticles(blockLoc, Particle.HEART, 10);
        playSound(blockLoc, Sound.ENTITY_PLAYER_LEVELUP, 1.0f, 1.2f);
        
        return createSuccessResponse("Added " + amount + " health. Current: " + currentBlock.getHealth());
    }
    
    /**
     * SPEED and LUCK carry no particle and get one at call time through getParticle. DAMAGE and
     * STRENGTH both give the same increase-damage potion in applyPowerUpEffects.
     */
    private enum PowerUpType {
        SPEED(null),
        DAMAGE(Particle.DAMAGE_INDICATOR),
        REGEN(Particle.HEART),
        STRENGTH(Particle.CRIT),
        LUCK(null);
        
        private Particle particle;
        
        PowerUpType(Particle particle) {
            this.particle = particle;
        }
        
        public Particle getParticle() {
            // Looks the particle up by name and, when the server's Particle enum lacks that name,
            // returns CRIT, so this method never returns null.
            if (particle == null) {
                // Fall back to VILLAGER_HAPPY
                try {
                    return Particle.valueOf("VILLAGER_HAPPY");
                } catch (IllegalArgumentException | NoSuchFieldError e) {
                    // If VILLAGER_HAPPY doesn't exist, use CRIT as fallback
                    return Particle.CRIT;
                }
            }
            return particle;
        }
    }
    
    /**
     * amount defaults to 100, and BlockData.removeHealth clamps health at 0. checkBlockDestroyed
     * then starts the hold timer if the block is at 0, or resets it otherwise. maxHealth is left
     * alone.
     */
    private JsonObject removeHealth(JsonObject params) {
        int amount = params.has("amount") ? params.get("amount").getAsInt() : 100;
        Location location = getTargetBlock(params);
        if (location == null) return createErrorResponse("No block found");
        
        if (currentBlock == null) {
            return createErrorResponse("Block not found");
        }
        
        currentBlock.removeHealth(amount);
        Location blockLoc = currentBlock.getLocation();
        updateHealthDisplay(blockLoc, currentBlock);
        playEffect(blockLoc, Effect.SMOKE);
        playSound(blockLoc, Sound.ENTITY_ZOMBIE_ATTACK_IRON_DOOR, 1.0f, 0.8f);
        checkBlockDestroyed(blockLoc, currentBlock);
        
        return createSuccessResponse("Removed " + amount + " health. Current: " + currentBlock.getHealth());
    }
    
    /**
     * Reads health or, failing that, amount. Values below 0 become 0, and maxHealth is not raised:
     * setting 500 on a 200-max block shows a full boss bar, because updateBossBar clamps progress
     * to 1.
     */
    private JsonObject setHealth(JsonObject params) {
        if (!params.has("health") && !params.has("amount")) {
            return createErrorResponse("Missing health parameter");
        }
        // Without health, amount is used.
        int health = params.has("health") ? params.get("health").getAsInt() : params.get("amount").getAsInt();
        Location location = getTargetBlock(params);
        if (location == null) return createErrorResponse("No block found");
        
        if (currentBlock == null) {
            return createErrorResponse("Block not found");
        }
        
        currentBlock.setHealth(health);
        // If block was destroyed but health is now above 0, revive it
        if (currentBlock.getHealth() > 0) {
            currentBlock.resetHoldTimer();
            currentBlock.setDestroyed(false); // Ensure destroyed flag is cleared
        }
        
        // Clear any existing holograms to ensure clean display
        clearAllHolograms();
        
        // Update display
        updateHealthDisplay(currentBlock.getLocation(), currentBlock);
        return createSuccessResponse("Health set to " + health);
    }
    
    /**
     * type is upper-cased before valueOf, so speed works; an unknown type returns the list of
     * valid names. Effects reach only players within 10 blocks of the target at the moment of
     * activation, not players who come near later.
     */
    private JsonObject activatePowerUp(JsonObject params) {
        if (!params.has("type")) return createErrorResponse("Missing power-up type");
        String type = params.get("type").getAsString().toUpperCase();
        int duration = params.has("duration") ? params.get("duration").getAsInt() : 30;
        Location location = getTargetBlock(params);
        if (location == null) return createErrorResponse("No block found");
        
        PowerUpType powerUpType;
        try {
            powerUpType = PowerUpType.valueOf(type);
        } catch (IllegalArgumentException e) {
            return createErrorResponse("Invalid power-up type. Available: SPEED, DAMAGE, REGEN, STRENGTH, LUCK");
        }
        
        // Store power-up
        UUID powerUpId = UUID.randomUUID();
        // Stored only so the cleanup task can expire it; the effects themselves are timed by their
        // potion duration.
        InfiniteBlockModule.PowerUpData powerUp = new InfiniteBlockModule.PowerUpData(powerUpType, duration, location);
        activePowerUps.put(powerUpId, powerUp);
        
        // Apply effects to nearby players
        applyPowerUpEffects(location, powerUpType, duration);
        
        // Broadcast message
        Map<String, String> replacements = Map.of(
            "type", powerUpType.name(),
            "duration", String.valueOf(duration)
        );
        String message = languageManager.getMessage("minigames.infiniteblock.powerup_activated", replacements);
        broadcastMessage(message);
        
        return createSuccessResponse("Power-up " + type + " activated for " + duration + " seconds");
    }
    
    /**
     * duration is in seconds while potion lengths are ticks, hence duration * 20: 30 seconds
     * becomes 600 ticks. Amplifier 2 is level III and 1 is level II.
     */
    private void applyPowerUpEffects(Location location, PowerUpType type, int duration) {
        int radius = 10;
        for (Player player : location.getWorld().getNearbyPlayers(location, radius)) {
            switch (type) {
                case SPEED:
                    player.addPotionEffect(new PotionEffect(PotionEffectType.SPEED, duration * 20, 2));
                    break;
                case DAMAGE:
                    player.addPotionEffect(new PotionEffect(PotionEffectType.INCREASE_DAMAGE, duration * 20, 1));
                    break;
                case REGEN:
                    player.addPotionEffect(new PotionEffect(PotionEffectType.REGENERATION, duration * 20, 1));
                    break;
                case STRENGTH:
                    player.addPotionEffect(new PotionEffect(PotionEffectType.INCREASE_DAMAGE, duration * 20, 1));
                    break;
                case LUCK:
                    player.addPotionEffect(new PotionEffect(PotionEffectType.LUCK, duration * 20, 1));
                    break;
            }
        }
        
        // Visual effects with fallback
        Particle particle = type.getParticle();
        if (particle == null) {
            particle = getAvailableParticle("VILLAGER_HAPPY", Particle.CRIT);
        }
        spawnParticles(location, particle, 50);
        playSound(location, Sound.UI_TOAST_CHALLENGE_COMPLETE, 1.0f, 1.0f);
    }
    
    // Setup scoreboard and boss bar when player joins
    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent event) {
        // Acts only when the joining player has the active player's UUID; everyone else joins
        // untouched.
        Player player = event.getPlayer();
        if (activePlayer == null || !player.getUniqueId().equals(activePlayer.getUniqueId())) {
            return;
        }
        // A player who joins again is a new object: the game goes on with that one
        activePlayer = player;
        // A paused or stopped game still takes the new Player object, but nothing is shown until
        // play resumes.
        if (!gameActive) {
            return;
        }
        // Setup with delay to ensure player is fully loaded
        corePlugin.getServer().getScheduler().runTaskLater(corePlugin, () -> {
            // The 20-tick delay gives the client a second to finish joining; the checks are
            // repeated because the player may leave or the game may end in between.
            if (!player.isOnline() || !gameActive) return;
            // Recreate/assign scoreboard for player
            if (gameScoreboard != null) {
                player.setScoreboard(gameScoreboard);
            } else {
                createScoreboard(player);
            }
            // Recreate/add to boss bar if needed
            if (healthBossBar != null) {
                healthBossBar.addPlayer(player);
                // Update boss bar immediately with current block state
                if (currentBlock != null) {
                    updateBossBar(currentBlock);
                }
            } else {
                // If boss bar doesn't exist, create it
                if (currentBlock != null) {
                    createBossBar();
                    if (healthBossBar != null) {
                        healthBossBar.addPlayer(player);
                        updateBossBar(currentBlock);
                    }
                }
            }
            // Restart action bar updates if task was cancelled
            if (actionBarTask == null || actionBarTask.isCancelled()) {
                if (currentBlock != null) {
                    startActionBarUpdates();
                }
            }
            // Force update action bar with current state if block exists
            if (currentBlock != null) {
                // Sends one bar at once instead of waiting for the next task run. This copy shows
                // wall-clock time since gameStartTime as m:ss, not the multiplier-scaled time the
                // task shows.
                StringBuilder actionBar = new StringBuilder();
                actionBar.append(ChatColor.GOLD).append("❤ ").append(currentBlock.getHealth()).append(" HP");
                if (wins > 0) {
                    actionBar.append(ChatColor.GRAY).append(" | ").append(ChatColor.YELLOW).append("🏆 ").append(wins);
                }
                if (gameStartTime > 0) {
                    long gameTimeSeconds = (System.currentTimeMillis() - gameStartTime) / 1000;
                    long minutes = gameTimeSeconds / 60;
                    long seconds = gameTimeSeconds % 60;
                    actionBar.append(ChatColor.GRAY).append(" | ").append(ChatColor.AQUA)
                            .append("⏱ ").append(String.format("%d:%02d", minutes, seconds));
                }
                sendActionBar(player, actionBar.toString());
            }
            // Redraws the penalty rows on the board just assigned to the player.
            updatePenaltyScoreboard();
        }, 20L); // 1 second delay
    }
    
    /**
     * Runs at HIGHEST priority, after handlers of lower priorities, and takes over every block
     * break while a game or block exists. The game block is never really broken: each hit is
     * cancelled and turned into at most one point of damage, and any other block break is
     * cancelled while the game runs.
     */
    @EventHandler(priority = EventPriority.HIGHEST)
    public void onBlockBreak(BlockBreakEvent event) {
        // CRITICAL: Always check if this is the game block first
        // Only manage blocks while game is active
        if (!gameActive || currentBlock == null) {
            // While the game is active without a block, or paused, no block may be broken
            if (gameActive || currentBlock != null) {
                event.setCancelled(true);
            }
            return;
        }
        
        // The event's block is compared with the game block by world and block coordinates after
        // normalizing both, so fractional coordinates, yaw and pitch cannot make the comparison
        // fail.
        Block block = event.getBlock();
        Location blockLocation = block.getLocation();
        
        // Normalize location to block coordinates only (ignore yaw/pitch)
        blockLocation = normalizeLocation(blockLocation);
        
        // Get the game block location
        Location blockDataLocation = currentBlock.getLocation();
        
        // Normalize game block location
        blockDataLocation = normalizeLocation(blockDataLocation);
        
        // Compare normalized locations
        boolean isGameBlock = blockDataLocation.getWorld().equals(blockLocation.getWorld()) &&
            blockDataLocation.getBlockX() == blockLocation.getBlockX() &&
            blockDataLocation.getBlockY() == blockLocation.getBlockY() &&
            blockDataLocation.getBlockZ() == blockLocation.getBlockZ();
        
        // If it's NOT the game block, always cancel it
        // Game block management is OFF for all other blocks
        if (!isGameBlock) {
            // Cancel breaking - only game blocks can be managed
            event.setCancelled(true);
            return;
        }
        
        // This IS the game block - cancel vanilla destruction to manage health
        // Hit sounds are handled in our custom logic below
        event.setCancelled(true);
        // Drops and experience are also zeroed besides the cancel.
        event.setDropItems(false);
        event.setExpToDrop(0);
        // Double-check game is still active
        if (!gameActive) return;
        
        // Ensure block is visible and correct material
        block.setType(currentBlock.getBlockType(), false);
        
        // Already destroyed: nothing more to do
        if (currentBlock.isDestroyed()) {
            // A block already flagged destroyed waits for its replacement; hits change nothing.
            return;
        }
        
        // Health already depleted: only start the hold timer
        if (currentBlock.getHealth() <= 0) {
            // Hitting a block already at 0 only starts the hold timer if it is not running. It
            // never restarts a running timer, so the hold keeps counting while the player goes on
            // breaking.
            if (currentBlock.getHoldStartTime() == -1) {
                currentBlock.startHoldTimer();
            }
            return;
        }
        
        // Block is alive, clear any destroyed state
        if (currentBlock.getHealth() > 0) {
            // A block with health left is never flagged destroyed.
            currentBlock.setDestroyed(false);
        }
        
        Player player = event.getPlayer();
        UUID playerId = player.getUniqueId();
        
        // Deal damage (1 hit = 1 health by default)
        int baseDamage = 1;
        
        // Apply block penalty shield if exists
        int damage = baseDamage;
        // The lookup falls back to any stored penalty when none matches the position; see
        // getBlockPenaltyForLocation.
        BlockPenalty penalty = getBlockPenaltyForLocation(blockDataLocation);
        if (penalty != null && penalty.hasShield()) {
            double reduction = penalty.getShieldReduction();
            int hitCount = penalty.getHitCount();
            // Increment hit count
            penalty.incrementHitCount();
            if (reduction >= 1.0) {
                // reduction >= 1.0 blocks all damage
                damage = 0;
            } else if (reduction > 0) {
                // Every Math.round(1 / reduction)-th hit, starting with the first, deals no damage
                double hitInterval = 1.0 / reduction;
                int hitNumber = hitCount + 1; // Convert 0-based to 1-based
                // Example: reduction 0.5 gives interval 2, so hits 1, 3 and 5 deal 0 while hits 2,
                // 4 and 6 deal 1. Reduction 0.25 gives 4, so hits 1, 5 and 9 deal 0. With 0.3 the
                // interval 3.33 rounds to 3.
                if (((hitNumber - 1) % Math.round(hitInterval)) == 0) {
                    damage = 0; // Don't deal damage this hit (it's the non-damage hit)
                } else {
                    damage = 1; // Deal damage this hit (it's the damage hit)
                }
            }
        }
        // Damage is 0 or 1, and removeHealth stops health at 0.
        currentBlock.removeHealth(damage);
        int healthAfter = currentBlock.getHealth();
        
        // Update player stats and combo while the block is alive, otherwise start holding
        if (healthAfter > 0) {
            // getOrDefault builds a fresh entry for a first hit, and the put below stores it.
            // Stats and combo count only hits that leave the block alive, so the hit that brings
            // health to 0 is not credited.
            InfiniteBlockModule.PlayerStats stats = playerStats.getOrDefault(playerId, new PlayerStats(player.getName()));
            stats.addDamage(damage);
            // Every team listing the player's name gets the damage, so a player in two teams
            // counts for both.
            for (TeamData team : teams.values()) {
                if (team.getMembers().contains(player.getName())) team.addDamage(damage);
            }
            stats.addHits(1);
            playerStats.put(playerId, stats);
            
            // Update combo
            ComboData combo = comboData.getOrDefault(playerId, new ComboData());
            combo.addHit();
            comboData.put(playerId, combo);
        } else if (currentBlock.getHoldStartTime() == -1) {
            currentBlock.startHoldTimer();
        }
        
        // Update boss bar
        updateBossBar(currentBlock);
        
        // Update penalty scoreboard (always, to show shield status)
        updatePenaltyScoreboard();
        
        // Play hit sound and particles for normal hits
        Material blockType = block.getType();
        // Sound and particles use the block's material after it was set back above.
        if (blockType != Material.AIR && blockType.isBlock()) {
            // Play hit sound based on block type
            Sound hitSound = getBlockHitSound(blockType);
            playSound(blockLocation, hitSound, 1.0f, 1.0f);
            // Spawn hit particles
            spawnParticles(blockLocation, getHitParticle(), 5);
        }
    }
    
    /**
     * Matches each key by world and block coordinates. When no key matches but penalties exist, it
     * returns the first value the map's iterator yields; ConcurrentHashMap gives no fixed order
     * for that choice.
     */
    private BlockPenalty getBlockPenaltyForLocation(Location loc) {
        // Find penalty for this block location (check all penalties, not just first)
        for (Map.Entry<Location, BlockPenalty> entry : blockPenalties.entrySet()) {
            Location penaltyLoc = normalizeLocation(entry.getKey());
            if (penaltyLoc.getWorld().equals(loc.getWorld()) &&
                penaltyLoc.getBlockX() == loc.getBlockX() &&
                penaltyLoc.getBlockY() == loc.getBlockY() &&
                penaltyLoc.getBlockZ() == loc.getBlockZ()) {
                return entry.getValue();
            }
        }
        // If no penalty found for this location, use first penalty
        return blockPenalties.isEmpty() ? null : blockPenalties.values().iterator().next();
    }
    
    /**
     * Maps a few materials to a hit sound; emerald uses the amethyst hit sound and every other
     * material the stone hit.
     */
    private Sound getBlockHitSound(Material material) {
        // Return appropriate hit sound based on block type
        return switch (material) {
            case STONE, COBBLESTONE -> Sound.BLOCK_STONE_HIT;
            case OBSIDIAN -> Sound.BLOCK_ANVIL_HIT;
            case NETHERITE_BLOCK -> Sound.BLOCK_NETHERITE_BLOCK_HIT;
            case DIAMOND_BLOCK -> Sound.BLOCK_METAL_HIT;
            case EMERALD_BLOCK -> Sound.BLOCK_AMETHYST_BLOCK_HIT;
            default -> Sound.BLOCK_STONE_HIT; // Default sound for any block
        };
    }
    
    /**
     * The action parameter names the team sub-action and is lowercased, unlike teamName and
     * player, which are used exactly as sent.
     */
    private JsonObject manageTeam(JsonObject params) {
        if (!params.has("action")) return createErrorResponse("Missing action parameter (create, join, leave, stats)");
        String action = params.get("action").getAsString().toLowerCase();
        return switch (action) {
            case "create" -> createTeam(params);
            case "join" -> joinTeam(params);
            case "leave" -> leaveTeam(params);
            case "stats" -> getTeamStats(params);
            default -> createErrorResponse("Invalid action");
        };
    }
    
    private JsonObject createTeam(JsonObject params) {
        if (!params.has("teamName")) return createErrorResponse("Missing teamName parameter");
        String teamName = params.get("teamName").getAsString();
        // An existing name is refused, so creating a team never resets its members or its damage.
        if (teams.containsKey(teamName)) {
            return createErrorResponse("Team already exists");
        }
        
        InfiniteBlockModule.TeamData team = new InfiniteBlockModule.TeamData(teamName);
        teams.put(teamName, team);
        
        Map<String, String> replacements = Map.of("teamName", teamName);
        String message = languageManager.getMessage("minigames.infiniteblock.team_created", replacements);
        broadcastMessage(message);
        
        return createSuccessResponse("Team " + teamName + " created");
    }
    
    private JsonObject joinTeam(JsonObject params) {
        if (!params.has("teamName") || !params.has("player")) {
            return createErrorResponse("Missing teamName or player parameter");
        }
        String teamName = params.get("teamName").getAsString();
        String playerName = params.get("player").getAsString();
        InfiniteBlockModule.TeamData team = teams.get(teamName);
        
        if (team == null) {
            return createErrorResponse("Team not found");
        }
        
        // Members form a set, so joining twice changes nothing. The player need not be online or
        // known to the server.
        team.addMember(playerName);
        
        Map<String, String> replacements = Map.of("player", playerName, "teamName", teamName);
        String message = languageManager.getMessage("minigames.infiniteblock.team_joined", replacements);
        broadcastMessage(message);
        
        return createSuccessResponse("Player " + playerName + " joined team " + teamName);
    }
    
    private JsonObject leaveTeam(JsonObject params) {
        if (!params.has("teamName") || !params.has("player")) {
            return createErrorResponse("Missing teamName or player parameter");
        }
        String teamName = params.get("teamName").getAsString();
        String playerName = params.get("player").getAsString();
        InfiniteBlockModule.TeamData team = teams.get(teamName);
        
        if (team == null) {
            return createErrorResponse("Team not found");
        }
        
        // Removing a name that is not a member still succeeds and still broadcasts the left
        // message.
        team.removeMember(playerName);
        
        Map<String, String> replacements = Map.of("player", playerName, "teamName", teamName);
        String message = languageManager.getMessage("minigames.infiniteblock.team_left", replacements);
        broadcastMessage(message);
        
        return createSuccessResponse("Player " + playerName + " left team " + teamName);
    }
    
    private JsonObject getTeamStats(JsonObject params) {
        if (!params.has("teamName")) return createErrorResponse("Missing teamName parameter");
        InfiniteBlockModule.TeamData team = teams.get(params.get("teamName").getAsString());
        if (team == null) {
            return createErrorResponse("Team not found");
        }
        
        JsonObject result = new JsonObject();
        result.addProperty("success", true);
        result.addProperty("teamName", team.getName());
        // Reports the member count and the team's accumulated damage, not the member names.
        result.addProperty("members", team.getMembers().size());
        result.addProperty("totalDamage", team.getTotalDamage());
        return result;
    }
    
    /**
     * A second call switches boss mode off; there is no separate on or off parameter. phases
     * defaults to 3 and is fixed, together with the block's health, at the moment boss mode turns
     * on.
     */
    private JsonObject toggleBossMode(JsonObject params) {
        Location location = getTargetBlock(params);
        if (location == null) return createErrorResponse("No block found");
        
        if (currentBlock == null) {
            return createErrorResponse("Block not found");
        }
        
        Location blockLoc = currentBlock.getLocation();
        // Enable boss mode if it is off, otherwise disable it
        if (bossModeData == null) {
            int phases = params.has("phases") ? params.get("phases").getAsInt() : 3;
            // The snapshot of current health becomes the total the phase thresholds divide.
            bossModeData = new InfiniteBlockModule.BossModeData(blockLoc, phases, currentBlock.getHealth());
            // Start boss phase tracking
            startBossMode();
            return createSuccessResponse("Boss mode activated with " + phases + " phases");
        } else {
            // Boss mode disabled
            stopBossMode();
            return createSuccessResponse("Boss mode deactivated");
        }
    }
    
    /**
     * Checks the block's health once a second and advances a phase when it falls below the next
     * threshold. The task cancels itself once boss mode is off or no block exists.
     */
    private void startBossMode() {
        if (bossModeData == null) {
            return;
        }
        
        // Start boss phase task
        bossPhaseTask = new BukkitRunnable() {
            @Override
            public void run() {
                if (bossModeData == null) {
                    cancel();
                    return;
                }
                if (currentBlock == null) {
                    cancel();
                    return;
                }
                // Check if we should advance to next phase
                BlockData blockData = currentBlock;
                int currentPhase = bossModeData.getCurrentPhase();
                // Example: 200 health and 3 phases give 66 per phase; the first phase fires below
                // 198, the next below 132 and the last below 66. Integer division drops the
                // remainder, and phases must be positive because it is a divisor.
                int healthPerPhase = bossModeData.getTotalHealth() / bossModeData.getPhases();
                int phaseThreshold = (bossModeData.getPhases() - currentPhase) * healthPerPhase;
                // Check if block health dropped below phase threshold
                if (blockData.getHealth() < phaseThreshold && currentPhase < bossModeData.getPhases()) {
                    bossModeData.nextPhase();
                    // The phase number from before the increment is passed on, so the first
                    // trigger receives 0.
                    triggerBossPhase(bossModeData.getLocation(), currentPhase);
                }
            }
        }.runTaskTimer(corePlugin, 0L, 20L);
    }
    
    /**
     * Counts per option text exactly as sent; the whole map is cleared whenever any option reaches
     * the threshold.
     */
    private final Map<String, Integer> votes = new ConcurrentHashMap<>();
    
    /**
     * Phase p spawns (p + 1) times mobs_per_phase zombies at random x and z offsets of up to 5
     * blocks, at the block's Y. With the default of 2 that makes 2, 4 and 6 zombies. The broadcast
     * phase number is p + 1.
     */
    private void triggerBossPhase(Location location, int phase) {
        int mobsPerPhase = config.getInt("settings.boss_mode.mobs_per_phase", 2);
        // Spawn mobs
        for (int i = 0; i < (phase + 1) * mobsPerPhase; i++) {
            Location spawnLoc = location.clone().add(Math.random() * 10 - 5, 0, Math.random() * 10 - 5);
            location.getWorld().spawnEntity(spawnLoc, org.bukkit.entity.EntityType.ZOMBIE);
        }
        
        // Explosão visual
        location.getWorld().createExplosion(location, 0, false);
        
        Map<String, String> replacements = java.util.Map.of("phase", String.valueOf(phase + 1));
        String message = languageManager.getMessage("minigames.infiniteblock.boss_phase", replacements);
        broadcastMessage(ChatColor.RED + "🔥 " + message);
    }
    
    /**
     * Cancelling the task and clearing the data together means a later toggle starts a fresh
     * snapshot.
     */
    private void stopBossMode() {
        if (bossPhaseTask != null) {
            bossPhaseTask.cancel();
            bossPhaseTask = null;
        }
        bossModeData = null;
    }
    
    /**
     * Flips the flag first and flips it back when no centre can be found, so a failed activation
     * leaves the mode off. Switching off only changes the flag; placed pattern blocks stay until
     * stopGame.
     */
    private JsonObject toggleMultiBlock(JsonObject params) {
        multiBlockMode = !multiBlockMode;
        
        if (multiBlockMode) {
            // Criar padrão de blocos
            Location center = getTargetBlock(params);
            if (center == null) {
                multiBlockMode = false;
                return createErrorResponse("No block found to use as center");
            }
            
            // The pattern size comes from settings.multi_block.default_pattern_size, 3 unless the
            // file sets another value.
            createBlockPattern(center, config.getInt("settings.multi_block.default_pattern_size", 3));
            
            return createSuccessResponse("Multi-block mode activated");
        } else {
            return createSuccessResponse("Multi-block mode deactivated");
        }
    }
    
    /**
     * Fills a square with side 2 * size + 1 around center at center's Y, skipping the middle cell:
     * size 3 gives 7x7 minus the centre, 48 blocks. All take the current block's material. Each
     * cell joins platformBlocks and keeps its first recorded original, so stopGame restores it.
     */
    private void createBlockPattern(Location center, int size) {
        Material material = currentBlock != null ? currentBlock.getBlockType() : center.getBlock().getType();
        for (int x = -size; x <= size; x++) {
            for (int z = -size; z <= size; z++) {
                if (x == 0 && z == 0) continue; // Pular centro
                
                Location loc = center.clone().add(x, 0, z);
                Block block = loc.getBlock();
                String locKey = getLocationKey(loc);
                if (!originalBlocksByKey.containsKey(locKey)) {
                    originalBlocks.put(loc, block.getType());
                    originalBlocksByKey.put(locKey, block.getType());
                }
                block.setType(material);
                platformBlocks.add(loc);
            }
        }
    }
    
    /**
     * Ranks start at 1. limit caps the number of entries, and a limit of 0 or less returns an
     * empty list.
     */
    private JsonObject getLeaderboard(JsonObject params) {
        updateLeaderboard();
        
        JsonObject result = new JsonObject();
        result.addProperty("success", true);
        JsonArray entries = new JsonArray();
        
        int limit = params.has("limit") ? params.get("limit").getAsInt() : 10;
        for (int i = 0; i < Math.min(limit, leaderboard.size()); i++) {
            LeaderboardEntry entry = leaderboard.get(i);
            JsonObject entryObj = new JsonObject();
            entryObj.addProperty("rank", i + 1);
            entryObj.addProperty("player", entry.getPlayerName());
            entryObj.addProperty("damage", entry.getTotalDamage());
            entryObj.addProperty("hits", entry.getHits());
            entries.add(entryObj);
        }
        
        result.add("leaderboard", entries);
        return result;
    }
    
    /**
     * Sorted by total damage, highest first; entries with equal damage keep the stats map's
     * iteration order. playerStats is cleared for each new block, so the board covers the current
     * block only.
     */
    private void updateLeaderboard() {
        leaderboard.clear();
        
        for (PlayerStats stats : playerStats.values()) {
            leaderboard.add(new LeaderboardEntry(
                stats.getPlayerName(),
                stats.getTotalDamage(),
                stats.getHits()
            ));
        }
        
        // Ordenar por dano total
        leaderboard.sort((a, b) -> Integer.compare(b.getTotalDamage(), a.getTotalDamage()));
    }
    
    // Votação
    private JsonObject handleVote(JsonObject params) {
        // Both option and viewer must be present. Votes count by option text exactly as sent,
        // while executeVoteOption matches case-insensitively. Example with threshold 10: the tenth
        // vote for speed executes it and clears the counts of every option.
        if (!params.has("option") || !params.has("viewer")) {
            return createErrorResponse("Missing option or viewer parameter");
        }
        
        String option = params.get("option").getAsString();
        String viewer = params.get("viewer").getAsString();
        
        // Registrar voto
        votes.put(option, votes.getOrDefault(option, 0) + 1);
        
        // Verificar se alguma opção atingiu o threshold
        int threshold = config.getInt("settings.voting.vote_threshold", 10);
        // The threshold is read from the config field at each vote, so a changed value applies to
        // the next vote.
        if (votes.getOrDefault(option, 0) >= threshold) {
            executeVoteOption(option);
            votes.clear();
            
            Map<String, String> replacements = java.util.Map.of("option", option);
            String message = languageManager.getMessage("minigames.infiniteblock.vote_executed", replacements);
            broadcastMessage(message);
            return createSuccessResponse("Vote option " + option + " executed!");
        }
        
        return createSuccessResponse("Vote registered. Current votes for " + option + ": " + 
            votes.getOrDefault(option, 0));
    }
    
    /**
     * speed gives every online player Speed II for 300 ticks, 15 seconds. slow passes 5 seconds to
     * slowBreaking. boss toggles boss mode, so it can also switch it off. Any other option reaches
     * the threshold and clears the votes without an effect.
     */
    private void executeVoteOption(String option) {
        switch (option.toLowerCase()) {
            case "speed":
                // Dar velocidade aos jogadores
                for (Player player : corePlugin.getServer().getOnlinePlayers()) {
                    player.addPotionEffect(new org.bukkit.potion.PotionEffect(
                        org.bukkit.potion.PotionEffectType.SPEED, 300, 1));
                }
                break;
            case "slow":
                // Aplicar efeito de lentidão
                JsonObject params = new JsonObject();
                params.addProperty("amount", 5);
                slowBreaking(params);
                break;
            case "boss":
                // Ativar modo chefe
                toggleBossMode(new JsonObject());
                break;
        }
    }
    
    /**
     * An explicit position decides the answer on its own, null when it cannot be parsed. Otherwise
     * a named online player resolves to the current block when it is in that player's world, and
     * to null otherwise. With no player, or an unknown or offline name, the current block itself
     * is returned.
     */
    private Location getTargetBlock(JsonObject params) {
        if (params.has("position")) {
            Location loc = parseLocation(params);
            return loc != null ? normalizeLocation(loc) : null;
        }
        
        if (params.has("player")) {
            String playerName = params.get("player").getAsString();
            Player player = corePlugin.getServer().getPlayer(playerName);
            if (player != null) {
                return findNearestBlock(player.getLocation());
            }
        }
        
        // Usar bloco atual se disponível
        return currentBlock != null ? normalizeLocation(currentBlock.getLocation()) : null;
    }
    
    /**
     * Builds a new Location from integer block coordinates, dropping fractions, yaw and pitch, so
     * any two positions in the same block compare equal with Location.equals.
     */
    private Location normalizeLocation(Location loc) {
        return new Location(loc.getWorld(), 
            loc.getBlockX(), loc.getBlockY(), loc.getBlockZ());
    }
    
    /**
     * Example: block 10, 64, -3 in world world gives world,10,64,-3. These keys index
     * originalBlocksByKey so any Location inside a block finds its material. A missing world gives
     * null.
     */
    private String getLocationKey(Location loc) {
        if (loc == null || loc.getWorld() == null) return null;
        return loc.getWorld().getName() + "," + loc.getBlockX() + "," + 
               loc.getBlockY() + "," + loc.getBlockZ();
    }
    
    /**
     * Distance plays no part: with a single game block, the answer is that block whenever it
     * shares a world with center, compared by reference.
     */
    private Location findNearestBlock(Location center) {
        // Para InfiniteBlock, usar o bloco atual
        if (currentBlock != null) {
            Location blockLoc = currentBlock.getLocation();
            if (blockLoc.getWorld() == center.getWorld()) {
                return blockLoc;
            }
        }
        return null;
    }
    
    /**
     * Accepts an object {world, x, y, z}, with world defaulting to world and y to 64, or a string
     * world,x,z with an optional fourth part for y. Example: world,10,20,70 gives x 10, y 70, z
     * 20. An unknown world gives null. A non-numeric part throws NumberFormatException, which
     * handleWebhook returns as an error.
     */
    private Location parseLocation(JsonObject params) {
        if (!params.has("position")) return null;
        
        if (params.get("position").isJsonObject()) {
            JsonObject pos = params.getAsJsonObject("position");
            World world = corePlugin.getServer().getWorld(
                pos.has("world") ? pos.get("world").getAsString() : "world");
            if (world == null) return null;
            
            double x = pos.get("x").getAsDouble();
            double y = pos.has("y") ? pos.get("y").getAsDouble() : 64;
            double z = pos.get("z").getAsDouble();
            
            return new Location(world, x, y, z);
        }
        
        if (params.get("position").isJsonPrimitive()) {
            String posStr = params.get("position").getAsString();
            String[] parts = posStr.split(",");
            if (parts.length < 3) return null;
            
            World world = corePlugin.getServer().getWorld(parts[0]);
            if (world == null) return null;
            
            double x = Double.parseDouble(parts[1]);
            double y = parts.length > 3 ? Double.parseDouble(parts[3]) : 64;
            double z = Double.parseDouble(parts[2]);
            
            return new Location(world, x, y, z);
        }
        
        return null;
    }
    
    /**
     * Same world,x,y,z layout as getLocationKey, but the location must have a world.
     */
    private String locationToString(Location loc) {
        return loc.getWorld().getName() + "," + 
               loc.getBlockX() + "," + 
               loc.getBlockY() + "," + 
               loc.getBlockZ();
    }
    
    /**
     * Only manages the hold timer; the block is destroyed by the health display task once the hold
     * has lasted long enough.
     */
    private void checkBlockDestroyed(Location location, BlockData blockData) {
        if (blockData.getHealth() <= 0) {
            // Verificar se o timer não foi iniciado ainda
            if (blockData.getHoldStartTime() == -1) {
                blockData.startHoldTimer();
            }
        } else {
            blockData.resetHoldTimer();
        }
    }
    
    /**
     * Called by the health display task when the hold is done. It scores the round, plays effects,
     * removes the block and restarts the round clock. 40 ticks later it places a fresh block at
     * the centre plus one, with defaultHealth and defaultBlockType, whatever health or type the
     * game was created with.
     */
    private void onBlockDestroyed(Location location, BlockData blockData) {
        corePlugin.getLogger().info("[InfiniteBlock] onBlockDestroyed called for block at " + location);
        
        // Calcular tempo de jogo antes de resetar
        long gameTimeSeconds = 0;
        if (gameStartTime > 0) {
            // Whole seconds since the round began, floored; the clock restarts below after every
            // destruction.
            gameTimeSeconds = (System.currentTimeMillis() - gameStartTime) / 1000;
        }
        
        // Verificar e salvar recorde se o jogador está online
        boolean isNewRecord = false;
        // A record is checked only for an online player and a round of at least one whole second;
        // the record manager decides whether it beats the stored one.
        if (activePlayer != null && activePlayer.isOnline() && gameTimeSeconds > 0) {
            isNewRecord = corePlugin.getRecordManager().checkAndSaveRecord(
                getName(), 
                activePlayer.getName(), 
                gameTimeSeconds
            );
        }
        
        wins++;
        
        // Efeitos visuais
        location.getWorld().createExplosion(location, 0, false);
        spawnParticles(location, getAvailableParticle("TOTEM", Particle.HEART), 100);
        playSound(location, Sound.ENTITY_WITHER_DEATH, 1.0f, 1.0f);
        
        // Mostrar título para o jogador
        if (activePlayer != null && activePlayer.isOnline()) {
            String title = ChatColor.GOLD + languageManager.getMessage("minigames.infiniteblock.win_title");
            String subtitle = languageManager.getMessage("minigames.infiniteblock.win_subtitle");
            
            // Se foi um novo recorde, mostrar mensagem especial
            if (isNewRecord) {
                // A new record replaces the usual subtitle with the record message, filled with
                // the formatted time and the player's name.
                String timeFormatted = corePlugin.getRecordManager().formatTimePublic(gameTimeSeconds);
                Map<String, String> replacements = Map.of("{time}", timeFormatted, "{player}", activePlayer.getName());
                String recordMsg = languageManager.getMessage("core.records.new_record", replacements);
                subtitle = ChatColor.GOLD + recordMsg;
            }
            
            sendTitle(activePlayer, title, subtitle, 0, 40, 10);
            
            // Mostrar actionbar com vitórias
            Map<String, String> winReplacements = Map.of("{wins}", String.valueOf(wins));
            String winMsg = ChatColor.GOLD + languageManager.getMessage("minigames.infiniteblock.win_actionbar", winReplacements);
            if (isNewRecord) {
                winMsg += " " + ChatColor.YELLOW + languageManager.getMessage("minigames.infiniteblock.new_record");
            }
            sendActionBar(activePlayer, winMsg);
        }
        
        // Broadcast
        String message = languageManager.getMessage("minigames.infiniteblock.block_destroyed");
        String broadcastMsg = ChatColor.GREEN + "🎉 " + message;
        if (isNewRecord && activePlayer != null) {
            String timeFormatted = corePlugin.getRecordManager().formatTimePublic(gameTimeSeconds);
            Map<String, String> replacements = Map.of("{time}", timeFormatted, "{player}", activePlayer.getName());
            String recordMsg = languageManager.getMessage("core.records.new_record", replacements);
            broadcastMsg += " " + ChatColor.GOLD + recordMsg;
        }
        broadcastMessage(broadcastMsg);
        
        // Atualizar scoreboard
        if (activePlayer != null && activePlayer.isOnline() && gameScoreboard != null) {
            ScoreboardHelper scoreboardHelper = corePlugin.getScoreboardHelper();
            if (scoreboardHelper != null) {
                scoreboardHelper.updateScoreboardRecord(gameScoreboard, getName());
            }
        }
        
        // Destruir bloco atual
        if (currentBlock != null) {
            // Flags are set before removal so any task still holding this object treats it as
            // finished.
            currentBlock.setDestroyed(true); // Marcar como destruído
            currentBlock.resetHoldTimer(); // Garantir que o timer está resetado
            currentBlock.clearHologram();
            
            Location loc = currentBlock.getLocation();
            if (loc != null && loc.getWorld() != null) {
                loc.getBlock().setType(Material.AIR);
            }
        }
        
        // Reiniciar o timer imediatamente
        gameStartTime = System.currentTimeMillis();
        // Each block is a fresh timed round: the record seconds and the action bar clock both
        // count from zero again.
        accumulatedTime = 0;
        lastTimeUpdate = System.currentTimeMillis();
        
        // Aguardar 2 segundos (40 ticks) antes de criar um novo bloco
        // Não fazer reset completo do jogo, apenas criar um novo bloco
        currentBlock = null; // Resetar para evitar processamento durante o delay
        
        // Limpar hologramas existentes
        clearAllHolograms();
        
        // Criar novo bloco após o delay
        new BukkitRunnable() {
            @Override
            public void run() {
                // Verificar condições mínimas
                if (!gameActive || activePlayer == null || !activePlayer.isOnline()) {
                    // If the game stopped or the player left during the 40 ticks, no block is
                    // placed and only a warning is logged.
                    corePlugin.getLogger().warning("[InfiniteBlock] Cannot create new block - gameActive: " + 
                        gameActive + ", player: " + (activePlayer != null ? activePlayer.getName() : "null"));
                    return;
                }
                
                // Limpar qualquer hologram residual
                clearAllHolograms();
                
                // Limpar qualquer currentBlock residual (segurança)
                if (currentBlock != null) {
                    currentBlock.clearHologram();
                    currentBlock = null;
                }
                
                // Limpar estados para novo bloco
                playerStats.clear();
                // Stats and combos reset per block, so leaderboard and status describe only the
                // new block.
                comboData.clear();
                
                // Criar novo bloco
                Location blockLocation = new Location(
                    gameCenter.getWorld(),
                    gameCenter.getBlockX(),
                    gameCenter.getBlockY() + 1,
                    gameCenter.getBlockZ()
                );
                
                // Garantir que o local está vazio
                blockLocation.getBlock().setType(Material.AIR);
                
                // Criar novos dados de bloco
                int health = defaultHealth;
                Material blockType = defaultBlockType;
                // A new BlockData, with health equal to max health and no hold running.
                BlockData newBlockData = new BlockData(blockLocation, health, blockType, System.currentTimeMillis());
                
                // Garantir que o timer não está iniciado
                newBlockData.resetHoldTimer();
                newBlockData.setDestroyed(false);
                
                // Verificar duas vezes que o timer está resetado
                if (newBlockData.getHoldStartTime() != -1) {
                    corePlugin.getLogger().severe("[InfiniteBlock] ERROR: Timer not reset! Forcing reset...");
                    newBlockData.resetHoldTimer();
                }
                
                currentBlock = newBlockData;
                
                // Colocar o bloco
                Block block = blockLocation.getBlock();
                // Placed without physics, as createBlock does.
                block.setType(blockType, false);
                
                // Atualizar displays
                updateHealthDisplay(blockLocation, newBlockData);
                updateBossBar(newBlockData);
                
                corePlugin.getLogger().info("[InfiniteBlock] New block created at " + blockLocation + 
                    " with health " + health + ", timer=" + newBlockData.getHoldStartTime());
            }
        }.runTaskLater(corePlugin, 40L); // 2 segundos = 40 ticks
    }
    
    /**
     * Prefers the core ScoreboardHelper, which builds a board with the stored record and a sidebar
     * objective. Otherwise it builds a bare board titled with the resource pack's logo character,
     * or a question mark without a pack manager. The penalty rows are drawn afterwards in both
     * cases.
     */
    private void createScoreboard(Player player) {
        if (player == null || !player.isOnline()) return;
        
        try {
            ScoreboardHelper scoreboardHelper = corePlugin.getScoreboardHelper();
            if (scoreboardHelper != null) {
                // Usar o ScoreboardHelper para criar scoreboard com recorde
                gameScoreboard = scoreboardHelper.createScoreboardWithRecord(player, getName());
                
                // Obter o objective do logo (sidebar)
                if (gameScoreboard != null) {
                    logoObjective = gameScoreboard.getObjective(org.bukkit.scoreboard.DisplaySlot.SIDEBAR);
                }
            } else {
                // Fallback: criar scoreboard simples se helper não estiver disponível
                org.bukkit.scoreboard.ScoreboardManager manager = Bukkit.getScoreboardManager();
                if (manager == null) return;
                
                gameScoreboard = manager.getNewScoreboard();
                
                // Obter resource pack manager se ainda não foi obtido
                if (resourcePackManager == null) {
                    resourcePackManager = corePlugin.getResourcePackManager();
                }
                
                // Criar objetivo para logo
                char logoUnicode = resourcePackManager != null ? resourcePackManager.getLogoUnicode() : '?';
                String logoChar = String.valueOf(logoUnicode);
                logoObjective = gameScoreboard.registerNewObjective("infiniteblock_logo", "dummy", logoChar);
                logoObjective.setDisplaySlot(org.bukkit.scoreboard.DisplaySlot.SIDEBAR);
                logoObjective.setDisplayName(logoChar);
                
                player.setScoreboard(gameScoreboard);
            }
        } catch (Exception e) {
            corePlugin.getLogger().warning("Failed to create scoreboard: " + e.getMessage());
        }
        
        updatePenaltyScoreboard();
    }
    
    /**
     * Gives the player a fresh empty board; any failure is ignored so stopping the game continues.
     */
    private void removeScoreboard(Player player) {
        if (player == null || !player.isOnline()) return;
        
        try {
            org.bukkit.scoreboard.ScoreboardManager manager = org.bukkit.Bukkit.getScoreboardManager();
            if (manager != null) {
                // Restaurar scoreboard padrão
                player.setScoreboard(manager.getNewScoreboard());
            }
        } catch (Exception e) {
            // Ignorar
        }
    }
    
    /**
     * Viewers of an old bar are removed before it is replaced. The new bar starts with a 0/0 title
     * and only the active player as viewer; updateBossBar fills in the real values.
     */
    private void createBossBar() {
        if (healthBossBar != null) {
            healthBossBar.removeAll();
        }
        
        Map<String, String> replacements = Map.of("{health}", "0", "{maxHealth}", "0");
        String title = ChatColor.RED + languageManager.getMessage("minigames.infiniteblock.bossbar_health", replacements);
        
        healthBossBar = Bukkit.createBossBar(title, BarColor.RED, BarStyle.SOLID);
        
        // Adicionar apenas o jogador ativo
        if (activePlayer != null && activePlayer.isOnline()) {
            healthBossBar.addPlayer(activePlayer);
        }
    }
    
    /**
     * Example: 100 of 200 gives progress 0.5 and a yellow bar; above 0.6 is green, and 0.3 or
     * below is red. Progress is clamped to 0..1, so health above max shows a full bar, and a max
     * of 0 shows an empty one.
     */
    private void updateBossBar(BlockData blockData) {
        if (healthBossBar == null || blockData == null) return;
        
        int health = blockData.getHealth();
        int maxHealth = blockData.getMaxHealth();
        double progress = maxHealth > 0 ? (double) health / maxHealth : 0;
        
        healthBossBar.setProgress(Math.max(0, Math.min(1, progress)));
        
        // Atualizar cor baseado na vida
        if (progress > 0.6) {
            healthBossBar.setColor(BarColor.GREEN);
        } else if (progress > 0.3) {
            healthBossBar.setColor(BarColor.YELLOW);
        } else {
            healthBossBar.setColor(BarColor.RED);
        }
        
        Map<String, String> replacements = Map.of(
            "{health}", String.valueOf(health),
            "{maxHealth}", String.valueOf(maxHealth)
        );
        String title = ChatColor.RED + languageManager.getMessage("minigames.infiniteblock.bossbar_health", replacements);
        healthBossBar.setTitle(title);
    }
    
    /**
     * removeAll detaches every viewer before the reference is dropped.
     */
    private void removeBossBar() {
        if (healthBossBar != null) {
            healthBossBar.removeAll();
            healthBossBar = null;
        }
    }

    /**
     * Each time penalty is kept on its own under a UUID. updateTimeMultiplier uses only the
     * highest live multiplier, so 2x and 3x together give 3x, not 6x.
     */
    private static class TimePenaltyData {
        private final double multiplier;
        private final long expiryTime;

        public TimePenaltyData(double multiplier, int duration) {
            this.multiplier = multiplier;
            this.expiryTime = System.currentTimeMillis() + (duration * 1000L);
        }

        public double getMultiplier() {
            return multiplier;
        }

        public long getRemainingSeconds() {
            long remaining = (expiryTime - System.currentTimeMillis()) / 1000L;
            return Math.max(0, remaining);
        }

        public boolean isExpired() {
            return System.currentTimeMillis() >= expiryTime;
        }
    }

    /**
     * Unlike time penalties these add up: two +10 s penalties on a 10 s base require 30 seconds of
     * holding.
     */
    private static class HoldTimerPenaltyData {
        private final int additionalSeconds;
        private final long expiryTime;

        public HoldTimerPenaltyData(int additionalSeconds, int duration) {
            this.additionalSeconds = additionalSeconds;
            this.expiryTime = System.currentTimeMillis() + (duration * 1000L);
        }

        public int getAdditionalSeconds() {
            return additionalSeconds;
        }

        public long getRemainingSeconds() {
            long remaining = (expiryTime - System.currentTimeMillis()) / 1000L;
            return Math.max(0, remaining);
        }

        public boolean isExpired() {
            return System.currentTimeMillis() >= expiryTime;
        }
    }

    /**
     * One sidebar row: a translated penalty name and the longest remaining seconds among the
     * penalties sharing that name.
     */
    private static class PenaltyDisplay {
        private final String name;
        private final long remainingSeconds;

        public PenaltyDisplay(String name, long remainingSeconds) {
            this.name = name;
            this.remainingSeconds = remainingSeconds;
        }

        public String getName() {
            return name;
        }

        public long getRemainingSeconds() {
            return remainingSeconds;
        }
    }


    /**
     * Every 10 ticks it rebuilds the bar from up to four segments joined by gray separators: a
     * transient message, the scaled game time, the hold countdown or health, and the win count.
     * The previous task is cancelled first so only one runs, and the task cancels itself once the
     * game stops or the player leaves.
     */
    private void startActionBarUpdates() {
        if (actionBarTask != null) {
            actionBarTask.cancel();
        }
        actionBarTask = new BukkitRunnable() {
            @Override
            public void run() {
                if (!gameActive || activePlayer == null || !activePlayer.isOnline()) {
                    cancel();
                    return;
                }

                StringBuilder actionBar = new StringBuilder();

                // A transient message leads the bar only while its expiry lies in the future.
                if (!currentActionBarMessage.isEmpty() && System.currentTimeMillis() < actionBarMessageExpiry) {
                    actionBar.append(currentActionBarMessage);
                    actionBar.append(ChatColor.GRAY).append(" | ");
                }

                if (gameStartTime > 0 && gameActive) {
                    long currentTime = System.currentTimeMillis();

                    // Game time advances scaled by the current time multiplier
                    if (lastTimeUpdate > 0) {
                        // Example: 500 ms since the last run at multiplier 2.0 adds 1000 ms, so
                        // the shown clock runs twice as fast. A lastTimeUpdate of 0 only seeds the
                        // clock without adding anything.
                        long timePassed = currentTime - lastTimeUpdate;
                        accumulatedTime += (long)(timePassed * timeMultiplier);
                    } else {
                        lastTimeUpdate = currentTime;
                        accumulatedTime = 0;
                    }

                    // Moved forward on every run, so each real interval is counted once at the
                    // multiplier in force at that moment.
                    lastTimeUpdate = currentTime;
                }

                // 125000 ms prints as 02:05; the clock stays hidden until any time has
                // accumulated.
                if (accumulatedTime > 0) {
                    long seconds = accumulatedTime / 1000;
                    long minutes = seconds / 60;
                    seconds = seconds % 60;
                    String timeFormatted = String.format("%02d:%02d", minutes, seconds);

                    Map<String, String> timeReplacements = Map.of("{time}", timeFormatted);
                    actionBar.append(ChatColor.AQUA).append(languageManager.getMessage("minigames.infiniteblock.actionbar_time", timeReplacements));
                }

                BlockData blockData = currentBlock;
                if (blockData != null) {
                    if (actionBar.length() > 0) {
                        actionBar.append(ChatColor.GRAY).append(" | ");
                    }

                    // Example: with 10 seconds required, 4 seconds held at multiplier 1.5 count as
                    // 6, so 4 is shown. Above 0 HP the health is shown instead. At 0 HP before the
                    // timer starts, only the separator is added.
                    if (blockData.getHealth() <= 0 && blockData.getHoldStartTime() != -1) {
                        int holdTime = blockData.getHoldTime();
                        int adjustedHoldTime = (int)(holdTime * timeMultiplier);
                        int remaining = Math.max(0, currentHoldTimeRequired - adjustedHoldTime);
                        Map<String, String> holdReplacements = Map.of("{time}", String.valueOf(remaining));
                        actionBar.append(ChatColor.RED).append(languageManager.getMessage("minigames.infiniteblock.actionbar_hold", holdReplacements));
                    } else if (blockData.getHealth() > 0) {
                        Map<String, String> healthReplacements = Map.of("{health}", String.valueOf(blockData.getHealth()));
                        actionBar.append(ChatColor.GREEN).append(languageManager.getMessage("minigames.infiniteblock.actionbar_health", healthReplacements));
                    }
                }

                if (actionBar.length() > 0) {
                    actionBar.append(ChatColor.GRAY).append(" | ");
                }

                Map<String, String> winsReplacements = Map.of("{wins}", String.valueOf(wins));
                actionBar.append(ChatColor.GOLD).append(languageManager.getMessage("minigames.infiniteblock.actionbar_wins", winsReplacements));

                if (actionBar.length() > 0) {
                    sendActionBar(activePlayer, actionBar.toString());
                }

                // The transient message is dropped once expired, so later runs no longer check it.
                if (System.currentTimeMillis() >= actionBarMessageExpiry) {
                    currentActionBarMessage = "";
                }

                // Refreshing the sidebar here makes its penalty countdowns update twice a second.
                updatePenaltyScoreboard();
            }
        }.runTaskTimer(corePlugin, 0L, 10L);
    }

    /**
     * Tries Player.sendActionBar(String) first. A server without that method throws
     * NoSuchMethodError, and the BungeeCord chat API with legacy text is used instead. Other
     * failures are logged, not rethrown.
     */
    private void sendActionBar(Player player, String message) {
        if (player == null || !player.isOnline()) return;

        try {
            player.sendActionBar(message);
        } catch (NoSuchMethodError e) {
            // Fallback for servers without the direct action bar API
            try {
                player.spigot().sendMessage(ChatMessageType.ACTION_BAR, TextComponent.fromLegacyText(message));
            } catch (Exception ex) {
                corePlugin.getLogger().warning("Failed to send action bar to " + player.getName() + ": " + ex.getMessage());
            }
        } catch (Exception e) {
            corePlugin.getLogger().warning("Failed to send action bar to " + player.getName() + ": " + e.getMessage());
        }
    }

    /**
     * fadeIn, stay and fadeOut are ticks; the calls here use 0, 40 and 10, a title held for two
     * seconds.
     */
    private void sendTitle(Player player, String title, String subtitle, int fadeIn, int stay, int fadeOut) {
        player.sendTitle(title, subtitle, fadeIn, stay, fadeOut);
    }

    /**
     * Removes the tracked hologram, then any invisible marker armor stand within 10 blocks on each
     * axis of the current block and of the game centre. That also catches labels left by earlier
     * BlockData objects; visible or non-marker stands stay.
     */
    private void clearAllHolograms() {
        if (currentBlock != null) {
            currentBlock.clearHologram();
        }

        if (currentBlock != null && currentBlock.getLocation() != null && currentBlock.getLocation().getWorld() != null) {
            Location blockLoc = currentBlock.getLocation();
            for (Entity entity : blockLoc.getWorld().getNearbyEntities(blockLoc, 10, 10, 10)) {
                if (entity instanceof ArmorStand stand) {
                    // Invisible marker stands are hologram lines
                    if (!stand.isVisible() && stand.isMarker()) {
                        try { stand.remove();
                        } catch (Exception e) {

                        }
                    }
                }
            }
        }

        if (gameCenter != null && gameCenter.getWorld() != null) {
            for (Entity entity : gameCenter.getWorld().getNearbyEntities(gameCenter, 10, 10, 10)) {
                if (entity instanceof ArmorStand stand) {
                    if (!stand.isVisible() && stand.isMarker()) {
                        try { stand.remove();
                        } catch (Exception e) {

                        }
                    }
                }
            }
        }
    }

    /**
     * A destroyed block only loses its label. Otherwise the hologram is refreshed with the current
     * effective hold time, and the boss bar is updated from the same data.
     */
    private void updateHealthDisplay(Location location, BlockData blockData) {
        if (blockData == null || location == null) return;

        if (blockData.isDestroyed()) {
            blockData.clearHologram();
            return;
        }

        blockData.updateHologram(languageManager, config, currentHoldTimeRequired);

        updateBossBar(blockData);
    }

    private void updateScoreboard() {
    }

    /**
     * Redraws scores 1 to 11 of the sidebar from scratch: all eleven are cleared, then the title
     * goes to 11 and penalty rows go downward, never below 2. Example: a title and ten rows fill
     * 11 to 2; an eleventh row would reach 1 and instead overwrite score 2 with a +1 more line.
     */
    private void updatePenaltyScoreboard() {
        if (gameScoreboard == null) return;

        Objective objective = gameScoreboard.getObjective(DisplaySlot.SIDEBAR);
        if (objective == null) return;

        for (int score = 1; score <= 11; score++) {
            clearScoreboardLine(gameScoreboard, score);
        }

        List<String> penaltyLines = buildPenaltyDisplayLines();
        // With no active penalty the cleared rows stay empty, so expired penalties disappear from
        // the sidebar.
        if (penaltyLines.isEmpty()) {
            return;
        }

        int score = 11;
        final int minScore = 2;
        for (int i = 0; i < penaltyLines.size(); i++) {
            if (score < minScore) {
                // Out of lines: summarize the rest on the lowest line
                int remaining = penaltyLines.size() - i;
                if (remaining > 0) {
                    String moreText = languageManager.getMessage("minigames.infiniteblock.penalties_more",
                            Map.of("{count}", String.valueOf(remaining)));
                    addScoreboardLine(gameScoreboard, objective, ChatColor.DARK_RED + moreText, minScore);
                }
                break;
            }
            addScoreboardLine(gameScoreboard, objective, penaltyLines.get(i), score--);
        }
    }

    /**
     * Returns the title followed by one red line per penalty name, longest remaining time first,
     * or an empty list when nothing is active.
     */
    private List<String> buildPenaltyDisplayLines() {
        List<PenaltyDisplay> activePenalties = collectActivePenaltyDisplays();

        if (activePenalties.isEmpty()) {
            return Collections.emptyList();
        }

        // Reversed comparator: the penalty that lasts longest is listed first.
        activePenalties.sort(Comparator.comparingLong(PenaltyDisplay::getRemainingSeconds).reversed());

        List<String> lines = new ArrayList<>();
        lines.add(ChatColor.AQUA + languageManager.getMessage("minigames.infiniteblock.penalties_title"));

        for (PenaltyDisplay display : activePenalties) {
            Map<String, String> replacements = Map.of(
                    "{name}", display.getName(),
                    "{time}", formatSeconds(display.getRemainingSeconds())
            );
            String line = languageManager.getMessage("minigames.infiniteblock.penalties_line", replacements);
            lines.add(ChatColor.RED + line);
        }

        return lines;
    }

    /**
     * Prunes expired time and hold timer penalties from their maps, then gathers every live
     * penalty as a translated name with its seconds left. Penalties sharing a name collapse to the
     * longest time, so shields at 12 s and 30 s give one 30 s row. A block penalty with both a
     * shield and regeneration gives two rows with the same time.
     */
    private List<PenaltyDisplay> collectActivePenaltyDisplays() {
        activeTimePenalties.entrySet().removeIf(entry -> entry.getValue().isExpired());
        activeHoldTimerPenalties.entrySet().removeIf(entry -> entry.getValue().isExpired());

        // Penalties with the same display name keep only their longest remaining time
        Map<String, Long> aggregated = new LinkedHashMap<>();

        Iterator<Map.Entry<Location, LocationChangePenalty>> locationIterator = locationChangePenalties.entrySet().iterator();
        while (locationIterator.hasNext()) {
            LocationChangePenalty penalty = locationIterator.next().getValue();
            long remaining = penalty.getRemainingSeconds();
            // A penalty with less than one whole second left is skipped, matching how
            // getRemainingSeconds floors.
            if (penalty.isExpired() || remaining <= 0) {
                continue;
            }
            addPenaltyDisplay(aggregated, languageManager.getMessage("minigames.infiniteblock.penalty_name_location_change"), remaining);
        }

        for (PlayerPenalty penalty : playerPenalties.values()) {
            long remaining = penalty.getRemainingSeconds();
            if (remaining <= 0) {
                continue;
            }
            // The switch covers all three penalty types, so every player penalty has a display
            // name.
            String key = switch (penalty.getType()) {
                case BLINDNESS -> "minigames.infiniteblock.penalty_name_blindness";
                case SLOW_BREAKING -> "minigames.infiniteblock.penalty_name_slow_breaking";
                case KNOCKBACK -> "minigames.infiniteblock.penalty_name_knockback";
            };
            addPenaltyDisplay(aggregated, languageManager.getMessage(key), remaining);
        }

        Iterator<Map.Entry<Location, BlockPenalty>> blockIterator = blockPenalties.entrySet().iterator();
        while (blockIterator.hasNext()) {
            BlockPenalty penalty = blockIterator.next().getValue();
            long remaining = penalty.getRemainingSeconds();
            if (penalty.isExpired() || remaining <= 0) {
                continue;
            }
            if (penalty.hasShield()) {
                addPenaltyDisplay(aggregated, languageManager.getMessage("minigames.infiniteblock.penalty_name_health_shield"), remaining);
            }
            if (penalty.getRegenAmount() > 0) {
                addPenaltyDisplay(aggregated, languageManager.getMessage("minigames.infiniteblock.penalty_name_health_regen"), remaining);
            }
        }

        for (TimePenaltyData penalty : activeTimePenalties.values()) {
            long remaining = penalty.getRemainingSeconds();
            if (remaining > 0) {
                addPenaltyDisplay(aggregated, languageManager.getMessage("minigames.infiniteblock.penalty_name_time"), remaining);
            }
        }

        for (HoldTimerPenaltyData penalty : activeHoldTimerPenalties.values()) {
            long remaining = penalty.getRemainingSeconds();
            if (remaining > 0) {
                addPenaltyDisplay(aggregated, languageManager.getMessage("minigames.infiniteblock.penalty_name_hold_timer"), remaining);
            }
        }

        List<PenaltyDisplay> result = new ArrayList<>();
        for (Map.Entry<String, Long> entry : aggregated.entrySet()) {
            result.add(new PenaltyDisplay(entry.getKey(), entry.getValue()));
        }
        return result;
    }

    /**
     * Keeps the larger of the stored and new seconds for a name already present.
     */
    private void addPenaltyDisplay(Map<String, Long> aggregated, String name, long remaining) {
        aggregated.merge(name, remaining, Math::max);
    }

    /**
     * 125 gives 2m 05s and 59 gives 59s.
     */
    private String formatSeconds(long seconds) {
        if (seconds >= 60) {
            long minutes = seconds / 60;
            long secs = seconds % 60;
            return String.format("%dm %02ds", minutes, secs);
        }
        return seconds + "s";
    }

    /**
     * Each row is a team named line_ plus the score, holding one invisible colour-code entry. The
     * visible text lives in the team's 16-character prefix and suffix, so a row shows at most 32
     * characters.
     */
    private void addScoreboardLine(Scoreboard scoreboard, Objective objective, String text, int score) {
        if (text == null || text.isEmpty()) {
            text = " ";
        }

        // The entry is the colour code at index score modulo the colour list length, followed by a
        // reset. Scores below that length get distinct entries that render as nothing.
        String entry = getEntryForScore(score);
        Team team = scoreboard.getTeam("line_" + score);
        if (team == null) {
            team = scoreboard.registerNewTeam("line_" + score);
        }
        if (!team.hasEntry(entry)) {
            team.addEntry(entry);
        }

        // Split long text across team prefix and suffix, carrying the last color code over
        if (text.length() <= 16) {
            team.setPrefix(text);
            team.setSuffix("");
        } else {
            String prefix = text.substring(0, 16);
            team.setPrefix(prefix);
            String suffix = text.substring(16);
            if (suffix.length() > 16) {
                suffix = suffix.substring(0, 16);
            }
            String lastColor = "";
            int lastColorIndex = prefix.lastIndexOf('\u00A7');
            if (lastColorIndex >= 0 && lastColorIndex < prefix.length() - 1) {
                lastColor = prefix.substring(lastColorIndex, Math.min(lastColorIndex + 2, prefix.length()));
            }
            team.setSuffix(lastColor + suffix);
        }

        // The score sets the row's position; higher scores appear higher on the sidebar.
        objective.getScore(entry).setScore(score);
    }

    /**
     * Resets the score of every entry in that row's team and unregisters the team, so
     * addScoreboardLine creates it afresh. Without a team, it looks the entry up by score instead.
     */
    private void clearScoreboardLine(Scoreboard scoreboard, int score) {
        if (scoreboard == null) return;

        Team team = scoreboard.getTeam("line_" + score);
        if (team != null) {
            Set<String> entries = new HashSet<>(team.getEntries());
            for (String entry : entries) {
                scoreboard.resetScores(entry);
                team.removeEntry(entry);
            }
            team.unregister();
        } else {
            String entry = getScoreboardEntry(scoreboard, score);
            if (entry != null) {
                scoreboard.resetScores(entry);
            }
        }
    }

    /**
     * Used as the hidden row identifier, so each sidebar row maps to one fixed entry string.
     */
    private String getEntryForScore(int score) {
        ChatColor[] colors = ChatColor.values();
        int colorIndex = score % colors.length;
        return colors[colorIndex].toString() + ChatColor.RESET;
    }

    /**
     * Needs a sidebar objective; it scans teams by name for an entry holding the given score.
     */
    private String getScoreboardEntry(Scoreboard scoreboard, int score) {
        for (Team team : scoreboard.getTeams()) {
            if (team.getName().equals("line_" + score)) {
                for (String entry : team.getEntries()) {
                    if (scoreboard.getObjective(DisplaySlot.SIDEBAR).getScore(entry).getScore() == score) {
                        return entry;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Particle used for every normal hit on the game block.
     */
    private Particle getHitParticle() {
        return getAvailableParticle("VILLAGER_HAPPY", Particle.CRIT);
    }

    /**
     * Looks a Particle constant up by name, so this class runs even where that name is absent; the
     * fallback is returned in that case.
     */
    private Particle getAvailableParticle(String particleName, Particle fallback) {
        try {
            return Particle.valueOf(particleName);
        } catch (IllegalArgumentException | NoSuchFieldError e) {
            return fallback;
        }
    }

    /**
     * Particles appear over the block's top centre, offset half a block on x and z and one block
     * up, spread 0.5 on each axis. Any exception retries the same call with CRIT.
     */
    private void spawnParticles(Location location, Particle particle, int count) {
        if (particle == null) {
            particle = Particle.CRIT;
        }

        try {
            Location particleLoc = location.clone().add(0.5, 1, 0.5);
            location.getWorld().spawnParticle(particle, particleLoc, count, 0.5, 0.5, 0.5, 0.1);
        } catch (Exception e) {
            Location particleLoc = location.clone().add(0.5, 1, 0.5);
            location.getWorld().spawnParticle(Particle.CRIT, particleLoc, count, 0.5, 0.5, 0.5, 0.1);
        }
    }

    private void playEffect(Location location, Effect effect) {
        // Data 0 is passed as the effect value.
        location.getWorld().playEffect(location, effect, 0);
    }

    private void playSound(Location location, Sound sound, float volume, float pitch) {
        location.getWorld().playSound(location, sound, volume, pitch);
    }

    /**
     * Sends to every online player, not only those in the game world.
     */
    private void broadcastMessage(String message) {
        for (Player player : corePlugin.getServer().getOnlinePlayers()) {
            player.sendMessage(message);
        }
    }

    /**
     * Penalty announcements get a red warning prefix before the translated text.
     */
    private void broadcastPenaltyMessage(String translationKey, Map<String, String> replacements) {
        String base = languageManager.getMessage(translationKey, replacements);
        broadcastMessage(ChatColor.DARK_RED + "⚠ " + ChatColor.YELLOW + base);
    }

    /**
     * Start periodic tasks for health display, power-up cleanup, combo decay
     */
    private void startTasks() {
        // Cancels the previous power-up and combo tasks, then schedules three one-second repeating
        // tasks. It is called from onLoad, from createBlock two ticks after the start, and when a
        // paused game resumes.
        if (powerUpTask != null) powerUpTask.cancel();
        if (comboTask != null) comboTask.cancel();
        // Health display task - update every second (20 ticks)
        healthDisplayTask = new BukkitRunnable() {
            @Override
            public void run() {
                // Nothing runs while paused, stopped, or waiting for a respawned block.
                if (!gameActive || currentBlock == null) return;

                // Skip blocks already marked as destroyed
                if (currentBlock.isDestroyed()) {
                    return;
                }

                Location loc = currentBlock.getLocation();
                updateHealthDisplay(loc, currentBlock);

                if (activePlayer != null && activePlayer.isOnline() && gameActive) {
                    // Food, saturation and exhaustion are reset every second, so hunger never
                    // builds up during the game.
                    activePlayer.setFoodLevel(20);
                    activePlayer.setSaturation(20);
                    activePlayer.setExhaustion(0);
                }

                // Hold timer logic
                if (currentBlock.getHealth() <= 0) {
                    // Start hold timer if not started
                    if (currentBlock.getHoldStartTime() == -1) {
                        // Starts the hold for blocks whose health fell to 0 through webhooks
                        // rather than hits.
                        currentBlock.startHoldTimer();
                    }

                    // Check if held long enough
                    int holdTime = currentBlock.getHoldTime();
                    // Held seconds are scaled by the multiplier: with 10 seconds required at 2.0,
                    // the block is destroyed after 5 real seconds of holding. Checks happen once a
                    // second, so destruction can trail the threshold by up to a second.
                    int adjustedHoldTime = (int)(holdTime * timeMultiplier);

                    if (adjustedHoldTime >= currentHoldTimeRequired) {
                        // The flag and timer are settled before onBlockDestroyed, which then
                        // replaces currentBlock and schedules the next one.
                        currentBlock.setDestroyed(true);
                        currentBlock.resetHoldTimer();
                        onBlockDestroyed(loc, currentBlock);
                    }
                } else {
                    // Health > 0, reset hold timer if it was active
                    if (currentBlock.getHoldStartTime() != -1) {
                        // Health pushed back above 0 while holding cancels the hold, so the count
                        // starts over at the next zero.
                        currentBlock.resetHoldTimer();
                    }
                }
            }
        }.runTaskTimer(corePlugin, 0L, 20L);

        corePlugin.getLogger().info("[InfiniteBlock] Health display task started");

        // Power-up cleanup task - every second
        powerUpTask = new BukkitRunnable() {
            @Override
            public void run() {
                // Only drops entries whose duration has passed; the potion effects were timed when
                // applied.
                Iterator<Map.Entry<UUID, PowerUpData>> it = activePowerUps.entrySet().iterator();
                while (it.hasNext()) {
                    Map.Entry<UUID, PowerUpData> entry = it.next();
                    PowerUpData powerUp = entry.getValue();
                    if (powerUp.isExpired()) {
                        it.remove();
                    }
                }
            }
        }.runTaskTimer(corePlugin, 0L, 20L);

        // Combo decay task - every second
        comboTask = new BukkitRunnable() {
            @Override
            public void run() {
                // Each combo decays by at most one point per run and is removed once it reaches 0.
                Iterator<Map.Entry<UUID, ComboData>> it = comboData.entrySet().iterator();
                while (it.hasNext()) {
                    Map.Entry<UUID, ComboData> entry = it.next();
                    ComboData combo = entry.getValue();
                    combo.decay();
                    if (combo.getCombo() <= 0) {
                        it.remove();
                    }
                }
            }
        }.runTaskTimer(corePlugin, 0L, 20L);
    }

    /**
     * Stop all periodic tasks
     */
    private void stopTasks() {
        // Cancels every repeating task, including those started by penalties, clears all penalty
        // maps, and resets hold time and multiplier to their base values. Removal runnables
        // already scheduled by time and hold timer penalties still fire later; they recompute from
        // the emptied maps and leave the base values in place.
        if (healthDisplayTask != null) healthDisplayTask.cancel();
        if (powerUpTask != null) powerUpTask.cancel();
        if (comboTask != null) comboTask.cancel();
        if (bossPhaseTask != null) bossPhaseTask.cancel();
        if (blockTypeChangeTask != null) blockTypeChangeTask.cancel();
        if (actionBarTask != null) actionBarTask.cancel();
        if (locationChangeTask != null) locationChangeTask.cancel();
        if (healthRegenTask != null) healthRegenTask.cancel();
        if (penaltyTask != null) penaltyTask.cancel();

        // Clear all active penalties
        locationChangePenalties.clear();
        playerPenalties.clear();
        blockPenalties.clear();
        activeTimePenalties.clear();
        activeHoldTimerPenalties.clear();

        // Reset hold time requirement and time multiplier
        currentHoldTimeRequired = holdTimeRequired;
        timeMultiplier = 1.0;

        // Redrawing with empty maps clears the penalty rows from the sidebar.
        updatePenaltyScoreboard();
    }

    /**
     * Start the game with default block
     */
    private JsonObject startGame(JsonObject params) {
        // Uses the named player when online, else the first online player, and hands the work to
        // createBlock with health from the parameters or defaultHealth. Only the first-player path
        // broadcasts the started message. With nobody online, it reports success without creating
        // anything.
        if (autoGamerules) {
            applyGamerules();
        }

        // Find player
        if (params.has("player")) {
            String playerName = params.get("player").getAsString();
            Player player = corePlugin.getServer().getPlayer(playerName);

            if (player != null) {
                JsonObject createParams = new JsonObject();
                createParams.addProperty("player", playerName);

                if (params.has("health")) {
                    createParams.addProperty("health", params.get("health").getAsInt());
                } else {
                    createParams.addProperty("health", defaultHealth);
                }

                return createBlock(createParams);
            }
        }

        List<Player> onlinePlayers = new ArrayList<>(corePlugin.getServer().getOnlinePlayers());
        if (!onlinePlayers.isEmpty()) {
            Player firstPlayer = onlinePlayers.get(0);

            JsonObject createParams = new JsonObject();
            createParams.addProperty("player", firstPlayer.getName());

            if (params.has("health")) {
                createParams.addProperty("health", params.get("health").getAsInt());
            } else {
                createParams.addProperty("health", defaultHealth);
            }

            JsonObject result = createBlock(createParams);
            if (result.has("success") && result.get("success").getAsBoolean()) {
                String message = languageManager.getMessage("minigames.infiniteblock.game_started",
                        Map.of("{player}", firstPlayer.getName()));
                broadcastMessage(ChatColor.GREEN + "\ud83c\udfae " + message);
                return createSuccessResponse("InfiniteBlock game started! Block created for " + firstPlayer.getName());
            } else {
                return result;
            }
        }

        return createSuccessResponse("InfiniteBlock game started! No players online. Use /inf_block create when a player joins.");
    }

    /**
     * Stop the game
     */
    private JsonObject stopGame(JsonObject params) {
        // Wraps the internal stop so it can serve as a webhook handler.
        stopGame();
        return createSuccessResponse("InfiniteBlock game stopped");
    }

    /**
     * Pause or resume the game
     */
    private JsonObject pauseGame(JsonObject params) {
        // Fails only when there is neither a game nor a block. Pausing flips gameActive and
        // cancels the action bar and health display tasks, so onBlockBreak cancels every break
        // while the block stays. Resuming restarts both tasks when the player is online.
        if (currentBlock == null && !gameActive) {
            return createErrorResponse("No active game");
        }

        boolean wasActive = gameActive;
        gameActive = !gameActive;

        if (gameActive) {
            // lastTimeUpdate moves to now, so the paused stretch is not added to the scaled clock.
            lastTimeUpdate = System.currentTimeMillis();
            if (activePlayer != null && activePlayer.isOnline()) {
                startActionBarUpdates();
                startTasks();
            }
            return createSuccessResponse("InfiniteBlock game resumed");
        } else {
            if (actionBarTask != null) {
                actionBarTask.cancel();
                actionBarTask = null;
            }
            if (healthDisplayTask != null) {
                healthDisplayTask.cancel();
                healthDisplayTask = null;
            }
            return createSuccessResponse("InfiniteBlock game paused");
        }
    }

    /**
     * Change the block type
     */
    private JsonObject changeBlockType(JsonObject params) {
        // Accepts blockType or block_type, checked in that order.
        String blockTypeStr = params.has("blockType") ? params.get("blockType").getAsString() :
                params.has("block_type") ? params.get("block_type").getAsString() : null;

        if (blockTypeStr == null) {
            return createErrorResponse("Missing blockType or block_type parameter");
        }

        Material blockType;
        try {
            // valueOf rejects unknown names and isBlock rejects items, both with the same error.
            blockType = Material.valueOf(blockTypeStr.toUpperCase());
        } catch (IllegalArgumentException e) {
            return createErrorResponse("Invalid block type");
        }
        if (!blockType.isBlock()) {
            return createErrorResponse("Invalid block type");
        }

        Location location = getTargetBlock(params);
        if (location == null) {
            return createErrorResponse("No block found");
        }

        if (currentBlock == null) {
            return createErrorResponse("Block not found");
        }

        Location blockLoc = currentBlock.getLocation();

        // A positive duration makes the change temporary. 0 or a missing duration replaces the
        // type for good, including the type a later temporary change reverts to.
        int duration = params.has("duration") ? params.get("duration").getAsInt() : 0;
        String sender = params.has("sender") ? params.get("sender").getAsString() :
                params.has("username") ? params.get("username").getAsString() : null;

        if (duration > 0) {
            BlockTypeChange change = new BlockTypeChange(blockLoc, blockType, duration, sender);
            // Keyed by the block's location, so a second temporary change replaces the first and
            // its own expiry decides the revert.
            temporaryBlockChanges.put(blockLoc, change);

            // Changes only the current type and the world block; originalBlockType stays, so the
            // revert task can restore it.
            currentBlock.setTemporaryBlockType(blockType);
            startBlockTypeChangeTask();

            String message = "Block changed to " + blockType + " for " + duration + " seconds";
            if (sender != null) {
                message += " by " + sender;
            }

            spawnParticles(blockLoc, getAvailableParticle("TOTEM", Particle.HEART), 30);
            playSound(blockLoc, Sound.ENTITY_PLAYER_LEVELUP, 1.0f, 1.2f);

            if (activePlayer != null && activePlayer.isOnline()) {
                sendActionBar(activePlayer, ChatColor.GOLD + "\ud83c\udf81 Block changed to " + blockType + " for " + duration + "s!");
            }

            return createSuccessResponse(message);

        } else {
            // setBlockType sets both the current and the original type and places the new block.
            currentBlock.setBlockType(blockType);

            blockLoc.getBlock().setType(blockType, false);
            return createSuccessResponse("Block type changed to " + blockType);
        }
    }

    /**
     * Start the task that reverts expired temporary block type changes
     */
    private void startBlockTypeChangeTask() {
        // Only one revert task runs; a running task picks up new entries on its next pass.
        if (blockTypeChangeTask != null && !blockTypeChangeTask.isCancelled()) {
            return;
        }

        blockTypeChangeTask = new BukkitRunnable() {
            @Override
            public void run() {
                // The task stops itself once no temporary changes remain and is restarted by the
                // next change.
                if (temporaryBlockChanges.isEmpty()) {
                    cancel();
                    return;
                }

                Iterator<Map.Entry<Location, BlockTypeChange>> it = temporaryBlockChanges.entrySet().iterator();
                while (it.hasNext()) {
                    Map.Entry<Location, BlockTypeChange> entry = it.next();
                    Location loc = entry.getKey();
                    BlockTypeChange change = entry.getValue();

                    // An expired entry restores the original type of currentBlock and plays the
                    // effects at the entry's key; the entry is removed whether or not a block
                    // exists.
                    if (change.isExpired()) {
                        if (currentBlock != null) {
                            currentBlock.restoreOriginalBlockType();

                            spawnParticles(loc, Particle.CLOUD, 20);
                            playSound(loc, Sound.BLOCK_NOTE_BLOCK_PLING, 1.0f, 1.5f);

                            if (activePlayer != null && activePlayer.isOnline()) {
                                sendActionBar(activePlayer,
                                        ChatColor.GRAY + languageManager.getMessage("minigames.infiniteblock.block_reverted"));
                            }
                        }

                        it.remove();
                    }
                }
            }
        }.runTaskTimer(corePlugin, 0L, 20L);
    }

    /**
     * amount is seconds here, default 10. Players within 20 blocks of the target get the mining
     * fatigue effect at amplifier 2, level III. Without a target nobody is affected, yet success
     * is returned.
     */
    private JsonObject slowBreaking(JsonObject params) {
        int seconds = params.has("amount") ? params.get("amount").getAsInt() : 10;
        Location location = getTargetBlock(params);

        if (location != null) {
            for (Player player : location.getWorld().getNearbyPlayers(location, 20)) {
                PotionEffectType effectType = getMiningFatigueEffectType();
                player.addPotionEffect(new PotionEffect(effectType, seconds * 20, 2));
            }
        }

        return createSuccessResponse("Breaking slowed for " + seconds + " seconds");
    }

    /**
     * Tries two names for mining fatigue in turn, then weakness; getByName returns null for a name
     * the server does not know.
     */
    private PotionEffectType getMiningFatigueEffectType() {
        // Look the effect up by name, trying several names in turn
        PotionEffectType effect;

        // Try MINING_FATIGUE
        effect = PotionEffectType.getByName("MINING_FATIGUE");
        if (effect != null) return effect;

        // Try SLOW_DIGGING
        effect = PotionEffectType.getByName("SLOW_DIGGING");
        if (effect != null) return effect;

        // Use WEAKNESS as fallback
        return PotionEffectType.getByName("WEAKNESS");
    }

    /**
     * Same shape as slowBreaking, but it gives haste at amplifier 2 to players within 20 blocks.
     */
    private JsonObject fastBreaking(JsonObject params) {
        int seconds = params.has("amount") ? params.get("amount").getAsInt() : 10;
        Location location = getTargetBlock(params);

        if (location != null) {
            for (Player player : location.getWorld().getNearbyPlayers(location, 20)) {
                player.addPotionEffect(new PotionEffect(PotionEffectType.FAST_DIGGING, seconds * 20, 2));
            }
        }

        return createSuccessResponse("Breaking sped up for " + seconds + " seconds");
    }

    /**
     * Spawns one zombie up to 2.5 blocks off the target on x and z and one block up, with nickname
     * as a name that is always shown.
     */
    private JsonObject spawnZombie(JsonObject params) {
        String nickname = params.has("nickname") ? params.get("nickname").getAsString() : "Viewer";
        Location location = getTargetBlock(params);

        if (location == null) {
            return createErrorResponse("No block found");
        }

        Location spawnLoc = location.clone().add(
                (Math.random() - 0.5) * 5,
                1,
                (Math.random() - 0.5) * 5
        );

        Zombie zombie = (Zombie) spawnLoc.getWorld().spawnEntity(spawnLoc, EntityType.ZOMBIE);
        zombie.setCustomName(nickname);
        zombie.setCustomNameVisible(true);

        return createSuccessResponse("Zombie spawned with name " + nickname);
    }

    /**
     * As spawnZombie, but the zombie wears a jack o'lantern as its helmet.
     */
    private JsonObject spawnZombieJack(JsonObject params) {
        String nickname = params.has("nickname") ? params.get("nickname").getAsString() : "Viewer";
        Location location = getTargetBlock(params);

        if (location == null) {
            return createErrorResponse("No block found");
        }

        Location spawnLoc = location.clone().add(
                (Math.random() - 0.5) * 5,
                1,
                (Math.random() - 0.5) * 5
        );

        Zombie zombie = (Zombie) spawnLoc.getWorld().spawnEntity(spawnLoc, EntityType.ZOMBIE);
        zombie.getEquipment().setHelmet(new ItemStack(Material.JACK_O_LANTERN));
        zombie.setCustomName(nickname);
        zombie.setCustomNameVisible(true);

        return createSuccessResponse("Zombie with pumpkin head spawned with name " + nickname);
    }

    /**
     * activeBlocks is 0 or 1, since only one block exists. players counts those with stats for the
     * current block.
     */
    private JsonObject getStatus(JsonObject params) {
        JsonObject result = new JsonObject();
        result.addProperty("success", true);
        result.addProperty("enabled", moduleEnabled);
        result.addProperty("activeBlocks", currentBlock != null ? 1 : 0);
        result.addProperty("players", playerStats.size());
        result.addProperty("teams", teams.size());
        result.addProperty("bossMode", bossModeData != null);
        result.addProperty("multiBlockMode", multiBlockMode);
        return result;
    }

    /**
     * multiplier is combo / 10 in integer division, capped at 5: combo 27 gives 2, and 60 or more
     * gives 5. A player with no live combo entry gets a plain message instead of numbers.
     */
    private JsonObject getComboInfo(JsonObject params) {
        if (!params.has("player")) {
            return createErrorResponse("Missing player parameter");
        }

        String playerName = params.get("player").getAsString();
        Player player = corePlugin.getServer().getPlayer(playerName);

        if (player == null) {
            return createErrorResponse("Player not found");
        }

        ComboData combo = comboData.get(player.getUniqueId());
        if (combo == null) {
            return createSuccessResponse("No active combo");
        }

        JsonObject result = new JsonObject();
        result.addProperty("success", true);
        result.addProperty("combo", combo.getCombo());
        result.addProperty("multiplier", Math.min(combo.getCombo() / 10, 5));
        return result;
    }

    /**
     * Takes the type from blockType, then block_type, then a gift name mapped by
     * mapGiftToBlockType; the first key present wins. duration defaults to 30, and non-positive
     * values also become 30, so gifts always revert. The request goes through changeBlockType with
     * no position or player, so it targets the current block.
     */
    private JsonObject handleGiftReceived(JsonObject params) {
        Material blockType = null;

        if (params.has("blockType")) {
            try {
                blockType = Material.valueOf(params.get("blockType").getAsString().toUpperCase());
            } catch (IllegalArgumentException e) {
                return createErrorResponse("Invalid block type");
            }
        } else if (params.has("block_type")) {
            try {
                blockType = Material.valueOf(params.get("block_type").getAsString().toUpperCase());
            } catch (IllegalArgumentException e) {
                return createErrorResponse("Invalid block type");
            }
        } else if (params.has("gift_name") || params.has("giftName")) {
            String giftName = params.has("gift_name") ?
                    params.get("gift_name").getAsString() :
                    params.get("giftName").getAsString();

            blockType = mapGiftToBlockType(giftName);
            if (blockType == null) {
                return createErrorResponse("Gift name not mapped to block type");
            }
        } else {
            return createErrorResponse("Missing blockType, block_type or gift_name parameter");
        }

        int duration = params.has("duration") ? params.get("duration").getAsInt() : 30;
        if (duration <= 0) duration = 30;

        // The sender is taken from sender, username or user, in that order, and defaults to
        // Viewer.
        String sender = params.has("sender") ? params.get("sender").getAsString() :
                params.has("username") ? params.get("username").getAsString() :
                        params.has("user") ? params.get("user").getAsString() : "Viewer";

        JsonObject changeParams = new JsonObject();
        changeParams.addProperty("blockType", blockType.name());
        changeParams.addProperty("duration", duration);
        changeParams.addProperty("sender", sender);

        return changeBlockType(changeParams);
    }

    /**
     * Checks substrings of the lowercased name in a fixed order, each by a word or a listed
     * symbol; the first hit wins. golden diamond gives diamond block, because diamond is tested
     * first. A name matching nothing also gives diamond block.
     */
    private Material mapGiftToBlockType(String giftName) {
        String lower = giftName.toLowerCase();
        if (lower.contains("diamond") || lower.contains("\ud83d\udc8e")) return Material.DIAMOND_BLOCK;
        if (lower.contains("gold") || lower.contains("golden") || lower.contains("\ud83d\udcb0")) return Material.GOLD_BLOCK;
        if (lower.contains("emerald") || lower.contains("\ud83d\udc9a")) return Material.EMERALD_BLOCK;
        if (lower.contains("netherite") || lower.contains("\u26ab")) return Material.NETHERITE_BLOCK;
        if (lower.contains("obsidian") || lower.contains("\ud83d\udda4")) return Material.OBSIDIAN;
        if (lower.contains("iron") || lower.contains("\u2699\ufe0f")) return Material.IRON_BLOCK;
        if (lower.contains("redstone") || lower.contains("\ud83d\udd34")) return Material.REDSTONE_BLOCK;
        if (lower.contains("lapis") || lower.contains("\ud83d\udc99")) return Material.LAPIS_BLOCK;
        return Material.DIAMOND_BLOCK;
    }

    /**
     * Most handlers reply in this success-and-message shape. getStatus, getLeaderboard and similar
     * build larger objects that still carry success.
     */
    private JsonObject createSuccessResponse(String message) {
        JsonObject result = new JsonObject();
        result.addProperty("success", true);
        result.addProperty("message", message);
        return result;
    }

    /**
     * Errors use the same shape with success false, so callers can test one field.
     */
    private JsonObject createErrorResponse(String message) {
        JsonObject result = new JsonObject();
        result.addProperty("success", false);
        result.addProperty("message", message);
        return result;
    }

    /**
     * State of the one game block: current and max health, current and original material, hold
     * timer and floating label. A holdStartTime of -1 means no hold is running. The teleport task
     * assigns location directly, because getLocation only returns copies.
     */
    private static class BlockData {
        private Location location;
        private int health;
        private int maxHealth;
        private Material blockType;
        private Material originalBlockType;
        private long createdAt;
        private long holdStartTime = -1;
        private ArmorStand hologram = null;
        private boolean destroyed = false;

        public BlockData(Location location, int health, Material blockType, long createdAt) {
            this.location = location;
            this.health = health;
            // Max health starts equal to health and grows only through addHealth or setMaxHealth.
            this.maxHealth = health;
            this.blockType = blockType;
            this.originalBlockType = blockType;
            this.createdAt = createdAt;
            this.holdStartTime = -1;
        }

        public Material getOriginalBlockType() { return originalBlockType; }

        /**
         * The block is placed through getBlockAt with integer coordinates, without physics, so
         * neighbours get no block updates.
         */
        public void setTemporaryBlockType(Material newType) {
            this.blockType = newType;
            if (location != null && location.getWorld() != null) {
                Block block = location.getWorld().getBlockAt(
                    location.getBlockX(), 
                    location.getBlockY(), 
                    location.getBlockZ()
                );
                block.setType(newType, false);
            }
        }

        public void restoreOriginalBlockType() {
            this.blockType = originalBlockType;
            if (location != null && location.getWorld() != null) {
                Block block = location.getWorld().getBlockAt(
                    location.getBlockX(), 
                    location.getBlockY(), 
                    location.getBlockZ()
                );
                block.setType(originalBlockType, false);
            }
        }

        public int getMaxHealth() { return maxHealth; }

        /**
         * Raises maxHealth when the new total exceeds it, and any heal that leaves health above 0
         * stops a running hold. Example: 180 of 200 plus 50 becomes 230 of 230.
         */
        public void addHealth(int amount) {
            int newHealth = health + amount;
            if (newHealth > maxHealth) {
                maxHealth = newHealth;
            }
            health = newHealth;
            if (health > 0 && holdStartTime != -1) {
                resetHoldTimer();
            }
        }

        public void setMaxHealth(int maxHealth) { this.maxHealth = maxHealth; }

        public void removeHealth(int amount) { 
            // Clamped at 0: 3 minus 5 gives 0.
            health = Math.max(0, health - amount); 
        }

        public void setHealth(int health) {
            // Clamped at 0 like removeHealth. A positive value stops a running hold, but maxHealth
            // does not change.
            this.health = Math.max(0, health);
            if (this.health > 0 && holdStartTime != -1) {
                resetHoldTimer();
            }
        }

        public int getHealth() { return health; }
        /**
         * Sets both types at once, so a later restoreOriginalBlockType returns to this material.
         */
        public void setBlockType(Material blockType) { 
            this.blockType = blockType; 
            this.originalBlockType = blockType;
            if (location != null && location.getWorld() != null) {
                Block block = location.getWorld().getBlockAt(
                    location.getBlockX(), 
                    location.getBlockY(), 
                    location.getBlockZ()
                );
                block.setType(blockType, false);
            }
        }

        public Material getBlockType() { return blockType; }

        public void startHoldTimer() {
            // Keeps an existing start time, so repeated calls never restart a hold already in
            // progress.
            if (holdStartTime == -1) {
                holdStartTime = System.currentTimeMillis();
            }
        }

        public void resetHoldTimer() { holdStartTime = -1; }
        public long getHoldStartTime() { return holdStartTime; }

        /**
         * Whole seconds, floored: 4999 ms of holding gives 4.
         */
        public int getHoldTime() {
            if (holdStartTime == -1) return 0;
            long currentTime = System.currentTimeMillis();
            long elapsed = currentTime - holdStartTime;
            int seconds = (int)(elapsed / 1000);
            return Math.max(0, seconds);
        }

        /**
         * The label floats at the block's centre, two blocks above its base. An invalid stand, or
         * one more than 0.1 off on any axis, is dropped. Stray invisible marker stands within 3
         * blocks are removed before a new stand is spawned, so older labels near the block go
         * first.
         */
        public void updateHologram(LanguageManager languageManager, FileConfiguration config, int holdTimeRequired) {
            if (destroyed) {
                clearHologram();
                return;
            }
            
            if (location == null || location.getWorld() == null) {
                clearHologram();
                return;
            }

            int blockX = location.getBlockX();
            int blockY = location.getBlockY();
            int blockZ = location.getBlockZ();
            double holoX = blockX + 0.5;
            double holoY = blockY + 2.0;
            double holoZ = blockZ + 0.5;
            Location holoLoc = new Location(location.getWorld(), holoX, holoY, holoZ);

            if (hologram != null && !hologram.isValid()) {
                clearHologram();
            }

            if (hologram != null && hologram.isValid()) {
                Location currentLoc = hologram.getLocation();
                if (currentLoc.getWorld() != holoLoc.getWorld() ||
                    Math.abs(currentLoc.getX() - holoLoc.getX()) > 0.1 ||
                    Math.abs(currentLoc.getY() - holoLoc.getY()) > 0.1 ||
                    Math.abs(currentLoc.getZ() - holoLoc.getZ()) > 0.1) {
                    clearHologram();
                }
            }

            if ((hologram == null || !hologram.isValid()) && location.getWorld() != null) {
                for (Entity entity : location.getWorld().getNearbyEntities(holoLoc, 3.0, 3.0, 3.0)) {
                    if (entity instanceof ArmorStand stand) {
                        if (!stand.isVisible() && stand.isMarker()) {
                            try { 
                                stand.remove(); 
                            } catch (Exception e) {
                            }
                        }
                    }
                }

                // An invisible, gravity-free, invulnerable marker stand; only its custom name
                // shows.
                hologram = (ArmorStand) location.getWorld().spawnEntity(holoLoc, EntityType.ARMOR_STAND);
                hologram.setVisible(false);
                hologram.setGravity(false);
                hologram.setCustomNameVisible(true);
                hologram.setMarker(true);
                hologram.setInvulnerable(true);
                hologram.setSmall(false);
                hologram.setBasePlate(false);
                hologram.teleport(holoLoc);
            }

            if (hologram != null && hologram.isValid()) {
                String healthText = ChatColor.RED + "\u2764 " + ChatColor.WHITE + health + " HP";
                
                // The hold part shows raw seconds held against the required seconds, not the
                // multiplier-scaled count used for destruction.
                if (health <= 0 && holdStartTime != -1) {
                    int holdTime = getHoldTime();
                    healthText += ChatColor.GREEN + " (" + holdTime + "/" + holdTimeRequired + "s)";
                }

                hologram.setCustomName(healthText);
                hologram.teleport(holoLoc);
            }
        }

        /**
         * Removal errors are swallowed; the reference is dropped either way.
         */
        public void clearHologram() {
            if (hologram != null) {
                try {
                    if (hologram.isValid()) {
                        hologram.remove();
                    }
                } catch (Exception e) {
                }
                hologram = null;
            }
        }

        public Optional<ArmorStand> getHologram() { 
            return hologram != null && hologram.isValid() ? Optional.of(hologram) : Optional.empty(); 
        }

        public Location getLocation() { 
            // A copy is returned, so callers may change it without moving the block.
            return location != null ? location.clone() : null; 
        }
        
        public boolean isDestroyed() { return destroyed; }
        public void setDestroyed(boolean destroyed) { this.destroyed = destroyed; }
    }

    /**
     * Durations and intervals arrive in seconds and are kept in milliseconds. lastTeleport starts
     * one interval in the past, so the first task run moves the block at once: with interval 3 it
     * jumps immediately and then every 3 seconds. An interval of 0 or less never teleports.
     */
    private static class LocationChangePenalty {
        private long startTime = System.currentTimeMillis();
        private long duration;
        private long interval;
        private long lastTeleport;
        private Location originalLocation;

        public LocationChangePenalty(long duration, long interval, Location originalLocation) {
            this.duration = duration * 1000;
            this.interval = interval * 1000;
            this.lastTeleport = System.currentTimeMillis() - this.interval;
            this.originalLocation = originalLocation;
        }

        public boolean isExpired() {
            // Expiry counts from construction, not from the first teleport.
            return System.currentTimeMillis() - startTime >= duration;
        }

        public boolean shouldTeleport() {
            return interval > 0 && System.currentTimeMillis() - lastTeleport >= interval;
        }

        public void updateLastTeleport() {
            lastTeleport = System.currentTimeMillis();
        }

        public Location getOriginalLocation() {
            return originalLocation;
        }

        public long getInterval() {
            return interval;
        }
        
        public long getRemainingSeconds() {
            // Remaining milliseconds floored to seconds and clamped at 0.
            long remaining = (duration - (System.currentTimeMillis() - startTime)) / 1000;
            return Math.max(0, remaining);
        }
    }

    /**
     * One per block location, combining a shield and regeneration. A second apply on the same
     * location reuses this object and keeps its first expiry. hitCount drives the shield's
     * no-damage pattern; healthBoost is only stored.
     */
    private static class BlockPenalty {
        private long expiryTime;
        private boolean hasShield = false;
        private double shieldReduction = 0.0;
        private int healthBoost = 0;
        private double regenAmount = 0.0;
        private long regenInterval = 0;
        private long lastRegen = 0;
        private int hitCount = 0;

        public BlockPenalty(long duration) {
            // duration is a long, so the multiplication by 1000 is done in long arithmetic.
            this.expiryTime = System.currentTimeMillis() + (duration * 1000);
        }

        public boolean isExpired() {
            return System.currentTimeMillis() >= expiryTime;
        }

        public void setShield(double reduction) {
            this.hasShield = true;
            this.shieldReduction = reduction;
        }

        public boolean hasShield() {
            // The shield turns off by itself once the penalty's expiry passes, even before the
            // task removes the object.
            return hasShield && !isExpired();
        }

        public double getShieldReduction() {
            return shieldReduction;
        }

        public int getHitCount() {
            return hitCount;
        }

        public void incrementHitCount() {
            hitCount++;
        }

        public void setHealthBoost(int amount) {
            this.healthBoost = amount;
        }

        public int getHealthBoost() {
            return healthBoost;
        }

        public void setRegen(double amount, long interval) {
            this.regenAmount = amount;
            this.regenInterval = interval * 1000;
            // lastRegen starts one interval in the past, so the first heal happens on the next
            // task run; with interval 2 it then repeats every 2 seconds.
            this.lastRegen = System.currentTimeMillis() - interval * 1000;
        }

        public boolean shouldRegen() {
            // Needs a positive amount and interval as well as a full interval since the last heal.
            return regenAmount > 0 && regenInterval > 0 && 
                   System.currentTimeMillis() - lastRegen >= regenInterval;
        }

        public double getRegenAmount() {
            return regenAmount;
        }

        public void updateLastRegen() {
            lastRegen = System.currentTimeMillis();
        }
        
        public long getRemainingSeconds() {
            long remaining = (expiryTime - System.currentTimeMillis()) / 1000;
            return Math.max(0, remaining);
        }
    }

    /**
     * The three kinds of player penalty, each shown under its own sidebar name.
     */
    private enum PenaltyType {
        BLINDNESS, SLOW_BREAKING, KNOCKBACK
    }




    /**
     * Keyed by the block's own normalized location, whatever the target lookup produced; a second
     * apply on the same block replaces the first penalty. Defaults are 30 seconds, moving every 3
     * seconds.
     */
    private JsonObject applyLocationChangePenalty(JsonObject params) {
        Location blockLocation = getTargetBlock(params);
        if (blockLocation == null) {
            return createErrorResponse("No block found");
        }
        
        if (currentBlock == null) {
            return createErrorResponse("Block data not found");
        }
        
        // Get the actual block location from currentBlock and normalize it
        Location actualBlockLocation = normalizeLocation(currentBlock.getLocation());

        int duration = params.has("duration") ? params.get("duration").getAsInt() : 30;
        int interval = params.has("interval") ? params.get("interval").getAsInt() : 3;

        // The original location is used only when expiry finds no game centre to return to.
        LocationChangePenalty penalty = new LocationChangePenalty(duration, interval, actualBlockLocation.clone());
        locationChangePenalties.put(actualBlockLocation, penalty); // Use actual block location as key
        startLocationChangeTask();
        
        corePlugin.getLogger().info("[InfiniteBlock] Location Change Penalty applied: duration=" + duration + 
            "s, interval=" + interval + "s, blockLocation=" + actualBlockLocation);

        Map<String, String> replacements = Map.of("{duration}", String.valueOf(duration), "{interval}", String.valueOf(interval));
        broadcastPenaltyMessage("minigames.infiniteblock.penalty_location_change", replacements);
        updatePenaltyScoreboard();
        return createSuccessResponse("Location change penalty applied for " + duration + " seconds");
    }
    /**
     * level 1 is amplifier 0, with ambient on and particles off. The penalty is also recorded, so
     * the penalty task reapplies blindness for the remaining time; it replaces any other penalty
     * the player had.
     */
    private JsonObject applyBlindnessPenalty(JsonObject params) {
        if (activePlayer == null || !activePlayer.isOnline()) {
            return createErrorResponse("No active player");
        }

        int duration = params.has("duration") ? params.get("duration").getAsInt() : 10;
        int level = params.has("level") ? params.get("level").getAsInt() : 1;
        
        // duration * 20 converts seconds to ticks: 10 seconds is 200 ticks.
        activePlayer.addPotionEffect(new PotionEffect(PotionEffectType.BLINDNESS, duration * 20, level - 1, true, false));
        PlayerPenalty penalty = new PlayerPenalty(duration, PenaltyType.BLINDNESS, level);
        playerPenalties.put(activePlayer.getUniqueId(), penalty);
        startPenaltyTask();

        Map<String, String> replacements = Map.of("{duration}", String.valueOf(duration));
        broadcastPenaltyMessage("minigames.infiniteblock.penalty_blindness", replacements);
        updatePenaltyScoreboard();
        return createSuccessResponse("Blindness penalty applied for " + duration + " seconds");
    }

    /**
     * level defaults to 3, amplifier 2. The penalty task keeps reapplying mining fatigue until
     * expiry, and this penalty replaces any other penalty of the player.
     */
    private JsonObject applySlowBreakingPenalty(JsonObject params) {
        if (activePlayer == null || !activePlayer.isOnline()) {
            return createErrorResponse("No active player");
        }

        int duration = params.has("duration") ? params.get("duration").getAsInt() : 10;
        int level = params.has("level") ? params.get("level").getAsInt() : 3;
        
        // Mining fatigue effect
        PotionEffectType effectType = getMiningFatigueEffectType();
        activePlayer.addPotionEffect(new PotionEffect(effectType, duration * 20, level - 1, true, false));
        
        PlayerPenalty penalty = new PlayerPenalty(duration, PenaltyType.SLOW_BREAKING, level);
        playerPenalties.put(activePlayer.getUniqueId(), penalty);
        startPenaltyTask();

        Map<String, String> replacements = Map.of("{duration}", String.valueOf(duration));
        broadcastPenaltyMessage("minigames.infiniteblock.penalty_slow_breaking", replacements);
        updatePenaltyScoreboard();
        return createSuccessResponse("Slow breaking penalty applied for " + duration + " seconds");
    }
    
    /**
     * Pushes once now, away from the block's centre: the unit vector from block to player times
     * strength, default 1.0. The penalty task keeps pushing at 0.3 times strength every half
     * second until the default 5 seconds run out.
     */
    private JsonObject applyKnockbackPenalty(JsonObject params) {
        if (activePlayer == null || !activePlayer.isOnline()) {
            return createErrorResponse("No active player");
        }
        
        Location blockLocation = getTargetBlock(params);
        if (blockLocation == null) {
            return createErrorResponse("No block found");
        }
        int duration = params.has("duration") ? params.get("duration").getAsInt() : 5;
        double strength = params.has("strength") ? params.get("strength").getAsDouble() : 1.0;
        
        Location playerLoc = activePlayer.getLocation();
        Location blockLoc = blockLocation.clone().add(0.5, 0.5, 0.5);
        
        // Direction runs from the block's centre to the player, so velocity carries the player
        // away from the block.
        Vector direction = playerLoc.toVector().subtract(blockLoc.toVector()).normalize();
        activePlayer.setVelocity(direction.multiply(strength));
        
        PlayerPenalty penalty = new PlayerPenalty(duration, PenaltyType.KNOCKBACK, strength);
        playerPenalties.put(activePlayer.getUniqueId(), penalty);
        startPenaltyTask();
        
        Map<String, String> replacements = Map.of("{duration}", String.valueOf(duration));
        broadcastPenaltyMessage("minigames.infiniteblock.penalty_knockback", replacements);
        
        // Update Scoreboard
        updatePenaltyScoreboard();
        
        return createSuccessResponse("Knockback penalty applied for " + duration + " seconds");
    }
    
    /**
     * Defaults: 1 HP every 2 seconds for 30 seconds. getOrDefault builds the penalty with this
     * call's duration only when the location has none; an existing penalty keeps its expiry and
     * only gets new regeneration settings.
     */
    private JsonObject applyHealthRegenPenalty(JsonObject params) {
        Location blockLocation = getTargetBlock(params);
        if (blockLocation == null) {
            return createErrorResponse("No block found");
        }
        
        if (currentBlock == null) {
            return createErrorResponse("Block data not found");
        }
        
        // Use the current block's location rather than the targeted location
        Location actualBlockLocation = normalizeLocation(currentBlock.getLocation());
        
        int duration = params.has("duration") ? params.get("duration").getAsInt() : 30;
        double amount = params.has("amount") ? params.get("amount").getAsDouble() : 1.0;
        // interval is read as seconds; setRegen converts it to milliseconds.
        long interval = params.has("interval") ? params.get("interval").getAsLong() : 2L;
        
        BlockPenalty penalty = blockPenalties.getOrDefault(actualBlockLocation, new BlockPenalty(duration));
        penalty.setRegen(amount, interval);
        blockPenalties.put(actualBlockLocation, penalty);
        // One task handles regeneration and the expiry of every block penalty, shields included.
        startHealthRegenTask();
        
        Map<String, String> replacements = Map.of(
                "{duration}", String.valueOf(duration),
                "{amount}", String.valueOf(amount),
                "{interval}", String.valueOf(interval)
        );
        broadcastPenaltyMessage("minigames.infiniteblock.penalty_health_regen", replacements);
        updatePenaltyScoreboard();
        
        return createSuccessResponse("Health regeneration penalty applied");
    }
    
    /**
     * reduction is a fraction, default 0.5, shown as a whole percent: 0.5 prints 50. Values of 1.0
     * or more block every hit; the pattern for smaller values is in onBlockBreak.
     */
    private JsonObject applyHealthShieldPenalty(JsonObject params) {
        Location blockLocation = getTargetBlock(params);
        if (blockLocation == null) {
            return createErrorResponse("No block found");
        }
        
        if (currentBlock == null) {
            return createErrorResponse("Block data not found");
        }
        
        // Use the current block's location rather than the targeted location
        Location actualBlockLocation = normalizeLocation(currentBlock.getLocation());
        
        int duration = params.has("duration") ? params.get("duration").getAsInt() : 30;
        double reduction = params.has("reduction") ? params.get("reduction").getAsDouble() : 0.5;
        
        BlockPenalty penalty = blockPenalties.getOrDefault(actualBlockLocation, new BlockPenalty(duration));
        penalty.setShield(reduction);
        blockPenalties.put(actualBlockLocation, penalty);
        // Started here too, because the regeneration task is what removes expired shields from the
        // map.
        startHealthRegenTask();
        
        Map<String, String> replacements = Map.of(
                "{duration}", String.valueOf(duration),
                "{reduction}", String.valueOf((int)(reduction * 100))
        );
        broadcastPenaltyMessage("minigames.infiniteblock.penalty_health_shield", replacements);
        updatePenaltyScoreboard();
        
        return createSuccessResponse("Health shield penalty applied");
    }
    
    /**
     * Raises max and current health by the same amount: 120 of 200 plus 50 gives 170 of 250. Max
     * grows first, so addHealth needs to raise it only when health was above max already.
     */
    private JsonObject applyHealthBoostPenalty(JsonObject params) {
        Location blockLocation = getTargetBlock(params);
        if (blockLocation == null) {
            return createErrorResponse("No block found");
        }
        
        if (currentBlock == null) {
            return createErrorResponse("Block data not found");
        }
        
        normalizeLocation(currentBlock.getLocation());
        
        int amount = params.has("amount") ? params.get("amount").getAsInt() : 50;
        
        // Increase max health by the same amount
        currentBlock.setMaxHealth(currentBlock.getMaxHealth() + amount);
        
        // Any positive result clears the destroyed flag and the hold below, so a block being held
        // at 0 comes back.
        currentBlock.addHealth(amount);
        
        // Reset hold timer if block was broken (because health increased above 0)
        if (currentBlock.getHealth() > 0) {
            currentBlock.resetHoldTimer();
            currentBlock.setDestroyed(false);
        }
        
        // Force hologram update (delete all old holograms first, then create new one)
        clearAllHolograms();
        updateHealthDisplay(currentBlock.getLocation(), currentBlock);
        
        Map<String, String> replacements = Map.of("{amount}", String.valueOf(amount));
        broadcastPenaltyMessage("minigames.infiniteblock.penalty_health_boost", replacements);
        
        return createSuccessResponse("Health boost penalty applied: +" + amount + " HP");
    }
    
    /**
     * Unknown mob names fall back to a zombie, though the broadcast shows the name as sent.
     * Spawned mobs are kept from despawning by distance and removed after duration seconds if
     * still present; mobs already gone are skipped.
     */
    private JsonObject applyMobSpawnPenalty(JsonObject params) {
        Location blockLocation = getTargetBlock(params);
        if (blockLocation == null) {
            return createErrorResponse("No block found");
        }
        String mobTypeStr = params.has("mob_type") ? params.get("mob_type").getAsString() : "ZOMBIE";
        int count = params.has("count") ? params.get("count").getAsInt() : 3;
        int duration = params.has("duration") ? params.get("duration").getAsInt() : 30;
        
        EntityType mobType;
        try {
            mobType = EntityType.valueOf(mobTypeStr.toUpperCase());
        } catch (IllegalArgumentException e) {
            mobType = EntityType.ZOMBIE;
        }
        
        List<Entity> spawnedMobs = new ArrayList<>();
        // Each mob lands up to 2.5 blocks off the target on x and z and one block up.
        for (int i = 0; i < count; i++) {
            Location spawnLoc = blockLocation.clone().add(
                (Math.random() - 0.5) * 5,
                1,
                (Math.random() - 0.5) * 5
            );
            Entity mob = spawnLoc.getWorld().spawnEntity(spawnLoc, mobType);
            if (mob instanceof LivingEntity) {
                ((LivingEntity) mob).setRemoveWhenFarAway(false);
            }
            spawnedMobs.add(mob);
        }
        
        new BukkitRunnable() {
            @Override
            public void run() {
                for (Entity mob : spawnedMobs) {
                    if (mob != null && mob.isValid()) {
                        mob.remove();
                    }
                }
            }
        }.runTaskLater(corePlugin, duration * 20L);
        
        Map<String, String> replacements = Map.of(
                "{mob_type}", mobTypeStr,
                "{count}", String.valueOf(count)
        );
        broadcastPenaltyMessage("minigames.infiniteblock.penalty_mob_spawn", replacements);
        
        return createSuccessResponse("Mob spawn penalty applied: " + count + "x " + mobTypeStr);
    }
    
    /**
     * Each call adds an independent penalty with its own removal task, and the effective
     * multiplier is the highest live one. Example: 2.0 for 30 seconds and 3.0 for 10 seconds give
     * 3.0 for 10 seconds, then 2.0 until the first ends.
     */
    private JsonObject applyTimePenalty(JsonObject params) {
        double multiplier = params.has("multiplier") ? params.get("multiplier").getAsDouble() : 2.0;
        int duration = params.has("duration") ? params.get("duration").getAsInt() : 30;
        
        UUID penaltyId = UUID.randomUUID();
        TimePenaltyData penaltyData = new TimePenaltyData(multiplier, duration);
        activeTimePenalties.put(penaltyId, penaltyData);
        
        // Update active multiplier
        updateTimeMultiplier();
        
        // Schedule removal after duration
        new BukkitRunnable() {
            @Override
            public void run() {
                // Removes this penalty by id after duration seconds and recomputes, so the
                // multiplier drops without waiting for another change.
                activeTimePenalties.remove(penaltyId);
                updateTimeMultiplier();
            }
        }.runTaskLater(corePlugin, duration * 20L);
        
        Map<String, String> replacements = Map.of(
                "{multiplier}", String.valueOf(multiplier),
                "{duration}", String.valueOf(duration)
        );
        broadcastPenaltyMessage("minigames.infiniteblock.penalty_time", replacements);
        updatePenaltyScoreboard();
        
        return createSuccessResponse("Time penalty applied: " + multiplier + "x speed for " + duration + " seconds");
    }
    
    /**
     * Starts from 1.0, so a multiplier below 1 never takes effect and time is never slowed.
     */
    private void updateTimeMultiplier() {
        // Remove expired penalties
        activeTimePenalties.entrySet().removeIf(entry -> entry.getValue().isExpired());
        
        // Use the highest multiplier among the active penalties
        double maxMultiplier = 1.0;
        for (TimePenaltyData penalty : activeTimePenalties.values()) {
            if (penalty.getMultiplier() > maxMultiplier) {
                maxMultiplier = penalty.getMultiplier();
            }
        }
        
        timeMultiplier = maxMultiplier;
        corePlugin.getLogger().info("[InfiniteBlock] Time multiplier updated to: " + timeMultiplier + " (active penalties: " + activeTimePenalties.size() + ")");
        
        // Update Scoreboard
        updatePenaltyScoreboard();
    }
    
    /**
     * Default is +10 seconds for 30 seconds. Penalties add up, and each has its own removal task.
     */
    private JsonObject applyHoldTimerPenalty(JsonObject params) {
        int additionalSeconds = params.has("additional_seconds") ? params.get("additional_seconds").getAsInt() : 10;
        int duration = params.has("duration") ? params.get("duration").getAsInt() : 30;
        
        UUID penaltyId = UUID.randomUUID();
        HoldTimerPenaltyData penaltyData = new HoldTimerPenaltyData(additionalSeconds, duration);
        activeHoldTimerPenalties.put(penaltyId, penaltyData);
        
        // Update active hold time
        updateHoldTimeRequired();
        
        // Schedule removal after duration
        new BukkitRunnable() {
            @Override
            public void run() {
                activeHoldTimerPenalties.remove(penaltyId);
                updateHoldTimeRequired();
            }
        }.runTaskLater(corePlugin, duration * 20L);
        
        Map<String, String> replacements = Map.of(
                "{additional_seconds}", String.valueOf(additionalSeconds),
                "{duration}", String.valueOf(duration)
        );
        broadcastPenaltyMessage("minigames.infiniteblock.penalty_hold_timer", replacements);
        updatePenaltyScoreboard();
        
        return createSuccessResponse("Hold timer penalty applied: +" + additionalSeconds + " seconds for " + duration + " seconds");
    }
    
    /**
     * Example: a base of 10 with penalties of +10 and +5 gives 25; when the +10 expires it drops
     * to 15.
     */
    private void updateHoldTimeRequired() {
        // Remove expired penalties
        activeHoldTimerPenalties.entrySet().removeIf(entry -> entry.getValue().isExpired());
        
        // Calculate total additional seconds from all active penalties
        int totalAdditional = 0;
        for (HoldTimerPenaltyData penalty : activeHoldTimerPenalties.values()) {
            totalAdditional += penalty.getAdditionalSeconds();
        }
        
        currentHoldTimeRequired = holdTimeRequired + totalAdditional;
        corePlugin.getLogger().info("[InfiniteBlock] Hold time required updated to: " + currentHoldTimeRequired + " (base: " + holdTimeRequired + ", additional: " + totalAdditional + ", active penalties: " + activeHoldTimerPenalties.size() + ")");
        
        // Update Scoreboard
        updatePenaltyScoreboard();
    }
    
    /**
     * Start a task to manage location change penalties and teleporting.
     */
    private void startLocationChangeTask() {
        // Runs once a second while any penalty is stored and stops itself when the map empties. An
        // expired penalty returns the block to the centre and rebuilds the arena. Otherwise, when
        // the interval has passed, the block moves to a random free cell on the platform, carrying
        // its block penalty and temporary type entries to the new key.
        if (locationChangeTask != null && !locationChangeTask.isCancelled()) {
            return; // Task already running
        }
        
        locationChangeTask = new BukkitRunnable() {
            @Override
            public void run() {
                if (locationChangePenalties.isEmpty()) {
                    cancel();
                    return;
                }
                
                Iterator<Map.Entry<Location, LocationChangePenalty>> it = locationChangePenalties.entrySet().iterator();
                boolean stateChanged = false;
                
                // Process all active location change penalties
                while (it.hasNext()) {
                    Map.Entry<Location, LocationChangePenalty> entry = it.next();
                    LocationChangePenalty penalty = entry.getValue();
                    Location originalLoc = penalty.getOriginalLocation();
                    
                    // Check if current block still exists
                    if (currentBlock == null) {
                        // Without a block, in the respawn gap or after a stop, the penalty is
                        // dropped.
                        it.remove();
                        stateChanged = true;
                        continue;
                    }
                    
                    // Get current block location (normalized)
                    Location currentBlockLoc = normalizeLocation(currentBlock.getLocation());
                    
                    // Check if penalty has expired
                    if (penalty.isExpired()) {
                        // Expired: move the block back to the center location and restore the platform
                        Location centerLocation = null;
                        // The block's home cell is one above the centre's block, the same cell
                        // createBlock uses.
                        if (gameCenter != null) {
                            // Use gameCenter, but ensure Y is one block above (Y+1)
                            centerLocation = new Location(gameCenter.getWorld(), 
                                gameCenter.getBlockX(), 
                                gameCenter.getBlockY() + 1, 
                                gameCenter.getBlockZ());
                        } else {
                            // Fallback to original location
                            centerLocation = normalizeLocation(originalLoc);
                        }
                        Location normalizedCenter = normalizeLocation(centerLocation);
                        
                        // Only teleport if block is not already at center
                        if (!currentBlockLoc.equals(normalizedCenter)) {
                            // The layer above the platform is cleared, then the old cell and label
                            // are removed before the block moves.
                            clearBlocksAbovePlatform();
                            currentBlockLoc.getBlock().setType(Material.AIR);
                            currentBlock.clearHologram();
                            
                            // Assigns the private field directly, because getLocation only returns
                            // copies.
                            currentBlock.location = normalizedCenter.clone();
                            normalizedCenter.getBlock().setType(currentBlock.getBlockType());
                            
                            // Move block penalty
                            BlockPenalty blockPenalty = blockPenalties.remove(currentBlockLoc);
                            if (blockPenalty != null) {
                                blockPenalties.put(normalizedCenter, blockPenalty);
                            }
                            
                            currentBlock.updateHologram(languageManager, config, currentHoldTimeRequired);
                            
                            // Visual effects for expired penalty
                            spawnParticles(currentBlockLoc, Particle.PORTAL, 30);
                            spawnParticles(normalizedCenter, Particle.PORTAL, 30);
                            playSound(normalizedCenter, Sound.ENTITY_ENDERMAN_TELEPORT, 1.0f, 1.0f);
                        }
                        // Runs after the block is back at the centre, so the clearing pass inside
                        // restorePlatform skips the block's new cell.
                        restorePlatform(); // Restore all platforms when penalty expires
                        
                        it.remove();
                        stateChanged = true;
                        continue;
                    }
                    
                    // Check if it's time to teleport
                    if (penalty.shouldTeleport()) {
                        // Clearing the layer first means stray blocks there do not rule out cells,
                        // since a pick must land on air.
                        clearBlocksAbovePlatform();
                        // Get new random location on the same platform
                        Location newLoc = getRandomPlatformLocation(originalLoc);
                        if (newLoc != null) {
                            // The pick equals the current cell only when all ten tries failed and
                            // the fallback centre cell already holds the block; then only the
                            // timestamp advances.
                            Location normalizedNewLoc = normalizeLocation(newLoc);
                            
                            // Only teleport if the new location is different from current location
                            if (!normalizedNewLoc.equals(currentBlockLoc)) {
                                corePlugin.getLogger().info("[InfiniteBlock] Teleporting block from " + currentBlockLoc + " to " + normalizedNewLoc);
                                
                                // Remove old block
                                currentBlockLoc.getBlock().setType(Material.AIR);
                                currentBlock.clearHologram();
                                
                                // Update block location
                                currentBlock.location = normalizedNewLoc.clone();
                                normalizedNewLoc.getBlock().setType(currentBlock.getBlockType());
                                
                                // Update map entry (remove old key, add with new key)
                                it.remove(); // Remove entry with old location
                                // The timestamp moves before the re-add, so the entry counts from
                                // this jump.
                                penalty.updateLastTeleport(); // Update timestamp
                                // ConcurrentHashMap iterators are weakly consistent, so removing
                                // through the iterator and putting the new key during the loop
                                // does not throw. If the loop reaches the re-added entry this run,
                                // its fresh timestamp prevents a second jump.
                                locationChangePenalties.put(normalizedNewLoc, penalty); // Re-add with new location
                                stateChanged = true;
                                
                                // Move block penalty if exists
                                BlockPenalty blockPenalty = blockPenalties.remove(currentBlockLoc);
                                if (blockPenalty != null) {
                                    blockPenalties.put(normalizedNewLoc, blockPenalty);
                                }
                                
                                // Move block type change if exists
                                BlockTypeChange blockTypeChange = temporaryBlockChanges.remove(currentBlockLoc);
                                // The temporary type entry follows the block, so its revert still
                                // finds the right key.
                                if (blockTypeChange != null) {
                                    blockTypeChange.setLocation(normalizedNewLoc.clone());
                                    temporaryBlockChanges.put(normalizedNewLoc, blockTypeChange);
                                }
                                
                                currentBlock.updateHologram(languageManager, config, currentHoldTimeRequired);
                                
                                // Visual effects for teleport
                                spawnParticles(currentBlockLoc, Particle.PORTAL, 30);
                                spawnParticles(normalizedNewLoc, Particle.PORTAL, 30);
                                playSound(normalizedNewLoc, Sound.ENTITY_ENDERMAN_TELEPORT, 1.0f, 1.0f);
                                
                                corePlugin.getLogger().info("[InfiniteBlock] Block teleported successfully. New location: " + normalizedNewLoc + ", next teleport in " + (penalty.getInterval() / 1000) + "s");
                                
                                stateChanged = true;
                            } else {
                                // Same location (no available alternative), just update timestamp
                                penalty.updateLastTeleport();
                            }
                        } else {
                            // getRandomPlatformLocation returns null only when no platform or
                            // centre exists.
                            corePlugin.getLogger().warning("[InfiniteBlock] Could not find random platform location for teleport");
                        }
                    }
                }
                
                // Update scoreboard if state changed
                if (stateChanged) {
                    updatePenaltyScoreboard();
                }
            }
        }.runTaskTimer(corePlugin, 0L, 20L); // Check every second
    }

    /**
     * Starts the task that periodically checks if any blocks should regenerate health.
     * Runs every 20 ticks (1 second) to check penalty expiry and regeneration.
     */
    private void startHealthRegenTask() {
        // Only one regeneration task runs; a running task sees new penalties on its next pass.
        if (healthRegenTask != null && !healthRegenTask.isCancelled()) return;

        // Run every 20 ticks (1 second) to check if any blocks need health regeneration
        healthRegenTask = new BukkitRunnable() {
            @Override
            public void run() {
                // The task stops itself once no block penalties remain.
                if (blockPenalties.isEmpty()) {
                    // No penalties to check, cancel task
                    cancel();
                    return;
                }

                // Process each location with penalties
                Iterator<Map.Entry<Location, BlockPenalty>> it = blockPenalties.entrySet().iterator();
                boolean stateChanged = false;
                while (it.hasNext()) {
                    Map.Entry<Location, BlockPenalty> entry = it.next();
                    BlockPenalty penalty = entry.getValue();

                    // Remove expired penalties
                    if (penalty.isExpired()) {
                        // Expired shields are removed here as well, which ends them on the
                        // sidebar.
                        it.remove();
                        stateChanged = true;
                        continue;
                    }

                    // Check if block should regenerate health
                    if (penalty.shouldRegen() && currentBlock != null &&
                            currentBlock.getHealth() < currentBlock.getMaxHealth()) {
                        // Regenerate health (applies to current block)
                        int regenAmount = (int) penalty.getRegenAmount();
                        currentBlock.addHealth(regenAmount);
                        penalty.updateLastRegen();

                        // If block has health again, reset its destroyed state
                        if (currentBlock.getHealth() > 0) {
                            // A heal at 0 health revives the block and stops its hold.
                            currentBlock.resetHoldTimer();
                            currentBlock.setDestroyed(false);
                        }

                        // Update hologram with new health value: clear old holograms first, then create new one
                        clearAllHolograms();
                        updateHealthDisplay(currentBlock.getLocation(), currentBlock);

                        // Spawn healing hearts particles at block location
                        Location blockLoc = currentBlock.getLocation();
                        if (blockLoc != null) {
                            spawnParticles(blockLoc, Particle.HEART, 5);
                        }
                    }
                }
                if (stateChanged) {
                    updatePenaltyScoreboard();
                }
            }
        }.runTaskTimer(corePlugin, 0L, 20L); // Run every 20 ticks (1 second)
    }

    /**
     * Starts the task that checks and applies/removes player penalties.
     * Runs every 10 ticks (0.5 seconds) to update penalty effects.
     */
    private void startPenaltyTask() {
        // Only one penalty task runs; it polls every 10 ticks and stops itself when no player
        // penalties remain.
        if (penaltyTask != null && !penaltyTask.isCancelled()) return;

        // Run every 10 ticks (0.5 seconds) for smooth penalty updates
        penaltyTask = new BukkitRunnable() {
            @Override
            public void run() {
                if (playerPenalties.isEmpty()) {
                    // No penalties to check, cancel task
                    cancel();
                    return;
                }

                // Process each player with penalties
                Iterator<Map.Entry<UUID, PlayerPenalty>> it = playerPenalties.entrySet().iterator();
                boolean stateChanged = false;
                while (it.hasNext()) {
                    Map.Entry<UUID, PlayerPenalty> entry = it.next();
                    UUID playerId = entry.getKey();
                    PlayerPenalty penalty = entry.getValue();

                    // Remove expired penalties
                    if (penalty.isExpired()) {
                        it.remove();
                        stateChanged = true;
                        continue;
                    }

                    // Get online player
                    Player player = corePlugin.getServer().getPlayer(playerId);
                    // A penalty of an offline player is dropped rather than kept for a rejoin.
                    if (player == null || !player.isOnline()) {
                        // Player offline, remove penalty
                        it.remove();
                        stateChanged = true;
                        continue;
                    }

                    // For blindness and slow_breaking, reapply effects each run to maintain them
                    if (penalty.getType() == PenaltyType.KNOCKBACK) {
                        // Push the player away from the block center
                        Location blockLocation = getTargetBlock(new JsonObject());
                        if (blockLocation != null) {
                            Location playerLoc = player.getLocation();
                            Location blockLoc = blockLocation.clone().add(0.5, 0.5, 0.5);
                            Vector direction = playerLoc.toVector().subtract(blockLoc.toVector()).normalize();
                            player.setVelocity(direction.multiply(penalty.getValue() * 0.3));
                        }
                    }

                    // Apply blindness effect if penalty is blindness type
                    if (penalty.getType() == PenaltyType.BLINDNESS) {
                        int level = (int) penalty.getValue();
                        // Remaining milliseconds divided by 50 gives ticks: 4000 ms left is 80
                        // ticks. Reapplying sets the effect to end with the penalty.
                        int remainingTicks = (int) ((penalty.getExpiryTime() - System.currentTimeMillis()) / 50);
                        if (remainingTicks > 0) {
                            player.addPotionEffect(new PotionEffect(PotionEffectType.BLINDNESS,
                                    remainingTicks, level - 1, true, false));
                        }
                    }

                    // Apply slow breaking effect (mining fatigue) if penalty is slow_breaking type
                    if (penalty.getType() == PenaltyType.SLOW_BREAKING) {
                        PotionEffectType effectType = getMiningFatigueEffectType();
                        int level = (int) penalty.getValue();
                        // Same tick arithmetic as blindness; level 3 reapplies mining fatigue at
                        // amplifier 2.
                        int remainingTicks = (int) ((penalty.getExpiryTime() - System.currentTimeMillis()) / 50);
                        if (remainingTicks > 0) {
                            // Apply mining fatigue effect to player (higher level = slower breaking)
                            player.addPotionEffect(new PotionEffect(effectType,
                                    remainingTicks, level - 1, true, false));
                        }
                    }
                }
                if (stateChanged) {
                    updatePenaltyScoreboard();
                }
            }
        }.runTaskTimer(corePlugin, 0L, 10L); // Run every 10 ticks (0.5 seconds)
    }

    /**
     * Gets a random air block location on top of the platform for spawning new blocks.
     * 
     * @param center Center location (top of platform)
     * @return Random air block location above platform, the location above the center if none found,
     *         or null if there is no platform
     */
    private Location getRandomPlatformLocation(Location center) {
        if (platformBlocks.isEmpty() || gameCenter == null)
            return null;

        // Build platform boundary from platform blocks
        int minX = Integer.MAX_VALUE, maxX = Integer.MIN_VALUE;
        int minZ = Integer.MAX_VALUE, maxZ = Integer.MIN_VALUE;
        // Bounds come from every tracked position, pillars included, so the box reaches one block
        // past the 9x9 square on each side. A pick is accepted only if its column's platform-Y
        // cell is tracked and the cell above is air.
        int platformY = gameCenter.getBlockY();

        // Find platform boundaries (using coordinates, not Location objects)
        for (Location loc : platformBlocks) {
            minX = Math.min(minX, loc.getBlockX());
            maxX = Math.max(maxX, loc.getBlockX());
            minZ = Math.min(minZ, loc.getBlockZ());
            maxZ = Math.max(maxZ, loc.getBlockZ());
        }

        // Try multiple random locations within platform
        for (int i = 0; i < 10; i++) {
            // Up to ten tries; x and z are uniform over the box, 11 by 11 cells for the default
            // arena.
            int x = minX + (int) (Math.random() * (maxX - minX + 1));
            int z = minZ + (int) (Math.random() * (maxZ - minZ + 1));

            // Candidates sit one block above the top layer, where the game block lives.
            Location testLoc = new Location(gameCenter.getWorld(), x, platformY + 1, z);

            // Check if this location is on the platform and is air
            if (testLoc.getBlock().getType() == Material.AIR &&
                    platformBlocks.contains(new Location(gameCenter.getWorld(), x, platformY, z))) {
                return testLoc;
            }
        }

        // Fallback: use center location
        return gameCenter.clone().add(0, 1, 0);
    }

    /**
     * Clears the layer directly above the platform, skipping sea lantern and corner pillar positions,
     * platform materials and the current block.
     */
    private void clearBlocksAbovePlatform() {
        // Needs a centre and a tracked platform; otherwise there is nothing to bound the clearing.
        if (gameCenter == null || platformBlocks.isEmpty())
            return;

        int minX = Integer.MAX_VALUE, maxX = Integer.MIN_VALUE;
        int minZ = Integer.MAX_VALUE, maxZ = Integer.MIN_VALUE;
        int platformY = gameCenter.getBlockY();
        int platformSize = 9;
        int halfSize = platformSize / 2;

        // Build platform boundary
        java.util.Set<String> platformCoords = new java.util.HashSet<>();
        for (Location loc : platformBlocks) {
            // Only positions at the top-layer Y count. The pillars' gold blocks also sit at that
            // Y, which widens the bounds to the pillar columns.
            if (loc.getBlockY() == platformY) {
                int x = loc.getBlockX();
                int z = loc.getBlockZ();
                minX = Math.min(minX, x);
                maxX = Math.max(maxX, x);
                minZ = Math.min(minZ, z);
                maxZ = Math.max(maxZ, z);
                platformCoords.add(x + "," + z);
            }
        }

        // Sea lantern positions - do not clear
        java.util.Set<String> excludedPositions = new java.util.HashSet<>();
        // Lantern cells stay, so the four sea lanterns survive clearing.
        excludedPositions.add((gameCenter.getBlockX() + (-halfSize + 1)) + "," + gameCenter.getBlockZ());
        excludedPositions.add((gameCenter.getBlockX() + (halfSize - 1)) + "," + gameCenter.getBlockZ());
        excludedPositions.add(gameCenter.getBlockX() + "," + (gameCenter.getBlockZ() + (-halfSize + 1)));
        excludedPositions.add(gameCenter.getBlockX() + "," + (gameCenter.getBlockZ() + (halfSize - 1)));

        // Corner pillar positions - do not clear
        excludedPositions.add((gameCenter.getBlockX() + (-halfSize - 1)) + "," + (gameCenter.getBlockZ() + (-halfSize - 1)));
        // Pillar columns stay too; their emerald caps are on the cleared layer.
        excludedPositions.add((gameCenter.getBlockX() + (halfSize + 1)) + "," + (gameCenter.getBlockZ() + (-halfSize - 1)));
        excludedPositions.add((gameCenter.getBlockX() + (-halfSize - 1)) + "," + (gameCenter.getBlockZ() + (halfSize + 1)));
        excludedPositions.add((gameCenter.getBlockX() + (halfSize + 1)) + "," + (gameCenter.getBlockZ() + (halfSize + 1)));

        // Clear 1 layer above platform
        int clearY = platformY + 1;
        Location currentBlockLoc = null;
        if (currentBlock != null) {
            currentBlockLoc = normalizeLocation(currentBlock.getLocation());
        }

        // ARENA BOUNDARY: Skip materials we don't want to overwrite (bedrock, deepslate bricks, etc.)
        java.util.Set<Material> platformMaterials = java.util.Set.of(
            Material.BEDROCK,
            Material.DEEPSLATE_BRICKS,
            Material.POLISHED_BLACKSTONE_BRICKS,
            Material.POLISHED_BLACKSTONE,
            Material.GOLD_BLOCK,
            Material.EMERALD_BLOCK,
            Material.SEA_LANTERN
        );

        // Walks the bounding box but touches only columns that have a tracked top-layer position.
        for (int x = minX; x <= maxX; x++) {
            for (int z = minZ; z <= maxZ; z++) {
                if (platformCoords.contains(x + "," + z)) {
                    String coordKey = x + "," + z;
                    if (excludedPositions.contains(coordKey)) continue;

                    Location clearLoc = new Location(gameCenter.getWorld(), x, clearY, z);
                    if (clearLoc.getBlockY() != clearY) continue;

                    Block blockToClear = clearLoc.getBlock();
                    // ARENA BOUNDARY: Skip platform materials
                    if (platformMaterials.contains(blockToClear.getType())) continue;

                    // Skip current block
                    if (currentBlockLoc != null && clearLoc.getBlockX() == currentBlockLoc.getBlockX() &&
                            clearLoc.getBlockY() == currentBlockLoc.getBlockY() &&
                            clearLoc.getBlockZ() == currentBlockLoc.getBlockZ()) continue;

                    // Anything else on that layer becomes air, including blocks the player placed.
                    blockToClear.setType(Material.AIR);
                }
            }
        }
    }

    /**
     * Restores the platform foundation, top layer, corner pillars and sea lanterns,
     * and clears the layer above the platform.
     */
    private void restorePlatform() {
        // Needs a centre and a tracked platform. Unlike stopGame, it does not restore originals;
        // it rebuilds the arena as createPlatform made it.
        if (gameCenter == null || platformBlocks.isEmpty())
            return;

        int platformSize = 9;
        int halfSize = platformSize / 2;

        // Always restore bedrock, deepslate bricks, and polished blackstone bricks
        Material[] layerMaterials = { Material.BEDROCK, Material.DEEPSLATE_BRICKS, Material.POLISHED_BLACKSTONE_BRICKS };
        // Layers are force-set from Y-2 to Y, whatever they currently hold.
        for (int layer = 0; layer < layerMaterials.length; layer++) {
            Material mat = layerMaterials[layer];
            int y = gameCenter.getBlockY() - (layerMaterials.length - 1 - layer);
            for (int x = -halfSize; x <= halfSize; x++) {
                for (int z = -halfSize; z <= halfSize; z++) {
                    Location loc = new Location(gameCenter.getWorld(),
                            gameCenter.getBlockX() + x, y, gameCenter.getBlockZ() + z);
                    Block block = loc.getBlock();
                    // Always restore (force set, not just if AIR or replaceable)
                    block.setType(mat);
                }
            }
        }

        // Restore top layer with patterns
        // Gold blocks in border, emerald at corners, rest is polished blackstone bricks
        int topY = gameCenter.getBlockY();
        Material borderMat = Material.GOLD_BLOCK; // Gold blocks around border
        Material cornerMat = Material.EMERALD_BLOCK; // Emerald at corners
        Material centerMat = Material.POLISHED_BLACKSTONE_BRICKS; // Main surface (floor)
        // Repaints the same gold, emerald and polished blackstone pattern that createPlatform
        // uses.
        for (int x = -halfSize; x <= halfSize; x++) {
            for (int z = -halfSize; z <= halfSize; z++) {
                Location loc = new Location(gameCenter.getWorld(),
                        gameCenter.getBlockX() + x, topY, gameCenter.getBlockZ() + z);
                Material mat = centerMat; // Default: polished blackstone bricks

                int absX = Math.abs(x);
                int absZ = Math.abs(z);

                // Gold blocks at edge, emerald at corners
                if (absX == halfSize || absZ == halfSize) {
                    if (absX == halfSize && absZ == halfSize) {
                        mat = cornerMat; // Emerald at corners
                    } else {
                        mat = borderMat; // Gold blocks around edge
                    }
                } else if (absX == halfSize - 1 || absZ == halfSize - 1) {
                    // Polished blackstone ring just inside the border
                    mat = Material.POLISHED_BLACKSTONE;
                }

                // Always restore (force set, not just if AIR or replaceable)
                Block block = loc.getBlock();
                block.setType(mat);
            }
        }

        // Restore corner pillars
        for (int i = 0; i < 4; i++) {
            // Pillars are rebuilt at the four corner offsets of plus or minus 5, from Y-3 to Y+1.
            int x = (i % 2 == 0) ? -halfSize - 1 : halfSize + 1;
            int z = (i < 2) ? -halfSize - 1 : halfSize + 1;
            Location pillarBase = new Location(gameCenter.getWorld(),
                    gameCenter.getBlockX() + x, gameCenter.getBlockY() - layerMaterials.length,
                    gameCenter.getBlockZ() + z);
            Material[] pillarMats = { Material.BEDROCK, Material.DEEPSLATE_BRICKS,
                    Material.POLISHED_BLACKSTONE_BRICKS, Material.GOLD_BLOCK, Material.EMERALD_BLOCK };
            for (int y = 0; y < pillarMats.length; y++) {
                Location loc = pillarBase.clone().add(0, y, 0);
                Block block = loc.getBlock();
                // Always restore (force set, not just if AIR or replaceable)
                block.setType(pillarMats[y]);
            }
        }

        // Clear all blocks directly above the platform
        if (gameCenter != null) {
            // Clears the fixed 9x9 footprint one block above the top layer, skipping lantern cells
            // and the block's cell; pillar caps lie outside the footprint.
            int clearY = topY + 1; // Layer directly above platform
            // Calculate platform boundaries
            int minX = gameCenter.getBlockX() - halfSize;
            int maxX = gameCenter.getBlockX() + halfSize;
            int minZ = gameCenter.getBlockZ() - halfSize;
            int maxZ = gameCenter.getBlockZ() + halfSize;

            // Sea lantern positions (do not clear)
            java.util.Set<String> seaLanternPositions = new java.util.HashSet<>();
            seaLanternPositions.add((gameCenter.getBlockX() + (-halfSize + 1)) + "," + gameCenter.getBlockZ());
            seaLanternPositions.add((gameCenter.getBlockX() + (halfSize - 1)) + "," + gameCenter.getBlockZ());
            seaLanternPositions.add(gameCenter.getBlockX() + "," + (gameCenter.getBlockZ() + (-halfSize + 1)));
            seaLanternPositions.add(gameCenter.getBlockX() + "," + (gameCenter.getBlockZ() + (halfSize - 1)));

            // Get current block location if exists (do not clear)
            Location currentBlockLoc = null;
            if (currentBlock != null) {
                currentBlockLoc = normalizeLocation(currentBlock.getLocation());
            }

            // Clear blocks in one pass
            for (int x = minX; x <= maxX; x++) {
                for (int z = minZ; z <= maxZ; z++) {
                    String coordKey = x + "," + z;

                    // Skip sea lantern positions
                    if (seaLanternPositions.contains(coordKey)) {
                        continue;
                    }

                    Location clearLoc = new Location(gameCenter.getWorld(), x, clearY, z);

                    // Skip current block location to avoid removing active block
                    if (currentBlockLoc != null &&
                            clearLoc.getBlockX() == currentBlockLoc.getBlockX() &&
                            clearLoc.getBlockY() == currentBlockLoc.getBlockY() &&
                            clearLoc.getBlockZ() == currentBlockLoc.getBlockZ()) {
                        continue; // Skip current block
                    }

                    Block block = clearLoc.getBlock();
                    block.setType(Material.AIR);
                }
            }
        }

        // Restore sea lanterns
        int[][] lanternPositions = { { -halfSize + 1, 0 }, { halfSize - 1, 0 }, { 0, -halfSize + 1 },
                { 0, halfSize - 1 } };
        // Lanterns are placed last, so they stand even if something else held those cells.
        for (int[] pos : lanternPositions) {
            Location lanternLoc = new Location(gameCenter.getWorld(),
                    gameCenter.getBlockX() + pos[0], topY + 1, gameCenter.getBlockZ() + pos[1]);
            Block block = lanternLoc.getBlock();
            // Always restore SEA_LANTERN
            block.setType(Material.SEA_LANTERN);
        }
    }
}
