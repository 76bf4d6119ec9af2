// Stand-in for the Bukkit/Paper server API (org.bukkit.entity.Mob); see README.md, stubs/.
package org.bukkit.entity;

/** A mob; {@code World.spawnEntity} makes a plain Mob for every mob type without its own class. */
public class Mob extends LivingEntity {
    private LivingEntity target;

    public Mob(EntityType type) {
        super(type);
    }

    public LivingEntity getTarget() {
        return target;
    }

    public void setTarget(LivingEntity target) {
        this.target = target;
    }
}
