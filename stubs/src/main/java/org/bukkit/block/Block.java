// Stand-in for the Bukkit/Paper server API (org.bukkit.block.Block); see README.md, stubs/.
package org.bukkit.block;

import java.util.Objects;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;

/** A light view of one block position; reads and writes go to the world. Equal when world and x, y, z are. */
public class Block {
    private final World world;
    private final int x;
    private final int y;
    private final int z;

    public Block(World world, int x, int y, int z) {
        this.world = Objects.requireNonNull(world, "world");
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public World getWorld() {
        return world;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getZ() {
        return z;
    }

    public Location getLocation() {
        return new Location(world, x, y, z);
    }

    public Material getType() {
        return world.getType(x, y, z);
    }

    public void setType(Material type) {
        world.setType(x, y, z, type);
    }

    /** Physics does not exist here, so this is {@link #setType(Material)}. */
    public void setType(Material type, boolean applyPhysics) {
        setType(type);
    }

    public BlockData getBlockData() {
        return getType().createBlockData();
    }

    public void setBlockData(BlockData data) {
        setType(data.getMaterial());
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Block other && other.world == world && other.x == x && other.y == y && other.z == z;
    }

    @Override
    public int hashCode() {
        return Objects.hash(world.getName(), x, y, z);
    }

    @Override
    public String toString() {
        return "Block{world=" + world.getName() + ",x=" + x + ",y=" + y + ",z=" + z + ",type=" + getType() + "}";
    }
}
