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

import net.md_5.bungee.api.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.entity.Zombie;
import org.bukkit.event.Listener;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.scheduler.BukkitTask;

public class InfiniteBlockModule implements MinigameModule, Listener {

    private MinecraftWebhookPlugin corePlugin;
    private LanguageManager languageManager;

    private boolean moduleEnabled = false;

    private BlockData currentBlock = null;

    // Player stats tracking
    private final Map<UUID, PlayerStats> playerStats = new ConcurrentHashMap<>();
    private final Map<String, TeamData> teams = new ConcurrentHashMap<>();

    private BossModeData bossModeData = null;
    private boolean multiBlockMode = false;
    private final Map<UUID, PowerUpData> activePowerUps = new ConcurrentHashMap<>();
    private final Map<UUID, ComboData> comboData = new ConcurrentHashMap<>();

    private BukkitTask healthDisplayTask;
    private BukkitTask powerUpTask;
    private BukkitTask comboTask;
    private BukkitTask bossPhaseTask;
    private BukkitTask blockTypeChangeTask;

    // Temporary block type changes, keyed by block location
    private final Map<Location, BlockTypeChange> temporaryBlockChanges = new ConcurrentHashMap<>();
    private final Map<Location, LocationChangePenalty> locationChangePenalties = new ConcurrentHashMap<>();
    private final Map<UUID, PlayerPenalty> playerPenalties = new ConcurrentHashMap<>();
    private final Map<Location, BlockPenalty> blockPenalties = new ConcurrentHashMap<>();
    private BukkitTask locationChangeTask;
    private BukkitTask healthRegenTask;
    private BukkitTask penaltyTask;

    private int currentHoldTimeRequired = 10;
    private double timeMultiplier = 1.0;
    private final Map<UUID, TimePenaltyData> activeTimePenalties = new ConcurrentHashMap<>();
    private final Map<UUID, HoldTimerPenaltyData> activeHoldTimerPenalties = new ConcurrentHashMap<>();

    private int defaultHealth = 200;
    private int holdTimeRequired = 10;
    private boolean autoGamerules = true;
    private Player activePlayer;
    private boolean gameActive = false;
    private long lastTimeUpdate = 0L;
    private BukkitTask actionBarTask;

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

    // Temporary block type change tracking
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

    /**
     * Start periodic tasks for health display, power-up cleanup, combo decay
     */
    private void startTasks() {
        // Health display task - update every second (20 ticks)
        healthDisplayTask = new BukkitRunnable() {
            @Override
            public void run() {
                if (!gameActive || currentBlock == null) return;

                // Skip blocks already marked as destroyed
                if (currentBlock.isDestroyed()) {
                    return;
                }

                Location loc = currentBlock.getLocation();
                updateHealthDisplay(loc, currentBlock);

                if (activePlayer != null && activePlayer.isOnline() && gameActive) {
                    activePlayer.setFoodLevel(20);
                    activePlayer.setSaturation(20);
                    activePlayer.setExhaustion(0);
                }

                // Hold timer logic
                if (currentBlock.getHealth() <= 0) {
                    // Start hold timer if not started
                    if (currentBlock.getHoldStartTime() == -1) {
                        currentBlock.startHoldTimer();
                    }

                    // Check if held long enough
                    int holdTime = currentBlock.getHoldTime();
                    int adjustedHoldTime = (int)(holdTime * timeMultiplier);

                    if (adjustedHoldTime >= currentHoldTimeRequired) {
                        currentBlock.setDestroyed(true);
                        currentBlock.resetHoldTimer();
                        onBlockDestroyed(loc, currentBlock);
                    }
                } else {
                    // Health > 0, reset hold timer if it was active
                    if (currentBlock.getHoldStartTime() != -1) {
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

        updatePenaltyScoreboard();
    }

    /**
     * Start the game with default block
     */
    private JsonObject startGame(JsonObject params) {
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
        stopGame();
        return createSuccessResponse("InfiniteBlock game stopped");
    }

    /**
     * Pause or resume the game
     */
    private JsonObject pauseGame(JsonObject params) {
        if (currentBlock == null && !gameActive) {
            return createErrorResponse("No active game");
        }

        boolean wasActive = gameActive;
        gameActive = !gameActive;

        if (gameActive) {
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
        String blockTypeStr = params.has("blockType") ? params.get("blockType").getAsString() :
                params.has("block_type") ? params.get("block_type").getAsString() : null;

        if (blockTypeStr == null) {
            return createErrorResponse("Missing blockType or block_type parameter");
        }

        Material blockType;
        try {
            blockType = Material.valueOf(blockTypeStr.toUpperCase());
        } catch (IllegalArgumentException e) {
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

        int duration = params.has("duration") ? params.get("duration").getAsInt() : 0;
        String sender = params.has("sender") ? params.get("sender").getAsString() :
                params.has("username") ? params.get("username").getAsString() : null;

        if (duration > 0) {
            BlockTypeChange change = new BlockTypeChange(blockLoc, blockType, duration, sender);
            temporaryBlockChanges.put(blockLoc, change);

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
            currentBlock.setBlockType(blockType);

            blockLoc.getBlock().setType(blockType, false);
            return createSuccessResponse("Block type changed to " + blockType);
        }
    }

    /**
     * Start the task that reverts expired temporary block type changes
     */
    private void startBlockTypeChangeTask() {
        if (blockTypeChangeTask != null && !blockTypeChangeTask.isCancelled()) {
            return;
        }

        blockTypeChangeTask = new BukkitRunnable() {
            @Override
            public void run() {
                if (temporaryBlockChanges.isEmpty()) {
                    cancel();
                    return;
                }

                Iterator<Map.Entry<Location, BlockTypeChange>> it = temporaryBlockChanges.entrySet().iterator();
                while (it.hasNext()) {
                    Map.Entry<Location, BlockTypeChange> entry = it.next();
                    Location loc = entry.getKey();
                    BlockTypeChange change = entry.getValue();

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

        String sender = params.has("sender") ? params.get("sender").getAsString() :
                params.has("username") ? params.get("username").getAsString() :
                        params.has("user") ? params.get("user").getAsString() : "Viewer";

        JsonObject changeParams = new JsonObject();
        changeParams.addProperty("blockType", blockType.name());
        changeParams.addProperty("duration", duration);
        changeParams.addProperty("sender", sender);

        return changeBlockType(changeParams);
    }
}
