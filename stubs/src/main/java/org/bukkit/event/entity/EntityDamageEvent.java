// Stand-in for the Bukkit/Paper server API (org.bukkit.event.entity.EntityDamageEvent); see README.md, stubs/.
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;

/** An entity is about to take damage. Not fired by the stand-in itself; tests fire it. */
public class EntityDamageEvent extends Event implements Cancellable {
    /**
     * Only a few causes are listed here; Bukkit's enum has many more.
     */
    public enum DamageCause {
        ENTITY_EXPLOSION,
        BLOCK_EXPLOSION,
        FALL,
        VOID,
        ENTITY_ATTACK,
        CUSTOM
    }

    private final Entity entity;
    private final DamageCause cause;
    private final double damage;
    private boolean cancelled;

    public EntityDamageEvent(Entity entity, DamageCause cause, double damage) {
        this.entity = entity;
        this.cause = cause;
        this.damage = damage;
    }

    public Entity getEntity() {
        return entity;
    }

    public DamageCause getCause() {
        return cause;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancel) {
        this.cancelled = cancel;
    }
}
