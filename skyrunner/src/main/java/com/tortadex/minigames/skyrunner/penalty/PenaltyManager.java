/*
 * Applies timed penalties to players in the Skyrunner minigame and keeps a per-player record of
 * which penalty types are active. applyPenalty is the entry point. It either lengthens a penalty
 * of the same type the player already has, or records a new one and starts its effect: a potion
 * effect, or one of the special player or world effects. For a new penalty it also shows boss bar,
 * sound and particle feedback and schedules a once-per-second countdown that calls removePenalty
 * when the record reaches zero. The repeating special effects (TNT rain, ice walk, reversed
 * controls) stop on their next run once the player's entry is gone from the activePenalties map,
 * which clearPenalties and clearAll remove. Effects that change blocks register each changed block
 * with the game manager's block tracker and schedule their own restore tasks.
 */
package com.tortadex.minigames.skyrunner.penalty;

import com.tortadex.minigames.skyrunner.SkyrunnerPlugin;
import com.tortadex.minigames.skyrunner.path.PathCommand;
import com.tortadex.minigames.skyrunner.path.PathType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.boss.BarColor;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Mob;
import org.bukkit.entity.Player;
import org.bukkit.entity.TNTPrimed;
import org.bukkit.potion.PotionEffect;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.util.Vector;

/**
 * Manages penalties and effects applied to players
 */
public class PenaltyManager {
    
    private final SkyrunnerPlugin plugin;
    /**
     * Keyed by player UUID; each value is a concurrent key set of penalty records, and
     * applyPenalty keeps at most one record per PenaltyType in it. Whether a key is present is
     * what the repeating effect tasks test to keep running.
     */
    private final Map<UUID, Set<ActivePenalty>> activePenalties;
    /**
     * One shared generator drives every random choice here: mob and TNT offsets, mob and path
     * types, trap placement and trap material.
     */
    private final Random random;
    
    public PenaltyManager(SkyrunnerPlugin plugin) {
        this.plugin = plugin;
        this.activePenalties = new ConcurrentHashMap<>();
        this.random = new Random();
    }
    
    /**
     * Applies a penalty to a player
     */
    public void applyPenalty(Player player, PenaltyType type, int level, int duration) {
        // Null or offline players get nothing: no record, no effect and no countdown task.
        if (player == null || !player.isOnline()) return;
        
        UUID playerId = player.getUniqueId();
        
        // Initialize penalty set if needed
        activePenalties.computeIfAbsent(playerId, k -> ConcurrentHashMap.newKeySet());
        
        // Check if penalty is already active
        Set<ActivePenalty> penalties = activePenalties.get(playerId);
        // A scan by type, not a set lookup, finds an existing penalty, because records are
        // distinct instances even when their type matches.
        for (ActivePenalty active : penalties) {
            if (active.type == type) {
                // Extend duration (the removal task below counts it down), and the potion with it
                active.extend(duration);
                // On extension the potion is re-added with the record's original level and the new
                // total time, and the level argument of this call is ignored. Example: Slowness
                // with 2 s left, extended by 5, becomes 7 s and is re-added for 140 ticks. Special
                // types are not triggered again; only their countdown grows, and no feedback is
                // shown.
                if (type.isPotionEffect()) {
                    applyPotionPenalty(player, type, active.level, active.remainingDuration);
                }
                return;
            }
        }
        
        // Create new penalty
        ActivePenalty penalty = new ActivePenalty(type, level, duration);
        penalties.add(penalty);
        
        // Apply the effect
        if (type.isPotionEffect()) {
            // Potion types carry a PotionEffectType; every other type goes through the
            // special-effect switch.
            applyPotionPenalty(player, type, level, duration);
        } else {
            applySpecialPenalty(player, type, level, duration);
        }
        
        // Show penalty info
        showPenaltyFeedback(player, type, duration);
        
        // Remove penalty after duration: count it down each second, so that an extension counts too
        new BukkitRunnable() {
            @Override
            public void run() {
                // The decrement happens before the test, so a duration of 3 runs the task at 1 s,
                // 2 s and 3 s and removes the penalty on the third run. An extension raises
                // remainingDuration, so this same task simply runs longer. With a duration of 0 or
                // less the first run is immediate and removes the penalty at once.
                if (--penalty.remainingDuration <= 0) {
                    // Removal is by type, so it clears whatever record of this type is current.
                    removePenalty(player, type);
                    cancel();
                }
            }
        }.runTaskTimer(plugin.getCorePlugin(), duration > 0 ? 20L : 0L, 20L);
    }
    
