/*
 * Builds course sections as blocks in the world from a PathCommand. generatePath resets the shared
 * currentPathEnd to the given start and dispatches on the command's type to one builder. Each
 * builder walks from that point, places blocks step by step, covers its last step with the
 * configured finish material and returns that last location. Every block goes through placeBlock,
 * which records the block's prior state with the BlockTracker and then sets the type at once or
 * from a task delayed by step index times animationDelayTicks, so an animated section appears in
 * order along its length.
 */
package com.tortadex.minigames.skyrunner.path;

import com.tortadex.minigames.skyrunner.SkyrunnerPlugin;
import com.tortadex.minigames.skyrunner.block.BlockTracker;

import java.util.Random;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.World;
import org.bukkit.scheduler.BukkitRunnable;

/**
 * Generates paths with various features and obstacles
 */
public class PathGenerator {

    private final SkyrunnerPlugin plugin;
    private final BlockTracker blockTracker;
    private final Random random = new Random();
    /**
     * Start point of the section being built. It is set by initialize, overwritten by every
     * generatePath call, and cloned by each builder as its first position.
     */
    private Location currentPathEnd;
    private boolean animateBlocks;
    private int animationDelayTicks;
    private static final int MAX_JUMP_GAP = 3;
    private static final int MAX_VERTICAL_STEP = 1;
    private static final int MAX_STAIRS_RISE = 1;
    private static final int MIN_STAIRS_RUN = 1;

    /**
     * Create a new path generator
     *
     * @param plugin SkyrunnerPlugin instance
     * @param blockTracker BlockTracker instance
     */
    public PathGenerator(SkyrunnerPlugin plugin, BlockTracker blockTracker) {
        this.plugin = plugin;
        this.blockTracker = blockTracker;
        // Both animation settings are copied from the config once here, so a config change after
        // construction does not reach this generator; the particle switch, by contrast, is read on
        // every placement.
        this.animateBlocks = plugin.getConfigManager().isAnimateBlocks();
        this.animationDelayTicks = plugin.getConfigManager().getAnimationDelayTicks();
    }

    /**
     * Initialize the generator at the specified starting point
     *
     * @param startLocation Starting location
     */
    public void initialize(Location startLocation) {
        // Cloned so that later changes to the caller's Location object do not move the stored
        // point.
        this.currentPathEnd = startLocation.clone();
    }

    /**
     * Generate a path based on the given command
     *
     * @param start Starting location
     * @param command Path command
     * @return End location
     */
    public Location generatePath(Location start, PathCommand command) {
        // Each call starts from the given start, not from the previous result; callers chain
        // sections by passing the returned end back in as the next start.
        currentPathEnd = start.clone();

        // FORWARD and STRAIGHT share the straight builder; ICE, SOULSAND and SLIME go through
        // generateMaterialPath. Types without a case, such as BARRIER and IRONBARS, reach the
        // default branch and are built straight with whatever material the command carries.
        switch (command.getType()) {
            case FORWARD:
            case STRAIGHT:
                return generateStraightPath(command);
            case DOTTED:
                return generateDottedPath(command);
            case HOLE:
                return generateHolePath(command);
            case WIDE:
                return generateWidePath(command);
            case ICE:
            case SOULSAND:
            case SLIME:
                return generateMaterialPath(command);
            case TRAP:
                return generateTrapPath(command);
            case GAP:
                return generateGapPath(command);
            case SPIKES:
                return generateSpikePath(command);
            case COBWEB:
                return generateCobwebPath(command);
            case PRESSURE_PLATE:
                return generatePressurePlatePath(command);
            case TUNNEL:
                return generateTunnelPath(command);
            case STAIRS_UP:
            case STAIRS_DOWN:
                return generateStairsPath(command);
            case LAVA:
                return generateLavaPath(command);
            case PARKOUR:
                return generateParkourPath(command);
            default:
                return generateStraightPath(command);
        }
    }

