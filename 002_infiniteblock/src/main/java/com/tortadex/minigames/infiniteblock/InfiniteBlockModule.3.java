package com.tortadex.minigames.infiniteblock;

import com.tortadex.webhook.MinecraftWebhookPlugin;
import com.tortadex.webhook.core.LanguageManager;
import com.tortadex.webhook.core.MinigameModule;
import com.google.gson.JsonObject;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.md_5.bungee.api.ChatColor;
import org.bukkit.GameMode;
import org.bukkit.GameRule;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.Listener;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.scheduler.BukkitTask;

public class InfiniteBlockModule implements MinigameModule, Listener {
    
    private MinecraftWebhookPlugin corePlugin;
    private LanguageManager languageManager;
    
    // Game state
    private BlockData currentBlock = null;
    private final Map<UUID, PlayerStats> playerStats = new ConcurrentHashMap<>();
    private GameMode currentGameMode = GameMode.SURVIVAL;
    private final Map<UUID, ComboData> comboData = new ConcurrentHashMap<>();
    private BukkitTask healthDisplayTask;
    
    // Default health
    private int defaultHealth = 200;
    
    // Default block type
    private Material defaultBlockType = Material.STONE;
    private boolean autoGamerules = true;
    
    // Game state
    private Player activePlayer;
    private Location gameCenter;
    private World gameWorld;
    private Set<Location> platformBlocks = new HashSet<>();
    private Map<Location, Material> originalBlocks = new HashMap<>();
    // Original materials by location key - ensures consistent restoration
    private Map<String, Material> originalBlocksByKey = new HashMap<>();
    private boolean gameActive = false;
    private long gameStartTime = 0;
    private long accumulatedTime = 0; // Accumulated time
    private long lastTimeUpdate = 0; // Last time update
    private int wins = 0;
    private BukkitTask actionBarTask;
    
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
                world.setTime(6000); // Set to day (6000 = noon)
                world.setStorm(false);
                world.setThundering(false);
            }
            
            corePlugin.getLogger().info("Gamerules applied automatically for InfiniteBlock!");
        });
    }
    
    private JsonObject createBlock(JsonObject params) {
        Player player = null;
        Location location = null;
        
        // Check if params contains player - if so, find location from player
        if (params.has("player")) {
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
                if (player == null) {
                    return createErrorResponse("Player not found: " + playerName);
                }
            }
            // Use player's location as center
            location = player.getLocation();
        } else {
            // Fallback: use position from params
            location = parseLocation(params);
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
        
        if (player == null) {
            return createErrorResponse("No player available");
        }
        
        // Stop current game if exists
        stopGame();
        
        // Setup game - but don't teleport yet, platform must be created first
        activePlayer = player;
        gameCenter = location.clone();
        gameWorld = location.getWorld();
        currentGameMode = player.getGameMode();
        gameActive = true;
        gameStartTime = System.currentTimeMillis();
        accumulatedTime = 0; // Reset accumulated time for new game
        lastTimeUpdate = System.currentTimeMillis(); // Reset last update time
        platformBlocks.clear();
        currentBlock = null;
        
        // Clear previous stats for new game
        playerStats.clear();
        comboData.clear();
        
        // Create platform first
        createPlatform(gameCenter);
        
        // Clear any existing holograms that might be stuck
        clearAllHolograms();
        
        // Create block one block above gameCenter
        Location blockLocation = new Location(gameCenter.getWorld(), gameCenter.getBlockX(), gameCenter.getBlockY() + 1, gameCenter.getBlockZ());
        int health = params.has("health") ? params.get("health").getAsInt() : defaultHealth;
        
        // Get block type from params or use default
        Material blockType = defaultBlockType;
        if (params.has("blockType")) {
            try {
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
            blockType = defaultBlockType;
        }
        
        BlockData blockData = new BlockData(blockLocation.clone(), health, blockType, System.currentTimeMillis());
        // Ensure timer is reset for new block (should be -1 initially, but reset to be safe)
        blockData.resetHoldTimer();
        // Double-check: if holdStartTime is not -1, log error and fix it
        if (blockData.getHoldStartTime() != -1L) {
            corePlugin.getLogger().severe("[InfiniteBlock] FATAL: Timer was not reset for initial block! holdStartTime=" + blockData.getHoldStartTime());
            blockData.resetHoldTimer();
        }
        currentBlock = blockData;
        Block block = blockLocation.getBlock();
        block.setType(blockType, false);
        
        // Capture variables for use in lambda
        final Player finalPlayer = player;
        final Location finalBlockLocation = blockLocation.clone();
        final BlockData finalBlockData = blockData;
        final int finalHealth = health;
        
        // Teleport player to the edge of platform so we can see the block
        // Position player at the edge, looking toward the block (toward center)
        if (currentBlock != null) {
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
        
        return createSuccessResponse("Block created with " + health + " health");
    }
    
    private void createPlatform(Location center) {
        // Create a large platform - 9x9, centered at center
        // Example: if center is at (0, 64, 0), platform is from (-4, 64, -4) to (4, 64, 4)
        int platformSize = 9;
        int halfSize = platformSize / 2; // 4 for size 9
        
        // Create platform layers with different materials for visual depth
        Material[] layers = {
            Material.BEDROCK,           // Bottom layer
            Material.DEEPSLATE_BRICKS,  // Middle layer
            Material.POLISHED_BLACKSTONE_BRICKS  // Top layer
        };
        
        for (int layer = 0; layer < layers.length; layer++) {
            Material mat = layers[layer];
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
            int x = (i % 2 == 0 ? -1 : 1) * (halfSize + 1);
            int z = (i < 2 ? -1 : 1) * (halfSize + 1);
            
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
                case 0: x = -halfSize + 1; z = 0; break;
                case 1: x = halfSize - 1; z = 0; break;
                case 2: x = 0; z = -halfSize + 1; break;
                case 3: x = 0; z = halfSize - 1; break;
            }
            
            Location torchLoc = new Location(center.getWorld(), 
                center.getBlockX() + x, 
                topY + 1, 
                center.getBlockZ() + z);
            Block block = torchLoc.getBlock();
            originalBlocks.put(torchLoc, block.getType());
            originalBlocksByKey.put(getLocationKey(torchLoc), block.getType());
            block.setType(Material.SEA_LANTERN);
            platformBlocks.add(torchLoc);
        }
    }
    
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
            
            return createSuccessResponse("All blocks deleted");
        }
        
        // Delete the current block
        if (currentBlock == null) {
            return createErrorResponse("No block found");
        }
        
        deleteBlock();
        return createSuccessResponse("Block deleted");
    }
    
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
    
    private void stopGame() {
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
            
            activePlayer.setGameMode(currentGameMode);
            activePlayer.getInventory().clear();
            activePlayer.setFoodLevel(20);
            activePlayer.setSaturation(20f);
        }
        
        stopTasks();
        wins = 0;
        
        // Delete current block
        if (currentBlock != null) {
            currentBlock.clearHologram();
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
                
                Location torchLoc = new Location(gameCenter.getWorld(), 
                    gameCenter.getBlockX() + x, 
                    topY + 1, 
                    gameCenter.getBlockZ() + z);
                Material originalMaterial = originalBlocksByKey.get(getLocationKey(torchLoc));
                if (originalMaterial == null) {
                    originalMaterial = originalBlocks.get(torchLoc);
                }
                if (originalMaterial != null) {
                    torchLoc.getBlock().setType(originalMaterial);
                } else {
                    torchLoc.getBlock().setType(Material.AIR);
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
    
    private JsonObject addHealth(JsonObject params) {
        int amount = params.has("amount") ? params.get("amount").getAsInt() : 100;
        
        Location location = getTargetBlock(params);
        
        if (location == null) {
            return createErrorResponse("No block found");
        }
        
        if (currentBlock == null) {
            return createErrorResponse("Block not found");
        }
        
        currentBlock.addHealth(amount);
        
        // If health was added after block was destroyed, reset destroyed state
        if (currentBlock.getHealth() > 0) {
            currentBlock.resetHoldTimer();
            currentBlock.setDestroyed(false);
        }
        
        // Clear all holograms first to avoid duplicates
        clearAllHolograms();
        updateHealthDisplay(currentBlock.getLocation(), currentBlock);
        
        Location blockLoc = currentBlock.getLocation();
        spawnParticles(blockLoc, Particle.HEART, 10);
        playSound(blockLoc, Sound.ENTITY_PLAYER_LEVELUP, 1.0f, 1.2f);
        
        return createSuccessResponse("Added " + amount + " health. Current: " + currentBlock.getHealth());
    }
    
}
