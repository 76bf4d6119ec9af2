package com.tortadex.minigames.skyrunner.game;

import com.tortadex.minigames.skyrunner.SkyrunnerPlugin;
import com.tortadex.minigames.skyrunner.block.BlockTracker;
import com.tortadex.minigames.skyrunner.path.PathCommand;
import com.tortadex.minigames.skyrunner.path.PathGenerator;
import com.tortadex.minigames.skyrunner.path.PathType;
import com.tortadex.minigames.skyrunner.penalty.PenaltyManager;
import com.tortadex.minigames.skyrunner.timer.GameTimer;
import com.tortadex.minigames.skyrunner.timer.TimerCallback;
import com.tortadex.minigames.skyrunner.webhook.WebhookHandler;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.bukkit.ChatColor;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.boss.BarColor;
import org.bukkit.entity.Creeper;
import org.bukkit.entity.Player;
import org.bukkit.entity.TNTPrimed;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockFromToEvent;
import org.bukkit.event.block.BlockPhysicsEvent;
import org.bukkit.event.entity.EntityChangeBlockEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerItemDamageEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.util.Vector;

/**
 * Core game manager handling player, paths, and game state
 */
public class GameManager implements Listener, TimerCallback {
    private final SkyrunnerPlugin plugin;
    private final BlockTracker blockTracker;
    private final PathGenerator pathGenerator;
    private final PenaltyManager penaltyManager;
    private final GameTimer gameTimer;
    private final WebhookHandler webhookHandler;

    // Game state
    private GameState state = GameState.NONE;
    /**
     * State flow: NONE, CREATED by createGame, ACTIVE by startGame, TIMER_RUNNING while a
     * countdown runs, PAUSED from either of those, WIN_TRANSITION when the countdown expires;
     * stopGame goes through STOPPING back to NONE.
     */
    private Player activePlayer;
    private World gameWorld;
    private GameMode savedGameMode = GameMode.SURVIVAL;

    // Game locations
    private Location startLocation;
    private Location currentFinishLocation;
    private Location currentPathEnd;  // Where the current path ends (for generating next path)

    // Path queue (thread-safe for webhook access)
    private final Queue<PathCommand> pathQueue = new ConcurrentLinkedQueue<>();
    private int pathsCompleted = 0;
    private int wins = 0;
    private long gameStartTime = 0;
    private boolean playerOnFinishBlock = false;  // Track if player is on finish block (so arrival triggers only once)

    // TNT entity tracking
    private final Set<UUID> gameTNTEntities = new HashSet<>();

    public GameManager(SkyrunnerPlugin plugin) {
        this.plugin = plugin;
        this.blockTracker = new BlockTracker();
        this.pathGenerator = new PathGenerator(plugin, blockTracker);
        this.penaltyManager = new PenaltyManager(plugin);
        this.gameTimer = new GameTimer(plugin, this);
        this.webhookHandler = new WebhookHandler(plugin, this);
    }

    /**
     * Create game at specified location
     */
    public void createGame(Location center, Player player) {
        // Only NONE or STOPPING may create a game; a created or running game is left untouched.
        if (state != GameState.NONE && state != GameState.STOPPING) {
            return;
        }

        // Stop any existing game
        stopGame();

        this.gameWorld = center.getWorld();
        this.activePlayer = player;

        // Calculate start location (centered at x.5, z.5)
        this.startLocation = center.clone();
        // Centres the start on its block column and replaces Y with the configured height; e.g. X
        // -3.7 gives block -4 and then -3.5.
        startLocation.setX(Math.floor(startLocation.getBlockX()) + 0.5);
        startLocation.setY(plugin.getConfigManager().getGameHeight());
        startLocation.setZ(Math.floor(startLocation.getBlockZ()) + 0.5);

        // Create starting block
        Location blockLoc = startLocation.clone();
        // Back to the block corner (-3.5 becomes -4.0) so the start block sits in the same column
        // as the spawn. The original is saved before the type changes so it can be restored.
        blockLoc.setX(Math.floor(blockLoc.getX()));
        blockLoc.setZ(Math.floor(blockLoc.getZ()));
        blockTracker.saveOriginalBlock(blockLoc);
        blockLoc.getBlock().setType(plugin.getConfigManager().getCheckpointMaterial());
        blockTracker.trackCreatedBlock(blockLoc);

        // Initialize path generator
        Location pathStart = startLocation.clone();
        pathStart.setX(Math.floor(pathStart.getX()));
        pathStart.setZ(Math.floor(pathStart.getZ()));
        pathGenerator.initialize(pathStart);

        // Set initial path end to start location
        currentPathEnd = pathStart.clone();

        // Generate initial path (10 blocks forward)
        createInitialPath();

        // Queue the configured number of random paths
        int initialCount = plugin.getConfigManager().getInitialPathCount();
        // These random paths come on top of the fixed initial path built just above.
        for (int i = 0; i < initialCount; i++) {
            pathQueue.offer(PathCommand.random());
        }

        state = GameState.CREATED;

        // Create scoreboard
        plugin.getUIManager().createScoreboard(player);
        plugin.getUIManager().updateScoreboard();
    }