    private Location generateStraightPath(PathCommand command) {
        Location current = currentPathEnd.clone();
        PathCommand.Direction dir = command.getDirection();
        Material material = command.getMaterial();

        // Each step moves first and then places, so the start block itself is never set. With
        // length 3 heading FORWARD from x=0 the blocks land at x=1, 2, 3; a length of zero or less
        // places only the finish block, at the start location.
        for (int i = 0; i < command.getLength(); i++) {
            current = moveInDirectionSafe(current, dir, currentPathEnd);
            placeBlock(current, material, i * animationDelayTicks);
        }

        // The finish block takes the last stepped position and so replaces the last path block
        // there. Its delay of length times animationDelayTicks comes after every path block:
        // length 10 with a delay of 2 gives tick 20, against tick 18 for the last step.
        Location finish = current.clone();
        placeBlock(finish, plugin.getConfigManager().getFinishMaterial(),
            command.getLength() * animationDelayTicks);

        return finish;
    }

    private Location generateDottedPath(PathCommand command) {
        Location current = currentPathEnd.clone();
        PathCommand.Direction dir = command.getDirection();
        Material material = command.getMaterial();

        for (int i = 0; i < command.getLength(); i++) {
            current = moveInDirectionSafe(current, dir, currentPathEnd);

            // Even steps get a block and odd steps stay empty, leaving one-block gaps; length 5
            // places steps 0, 2 and 4.
            if (i % 2 == 0) {
                placeBlock(current, material, i * animationDelayTicks);
            }
        }

        Location finish = current.clone();
        placeBlock(finish, plugin.getConfigManager().getFinishMaterial(),
            command.getLength() * animationDelayTicks);

        return finish;
    }

    private Location generateHolePath(PathCommand command) {
        Location current = currentPathEnd.clone();
        PathCommand.Direction dir = command.getDirection();
        Material material = command.getMaterial();

        for (int i = 0; i < command.getLength(); i++) {
            current = moveInDirectionSafe(current, dir, currentPathEnd);

            // Every third step (i = 2, 5, 8, ...) is left out, giving two blocks then a hole;
            // length 6 places steps 0, 1, 3 and 4.
            if (i % 3 != 2) {
                placeBlock(current, material, i * animationDelayTicks);
            }
        }

        Location finish = current.clone();
        placeBlock(finish, plugin.getConfigManager().getFinishMaterial(),
            command.getLength() * animationDelayTicks);

        return finish;
    }

    private Location generateWidePath(PathCommand command) {
        Location current = currentPathEnd.clone();
        PathCommand.Direction dir = command.getDirection();
        Material material = command.getMaterial();

        for (int i = 0; i < command.getLength(); i++) {
            current = moveInDirectionSafe(current, dir, currentPathEnd);

            // Place 3x3 platform
            for (int dx = -1; dx <= 1; dx++) {
                for (int dz = -1; dz <= 1; dz++) {
                    Location platformLoc = current.clone().add(dx, 0, dz);
                    placeBlock(platformLoc, material, i * animationDelayTicks);
                }
            }
        }

        Location finish = current.clone();
        placeBlock(finish, plugin.getConfigManager().getFinishMaterial(),
            command.getLength() * animationDelayTicks);

        return finish;
    }

    /**
     * These types differ only in material, which the PathCommand constructor filled from the
     * type's default when the command gave none.
     */
    private Location generateMaterialPath(PathCommand command) {
        // Similar to straight but with specific material
        return generateStraightPath(command);
    }

    private Location generateTrapPath(PathCommand command) {
        Location current = currentPathEnd.clone();
        PathCommand.Direction dir = command.getDirection();
        Material material = command.getMaterial();

        for (int i = 0; i < command.getLength(); i++) {
            current = moveInDirectionSafe(current, dir, currentPathEnd);
            placeBlock(current, material, i * animationDelayTicks);

            // Occasionally place TNT as a trap
            if (random.nextInt(4) == 0) {
                Location trapLoc = current.clone().add(0, -1, 0);
                placeBlock(trapLoc, org.bukkit.Material.TNT, i * animationDelayTicks + 5);
            }
        }

        Location finish = current.clone();
        placeBlock(finish, plugin.getConfigManager().getFinishMaterial(),
            command.getLength() * animationDelayTicks);

        return finish;
    }

