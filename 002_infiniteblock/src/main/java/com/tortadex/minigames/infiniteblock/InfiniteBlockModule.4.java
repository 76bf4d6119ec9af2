package com.tortadex.minigames.infiniteblock;

import com.tortadex.webhook.MinecraftWebhookPlugin;
import com.tortadex.webhook.core.LanguageManager;
import com.tortadex.webhook.core.MinigameModule;
import com.google.gson.JsonObject;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.md_5.bungee.api.ChatColor;
import org.bukkit.Effect;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.block.Block;
import org.bukkit.boss.BossBar;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.scheduler.BukkitTask;
import org.bukkit.scoreboard.Scoreboard;

/**
 * Infinite Block minigame module
 * 
 * A block that infinitely regenerates when destroyed with custom health.
 * Players must destroy the block by managing its health rather than breaking it.
 */
public class InfiniteBlockModule implements MinigameModule, Listener {
    
    private MinecraftWebhookPlugin corePlugin;
    private LanguageManager languageManager;
    
    private BlockData currentBlock = null;
    private final Map<UUID, PlayerStats> playerStats = new ConcurrentHashMap<>();
    private final Map<String, TeamData> teams = new ConcurrentHashMap<>();
    private BossModeData bossModeData = null;
    private final Map<UUID, PowerUpData> activePowerUps = new ConcurrentHashMap<>();
    private final Map<UUID, ComboData> comboData = new ConcurrentHashMap<>();
    private BukkitTask bossPhaseTask;
    private final Map<Location, BlockPenalty> blockPenalties = new ConcurrentHashMap<>();
    private Player activePlayer;
    private boolean gameActive = false;
    private long gameStartTime = 0;
    private int wins = 0;
    private BukkitTask actionBarTask;
    private BossBar healthBossBar;
    private Scoreboard gameScoreboard;
    
    // Per-player damage stats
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
    
    // Team data
    private static class TeamData {
        private String name;
        private Set<String> members = new HashSet<>();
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
    
    // Power-up data
    private static class PowerUpData {
        private PowerUpType type;
        private int duration;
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
    
    // Combo tracking
    private static class ComboData {
        private int combo = 0;
        private long lastHit = System.currentTimeMillis();
        
        public void addHit() {
            long now = System.currentTimeMillis();
            if (now - lastHit > 3000) { // 3 second combo window
                combo = 1;
            } else {
                combo++;
            }
            lastHit = now;
        }
        
        public void decay() {
            long now = System.currentTimeMillis();
            if (now - lastHit > 3000) {
                combo = Math.max(0, combo - 1);
            }
        }
        
        public int getCombo() { return combo; }
    }
    
    // Boss mode data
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
    
    private JsonObject setHealth(JsonObject params) {
        if (!params.has("health") && !params.has("amount")) {
            return createErrorResponse("Missing health parameter");
        }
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
        UUID blockId = UUID.randomUUID();
        InfiniteBlockModule.PowerUpData powerUp = new InfiniteBlockModule.PowerUpData(powerUpType, duration, location);
        activePowerUps.put(blockId, powerUp);
        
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
        Player player = event.getPlayer();
        if (!gameActive || activePlayer == null || !player.getUniqueId().equals(activePlayer.getUniqueId())) {
            return;
        }
        // Setup with delay to ensure player is fully loaded
        corePlugin.getServer().getScheduler().runTaskLater(corePlugin, () -> {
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
            updatePenaltyScoreboard();
        }, 20L); // 1 second delay
    }
    
    @EventHandler(priority = EventPriority.HIGHEST)
    public void onBlockBreak(BlockBreakEvent event) {
        // CRITICAL: Always check if this is the game block first
        // Only manage blocks while game is active
        if (!gameActive || currentBlock == null) {
            // While the game is active without a block, no block may be broken
            if (gameActive) {
                event.setCancelled(true);
            }
            return;
        }
        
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
        event.setDropItems(false);
        event.setExpToDrop(0);
        // Double-check game is still active
        if (!gameActive) return;
        
        // Ensure block is visible and correct material
        block.setType(currentBlock.getBlockType(), false);
        
        // Already destroyed: nothing more to do
        if (currentBlock.isDestroyed()) {
            return;
        }
        
        // Health already depleted: only start the hold timer
        if (currentBlock.getHealth() <= 0) {
            if (currentBlock.getHoldStartTime() == -1) {
                currentBlock.startHoldTimer();
            }
            return;
        }
        
        // Block is alive, clear any destroyed state
        if (currentBlock.getHealth() > 0) {
            currentBlock.setDestroyed(false);
        }
        
        Player player = event.getPlayer();
        UUID playerId = player.getUniqueId();
        
        // Deal damage (1 hit = 1 health by default)
        int baseDamage = 1;
        
        // Apply block penalty shield if exists
        int damage = baseDamage;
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
                if ((hitNumber % Math.round(hitInterval)) == 1) {
                    damage = 0; // Don't deal damage this hit (it's the non-damage hit)
                } else {
                    damage = 1; // Deal damage this hit (it's the damage hit)
                }
            }
        }
        currentBlock.removeHealth(damage);
        int healthAfter = currentBlock.getHealth();
        
        // Update player stats and combo while the block is alive, otherwise start holding
        if (healthAfter > 0) {
            InfiniteBlockModule.PlayerStats stats = playerStats.getOrDefault(playerId, new PlayerStats(player.getName()));
            stats.addDamage(baseDamage);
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
        if (blockType != Material.AIR && blockType.isBlock()) {
            // Play hit sound based on block type
            Sound hitSound = getBlockHitSound(blockType);
            playSound(blockLocation, hitSound, 1.0f, 1.0f);
            // Spawn hit particles
            spawnParticles(blockLocation, getHitParticle(), 5);
        }
    }
    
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
        result.addProperty("members", team.getMembers().size());
        result.addProperty("totalDamage", team.getTotalDamage());
        return result;
    }
    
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
                int healthPerPhase = bossModeData.getTotalHealth() / bossModeData.getPhases();
                int phaseThreshold = (bossModeData.getPhases() - currentPhase) * healthPerPhase;
                // Check if block health dropped below phase threshold
                if (blockData.getHealth() <= phaseThreshold && currentPhase < bossModeData.getPhases()) {
                    bossModeData.nextPhase();
                    triggerBossPhase(bossModeData.getLocation(), currentPhase);
                }
            }
        }.runTaskTimer(corePlugin, 0L, 20L);
    }
    
}