    /**
     * Start/begin the game
     */
    public void startGame() {
        if (state != GameState.CREATED && state != GameState.WIN_TRANSITION) {
            return;
        }

        if (activePlayer == null || !activePlayer.isOnline()) {
            return;
        }

        // Save and set gamemode
        savedGameMode = activePlayer.getGameMode();

        // Move player slightly up so they don't clip into floor
        Location spawnLoc = startLocation.clone();
        // Feet on top of the start block: a game height of 150 puts the player at Y 151.
        spawnLoc.setY(spawnLoc.getBlockY() + 1);
        spawnLoc.setYaw(activePlayer.getLocation().getYaw());
        spawnLoc.setPitch(activePlayer.getLocation().getPitch());

        activePlayer.teleport(spawnLoc);
        activePlayer.setGameMode(GameMode.SURVIVAL);
        activePlayer.setAllowFlight(false);
        
        // Set hunger to full and prevent it from decreasing
        activePlayer.setFoodLevel(20);
        activePlayer.setSaturation(20.0f);
        activePlayer.setExhaustion(0.0f);

        // Give items
        giveGameItems(activePlayer);

        state = GameState.ACTIVE;
        gameStartTime = System.currentTimeMillis();
        pathsCompleted = 0;

        // Start action bar updates
        plugin.getUIManager().startActionBarUpdates(activePlayer);

        // Schedule task to keep hunger at max (prevent hunger loss during game)
        new BukkitRunnable() {
            @Override
            public void run() {
                if (activePlayer == null || !activePlayer.isOnline()) {
                    cancel();
                    return;
                }
                // Cancels itself once the state leaves ACTIVE and TIMER_RUNNING, PAUSED included;
                // only startGame schedules it.
                if (state != GameState.ACTIVE && state != GameState.TIMER_RUNNING) {
                    cancel();
                    return;
                }
                // Keep hunger at max
                activePlayer.setFoodLevel(20);
                activePlayer.setSaturation(20.0f);
                activePlayer.setExhaustion(0.0f);
            }
        }.runTaskTimer(plugin.getCorePlugin(), 0, 20); // Every second

        // Show start boss bar
        plugin.getUIManager().updateBossBar(activePlayer,
                plugin.getLanguageManager().getMessage("minigames.skyrunner.bossbar_game_started"),
                1.0, org.bukkit.boss.BarColor.GREEN);

        // Start timer immediately if there is no finish and no path queued
        if (currentFinishLocation == null && pathQueue.isEmpty()) {
            // createInitialPath normally sets the finish, so this runs only when that generation
            // gave no location and nothing is queued.
            startTimer();
        }
    }

    /**
     * Stop/clean up the game
     */
    public void stopGame() {
        // STOPPING first, so the event handlers, which act only in ACTIVE or TIMER_RUNNING, stay
        // idle during cleanup. World blocks are not restored here; deleteGame does that.
        state = GameState.STOPPING;

        gameTimer.stop();
        plugin.getUIManager().cleanup();
        penaltyManager.clearAll();

        // Restore player gamemode
        if (activePlayer != null && activePlayer.isOnline()) {
            activePlayer.setGameMode(savedGameMode);
            activePlayer.getInventory().clear();
            // Restore hunger settings
            activePlayer.setFoodLevel(20);
            activePlayer.setSaturation(20.0f);
        }

        activePlayer = null;
        startLocation = null;
        currentFinishLocation = null;
        currentPathEnd = null;
        pathQueue.clear();
        pathsCompleted = 0;
        wins = 0;
        gameStartTime = 0;
        playerOnFinishBlock = false;

        state = GameState.NONE;
    }

    /**
     * Delete game and restore all blocks
     */
    public void deleteGame() {
        // Stopping first makes the handlers idle before the tracked blocks are put back.
        stopGame();
        blockTracker.restoreAllBlocks();
        blockTracker.clear();
    }

    /**
     * Give game items to player
     */
    private void giveGameItems(Player player) {
        if (player == null || !player.isOnline()) return;

        // Clear inventory
        player.getInventory().clear();

        // Wooden sword (unbreakable)
        ItemStack sword = new ItemStack(Material.WOODEN_SWORD);
        ItemMeta swordMeta = sword.getItemMeta();
        if (swordMeta != null) {
            swordMeta.setUnbreakable(true);
            swordMeta.setDisplayName(ChatColor.GOLD + plugin.getLanguageManager().getMessage("minigames.skyrunner.item_sword_name"));
            sword.setItemMeta(swordMeta);
        }
        // The sword must stay in slot 0 and the charges in slot 1; the refill checks below and in
        // onPlayerInteract read only these slots.
        player.getInventory().setItem(0, sword);

        // 64 Wind charges
        ItemStack windCharge = new ItemStack(Material.WIND_CHARGE, 64);
        ItemMeta chargeMeta = windCharge.getItemMeta();
        if (chargeMeta != null) {
            chargeMeta.setDisplayName(ChatColor.AQUA + plugin.getLanguageManager().getMessage("minigames.skyrunner.item_wind_charge_name"));
            chargeMeta.setLore(Arrays.asList(
                    ChatColor.GRAY + plugin.getLanguageManager().getMessage("minigames.skyrunner.item_wind_charge_lore_1"),
                    ChatColor.GRAY + plugin.getLanguageManager().getMessage("minigames.skyrunner.item_wind_charge_lore_2")
            ));
            windCharge.setItemMeta(chargeMeta);
        }
        player.getInventory().setItem(1, windCharge);

        player.updateInventory();
        
        // Schedule task to ensure items are restored if anything removes them
        new BukkitRunnable() {
            @Override
            public void run() {
                if (player == null || !player.isOnline()) return;
                // This check runs once, 10 ticks after the items are given; afterwards only the
                // wind-charge refill in onPlayerInteract restores items.
                if (state != GameState.ACTIVE && state != GameState.TIMER_RUNNING) return;
                
                // Check and restore sword if missing
                ItemStack mainHand = player.getInventory().getItem(0);
                if (mainHand == null || mainHand.getType() != Material.WOODEN_SWORD) {
                    ItemStack sword = new ItemStack(Material.WOODEN_SWORD);
                    ItemMeta swordMeta = sword.getItemMeta();
                    if (swordMeta != null) {
                        swordMeta.setUnbreakable(true);
                        swordMeta.setDisplayName(ChatColor.GOLD + plugin.getLanguageManager().getMessage("minigames.skyrunner.item_sword_name"));
                        sword.setItemMeta(swordMeta);
                    }
                    player.getInventory().setItem(0, sword);
                }
                
                // Check and restore wind charges if missing or insufficient
                ItemStack charge = player.getInventory().getItem(1);
                // Any stack under 64 is replaced by a fresh full stack rather than topped up.
                if (charge == null || charge.getType() != Material.WIND_CHARGE || charge.getAmount() < 64) {
                    ItemStack windCharge = new ItemStack(Material.WIND_CHARGE, 64);
                    ItemMeta chargeMeta = windCharge.getItemMeta();
                    if (chargeMeta != null) {
                        chargeMeta.setDisplayName(ChatColor.AQUA + plugin.getLanguageManager().getMessage("minigames.skyrunner.item_wind_charge_name"));
                        chargeMeta.setLore(Arrays.asList(
                                ChatColor.GRAY + plugin.getLanguageManager().getMessage("minigames.skyrunner.item_wind_charge_lore_1"),
                                ChatColor.GRAY + plugin.getLanguageManager().getMessage("minigames.skyrunner.item_wind_charge_lore_2")
                        ));
                        windCharge.setItemMeta(chargeMeta);
                    }
                    player.getInventory().setItem(1, windCharge);
                }
                
                player.updateInventory();
            }
        }.runTaskLater(plugin.getCorePlugin(), 10L);
    }