    private Location generateGapPath(PathCommand command) {
        Location current = currentPathEnd.clone();
        PathCommand.Direction dir = command.getDirection();
        Material material = command.getMaterial();

        for (int i = 0; i < command.getLength(); i++) {
            current = moveInDirectionSafe(current, dir, currentPathEnd);

            if (i % 2 == 0) {
                placeBlock(current, material, i * animationDelayTicks);
            }
        }

        Location finish = current.clone();
        placeBlock(finish, plugin.getConfigManager().getFinishMaterial(),
            command.getLength() * animationDelayTicks);

        return finish;
    }

    private Location generateSpikePath(PathCommand command) {
        Location current = currentPathEnd.clone();
        PathCommand.Direction dir = command.getDirection();
        Material material = command.getMaterial();

        for (int i = 0; i < command.getLength(); i++) {
            current = moveInDirectionSafe(current, dir, currentPathEnd);
            placeBlock(current, material, i * animationDelayTicks);

            // Place cactus on sides (across the direction of the path)
            if (random.nextInt(3) == 0) {
                // The side is picked at random per spike, so cactus can appear on either edge of
                // the path.
                int side = random.nextBoolean() ? 1 : -1;
                // The offset (right, -forward) turns the direction a quarter turn in the x-z
                // plane: FORWARD (1,0,0) with side 1 gives (0,0,-1), and DIAGONAL_RIGHT (1,0,1)
                // gives (1,0,-1).
                Location spikeLoc = current.clone().add(side * dir.right, 0, -side * dir.forward);
                placeBlock(spikeLoc, org.bukkit.Material.CACTUS, i * animationDelayTicks);
            }
        }

        Location finish = current.clone();
        placeBlock(finish, plugin.getConfigManager().getFinishMaterial(),
            command.getLength() * animationDelayTicks);

        return finish;
    }

    private Location generateCobwebPath(PathCommand command) {
        Location current = currentPathEnd.clone();
        PathCommand.Direction dir = command.getDirection();
        Material material = command.getMaterial();

        for (int i = 0; i < command.getLength(); i++) {
            current = moveInDirectionSafe(current, dir, currentPathEnd);
            placeBlock(current, material, i * animationDelayTicks);

            // Place cobweb above
            for (int y = 1; y <= 2; y++) {
                // Two cobwebs stack at one and two blocks above the floor, each a tick later than
                // the one below it.
                Location webLoc = current.clone().add(0, y, 0);
                placeBlock(webLoc, org.bukkit.Material.COBWEB,
                    i * animationDelayTicks + y);
            }
        }

        Location finish = current.clone();
        placeBlock(finish, plugin.getConfigManager().getFinishMaterial(),
            command.getLength() * animationDelayTicks);

        return finish;
    }

    private Location generatePressurePlatePath(PathCommand command) {
        Location current = currentPathEnd.clone();
        PathCommand.Direction dir = command.getDirection();
        Material material = command.getMaterial();

        for (int i = 0; i < command.getLength(); i++) {
            current = moveInDirectionSafe(current, dir, currentPathEnd);
            placeBlock(current, material, i * animationDelayTicks);

            // Place pressure plate
            Location plateLoc = current.clone().add(0, 1, 0);
            placeBlock(plateLoc, org.bukkit.Material.STONE_PRESSURE_PLATE,
                i * animationDelayTicks);
        }

        Location finish = current.clone();
        placeBlock(finish, plugin.getConfigManager().getFinishMaterial(),
            command.getLength() * animationDelayTicks);

        return finish;
    }