    /**
     * Removes a penalty from a player
     */
    public void removePenalty(Player player, PenaltyType type) {
        // Unlike applyPenalty, there is no online check here.
        if (player == null) return;
        
        UUID playerId = player.getUniqueId();
        Set<ActivePenalty> penalties = activePenalties.get(playerId);
        
        if (penalties != null) {
            // Every record of this type is dropped, but the player's set stays mapped even when it
            // becomes empty, so containsKey still reports the player.
            penalties.removeIf(p -> p.type == type);
            
            // Only potion penalties are undone here; the special effects revert through their own
            // scheduled tasks.
            if (type.isPotionEffect()) {
                player.removePotionEffect(type.getPotionType());
            }
        }
    }
    
    /**
     * Clears all penalties from a player
     */
    public void clearPenalties(Player player) {
        if (player == null) return;
        
        UUID playerId = player.getUniqueId();
        // Removing the whole entry makes containsKey false, which stops the TNT rain, ice walk and
        // reverse-controls tasks on their next run. A countdown that later fires for one of these
        // penalties finds no set and does nothing.
        Set<ActivePenalty> penalties = activePenalties.remove(playerId);
        
        if (penalties != null) {
            for (ActivePenalty penalty : penalties) {
                if (penalty.type.isPotionEffect()) {
                    player.removePotionEffect(penalty.type.getPotionType());
                }
            }
        }
    }
    
    /**
     * Applies a potion-based penalty
     */
    private void applyPotionPenalty(Player player, PenaltyType type, int level, int duration) {
        // The amplifier is zero-based, so level 3 becomes amplifier 2. With duration 5 the effect
        // lasts 100 ticks; it is marked ambient and shows no particles.
        PotionEffect effect = new PotionEffect(
            type.getPotionType(),
            duration * 20, // Convert to ticks
            level - 1,
            true,
            false
        );
        
        player.addPotionEffect(effect);
    }
    
    /**
     * Applies a special penalty
     */
    private void applySpecialPenalty(Player player, PenaltyType type, int level, int duration) {
        Location playerLoc = player.getLocation();
        World world = player.getWorld();
        
        switch (type) {
            case INSTANT_DAMAGE:
                // A level of 0 or less still deals 2.0 health, and level 3 deals 6.0.
                player.damage(2.0 * Math.max(1, level)); // 1 heart per level
                break;
                
            case SPAWN_MOBS:
                spawnMobs(player, level);
                break;
                
            case TNT_RAIN:
                startTNTRain(player, level, duration);
                break;
                
            case LIGHTNING_STRIKE:
                // strikeLightningEffect is visual only, so the bolt itself does no harm; the small
                // damage call is all the player takes.
                world.strikeLightningEffect(playerLoc);
                player.damage(0.1); // Slight damage
                break;
                
            case TELEPORT_BACK:
                // If there is no game manager or no checkpoint, this penalty does nothing.
                if (plugin.getGameManager() != null) {
                    Location checkpoint = plugin.getGameManager().getCheckpoint();
                    if (checkpoint != null) {
                        player.teleport(checkpoint);
                    }
                }
                break;
                
            case MULTI_PATH:
                // For the special types the level is reused as a count or radius: paths queued
                // here, trap and shuffle radius, fake block count, mobs spawned.
                generateMultiPaths(level);
                break;
                
            case TRAP_AREA:
                createTrapArea(playerLoc, level);
                break;
                
            case BLOCK_SHUFFLE:
                shuffleNearbyBlocks(playerLoc, level);
                break;
                
            case FAKE_BLOCKS:
                createFakeBlocks(playerLoc, level);
                break;
                
            case REVERSE_CONTROLS:
                // Reverse controls and ice walk use the duration in seconds instead of the level.
                reverseControls(player, duration);
                break;
                
            case ICE_WALK:
                startIceWalk(player, duration);
                break;
        }
    }
    
