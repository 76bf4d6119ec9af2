// Stand-in for the Bukkit/Paper server API (org.bukkit.event.entity.EntityDamageByEntityEvent); see README.md, stubs/.
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;

public class EntityDamageByEntityEvent extends EntityDamageEvent {
    private final Entity damager;

    public EntityDamageByEntityEvent(Entity damager, Entity damaged, DamageCause cause, double damage) {
        super(damaged, cause, damage);
        this.damager = damager;
    }

    public Entity getDamager() {
        return damager;
    }
}