    private Location generateTunnelPath(PathCommand command) {
        Location current = currentPathEnd.clone();
        PathCommand.Direction dir = command.getDirection();
        // The command's material is not read here; tunnels always use stone bricks for the floor.
        Material material = org.bukkit.Material.STONE_BRICKS;

        for (int i = 0; i < command.getLength(); i++) {
            current = moveInDirectionSafe(current, dir, currentPathEnd);

            // Floor
            placeBlock(current, material, i * animationDelayTicks);

            // Glass walls one block above the floor on both sides (across the direction of the path)
            placeBlock(current.clone().add(dir.right, 1, -dir.forward), org.bukkit.Material.GLASS, i * animationDelayTicks);
            // Same perpendicular offsets as the spike builder, once per side: heading FORWARD, the
            // walls stand at z-1 and z+1, one block up.
            placeBlock(current.clone().add(-dir.right, 1, dir.forward), org.bukkit.Material.GLASS, i * animationDelayTicks);
        }

        Location finish = current.clone();
        placeBlock(finish, plugin.getConfigManager().getFinishMaterial(),
            command.getLength() * animationDelayTicks);

        return finish;
    }

    private Location generateStairsPath(PathCommand command) {
        Location current = currentPathEnd.clone();
        // Stairs ignore the command's direction and always advance along +x.
        boolean goingUp = command.getType() == PathType.STAIRS_UP;
        Material material = command.getMaterial();

        double startY = current.getY();
        int totalVerticalChange = 0;

        for (int i = 0; i < command.getLength(); i++) {
            // Always move forward 1 block
            current.add(1, 0, 0);

            // Control vertical transition with max limits
            if (goingUp) {
                // One level changes every third step starting at i=3. Length 10 rises after i=3, 6
                // and 9, ending at +3 unless the configured maximum is smaller; with a maximum of
                // 2 the last steps stay at +2.
                if (i > 0 && i % 3 == 0) { // Slower vertical progression
                    totalVerticalChange++;
                    // Cap vertical change if it gets too extreme
                    if (totalVerticalChange > plugin.getConfigManager().getMaxVerticalChange()) {
                        totalVerticalChange = plugin.getConfigManager().getMaxVerticalChange();
                    }
                }
            } else {
                if (i > 0 && i % 3 == 0) { // Slower vertical progression
                    totalVerticalChange--;
                    // Cap vertical change if it gets too low
                    if (totalVerticalChange < -plugin.getConfigManager().getMaxVerticalChange()) {
                        totalVerticalChange = -plugin.getConfigManager().getMaxVerticalChange();
                    }
                }
            }

            // Update Y position
            current.setY(startY + totalVerticalChange);

            // Place block
            placeBlock(current, material, i * animationDelayTicks);
        }

        Location finish = current.clone();
        placeBlock(finish, plugin.getConfigManager().getFinishMaterial(),
            command.getLength() * animationDelayTicks);

        return finish;
    }

    private Location generateLavaPath(PathCommand command) {
        Location current = currentPathEnd.clone();
        PathCommand.Direction dir = command.getDirection();
        // The command's material is not read here; this path is always magma.
        Material material = org.bukkit.Material.MAGMA_BLOCK;

        for (int i = 0; i < command.getLength(); i++) {
            current = moveInDirectionSafe(current, dir, currentPathEnd);
            placeBlock(current, material, i * animationDelayTicks);

            // Place lava nearby (on both sides, across the direction of the path)
            if (i % 2 == 0) {
                // Even steps get lava on both sides, using the same quarter-turn offsets as the
                // tunnel walls.
                Location lavaLoc = current.clone().add(dir.right, 0, -dir.forward);
                placeBlock(lavaLoc, org.bukkit.Material.LAVA, i * animationDelayTicks);
                lavaLoc = current.clone().add(-dir.right, 0, dir.forward);
                placeBlock(lavaLoc, org.bukkit.Material.LAVA, i * animationDelayTicks);
            }
        }

        Location finish = current.clone();
        placeBlock(finish, plugin.getConfigManager().getFinishMaterial(),
            command.getLength() * animationDelayTicks);

        return finish;
    }