    /**
     * Spawns mobs near the player
     */
    private void spawnMobs(Player player, int count) {
        Location loc = player.getLocation();
        World world = loc.getWorld();
        
        EntityType[] mobTypes = {
            EntityType.ZOMBIE,
            EntityType.SKELETON,
            EntityType.SPIDER,
            EntityType.CREEPER,
            EntityType.WITCH
        };
        
        for (int i = 0; i < count; i++) {
            // x and z offsets each range from -3 to 3. The y value set below replaces the player's
            // height, so each mob lands one block above the highest block in its column.
            Location spawnLoc = loc.clone().add(
                random.nextInt(7) - 3,
                0,
                random.nextInt(7) - 3
            );
            spawnLoc.setY(world.getHighestBlockYAt(spawnLoc) + 1);
            
            EntityType type = mobTypes[random.nextInt(mobTypes.length)];
            // Each of the five listed types is a Mob in the Bukkit API, so each spawned mob
            // targets the player and gets the 600-tick removal task.
            Entity mob = world.spawnEntity(spawnLoc, type);
            
            // Make mob aggressive
            if (mob instanceof Mob) {
                ((Mob) mob).setTarget(player);
                
                // Remove mob after some time
                new BukkitRunnable() {
                    @Override
                    public void run() {
                        // Mobs already killed or removed are skipped, so no smoke appears for
                        // them.
                        if (mob.isValid()) {
                            mob.remove();
                            world.spawnParticle(Particle.SMOKE, mob.getLocation(), 
                                10, 0.5, 0.5, 0.5, 0.1);
                        }
                    }
                }.runTaskLater(plugin.getCorePlugin(), 600L); // 30 seconds
            }
        }
    }
    
    /**
     * Starts TNT rain effect
     */
    private void startTNTRain(Player player, int intensity, int duration) {
        // Every second, `intensity` TNT entities drop near the player, for `duration` runs.
        new BukkitRunnable() {
            int remaining = duration;
            
            @Override
            public void run() {
                // Ends when the time is used up, the player leaves, or all of the player's
                // penalties were cleared.
                if (remaining <= 0 || player == null || !player.isOnline() || !activePenalties.containsKey(player.getUniqueId())) {
                    this.cancel();
                    return;
                }
                
                Location loc = player.getLocation();
                World world = loc.getWorld();
                
                // Spawn TNT above player
                for (int i = 0; i < intensity; i++) {
                    // x and z offsets each range from -5 to 5, and TNT starts 10 to 14 blocks
                    // above the player's position.
                    Location tntLoc = loc.clone().add(
                        random.nextInt(11) - 5,
                        10 + random.nextInt(5),
                        random.nextInt(11) - 5
                    );
                    
                    TNTPrimed tnt = world.spawn(tntLoc, TNTPrimed.class);
                    tnt.setFuseTicks(60); // 3 seconds
                    tnt.setYield(0.5f); // Less explosive
                    tnt.setIsIncendiary(false); // No fire
                }
                
                // The first run is at tick 0, so a duration of 3 drops TNT at 0, 1 and 2 s and
                // cancels on the fourth run.
                remaining--;
            }
        }.runTaskTimer(plugin.getCorePlugin(), 0L, 20L);
    }
    
    /**
     * Generates multiple parkour paths
     */
    private void generateMultiPaths(int count) {
        // Without a game manager no paths are queued and no message is shown.
        if (plugin.getGameManager() == null) return;
        
        // Generate multiple paths in queue
        for (int i = 0; i < count; i++) {
            // Each queued command gets a uniformly random PathType and the fixed argument 10.
            PathType type = PathType.values()[random.nextInt(PathType.values().length)];
            plugin.getGameManager().addPathToQueue(new PathCommand(type, 10));
        }
        
        // Notify player
        new BukkitRunnable() {
            @Override
            public void run() {
                Player player = plugin.getGameManager().getActivePlayer();
                if (player != null) {
                    Map<String, String> replacements = new HashMap<>();
                    replacements.put("count", String.valueOf(count));
                    plugin.getUIManager().showTempBossBar(player, 
                        plugin.getLanguageManager().getMessage("minigames.skyrunner.penalty_multipath_message", replacements),
                        BarColor.RED, 30);
                }
            }
        }.runTask(plugin.getCorePlugin());
    }
    