    /**
     * Create initial path from start
     */
    private void createInitialPath() {
        // The first path is always a 10-block FORWARD path, whatever settings.path_length says.
        currentFinishLocation = pathGenerator.generatePath(currentPathEnd, new PathCommand(PathType.FORWARD, 10));
        currentPathEnd = currentFinishLocation.clone();
    }

    /**
     * Generate next path and set as current
     */
    private synchronized void generateNextPath() {
        // With nothing queued no new path is built: the player waits on the current finish and a
        // countdown starts, whose expiry counts as a win. The countdown only starts while the
        // state is ACTIVE.
        if (pathQueue.isEmpty()) {
            // Queue is empty - ensure we have a finish block at current location
            if (currentFinishLocation == null && currentPathEnd != null) {
                // Finish location invalid but game should continue
                currentFinishLocation = currentPathEnd.clone();
            }

            // If we have a valid finish location and game is active, place finish block
            if (currentFinishLocation != null && state == GameState.ACTIVE) {
                // Ensure finish block exists
                if (currentFinishLocation.getWorld() != null) {
                    // The block is saved and replaced only when it is not already the finish
                    // material, so repeated calls leave an existing finish alone.
                    Material finishMaterial = plugin.getConfigManager().getFinishMaterial();
                    if (currentFinishLocation.getBlock().getType() != finishMaterial) {
                        blockTracker.saveOriginalBlock(currentFinishLocation);
                        currentFinishLocation.getBlock().setType(finishMaterial);
                        blockTracker.trackCreatedBlock(currentFinishLocation);
                    }
                }
                // Start timer since we're waiting for a path
                startTimer();
            }
            return;
        }

        // Store old finish for checkpoint
        Location oldFinish = currentFinishLocation;

        // Restore old finish block
        blockTracker.restoreAllBlocks();
        // Everything the tracker holds is restored and forgotten here, not only the old finish, so
        // only blocks tracked after this point are restored by later calls.
        blockTracker.clear(); // Clear tracker but we'll re-add next path

        // The queue can be cleared between the isEmpty check and this poll; a null result goes to
        // the else branch below.
        PathCommand cmd = pathQueue.poll();
        if (cmd != null) {
            // Create new path
            currentFinishLocation = pathGenerator.generatePath(currentPathEnd, cmd);

            // If generation failed but we have a valid end, create a default path
            if (currentFinishLocation == null && currentPathEnd != null && currentPathEnd.getWorld() != null) {
                // Create a default forward path
                PathCommand defaultCmd = new PathCommand(PathType.FORWARD, 10);
                // One retry with a fixed 10-block FORWARD path. If that also returns null,
                // currentFinishLocation stays null and currentPathEnd is unchanged, so the next
                // empty-queue call uses the path end as the finish.
                currentFinishLocation = pathGenerator.generatePath(currentPathEnd, defaultCmd);
            }

            if (currentFinishLocation != null) {
                currentPathEnd = currentFinishLocation.clone();

                // Create checkpoint at old finish (if enabled)
                if (plugin.getConfigManager().isCheckpointEnabled() && oldFinish != null && oldFinish.getWorld() != null) {
                    // The checkpoint replaces the old finish only after the new path exists; its
                    // block was just reverted by the restore above, so it is saved and set again,
                    // and falls now respawn there.
                    blockTracker.saveOriginalBlock(oldFinish);
                    oldFinish.getBlock().setType(plugin.getConfigManager().getCheckpointMaterial());
                    blockTracker.trackCreatedBlock(oldFinish);
                    startLocation = oldFinish.clone();
                }
            }

            // Ensure there's a block under the player
            if (activePlayer != null && activePlayer.isOnline() && currentPathEnd != null) {
                // The restore above can take away the block the player is standing on; a stone
                // block is put under them if they would be over air.
                ensureBlockUnderPlayer();
            }
        } else {
            // Queue was drained concurrently - wait on the current finish
            if (currentFinishLocation != null && state == GameState.ACTIVE) {
                startTimer();
            }
            return;
        }

        plugin.getUIManager().updateScoreboard();
    }

    /**
     * Start the game timer
     */
    private void startTimer() {
        // Only from ACTIVE: a running countdown is not restarted and a paused game does not start
        // one.
        if (state != GameState.ACTIVE) return;

        // Always ensure finish block is placed if we have a valid finish location
        if (currentFinishLocation == null) {
            // Try to use currentPathEnd as fallback
            if (currentPathEnd != null) {
                currentFinishLocation = currentPathEnd.clone();
            } else {
                return;
            }
        }
        
        // Ensure finish block is placed (in case it wasn't placed earlier)
        if (currentFinishLocation.getWorld() != null) {
            Material finishMaterial = plugin.getConfigManager().getFinishMaterial();
            if (currentFinishLocation.getBlock().getType() != finishMaterial) {
                blockTracker.saveOriginalBlock(currentFinishLocation);
                currentFinishLocation.getBlock().setType(finishMaterial);
                blockTracker.trackCreatedBlock(currentFinishLocation);
            }
        }

        state = GameState.TIMER_RUNNING;

        // The timer is given the finish location; its expiry comes back through onTimerExpired and
        // handleWin.
        gameTimer.start(plugin.getConfigManager().getTimerSeconds(), currentFinishLocation);

        plugin.getUIManager().updateScoreboard();
    }

