// Stand-in for the Bukkit/Paper server API (org.bukkit.entity.Entity); see README.md, stubs/.
package org.bukkit.entity;

import java.util.UUID;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.util.Vector;

/**
 * Something in a world. Made by {@code World.spawn}/{@code spawnEntity} (or the Server for players);
 * listed in its world until {@link #remove()}d.
 */
public class Entity {
    private final UUID uniqueId;
    private final EntityType type;
    private Location location;
    private boolean valid = true;
    private Vector velocity = new Vector();
    private String customName;
    private boolean customNameVisible;
    private boolean gravity = true;
    private boolean invulnerable;

    protected Entity(EntityType type) {
        this(type, UUID.randomUUID());
    }

    protected Entity(EntityType type, UUID uniqueId) {
        this.type = type;
        this.uniqueId = uniqueId;
    }

    public UUID getUniqueId() {
        return uniqueId;
    }

    /** The type it was spawned as; null for players and TNT (the stand-in lists only spawnable mob types). */
    public EntityType getType() {
        return type;
    }

    /** A copy of the current location. */
    public Location getLocation() {
        return location == null ? null : location.clone();
    }

    public World getWorld() {
        return location == null ? null : location.getWorld();
    }

    public boolean teleport(Location to) {
        this.location = to.clone();
        return true;
    }

    public boolean isValid() {
        return valid;
    }

    public void remove() {
        valid = false;
    }

    public Vector getVelocity() {
        return velocity.clone();
    }

    public void setVelocity(Vector velocity) {
        this.velocity = velocity.clone();
    }

    public String getCustomName() {
        return customName;
    }

    public void setCustomName(String customName) {
        this.customName = customName;
    }

    public void setCustomNameVisible(boolean customNameVisible) {
        this.customNameVisible = customNameVisible;
    }

    public void setGravity(boolean gravity) {
        this.gravity = gravity;
    }

    public void setInvulnerable(boolean invulnerable) {
        this.invulnerable = invulnerable;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{" + uniqueId + "}";
    }
}