    /**
     * Creates a trap area
     */
    private void createTrapArea(Location center, int radius) {
        World world = center.getWorld();
        
        // Covers a (2r+1) by (2r+1) square one block below the player's position; radius 2 gives
        // 25 spots and about 8 traps on average.
        for (int x = -radius; x <= radius; x++) {
            for (int z = -radius; z <= radius; z++) {
                if (random.nextInt(3) == 0) { // 33% chance for trap
                    Location trapLoc = center.clone().add(x, -1, z);
                    
                    // Choose trap type
                    Material trapType = random.nextBoolean() ? 
                        Material.TNT : Material.MAGMA_BLOCK;
                    
                    // Save original block and place trap
                    Material original = trapLoc.getBlock().getType();
                    // The material is read and the tracker records the block before the trap
                    // replaces it, so both the timed restore and the tracker know the prior block.
                    plugin.getGameManager().getBlockTracker().saveOriginalBlock(trapLoc);
                    trapLoc.getBlock().setType(trapType);
                    plugin.getGameManager().getBlockTracker().trackCreatedBlock(trapLoc);
                    
                    // Put the original block back after 10 seconds (unless the trap is gone already)
                    new BukkitRunnable() {
                        @Override
                        public void run() {
                            // If the trap block was broken or replaced within the 200 ticks, the
                            // restore is skipped, so the newer block is not overwritten.
                            if (trapLoc.getBlock().getType() == trapType) {
                                trapLoc.getBlock().setType(original);
                            }
                        }
                    }.runTaskLater(plugin.getCorePlugin(), 200L);
                }
            }
        }
    }
    
    /**
     * Shuffles blocks in the area
     */
    private void shuffleNearbyBlocks(Location center, int radius) {
        World world = center.getWorld();
        List<Location> locations = new ArrayList<>();
        List<Material> materials = new ArrayList<>();
        
        // Collect locations and materials
        for (int x = -radius; x <= radius; x++) {
            for (int z = -radius; z <= radius; z++) {
                Location loc = center.clone().add(x, -1, z);
                // Only non-air blocks are collected, so the shuffle permutes existing materials
                // among occupied spots; radius 1 touches at most 9 blocks.
                if (loc.getBlock().getType() != Material.AIR) {
                    locations.add(loc);
                    materials.add(loc.getBlock().getType());
                }
            }
        }
        
        // A copy is taken before the in-place shuffle, because the restore needs each position's
        // pre-shuffle material.
        List<Material> originalMaterials = new ArrayList<>(materials);
        // Shuffle materials
        Collections.shuffle(materials);
        
        // Apply shuffled materials
        for (int i = 0; i < locations.size(); i++) {
            // Positions and shuffled materials share indexes, so the block at index i gets the
            // material at index i of the shuffled list.
            Location loc = locations.get(i);
            // Save to block tracker for restoration
            plugin.getGameManager().getBlockTracker().saveOriginalBlock(loc);
            loc.getBlock().setType(materials.get(i));
            plugin.getGameManager().getBlockTracker().trackCreatedBlock(loc);
        }
        
        // Restore after 10 seconds
        new BukkitRunnable() {
            @Override
            public void run() {
                // Use block tracker to restore
                for (Location loc : locations) {
                    // Each collected position is distinct, so indexOf returns its own index and
                    // the original material. The restore is unconditional, so anything placed
                    // there in the meantime is overwritten.
                    loc.getBlock().setType(originalMaterials.get(locations.indexOf(loc)));
                }
            }
        }.runTaskLater(plugin.getCorePlugin(), 200L);
    }
    