    private Location generateParkourPath(PathCommand command) {
        Location current = currentPathEnd.clone();
        Material material = command.getMaterial();
        double startY = current.getY();

        for (int i = 0; i < command.getLength(); i++) {
            // Random offset in allowed range (like a parkour course)
            int dx = 0;
            int dz = 0;

            // The first step always goes +x; after that each step has even odds of +x or a
            // one-block sideways move to +z or -z, and the command's direction is not used.
            if (i == 0 || random.nextBoolean()) {
                dx = 1;
            } else {
                dz = random.nextBoolean() ? 1 : -1;
            }

            // Update position
            current.add(dx, 0, dz);

            // Keep Y constant for parkour
            current.setY(startY);

            // Place block - avoid placing every block for more challenge
            if (i % 3 != 2) { // Skip every 3rd block for jumping gaps
                placeBlock(current, material, i * animationDelayTicks);
            }
        }

        Location finish = current.clone();
        placeBlock(finish, plugin.getConfigManager().getFinishMaterial(),
            command.getLength() * animationDelayTicks);

        return finish;
    }


    /**
     * Moves the copy by forward on x and right on z, which is the same as adding (forward, 0,
     * right) in one call. UP (1,1,0) therefore moves like FORWARD, a zero direction returns an
     * unchanged copy, and the start argument has no effect on the result.
     */
    private Location moveInDirectionSafe(Location loc, PathCommand.Direction dir, Location start) {
        Location newLoc = loc.clone();

        // Get direction components 
        int forward = dir.forward;
        int vertical = dir.vertical;  // Vertical movement (up/down)
        int right = dir.right;

        // Vertical component is ignored; only horizontal movement is applied
        if (forward != 0 && right != 0) {
            // Diagonal move
            newLoc.add(forward, 0, right);
        } else if (forward != 0) {
            // Movement along the forward axis
            newLoc.add(forward, 0, 0);
        } else if (right != 0) {
            // Lateral movement
            newLoc.add(0, 0, right);
        }

        return newLoc;
    }

    private Location moveInDirection(Location loc, PathCommand.Direction dir) {
        // Passes currentPathEnd as the start argument to moveInDirectionSafe.
        return moveInDirectionSafe(loc, dir, currentPathEnd);
    }

    /**
     * Place a block, animated when enabled and delayed
     *
     * @param location Location to place
     * @param material Material to use
     * @param delay Delay in ticks
     */
    private void placeBlock(Location location, Material material, int delay) {
        // A null or AIR material is swapped for the configured default path material, so a path
        // step is never set to air.
        if (material == null || material == Material.AIR) {
            material = plugin.getConfigManager().getDefaultPathMaterial();
        }

        // The original block is saved before any change, even when the change itself is delayed,
        // so the tracker holds the state from before this path was built.
        blockTracker.saveOriginalBlock(location);

        // A delay of zero places at once even with animation on, so step 0 of every section
        // appears immediately; particles are only spawned on the delayed branch.
        if (animateBlocks && delay > 0) {
            // The location is cloned for the task because the stairs and parkour builders move
            // their current Location in place with add and setY; without the copy, a block placed
            // later would land wherever that object had moved to.
            Location loc = location.clone();
            Material blockType = material;
            new BukkitRunnable() {
                @Override
                public void run() {
                    if (loc.getBlock() != null) {
                        loc.getBlock().setType(blockType);
                        blockTracker.trackCreatedBlock(loc);
                        spawnParticles(loc);
                    }
                }
            }.runTaskLater(plugin.getCorePlugin(), delay);
        } else {
            if (location.getBlock() != null) {
                location.getBlock().setType(material);
                blockTracker.trackCreatedBlock(location);
            }
        }
    }

    private void spawnParticles(Location loc) {
        if (!plugin.getConfigManager().isParticlesEnabled()) {
            return;
        }

        World world = loc.getWorld();
        if (world != null) {
            // Five cloud particles at the block's centre, spread 0.3 on each axis, with extra
            // speed 0.02.
            world.spawnParticle(Particle.CLOUD,
                loc.clone().add(0.5, 0.5, 0.5),
                5, 0.3, 0.3, 0.3, 0.02);
        }
    }
}