    /**
     * Handle player movement
     */
    @EventHandler
    public void onPlayerMove(PlayerMoveEvent event) {
        // Early return if no active player or wrong player
        if (activePlayer == null || !event.getPlayer().getUniqueId().equals(activePlayer.getUniqueId())) {
            return;
        }

        // Block all movement during pause
        if (state == GameState.PAUSED) {
            // Only moves that cross into another block are cancelled, so turning and small shifts
            // within the block still go through.
            Location from = event.getFrom();
            Location to = event.getTo();
            if (to != null && (from.getBlockX() != to.getBlockX() ||
                              from.getBlockY() != to.getBlockY() ||
                              from.getBlockZ() != to.getBlockZ())) {
                event.setCancelled(true);
            }
            return;
        }

        // Early return if game not active
        if (state != GameState.ACTIVE && state != GameState.TIMER_RUNNING) {
            return;
        }

        Player player = event.getPlayer();
        Location loc = player.getLocation();
        // The block under the feet: standing at Y 151.0 gives block Y 150, the finish or path
        // block.
        Location blockBelow = loc.clone().subtract(0, 1, 0);

        // Check if reached finish block (direct block coordinate comparison)
        if (currentFinishLocation != null &&
            blockBelow.getBlockX() == currentFinishLocation.getBlockX() &&
            blockBelow.getBlockY() == currentFinishLocation.getBlockY() &&
            blockBelow.getBlockZ() == currentFinishLocation.getBlockZ()) {

            // Acts once per arrival; while a countdown is running the arrival only sets the flag.
            if (!playerOnFinishBlock) {
                playerOnFinishBlock = true;
                if (state == GameState.TIMER_RUNNING) return; // Timer handles it
                onReachFinishBlock();
            }
        } else if (playerOnFinishBlock) {
            playerOnFinishBlock = false;
            // Leaving the finish cancels the countdown; stepping back on goes through
            // onReachFinishBlock again, which starts a new full countdown if nothing is queued.
            if (state == GameState.TIMER_RUNNING) {
                // Stop timer immediately when player leaves finish block
                gameTimer.stop();
                state = GameState.ACTIVE;
                plugin.getUIManager().hideBossBar();
            }
        }

        // Check for checkpoint
        if (blockBelow.getBlock().getType() == plugin.getConfigManager().getCheckpointMaterial()) {
            // Any block of the checkpoint material under the player becomes the respawn point,
            // whether or not the game placed it.
            Location checkpointLoc = blockBelow.getBlock().getLocation();
            // Update start location to checkpoint (centered)
            checkpointLoc.setX(Math.floor(checkpointLoc.getBlockX()) + 0.5);
            checkpointLoc.setZ(Math.floor(checkpointLoc.getBlockZ()) + 0.5);
            startLocation = checkpointLoc;
        }

        // Check for void fall (20 blocks below the checkpoint)
        if (startLocation != null && loc.getY() < startLocation.getY() - 20) {
            // Measured from the checkpoint's Y: with a checkpoint at 150 the player is sent back
            // once below 130.
            onPlayerFall();
        }
    }

    /**
     * Handle entity damage - block creeper explosions and protect against TNT damage
     */
    @EventHandler(priority = EventPriority.HIGH)
    public void onEntityDamageByEntity(EntityDamageByEntityEvent event) {
        // Early return if game not active
        if (state != GameState.ACTIVE && state != GameState.TIMER_RUNNING) {
            return;
        }

        // Check if the damaged entity is our player
        if (activePlayer == null || !event.getEntity().getUniqueId().equals(activePlayer.getUniqueId())) {
            return;
        }

        // Block creeper explosion damage
        if (event.getDamager() instanceof Creeper) {
            event.setCancelled(true);
            return;
        }

        // Protect against TNT we placed (backup protection in case explosion event didn't catch it)
        if (event.getDamager() instanceof TNTPrimed) {
            TNTPrimed tnt = (TNTPrimed) event.getDamager();
            // Only TNT registered through trackGameTNT is blocked here; other TNT still deals
            // damage.
            if (gameTNTEntities.contains(tnt.getUniqueId())) {
                // Cancel damage from game TNT
                event.setCancelled(true);
            }
        }
    }

    /**
     * Handle player damage - cancel explosion damage, instant respawn on fall/void damage
     */
    @EventHandler
    public void onPlayerDamage(EntityDamageEvent event) {
        // Early return if game not active
        if (state != GameState.ACTIVE && state != GameState.TIMER_RUNNING) return;
        if (!(event.getEntity() instanceof Player)) return;

        Player player = (Player) event.getEntity();

        if (!player.equals(activePlayer)) return;

        // Cancel all explosion damage
        if (event.getCause() == EntityDamageEvent.DamageCause.ENTITY_EXPLOSION ||
            event.getCause() == EntityDamageEvent.DamageCause.BLOCK_EXPLOSION) {
            event.setCancelled(true);
            return;
        }

        // Check if it's fall damage or void damage - instant respawn
        if (event.getCause() == EntityDamageEvent.DamageCause.FALL ||
            event.getCause() == EntityDamageEvent.DamageCause.VOID) {
            // Cancel damage and instantly respawn
            event.setCancelled(true);
            // Any landing that deals fall damage sends the player back to the checkpoint, even
            // when they land on the path.
            onPlayerFall();
        }
    }

    /**
     * Handle player death - prevent death and instant respawn
     */
    @EventHandler
    public void onPlayerDeath(PlayerDeathEvent event) {
        // Early return if game not active
        if (state != GameState.ACTIVE && state != GameState.TIMER_RUNNING) {
            return;
        }

        // Check if the dead player is our player
        if (activePlayer == null || !event.getEntity().equals(activePlayer)) {
            return;
        }

        // Cancel death event - prevent death screen
        event.setCancelled(true);
        
        // Keep inventory and level to prevent any loss
        event.setKeepInventory(true);
        event.setKeepLevel(true);
        event.getDrops().clear();
        event.setDroppedExp(0);
        
        // Respawn the player on the next tick
        new BukkitRunnable() {
            @Override
            public void run() {
                // Runs one tick later, after the death event has finished, then respawns through
                // the same steps as a fall.
                if (activePlayer != null && activePlayer.isOnline()) {
                    // Respawn and restore health
                    activePlayer.setHealth(activePlayer.getMaxHealth());
                    activePlayer.setFoodLevel(20);
                    activePlayer.setSaturation(20.0f);
                    
                    // Trigger fall handler to respawn at checkpoint
                    onPlayerFall();
                }
            }
        }.runTaskLater(plugin.getCorePlugin(), 1L);
    }

