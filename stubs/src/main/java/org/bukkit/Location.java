// Stand-in for the Bukkit/Paper server API (org.bukkit.Location); see README.md, stubs/.
package org.bukkit;

import org.bukkit.block.Block;
import org.bukkit.util.Vector;

/** A mutable position in a world; equal when world and x, y, z are (yaw and pitch are ignored). */
public class Location implements Cloneable {
    private World world;
    private double x;
    private double y;
    private double z;
    private float yaw;
    private float pitch;

    public Location(World world, double x, double y, double z) {
        this(world, x, y, z, 0f, 0f);
    }

    public Location(World world, double x, double y, double z, float yaw, float pitch) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
        this.yaw = yaw;
        this.pitch = pitch;
    }

    public World getWorld() {
        return world;
    }

    /** The block at this location, or null when the location has no world. */
    public Block getBlock() {
        return world == null ? null : world.getBlockAt(getBlockX(), getBlockY(), getBlockZ());
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getZ() {
        return z;
    }

    public void setX(double x) {
        this.x = x;
    }

    public void setY(double y) {
        this.y = y;
    }

    public void setZ(double z) {
        this.z = z;
    }

    public int getBlockX() {
        return (int) Math.floor(x);
    }

    public int getBlockY() {
        return (int) Math.floor(y);
    }

    public int getBlockZ() {
        return (int) Math.floor(z);
    }

    public float getYaw() {
        return yaw;
    }

    public float getPitch() {
        return pitch;
    }

    public void setYaw(float yaw) {
        this.yaw = yaw;
    }

    public void setPitch(float pitch) {
        this.pitch = pitch;
    }

    public Location add(double dx, double dy, double dz) {
        x += dx;
        y += dy;
        z += dz;
        return this;
    }

    public Location subtract(double dx, double dy, double dz) {
        return add(-dx, -dy, -dz);
    }

    /** Like a server, refuses to measure between two different worlds. */
    public double distance(Location other) {
        // Two locations that both have a null world pass this check and get a distance, where
        // Bukkit throws for a missing world.
        if (other == null || other.world != world) {
            throw new IllegalArgumentException("Cannot measure distance between " + world + " and "
                    + (other == null ? null : other.world));
        }
        double dx = x - other.x;
        double dy = y - other.y;
        double dz = z - other.z;
        return Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    public Vector toVector() {
        return new Vector(x, y, z);
    }

    @Override
    public Location clone() {
        return new Location(world, x, y, z, yaw, pitch);
    }

    @Override
    public boolean equals(Object o) {
        // Bukkit's Location also compares yaw and pitch in equals and hashCode; here two locations
        // that differ only in facing are equal.
        return o instanceof Location other && other.world == world && Double.compare(other.x, x) == 0
                && Double.compare(other.y, y) == 0 && Double.compare(other.z, z) == 0;
    }

    @Override
    public int hashCode() {
        int h = world == null ? 0 : world.getName().hashCode();
        h = 31 * h + Double.hashCode(x);
        h = 31 * h + Double.hashCode(y);
        return 31 * h + Double.hashCode(z);
    }

    @Override
    public String toString() {
        return "Location{world=" + (world == null ? null : world.getName()) + ",x=" + x + ",y=" + y + ",z=" + z
                + ",pitch=" + pitch + ",yaw=" + yaw + "}";
    }
}
