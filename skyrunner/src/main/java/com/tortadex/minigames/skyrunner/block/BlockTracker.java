/*
 * Records world blocks so a game area can be put back. saveOriginalBlock snapshots a block's
 * material and data once per position, trackCreatedBlock marks positions the game placed, and
 * excludeBlock marks positions that restores must leave alone. All three collections use a
 * "world:x:y:z" key built from block coordinates, so locations within one block share an entry.
 * restoreAllBlocks turns placed blocks to air, then rewrites snapshots, and leaves the collections
 * filled. restoreArea does the same inside a cube and drops each entry it handles, while clear
 * forgets everything without touching the world.
 */
package com.tortadex.minigames.skyrunner.block;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;

/**
 * Blokkok nyomon követése és visszaállítás kezelése
 */
public class BlockTracker {

    // Eredeti blokkok: Location kulcs -> BlockData
    private final Map<String, BlockData> originalBlocks = new HashMap<>();

    // Game blokkok: Location keys
    private final Set<String> createdBlocks = new HashSet<>();

    // Kizárt blokkok
    private final Set<String> excludedBlocks = new HashSet<>();

    /**
     * Blokk eredeti állapotának mentése
     */
    public void saveOriginalBlock(Location location) {
        if (location == null) return;

        String key = getLocationKey(location);
        // The first snapshot of a position wins and later calls are ignored, so the saved state is
        // the one from before the game's first change, provided this is called before the block is
        // altered.
        if (!originalBlocks.containsKey(key)) {
            Block block = location.getBlock();
            originalBlocks.put(key, new BlockData(
                    block.getType(),
                    block.getBlockData()
            ));
        }
    }

    /**
     * Létrehozott blokk regisztrálása
     */
    public void trackCreatedBlock(Location location) {
        if (location == null) return;
        // A set, so tracking the same position twice keeps one entry.
        createdBlocks.add(getLocationKey(location));
    }

    /**
     * Blokk nyomon követésének ellenőrzése
     */
    public boolean isTrackedBlock(Location location) {
        // Only placed positions count; snapshots and exclusions are not consulted.
        if (location == null) return false;
        return createdBlocks.contains(getLocationKey(location));
    }

    /**
     * Blokk game blokk-e
     */
    public boolean isGameBlock(Location location) {
        // Performs the same lookup as isTrackedBlock.
        if (location == null) return false;
        return createdBlocks.contains(getLocationKey(location));
    }

    /**
     * Blokk kizárása a visszaállításból
     */
    public void excludeBlock(Location location) {
        if (location == null) return;
        // Exclusion is honoured by both restore methods for placed and snapshotted positions
        // alike.
        excludedBlocks.add(getLocationKey(location));
    }

    /**
     * Összes blokk visszaállítása
     */
    public void restoreAllBlocks() {
        // Először a game blokkokat töröljük
        for (String key : createdBlocks) {
            // Excluded positions that the game placed are left standing.
            if (!excludedBlocks.contains(key)) {
                Location loc = parseLocationKey(key);
                // parseLocationKey yields null for a malformed key or a world that is not loaded,
                // and such entries are skipped.
                if (loc != null && loc.getBlock() != null) {
                    loc.getBlock().setType(Material.AIR);
                }
            }
        }

        // Majd visszaállítjuk az eredeti blokkokat
        for (Map.Entry<String, BlockData> entry : originalBlocks.entrySet()) {
            // Because this pass runs after the air pass, a position that is both placed and
            // snapshotted ends with its original block, while a placed position with no snapshot
            // stays air.
            String key = entry.getKey();
            if (!excludedBlocks.contains(key)) {
                Location loc = parseLocationKey(key);
                if (loc != null && loc.getBlock() != null) {
                    BlockData data = entry.getValue();
                    Block block = loc.getBlock();
                    // The material is set first; if applying the saved data then throws, the block
                    // keeps its material's default state.
                    block.setType(data.material);

                    // BlockData restore (ha van)
                    if (data.blockData != null) {
                        try {
                            block.setBlockData(data.blockData);
                        } catch (Exception ignored) {
                            // BlockData binding error is OK
                        }
                    }
                }
            }
        }
    }

