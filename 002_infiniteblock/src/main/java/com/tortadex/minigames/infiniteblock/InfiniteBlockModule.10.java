package com.tortadex.minigames.infiniteblock;

import com.tortadex.webhook.MinecraftWebhookPlugin;
import com.tortadex.webhook.core.MinigameModule;
import com.google.gson.JsonObject;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.Listener;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.scheduler.BukkitTask;
import org.bukkit.util.Vector;

/**
 * InfiniteBlock Minigame Module
 * 
 * Architecture:
 * - PlayerPenalty: Tracks player penalties with type, value, and expiry
 */
public class InfiniteBlockModule implements MinigameModule, Listener {

    // Core plugin reference
    private MinecraftWebhookPlugin corePlugin;

    // Active block state
    private BlockData currentBlock = null;
    // Player penalties: UUID -> PlayerPenalty
    private final Map<UUID, PlayerPenalty> playerPenalties = new ConcurrentHashMap<>();
    // Block penalties for regeneration: Location -> BlockPenalty
    private final Map<Location, BlockPenalty> blockPenalties = new ConcurrentHashMap<>();

    // Health regeneration task
    private BukkitTask healthRegenTask;
    // Penalty expiry checker task (for blind, slow breaking, knockback)
    private BukkitTask penaltyTask;
    // Center of the arena platform (top layer)
    private Location gameCenter;
    // Locations of the platform blocks
    private Set<Location> platformBlocks = new HashSet<>();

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

    private enum PenaltyType {
        BLINDNESS,      // Blindness level 1+
        SLOW_BREAKING,  // Slow breaking level 1+
        KNOCKBACK       // Pushes the player away from the block
    }

    /**
     * Starts the task that periodically checks if any blocks should regenerate health.
     * Runs every 20 ticks (1 second) to check penalty expiry and regeneration.
     */
    private void startHealthRegenTask() {
        if (healthRegenTask != null && !healthRegenTask.isCancelled()) return;

        // Run every 20 ticks (1 second) to check if any blocks need health regeneration
        healthRegenTask = new BukkitRunnable() {
            @Override
            public void run() {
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
            int x = minX + (int) (Math.random() * (maxX - minX + 1));
            int z = minZ + (int) (Math.random() * (maxZ - minZ + 1));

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
        excludedPositions.add((gameCenter.getBlockX() + (-halfSize + 1)) + "," + gameCenter.getBlockZ());
        excludedPositions.add((gameCenter.getBlockX() + (halfSize - 1)) + "," + gameCenter.getBlockZ());
        excludedPositions.add(gameCenter.getBlockX() + "," + (gameCenter.getBlockZ() + (-halfSize + 1)));
        excludedPositions.add(gameCenter.getBlockX() + "," + (gameCenter.getBlockZ() + (halfSize - 1)));

        // Corner pillar positions - do not clear
        excludedPositions.add((gameCenter.getBlockX() + (-halfSize - 1)) + "," + (gameCenter.getBlockZ() + (-halfSize - 1)));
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
        if (gameCenter == null || platformBlocks.isEmpty())
            return;

        int platformSize = 9;
        int halfSize = platformSize / 2;

        // Always restore bedrock, deepslate bricks, and polished blackstone bricks
        Material[] layerMaterials = { Material.BEDROCK, Material.DEEPSLATE_BRICKS, Material.POLISHED_BLACKSTONE_BRICKS };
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
        int[][] torchPositions = { { -halfSize + 1, 0 }, { halfSize - 1, 0 }, { 0, -halfSize + 1 },
                { 0, halfSize - 1 } };
        for (int[] pos : torchPositions) {
            Location torchLoc = new Location(gameCenter.getWorld(),
                    gameCenter.getBlockX() + pos[0], topY + 1, gameCenter.getBlockZ() + pos[1]);
            Block block = torchLoc.getBlock();
            // Always restore SEA_LANTERN
            block.setType(Material.SEA_LANTERN);
        }
    }

}