    /**
     * Creates fake blocks that disappear
     */
    private void createFakeBlocks(Location center, int count) {
        // The world is needed only for the marker particles.
        World world = center.getWorld();
        
        for (int i = 0; i < count; i++) {
            // x and z offsets each range from -3 to 3, and y from 0 to 2 above the player's
            // position, so barriers can land at foot or head height.
            Location fakeLocation = center.clone().add(
                random.nextInt(7) - 3,
                random.nextInt(3),
                random.nextInt(7) - 3
            );
            
            // Save original block and create fake block
            Material original = fakeLocation.getBlock().getType();
            plugin.getGameManager().getBlockTracker().saveOriginalBlock(fakeLocation);
            // Barrier blocks are solid but invisible in normal play, which is why each one gets a
            // particle marker.
            fakeLocation.getBlock().setType(Material.BARRIER);
            plugin.getGameManager().getBlockTracker().trackCreatedBlock(fakeLocation);
            
            // Add particle effect
            try {
                // A single particle at the block centre (+0.5 on each axis) marks where the
                // barrier was placed.
                world.spawnParticle(Particle.BLOCK, 
                    fakeLocation.clone().add(0.5, 0.5, 0.5), 1, 
                    Material.BARRIER.createBlockData());
            } catch (Exception e) {
                // Fallback if particle fails
                world.spawnParticle(Particle.SMOKE, 
                    fakeLocation.clone().add(0.5, 0.5, 0.5), 1, 0.1, 0.1, 0.1, 0.01);
            }
            
            // Make it disappear after 15 seconds, the original block back (unless it is gone already)
            new BukkitRunnable() {
                @Override
                public void run() {
                    // After 300 ticks the original material returns, but only if the barrier is
                    // still there.
                    if (fakeLocation.getBlock().getType() == Material.BARRIER) {
                        fakeLocation.getBlock().setType(original);
                    }
                }
            }.runTaskLater(plugin.getCorePlugin(), 300L);
        }
    }
    
    /**
     * Creates ice under player for sliding effect
     */
    private void startIceWalk(Player player, int duration) {
        new BukkitRunnable() {
            int remaining = duration;
            
            @Override
            public void run() {
                // Same stop rules as TNT rain: time used up, player offline, or penalties cleared.
                if (remaining <= 0 || player == null || !player.isOnline() || !activePenalties.containsKey(player.getUniqueId())) {
                    this.cancel();
                    return;
                }
                
                // Place ice under player
                Location below = player.getLocation().subtract(0, 1, 0);
                // The material is read before the ice goes down, so the 60-tick restore puts back
                // what was there.
                Material original = below.getBlock().getType();
                // Air below the player is left alone, so no ice appears mid-air while jumping or
                // falling.
                if (below.getBlock().getType() != Material.AIR) {
                    // Save original block
                    plugin.getGameManager().getBlockTracker().saveOriginalBlock(below);
                    
                    below.getBlock().setType(Material.ICE);
                    
                    // Track it
                    plugin.getGameManager().getBlockTracker().trackCreatedBlock(below);
                    
                    // Put the original block back after 3 seconds (unless the ice is gone already)
                    new BukkitRunnable() {
                        @Override
                        public void run() {
                            if (below.getBlock().getType() == Material.ICE) {
                                below.getBlock().setType(original);
                            }
                        }
                    }.runTaskLater(plugin.getCorePlugin(), 60L);
                }
                
                // Runs every 20 ticks starting at once, so a duration of 5 places ice on up to 5
                // runs.
                remaining--;
            }
        }.runTaskTimer(plugin.getCorePlugin(), 0L, 20L);
    }
    