    /**
     * Adott terület blokkjainak visszaállítása
     */
    public void restoreArea(Location center, int radius) {
        if (center == null) return;

        World world = center.getWorld();
        int centerX = center.getBlockX();
        int centerY = center.getBlockY();
        int centerZ = center.getBlockZ();

        // Game blokkok törlése a területen
        for (String key : new HashSet<>(createdBlocks)) {
            // The loop walks a copy of createdBlocks because entries are removed further down,
            // which would break iteration over the live set.
            Location loc = parseLocationKey(key);
            // Entries in other worlds or with unparseable keys are skipped and stay tracked.
            if (loc == null || !loc.getWorld().equals(world)) continue;

            // The area is a cube, not a sphere: with radius 2 around (0,64,0), (2,62,-2) is inside
            // and (3,64,0) is not, giving a 5×5×5 region; a negative radius matches nothing.
            int dx = Math.abs(loc.getBlockX() - centerX);
            int dy = Math.abs(loc.getBlockY() - centerY);
            int dz = Math.abs(loc.getBlockZ() - centerZ);

            if (dx <= radius && dy <= radius && dz <= radius) {
                if (!excludedBlocks.contains(key)) {
                    loc.getBlock().setType(Material.AIR);

                    // Only placed positions reach this point, so a snapshot whose position was
                    // never tracked as placed is not restored here.
                    BlockData original = originalBlocks.get(key);
                    if (original != null) {
                        Block block = loc.getBlock();
                        block.setType(original.material);
                        if (original.blockData != null) {
                            try {
                                block.setBlockData(original.blockData);
                            } catch (Exception ignored) {}
                        }
                    }
                }

                // Removal happens even for excluded positions, which drop out of tracking but stay
                // in excludedBlocks.
                createdBlocks.remove(key);
                originalBlocks.remove(key);
            }
        }
    }

    /**
     * Tracker tartalmának törlése
     */
    public void clear() {
        // Only forgets state; no block in the world is changed.
        originalBlocks.clear();
        createdBlocks.clear();
        excludedBlocks.clear();
    }

    /**
     * Statisztikák lekérése
     */
    public BlockStats getStats() {
        // Counts come from the three collections at the moment of the call.
        BlockStats stats = new BlockStats();
        stats.totalTracked = createdBlocks.size();
        stats.totalOriginal = originalBlocks.size();
        stats.totalExcluded = excludedBlocks.size();
        return stats;
    }

    /**
     * Location kulcs készítése
     */
    private String getLocationKey(Location loc) {
        // A location without a world yields a null key.
        if (loc == null || loc.getWorld() == null) return null;
        // Coordinates are floored block values, so (10.7, 64.2, -3.5) in world "w" becomes
        // "w:10:64:-4".
        return String.format("%s:%d:%d:%d",
                loc.getWorld().getName(),
                loc.getBlockX(),
                loc.getBlockY(),
                loc.getBlockZ()
        );
    }

    /**
     * Location rekonstruálása kulcsból
     */
    private Location parseLocationKey(String key) {
        if (key == null) return null;

        try {
            // Exactly four parts are expected, so a world name containing a colon produces a key
            // that cannot be parsed back.
            String[] parts = key.split(":");
            if (parts.length != 4) return null;

            World world = Bukkit.getWorld(parts[0]);
            if (world == null) return null;

            int x = Integer.parseInt(parts[1]);
            int y = Integer.parseInt(parts[2]);
            int z = Integer.parseInt(parts[3]);

            // The rebuilt location sits at the block's corner with integer coordinates, which is
            // enough for getBlock.
            return new Location(world, x, y, z);
        } catch (Exception e) {
            // Number format errors and any other failure become null.
            return null;
        }
    }

    // ═══════════════════════════════════════════════════════════
    // BELSŐ OSZTÁLYOK
    // ═══════════════════════════════════════════════════════════

    private static class BlockData {
        /**
         * Named like Bukkit's BlockData, which is why the Bukkit type is written fully qualified
         * below.
         */
        final Material material;
        final org.bukkit.block.data.BlockData blockData;

        BlockData(Material material, org.bukkit.block.data.BlockData blockData) {
            this.material = material;
            this.blockData = blockData;
        }
    }

    public static class BlockStats {
        /**
         * Sizes of the placed, snapshot and excluded collections.
         */
        public int totalTracked;
        public int totalOriginal;
        public int totalExcluded;
    }
}
