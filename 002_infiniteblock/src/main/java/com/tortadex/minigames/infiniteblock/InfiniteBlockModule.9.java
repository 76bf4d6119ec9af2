package com.tortadex.minigames.infiniteblock;

import com.tortadex.webhook.MinecraftWebhookPlugin;
import com.tortadex.webhook.core.LanguageManager;
import com.tortadex.webhook.core.MinigameModule;
import com.google.gson.JsonObject;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.Listener;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.scheduler.BukkitTask;
import org.bukkit.util.Vector;

/**
 * Infinite block minigame: handlers that apply penalties to the current block or the active player,
 * helpers that keep the time and hold timer penalties up to date, and the task that moves the block
 * between platform locations.
 */
public class InfiniteBlockModule implements MinigameModule, Listener {
    
    private MinecraftWebhookPlugin corePlugin;
    private LanguageManager languageManager;
    private FileConfiguration config;
    
    private static class BlockTypeChange {
        private Location location;
        private Material blockType;
        private int duration;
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
        
        public Location getLocation() {
            return location;
        }
        
        public Material getBlockType() {
            return blockType;
        }
        
        public String getSender() {
            return sender;
        }
        
        public void setLocation(Location location) {
            this.location = location;
        }
    }
    
    private static class PlayerPenalty {
        private long expiryTime;
        private PenaltyType type;
        private double value;
        
        public PlayerPenalty(long duration, PenaltyType type, double value) {
            this.expiryTime = System.currentTimeMillis() + (duration * 1000L);
            this.type = type;
            this.value = value;
        }
        
        public boolean isExpired() {
            return System.currentTimeMillis() >= expiryTime;
        }
        
        public PenaltyType getType() {
            return type;
        }
        
        public double getValue() {
            return value;
        }
        
        public long getExpiryTime() {
            return expiryTime;
        }
        
        public long getRemainingSeconds() {
            long remaining = (expiryTime - System.currentTimeMillis()) / 1000L;
            return Math.max(0, remaining);
        }
    }
    
    // Time penalty data (stores both multiplier and expiry time)
    private static class TimePenaltyData {
        private final double multiplier;
        private final long expiryTime;
        
        public TimePenaltyData(double multiplier, int durationSeconds) {
            this.multiplier = multiplier;
            this.expiryTime = System.currentTimeMillis() + (durationSeconds * 1000L);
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
    
    // Hold timer penalty data (stores additional seconds and expiry time)
    private static class HoldTimerPenaltyData {
        private final int additionalSeconds;
        private final long expiryTime;
        
        public HoldTimerPenaltyData(int additionalSeconds, int durationSeconds) {
            this.additionalSeconds = additionalSeconds;
            this.expiryTime = System.currentTimeMillis() + (durationSeconds * 1000L);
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
    
    private enum PenaltyType {
        BLINDNESS,
        SLOW_BREAKING,
        KNOCKBACK
    }
    
    // Game state
    private BlockData currentBlock = null;
    private final Map<Location, BlockTypeChange> temporaryBlockChanges = new ConcurrentHashMap<>();
    private final Map<Location, LocationChangePenalty> locationChangePenalties = new ConcurrentHashMap<>(); // Active location change penalties
    private final Map<UUID, PlayerPenalty> playerPenalties = new ConcurrentHashMap<>();
    private final Map<Location, BlockPenalty> blockPenalties = new ConcurrentHashMap<>(); // Block-level penalties
    private BukkitTask locationChangeTask; // Task to handle location change teleports
    
    // Penalty system data
    private int currentHoldTimeRequired = 10; // Active hold time requirement for win condition
    private double timeMultiplier = 1.0; // Active time penalty multiplier (used for penalties)
    private final Map<UUID, TimePenaltyData> activeTimePenalties = new ConcurrentHashMap<>();
    private final Map<UUID, HoldTimerPenaltyData> activeHoldTimerPenalties = new ConcurrentHashMap<>();
    
    // Configuration
    private int holdTimeRequired = 10;
    private Player activePlayer;
    private Location gameCenter;
    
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
        long interval = params.has("interval") ? params.get("interval").getAsLong() : 2L;
        
        BlockPenalty penalty = blockPenalties.getOrDefault(actualBlockLocation, new BlockPenalty(duration));
        penalty.setRegen(amount, interval);
        blockPenalties.put(actualBlockLocation, penalty);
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
        startHealthRegenTask();
        
        Map<String, String> replacements = Map.of(
                "{duration}", String.valueOf(duration),
                "{reduction}", String.valueOf((int)(reduction * 100))
        );
        broadcastPenaltyMessage("minigames.infiniteblock.penalty_health_shield", replacements);
        updatePenaltyScoreboard();
        
        return createSuccessResponse("Health shield penalty applied");
    }
    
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
        
        currentBlock.addHealth(amount);
        
        // Increase max health by the same amount
        currentBlock.setMaxHealth(currentBlock.getMaxHealth() + amount);
        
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
                            clearBlocksAbovePlatform();
                            currentBlockLoc.getBlock().setType(Material.AIR);
                            currentBlock.clearHologram();
                            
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
                        restorePlatform(); // Restore all platforms when penalty expires
                        
                        it.remove();
                        stateChanged = true;
                        continue;
                    }
                    
                    // Check if it's time to teleport
                    if (penalty.shouldTeleport()) {
                        clearBlocksAbovePlatform();
                        // Get new random location on the same platform
                        Location newLoc = getRandomPlatformLocation(originalLoc);
                        if (newLoc != null) {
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
                                penalty.updateLastTeleport(); // Update timestamp
                                locationChangePenalties.put(normalizedNewLoc, penalty); // Re-add with new location
                                stateChanged = true;
                                
                                // Move block penalty if exists
                                BlockPenalty blockPenalty = blockPenalties.remove(currentBlockLoc);
                                if (blockPenalty != null) {
                                    blockPenalties.put(normalizedNewLoc, blockPenalty);
                                }
                                
                                // Move block type change if exists
                                BlockTypeChange blockTypeChange = temporaryBlockChanges.remove(currentBlockLoc);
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

}