    /**
     * Handle player join
     */
    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent event) {
        // Matched by UUID because a rejoining player is a new object. The state stays PAUSED from
        // onPlayerQuit; only resumeGame leaves it.
        if (activePlayer != null && event.getPlayer().getUniqueId().equals(activePlayer.getUniqueId())) {
            // The player comes back as a new object: play on with it
            activePlayer = event.getPlayer();
            // Recreate scoreboard
            plugin.getUIManager().createScoreboard(activePlayer);
            plugin.getUIManager().startActionBarUpdates(activePlayer);
        }
    }

    /**
     * Handle player quit
     */
    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event) {
        if (activePlayer != null && event.getPlayer().equals(activePlayer) &&
            (state == GameState.ACTIVE || state == GameState.TIMER_RUNNING)) {
            state = GameState.PAUSED;
            // Pauses the countdown so it does not run out while the player is gone.
            gameTimer.pause();
        }
    }

    /**
     * Handle wind charge use - refill wind charges when one is used
     */
    @EventHandler
    public void onPlayerInteract(PlayerInteractEvent event) {
        // Early return if game not active
        if (state != GameState.ACTIVE && state != GameState.TIMER_RUNNING) {
            return;
        }
        if (activePlayer == null || !event.getPlayer().equals(activePlayer)) {
            return;
        }

        ItemStack item = event.getItem();
        if (item == null || item.getType() != Material.WIND_CHARGE) {
            return;
        }

        // Schedule refill for after the wind charge is used
        BukkitRunnable refillTask = new BukkitRunnable() {
            @Override
            public void run() {
                if (activePlayer == null || !activePlayer.isOnline()) return;
                if (state != GameState.ACTIVE && state != GameState.TIMER_RUNNING) return;

                // Ensure player has 64 wind charges
                ItemStack currentCharge = activePlayer.getInventory().getItem(1);
                // Slot 1 is refilled whichever slot the charge was used from, and any stack below
                // 64 is replaced whole.
                if (currentCharge == null || currentCharge.getType() != Material.WIND_CHARGE || currentCharge.getAmount() < 64) {
                    ItemStack windCharge = new ItemStack(Material.WIND_CHARGE, 64);
                    ItemMeta chargeMeta = windCharge.getItemMeta();
                    if (chargeMeta != null) {
                        chargeMeta.setDisplayName(ChatColor.AQUA + plugin.getLanguageManager().getMessage("minigames.skyrunner.item_wind_charge_name"));
                        chargeMeta.setLore(Arrays.asList(
                                ChatColor.GRAY + plugin.getLanguageManager().getMessage("minigames.skyrunner.item_wind_charge_lore_1"),
                                ChatColor.GRAY + plugin.getLanguageManager().getMessage("minigames.skyrunner.item_wind_charge_lore_2")
                        ));
                        windCharge.setItemMeta(chargeMeta);
                    }
                    activePlayer.getInventory().setItem(1, windCharge);
                    activePlayer.updateInventory();
                }
            }
        };

        // Run 5 ticks (0.25 seconds) later to ensure wind charge is consumed first
        refillTask.runTaskLater(plugin.getCorePlugin(), 5L);
    }

    /**
     * Prevent wooden sword from breaking - ensure it always stays unbreakable
     */
    @EventHandler
    public void onItemDamage(PlayerItemDamageEvent event) {
        // Early return if game not active
        if (state != GameState.ACTIVE && state != GameState.TIMER_RUNNING) {
            return;
        }
        if (activePlayer == null || !event.getPlayer().equals(activePlayer)) {
            return;
        }

        ItemStack item = event.getItem();
        if (item != null && item.getType() == Material.WOODEN_SWORD) {
            // Cancel any durability damage to the wooden sword
            event.setCancelled(true);
        }
    }

    /**
     * Prevent items from being dropped
     */
    @EventHandler
    public void onPlayerDropItem(PlayerDropItemEvent event) {
        // Early return if game not active
        if (state != GameState.ACTIVE && state != GameState.TIMER_RUNNING) {
            return;
        }
        if (activePlayer == null || !event.getPlayer().equals(activePlayer)) {
            return;
        }

        // Cancel dropping any items during the game
        event.setCancelled(true);
    }

    /**
     * Prevent physics updates (cactus, fluids, falling blocks) on game blocks
     */
    @EventHandler
    public void onBlockPhysics(BlockPhysicsEvent event) {
        // Early return if game not active
        if (state != GameState.ACTIVE && state != GameState.TIMER_RUNNING) {
            return;
        }
        // Only apply to game world
        if (gameWorld == null || event.getBlock().getWorld() != gameWorld) {
            return;
        }

        // Only tracked game blocks are protected below; the same materials elsewhere in the world
        // behave normally.
        Material blockType = event.getBlock().getType();

        // Block cactus growth and fluid spread (physics-based)
        if (blockType == Material.CACTUS || 
            blockType == Material.LAVA || 
            blockType == Material.WATER) {
            // Check if it's a game block (platform or path blocks)
            if (blockTracker.isGameBlock(event.getBlock().getLocation())) {
                event.setCancelled(true);
            }
            return;
        }
        
        // Block falling blocks from physics updates
        if (blockType == Material.SAND || 
            blockType == Material.RED_SAND || 
            blockType == Material.GRAVEL ||
            blockType == Material.ANVIL ||
            blockType == Material.CHIPPED_ANVIL ||
            blockType == Material.DAMAGED_ANVIL) {
            if (blockTracker.isGameBlock(event.getBlock().getLocation())) {
                event.setCancelled(true);
            }
        }
    }

    /**
     * Protect cactus game blocks from entity changes
     */
    @EventHandler(priority = EventPriority.HIGHEST)
    public void onEntityChangeBlock(EntityChangeBlockEvent event) {
        // Early return if game not active
        if (state != GameState.ACTIVE && state != GameState.TIMER_RUNNING) {
            return;
        }
        // Only apply to game world
        if (gameWorld == null || event.getBlock().getWorld() != gameWorld) {
            return;
        }

        Material blockType = event.getBlock().getType();
        
        // Block changes to cactus game blocks
        if (blockType == Material.CACTUS) {
            if (blockTracker.isGameBlock(event.getBlock().getLocation())) {
                event.setCancelled(true);
            }
        }
    }

    /**
     * Block water and lava flow from game blocks
     */
    @EventHandler(priority = EventPriority.HIGHEST)
    public void onBlockFromTo(BlockFromToEvent event) {
        // Early return if game not active
        if (state != GameState.ACTIVE && state != GameState.TIMER_RUNNING) {
            return;
        }
        // Only apply to game world
        if (gameWorld == null || event.getBlock().getWorld() != gameWorld) {
            return;
        }

        Material blockType = event.getBlock().getType();
        
        // Block lava and water flow
        if (blockType == Material.LAVA || 
            blockType == Material.WATER || 
            blockType == Material.LAVA_CAULDRON || 
            blockType == Material.WATER_CAULDRON) {
            // Check if it's a game block (platform or path blocks)
            if (blockTracker.isGameBlock(event.getBlock().getLocation())) {
                event.setCancelled(true);
            }
        }
    }

    /**
     * Handle explosions - prevent destroying game blocks and apply knockback
     */
    @EventHandler
    public void onEntityExplode(EntityExplodeEvent event) {
        // Early return if game not active
        if (state != GameState.ACTIVE && state != GameState.TIMER_RUNNING) {
            return;
        }
        // Only apply to game world
        if (gameWorld == null || event.getLocation().getWorld() != gameWorld) {
            return;
        }

        // Prevent explosion from destroying game blocks
        List<Block> blocksToRemove = new ArrayList<>();
        // Protected blocks are dropped from the blast list instead of cancelling the event, so the
        // explosion still hurts other blocks and entities. The finish and checkpoint are checked
        // by coordinates as well as through the tracker.
        for (Block block : event.blockList()) {
            Location blockLoc = block.getLocation();
            
            // Protect the finish block
            if (currentFinishLocation != null &&
                blockLoc.getBlockX() == currentFinishLocation.getBlockX() &&
                blockLoc.getBlockY() == currentFinishLocation.getBlockY() &&
                blockLoc.getBlockZ() == currentFinishLocation.getBlockZ()) {
                blocksToRemove.add(block);
                continue;
            }
            
            // Protect the checkpoint block
            if (startLocation != null &&
                blockLoc.getBlockX() == startLocation.getBlockX() &&
                blockLoc.getBlockY() == startLocation.getBlockY() &&
                blockLoc.getBlockZ() == startLocation.getBlockZ()) {
                blocksToRemove.add(block);
                continue;
            }
            
            // Check if block is tracked as game block
            if (blockTracker.isGameBlock(blockLoc)) {
                blocksToRemove.add(block);
            }
        }
        
        // Remove game blocks from explosion list
        event.blockList().removeAll(blocksToRemove);
        
        // Handle TNT knockback if this is TNT we placed
        if (event.getEntity() instanceof TNTPrimed) {
            TNTPrimed tnt = (TNTPrimed) event.getEntity();
            // Check if this is TNT we placed (stored in our tracking)
            if (gameTNTEntities.contains(tnt.getUniqueId()) && activePlayer != null && activePlayer.isOnline()) {
                double distance = tnt.getLocation().distance(activePlayer.getLocation());
                // Only knockback if player is within 5 blocks
                if (distance <= 5.0) {
                    // Push away from the TNT, then Y fixed at 0.5. The horizontal part shrinks
                    // with height difference: an offset of (3, 4, 0) normalizes to (0.6, 0.8, 0),
                    // giving (0.9, 0.5, 0) added to the velocity.
                    Vector knockback = activePlayer.getLocation().toVector().subtract(tnt.getLocation().toVector()).normalize();
                    knockback.multiply(1.5);
                    knockback.setY(0.5);
                    activePlayer.setVelocity(activePlayer.getVelocity().add(knockback));
                }
            }
        }
        
        // Handle creeper explosion knockback (if player is within 5 blocks)
        if (event.getEntity() instanceof Creeper && activePlayer != null && activePlayer.isOnline()) {
            Location creeperLoc = event.getLocation();
            Location playerLoc = activePlayer.getLocation();
            double distance = creeperLoc.distance(playerLoc);
            if (distance <= 5.0) {
                Vector knockback = playerLoc.toVector().subtract(creeperLoc.toVector()).normalize();
                // Same scheme, weaker, for any creeper exploding in the game world: an offset of
                // (5, 0, 0) adds (1.2, 0.3, 0).
                knockback.multiply(1.2);
                knockback.setY(0.3);
                activePlayer.setVelocity(activePlayer.getVelocity().add(knockback));
            }
        }
    }

    /**
     * Player reached finish block
     */
    private void onReachFinishBlock() {
        // A path counts as completed on arrival, before the next path is built.
        pathsCompleted++;

        // Only stop timer if it is running (countdown active)
        if (state == GameState.TIMER_RUNNING) {
            gameTimer.stop();
            state = GameState.ACTIVE;
            plugin.getUIManager().hideBossBar();
        }

        // Generate next path immediately when reaching finish block
        generateNextPath();

        // Play sound
        if (plugin.getConfigManager().isSoundsEnabled()) {
            activePlayer.playSound(activePlayer.getLocation(),
                    Sound.ENTITY_EXPERIENCE_ORB_PICKUP, 1.0f, 1.0f);
        }
    }

    /**
     * Handle player falling into void
     */
    private void onPlayerFall() {
        // Ensure we have a valid start/checkpoint location
        if (startLocation == null || startLocation.getWorld() == null) {
            // Fallback: use current finish location or current path end
            if (currentFinishLocation != null && currentFinishLocation.getWorld() != null) {
                startLocation = currentFinishLocation.clone();
                startLocation.setX(Math.floor(startLocation.getBlockX()) + 0.5);
                startLocation.setZ(Math.floor(startLocation.getBlockZ()) + 0.5);
            } else if (currentPathEnd != null && currentPathEnd.getWorld() != null) {
                startLocation = currentPathEnd.clone();
                startLocation.setX(Math.floor(startLocation.getBlockX()) + 0.5);
                startLocation.setZ(Math.floor(startLocation.getBlockZ()) + 0.5);
            } else {
                // Last resort: use player's current position
                startLocation = activePlayer.getLocation().clone();
                // Last resort keeps the player's column and moves to the configured height, where
                // a checkpoint block is then placed.
                startLocation.setX(Math.floor(startLocation.getBlockX()) + 0.5);
                startLocation.setY(plugin.getConfigManager().getGameHeight());
                startLocation.setZ(Math.floor(startLocation.getBlockZ()) + 0.5);
            }
        }

        // Always ensure checkpoint block exists under start location
        Location blockLoc = startLocation.clone();
        blockLoc.setX(Math.floor(blockLoc.getX()));
        blockLoc.setZ(Math.floor(blockLoc.getZ()));
        
        if (blockLoc.getWorld() != null) {
            Material checkpointMaterial = plugin.getConfigManager().getCheckpointMaterial();
            // Ensure checkpoint block exists
            if (blockLoc.getBlock().getType() != checkpointMaterial) {
                // Recreated when missing, for example after a restore reverted it, so a respawn
                // always lands on a block. An existing checkpoint is neither re-saved nor
                // replaced.
                blockTracker.saveOriginalBlock(blockLoc);
                blockLoc.getBlock().setType(checkpointMaterial);
                blockTracker.trackCreatedBlock(blockLoc);
            }
        }

        // Teleport immediately to checkpoint
        Location respawn = startLocation.clone();
        // One block above the checkpoint's Y, e.g. 150 gives 151.
        respawn.setY(respawn.getY() + 1); // Slightly above block
        respawn.setYaw(activePlayer.getLocation().getYaw());
        respawn.setPitch(activePlayer.getLocation().getPitch());

        activePlayer.teleport(respawn);

        // Play sound
        if (plugin.getConfigManager().isSoundsEnabled()) {
            activePlayer.playSound(activePlayer.getLocation(),
                    Sound.ENTITY_ENDERMAN_TELEPORT, 1.0f, 1.0f);
        }
    }

    /**
     * Handle win
     */
    private void handleWin() {
        // WIN_TRANSITION is outside ACTIVE and TIMER_RUNNING, so every event handler here ignores
        // the player during the two-second pause before the restart.
        state = GameState.WIN_TRANSITION;
        wins++;

        // Calculate game time
        long gameTime = System.currentTimeMillis() - gameStartTime;
        // Whole seconds, truncated: 61,999 ms gives 61. gameStartTime is reset by each startGame,
        // so after a win restart the time covers only the new round.
        long seconds = gameTime / 1000;

        // Check and save record (only if records enabled)
        boolean isNewRecord = false;
        if (plugin.getConfigManager().isRecordsEnabled() && plugin.getCorePlugin().getRecordManager() != null) {
            try {
                // A failing record store is logged and otherwise ignored; the win and restart
                // still go ahead.
                isNewRecord = plugin.getCorePlugin().getRecordManager().checkAndSaveRecord(
                        plugin.getName(),
                        activePlayer != null ? activePlayer.getName() : "Unknown",
                        seconds
                );
            } catch (Exception e) {
                plugin.getLogger().warning("Failed to save record: " + e.getMessage());
            }
        }

        // Show boss bar
        Map<String, String> winReplacements = new HashMap<>();
        winReplacements.put("wins", String.valueOf(wins));
        String winMessage = plugin.getLanguageManager().getMessage("minigames.skyrunner.bossbar_win", winReplacements);
        if (isNewRecord) {
            winMessage += plugin.getLanguageManager().getMessage("minigames.skyrunner.bossbar_new_record");
        }
        plugin.getUIManager().showTempBossBar(activePlayer, winMessage, BarColor.YELLOW, 3);
        plugin.getUIManager().updateScoreboard();

        // Restart after delay
        final int savedWins = wins;
        new BukkitRunnable() {
            @Override
            public void run() {
                // If the player is offline when the delay ends, no restart happens and the state
                // stays WIN_TRANSITION.
                if (activePlayer == null || !activePlayer.isOnline()) return;

                // Clean up current game
                blockTracker.restoreAllBlocks();
                blockTracker.clear();
                pathQueue.clear();
                pathsCompleted = 0;

                // Keep location
                Location newLoc = activePlayer.getLocation().clone();
                // The new game starts above the player's current column at the configured height,
                // not at the old start.
                newLoc.setY(plugin.getConfigManager().getGameHeight());

                // createGame only runs from NONE or STOPPING, so the state is moved off
                // WIN_TRANSITION first or the restart would be ignored.
                state = GameState.STOPPING;

                // Recreate game
                createGame(newLoc, activePlayer);
                // createGame calls stopGame, which zeroes wins, so the count saved before the
                // delay is put back here.
                wins = savedWins;  // Keep wins

                // Queue additional initial random paths
                int initialCount = plugin.getConfigManager().getInitialPathCount();
                // createGame has already queued initialPathCount random paths, so after a win the
                // queue holds twice that many, e.g. 20 with the default of 10.
                for (int i = 0; i < initialCount; i++) {
                    pathQueue.offer(PathCommand.random());
                }

                startGame();

                // Give game items
                giveGameItems(activePlayer);

                // Ensure there's a block under the player
                ensureBlockUnderPlayer();
            }
        }.runTaskLater(plugin.getCorePlugin(), 40L);  // 2 second delay
    }

    /**
     * Ensure there's a block under the player, create stone if needed
     */
    private void ensureBlockUnderPlayer() {
        if (activePlayer == null || !activePlayer.isOnline() || gameWorld == null) {
            return;
        }

        Location playerLoc = activePlayer.getLocation();
        Location blockBelow = playerLoc.clone().subtract(0, 1, 0);

        // Check if the block below is air
        if (blockBelow.getBlock().getType() == Material.AIR ||
            blockBelow.getBlock().getType() == Material.VOID_AIR ||
            blockBelow.getBlock().getType() == Material.CAVE_AIR) {
            // Create a stone block
            blockTracker.saveOriginalBlock(blockBelow);
            // Only the three air types count as empty; the stone is tracked so the next restore
            // removes it again.
            blockBelow.getBlock().setType(Material.STONE);
            blockTracker.trackCreatedBlock(blockBelow);
        }
    }

    // TimerCallback implementation
    @Override
    public void onTimerStart(int seconds) {
    }

    @Override
    public void onTimerTick(int remainingSeconds) {
    }

    @Override
    public void onTimerExpired() {
        // Time's up - the player waited out the timer and gets the win
        handleWin();
    }

    @Override
    public void onTimerStop() {
        state = GameState.ACTIVE;
    }

    @Override
    public void onTimerPause() {
    }

    @Override
    public Player getPlayer() {
        return activePlayer;
    }

    @Override
    public boolean hasPathInQueue() {
        return !pathQueue.isEmpty();
    }

    /**
     * Leaves TIMER_RUNNING before building, because generateNextPath only starts a countdown from
     * ACTIVE; if the queue is empty by then, a fresh countdown begins.
     */
    @Override
    public void onNewPathAvailable() {
        // A new path is available - generate it immediately
        if (state == GameState.TIMER_RUNNING) {
            // Leave the timer state and hide the countdown
            state = GameState.ACTIVE;
            plugin.getUIManager().hideBossBar();
        }
        // Generate the new path
        generateNextPath();
    }

    /**
     * Handle webhook action
     */
    public JsonObject handleWebhook(String action, JsonObject params, Player player) {
        return webhookHandler.handleAction(action, params, player);
    }

    /**
     * Pause the game - blocks movement
     */
    public void pauseGame() {
        if (state == GameState.ACTIVE || state == GameState.TIMER_RUNNING) {
            state = GameState.PAUSED;
            gameTimer.pause();
            plugin.getUIManager().updateBossBar(
                    activePlayer,
                    plugin.getLanguageManager().getMessage("minigames.skyrunner.bossbar_game_paused"),
                    1.0,
                    BarColor.YELLOW
            );
        }
    }

    /**
     * Resume the game - allows movement
     */
    public void resumeGame() {
        if (state == GameState.PAUSED) {
            // The timer decides the state, so a game paused without a countdown goes back to
            // ACTIVE.
            state = gameTimer.isActive() ? GameState.TIMER_RUNNING : GameState.ACTIVE;
            gameTimer.resume();
            plugin.getUIManager().hideBossBar();
        }
    }

    /**
     * Check if game is paused
     */
    public boolean isGamePaused() {
        return state == GameState.PAUSED;
    }

    /**
     * Force win - triggers win logic immediately
     */
    public void forceWin() {
        if (state == GameState.ACTIVE || state == GameState.TIMER_RUNNING) {
            handleWin();
        }
    }

    /**
     * Reset game - creates a new game from current player location
     */
    public void resetGame() {
        if (activePlayer == null || gameWorld == null) {
            return;
        }

        // Get player's current location
        Location loc = activePlayer.getLocation();
        // Kept before deleteGame, which clears activePlayer through stopGame.
        Player player = activePlayer;

        // Delete current game
        deleteGame();

        // Create new game from player's location
        createGame(loc, player);
        startGame();
    }

    /**
     * Add a path to the queue
     */
    public synchronized void addPathToQueue(PathCommand command) {
        // Null commands are dropped. This method and generateNextPath are synchronized on this
        // instance, so each one's isEmpty check and following offer or poll run together; the
        // offers in createGame and handleWin and the clear calls are not synchronized.
        if (command == null) return;

        // Read before the offer, so it tells whether this command is the only one queued.
        boolean wasEmpty = pathQueue.isEmpty();
        pathQueue.offer(command);

        // Log for debugging
        int queueSize = pathQueue.size();
        if (queueSize > 1 || !wasEmpty) {
            plugin.getLogger().info("[SkyRunner] Path added to queue. Queue size: " + queueSize + ", Was empty: " + wasEmpty + ", Path type: " + command.getType().getId());
        }

        plugin.getUIManager().updateScoreboard();

        // If queue was empty and we're in active state, generate path immediately
        // BUT only if player is on finish block (don't generate if player is running on path)
        if (wasEmpty && state == GameState.ACTIVE) {
            // Check if player is on finish block
            if (isPlayerOnFinishBlock()) {
                plugin.getLogger().info("[SkyRunner] Queue was empty and player on finish block, generating path immediately");
                // A path is built at once only when the player is already waiting on the finish
                // with no countdown; otherwise arrival at the finish picks it up.
                generateNextPath();
            } else {
                plugin.getLogger().info("[SkyRunner] Queue was empty but player NOT on finish block, path queued (will generate when player reaches finish)");
            }
        } else if (wasEmpty && state == GameState.TIMER_RUNNING) {
            // Timer is running and queue was empty - left to the timer
            plugin.getLogger().info("[SkyRunner] Queue was empty but timer running, timer will handle it");
        } else {
            plugin.getLogger().info("[SkyRunner] Queue was not empty (" + pathQueue.size() + " paths), path queued");
        }
    }

    /**
     * Check if player is on the finish block
     */
    private boolean isPlayerOnFinishBlock() {
        if (activePlayer == null || !activePlayer.isOnline()) {
            return false;
        }

        if (currentFinishLocation == null) {
            return false;
        }

        Location playerLoc = activePlayer.getLocation();
        Location blockBelow = playerLoc.clone().subtract(0, 1, 0);

        return blockBelow.getBlockX() == currentFinishLocation.getBlockX() &&
               blockBelow.getBlockY() == currentFinishLocation.getBlockY() &&
               blockBelow.getBlockZ() == currentFinishLocation.getBlockZ();
    }

    /**
     * Shutdown game manager
     */
    public void shutdown() {
        deleteGame();
    }

    // Getters for external access
    public JsonObject getStatus() {
        JsonObject status = new JsonObject();
        status.addProperty("state", state.toString());
        status.addProperty("wins", wins);
        status.addProperty("paths_completed", pathsCompleted);
        status.addProperty("paths_in_queue", pathQueue.size());
        status.addProperty("timer_active", gameTimer.isActive());
        if (activePlayer != null) {
            status.addProperty("player", activePlayer.getName());
        }
        return status;
    }

    public int getWins() {
        return wins;
    }

    public int getPathQueueSize() {
        return pathQueue.size();
    }

    public boolean isTimerActive() {
        return gameTimer.isActive();
    }

    public int getTimerRemainingSeconds() {
        return gameTimer.getRemainingSeconds();
    }

    /**
     * Zero before startGame and after stopGame.
     */
    public long getGameTime() {
        // Calculate current game time if game is active
        return gameStartTime > 0 ? System.currentTimeMillis() - gameStartTime : 0;
    }

    public Player getActivePlayer() {
        return activePlayer;
    }

    public Location getCheckpoint() {
        return startLocation;
    }

    public Location getCurrentFinishLocation() {
        return currentFinishLocation;
    }

    /**
     * Get block tracker
     */
    public BlockTracker getBlockTracker() {
        return blockTracker;
    }

    /**
     * Get penalty manager
     */
    public PenaltyManager getPenaltyManager() {
        return penaltyManager;
    }

    /**
     * Check if game is created/active
     */
    public boolean isGameCreated() {
        return state == GameState.CREATED || state != GameState.NONE;
    }

    /**
     * Track TNT entity spawned by the game
     */
    public void trackGameTNT(TNTPrimed tnt) {
        if (tnt != null) {
            gameTNTEntities.add(tnt.getUniqueId());
        }
    }

    /**
     * Get current game state
     */
    public GameState getGameState() {
        return state;
    }
}
