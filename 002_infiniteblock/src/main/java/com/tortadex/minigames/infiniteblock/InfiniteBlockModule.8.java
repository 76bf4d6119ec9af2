package com.tortadex.minigames.infiniteblock;

import com.tortadex.webhook.MinecraftWebhookPlugin;
import com.tortadex.webhook.core.LanguageManager;
import com.tortadex.webhook.core.MinigameModule;
import com.google.gson.JsonObject;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.md_5.bungee.api.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.block.Block;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.event.Listener;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

public class InfiniteBlockModule implements MinigameModule, Listener {
    private MinecraftWebhookPlugin corePlugin;
    private BlockData currentBlock = null;
    private final Map<Location, LocationChangePenalty> locationChangePenalties = new ConcurrentHashMap<>();
    private final Map<UUID, PlayerPenalty> playerPenalties = new ConcurrentHashMap<>();
    private int holdTimeRequired = 10;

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

    private JsonObject createSuccessResponse(String message) {
        JsonObject result = new JsonObject();
        result.addProperty("success", true);
        result.addProperty("message", message);
        return result;
    }

    private JsonObject createErrorResponse(String message) {
        JsonObject result = new JsonObject();
        result.addProperty("success", false);
        result.addProperty("message", message);
        return result;
    }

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
            this.maxHealth = health;
            this.blockType = blockType;
            this.originalBlockType = blockType;
            this.createdAt = createdAt;
            this.holdStartTime = -1;
        }

        public Material getOriginalBlockType() { return originalBlockType; }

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
            health = Math.max(0, health - amount); 
        }

        public void setHealth(int health) {
            this.health = Math.max(0, health);
            if (this.health > 0 && holdStartTime != -1) {
                resetHoldTimer();
            }
        }

        public int getHealth() { return health; }
        public void setBlockType(Material blockType) { 
            this.blockType = blockType; 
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
            if (holdStartTime == -1) {
                holdStartTime = System.currentTimeMillis();
            }
        }

        public void resetHoldTimer() { holdStartTime = -1; }
        public long getHoldStartTime() { return holdStartTime; }

        public int getHoldTime() {
            if (holdStartTime == -1) return 0;
            long currentTime = System.currentTimeMillis();
            long elapsed = currentTime - holdStartTime;
            int seconds = (int)(elapsed / 1000);
            return Math.max(0, seconds);
        }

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
                
                if (health <= 0 && holdStartTime != -1) {
                    int holdTime = getHoldTime();
                    healthText += ChatColor.GREEN + " (" + holdTime + "/" + holdTimeRequired + "s)";
                }

                hologram.setCustomName(healthText);
                hologram.teleport(holoLoc);
            }
        }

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
            return location != null ? location.clone() : null; 
        }
        
        public boolean isDestroyed() { return destroyed; }
        public void setDestroyed(boolean destroyed) { this.destroyed = destroyed; }
    }

    private static class PlayerStats {
        private String playerName;
        private int totalDamage = 0;
        private int hits = 0;

        public PlayerStats(String playerName) {
            this.playerName = playerName;
        }

        public void addDamage(int damage) {
            totalDamage += damage;
        }

        public void addHits(int hits) {
            this.hits += hits;
        }

        public String getPlayerName() {
            return playerName;
        }

        public int getTotalDamage() {
            return totalDamage;
        }

        public int getHits() {
            return hits;
        }
    }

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
            totalDamage += damage;
        }

        public String getName() {
            return name;
        }

        public Set<String> getMembers() {
            return members;
        }

        public int getTotalDamage() {
            return totalDamage;
        }
    }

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

        public PowerUpType getType() {
            return type;
        }

        public Location getLocation() {
            return location;
        }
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
                try {
                    return Particle.valueOf("VILLAGER_HAPPY");
                } catch (IllegalArgumentException | NoSuchFieldError e) {
                    return Particle.CRIT;
                }
            }
            return particle;
        }
    }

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

    private static class ComboData {
        private int combo = 0;
        private long lastHit = System.currentTimeMillis();

        public void addHit() {
            long now = System.currentTimeMillis();
            if (now - lastHit > 3000) {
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

        public int getCombo() {
            return combo;
        }
    }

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

        public Location getLocation() {
            return location;
        }

        public int getPhases() {
            return phases;
        }

        public int getCurrentPhase() {
            return currentPhase;
        }

        public int getTotalHealth() {
            return totalHealth;
        }
    }

    private static class LeaderboardEntry {
        private String playerName;
        private int totalDamage;
        private int hits;

        public LeaderboardEntry(String playerName, int totalDamage, int hits) {
            this.playerName = playerName;
            this.totalDamage = totalDamage;
            this.hits = hits;
        }

        public String getPlayerName() {
            return playerName;
        }

        public int getTotalDamage() {
            return totalDamage;
        }

        public int getHits() {
            return hits;
        }
    }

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
            long remaining = (duration - (System.currentTimeMillis() - startTime)) / 1000;
            return Math.max(0, remaining);
        }
    }

    private static class PlayerPenalty {
        private long expiryTime;
        private PenaltyType type;
        private double value;

        public PlayerPenalty(long duration, PenaltyType type, double value) {
            this.expiryTime = System.currentTimeMillis() + (duration * 1000);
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
            long remaining = (expiryTime - System.currentTimeMillis()) / 1000;
            return Math.max(0, remaining);
        }
    }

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
            long remaining = (expiryTime - System.currentTimeMillis()) / 1000;
            return Math.max(0, remaining);
        }
        
        public boolean isExpired() {
            return System.currentTimeMillis() >= expiryTime;
        }
    }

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
            long remaining = (expiryTime - System.currentTimeMillis()) / 1000;
            return Math.max(0, remaining);
        }
        
        public boolean isExpired() {
            return System.currentTimeMillis() >= expiryTime;
        }
    }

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
            this.lastRegen = System.currentTimeMillis() - interval * 1000;
        }

        public boolean shouldRegen() {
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

    private enum PenaltyType {
        BLINDNESS, SLOW_BREAKING, KNOCKBACK
    }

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
    private Player activePlayer;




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
    private JsonObject applyBlindnessPenalty(JsonObject params) {
        if (activePlayer == null || !activePlayer.isOnline()) {
            return createErrorResponse("No active player");
        }

        int duration = params.has("duration") ? params.get("duration").getAsInt() : 10;
        int level = params.has("level") ? params.get("level").getAsInt() : 1;
        
        activePlayer.addPotionEffect(new PotionEffect(PotionEffectType.BLINDNESS, duration * 20, level - 1, true, false));
        PlayerPenalty penalty = new PlayerPenalty(duration, PenaltyType.BLINDNESS, level);
        playerPenalties.put(activePlayer.getUniqueId(), penalty);
        startPenaltyTask();

        Map<String, String> replacements = Map.of("{duration}", String.valueOf(duration));
        broadcastPenaltyMessage("minigames.infiniteblock.penalty_blindness", replacements);
        updatePenaltyScoreboard();
        return createSuccessResponse("Blindness penalty applied for " + duration + " seconds");
    }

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




}