    /**
     * Reverses player controls temporarily
     */
    private void reverseControls(Player player, int duration) {
        new BukkitRunnable() {
            int remaining = duration * 20; // ticks: the task runs every tick
            Vector lastVelocity = new Vector();
            
            @Override
            public void run() {
                // Checked every tick, so reversal stops within one tick of the penalties being
                // cleared.
                if (remaining <= 0 || player == null || !player.isOnline() || !activePenalties.containsKey(player.getUniqueId())) {
                    this.cancel();
                    return;
                }
                
                // Reverse velocity
                Vector velocity = player.getVelocity();
                // Velocities with a squared length of 0.01 or less (speed 0.1 blocks per tick) are
                // left alone. Example: (0.3, 0, 0) has 0.09, so it becomes (-0.15, 0, 0). The
                // vertical component is flipped too.
                if (velocity.lengthSquared() > 0.01) {
                    velocity.multiply(-0.5); // Partial reversal
                    player.setVelocity(velocity);
                }
                
                // A duration of 5 gives 100 runs.
                remaining--;
            }
        }.runTaskTimer(plugin.getCorePlugin(), 0L, 1L);
    }
    
    /**
     * Shows penalty feedback to player
     */
    private void showPenaltyFeedback(Player player, PenaltyType type, int duration) {
        // Boss bar
        Map<String, String> replacements = new HashMap<>();
        // These placeholders are filled into the localized feedback message.
        replacements.put("penalty", type.getDisplayName());
        replacements.put("duration", String.valueOf(duration));
        
        String message = plugin.getLanguageManager().getMessage("minigames.skyrunner.penalty_feedback_format", replacements);
        // Yellow marks potion penalties and red marks special ones; the bar is shown for the given
        // duration.
        BarColor color = type.isPotionEffect() ? BarColor.YELLOW : BarColor.RED;
        
        plugin.getUIManager().showTempBossBar(player, message, color, duration);
        
        // Sound feedback
        if (plugin.getConfigManager().isSoundsEnabled()) {
            Sound sound = type.isPotionEffect() ? 
                Sound.ENTITY_WITCH_DRINK : Sound.ENTITY_WITHER_SPAWN;
            player.playSound(player.getLocation(), sound, 0.5f, 1.0f);
        }
        
        // Particles
        if (plugin.getConfigManager().isParticlesEnabled()) {
            World world = player.getWorld();
            Location loc = player.getLocation();
            
            Particle particle = type.isPotionEffect() ? 
                Particle.ENCHANT : Particle.SMOKE;
            
            // Twenty particles spread 0.5 blocks on each axis around a point one block above the
            // player's feet.
            world.spawnParticle(particle, 
                loc.clone().add(0, 1, 0), 20, 0.5, 0.5, 0.5, 0.1);
        }
    }
    
    /**
     * Gets active penalties for a player
     */
    public Set<PenaltyType> getActivePenalties(Player player) {
        // Returns a new set holding only the types, so changing it does not touch the stored
        // records.
        Set<PenaltyType> types = new HashSet<>();
        
        UUID playerId = player.getUniqueId();
        Set<ActivePenalty> penalties = activePenalties.get(playerId);
        
        if (penalties != null) {
            for (ActivePenalty penalty : penalties) {
                types.add(penalty.type);
            }
        }
        
        return types;
    }
    
    /**
     * Clears all penalties (for cleanup)
     */
    public void clearAll() {
        // ConcurrentHashMap iterators are weakly consistent, so clearPenalties removing entries
        // during this loop does not throw.
        for (Map.Entry<UUID, Set<ActivePenalty>> entry : activePenalties.entrySet()) {
            Player player = Bukkit.getPlayer(entry.getKey());
            // Players not online return null, so their potion effects are not removed; their
            // entries are still dropped by clear below.
            if (player != null) {
                clearPenalties(player);
            }
        }
        activePenalties.clear();
    }
    
    /**
     * Active penalty data class
     */
    private static class ActivePenalty {
        /**
         * ActivePenalty does not override equals, so the set tells records apart by instance; the
         * one-per-type rule comes from applyPenalty's scan.
         */
        final PenaltyType type;
        final int level;
        /**
         * Seconds left: the countdown task lowers it by one each second and extend raises it.
         */
        int remainingDuration;
        
        ActivePenalty(PenaltyType type, int level, int duration) {
            this.type = type;
            this.level = level;
            this.remainingDuration = duration;
        }
        
        void extend(int additionalDuration) {
            // Example: 4 s left extended by 6 gives 10, and the existing countdown keeps running
            // against the new total.
            this.remainingDuration += additionalDuration;
        }
    }
}
