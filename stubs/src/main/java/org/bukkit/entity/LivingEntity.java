// Stand-in for the Bukkit/Paper server API (org.bukkit.entity.LivingEntity); see README.md, stubs/.
package org.bukkit.entity;

import java.util.UUID;
import org.bukkit.inventory.EntityEquipment;

public class LivingEntity extends Entity {
    private final EntityEquipment equipment = new EntityEquipment();
    private boolean removeWhenFarAway = true;

    protected LivingEntity(EntityType type) {
        super(type);
    }

    protected LivingEntity(EntityType type, UUID uniqueId) {
        super(type, uniqueId);
    }

    public EntityEquipment getEquipment() {
        return equipment;
    }

    /**
     * Only stores the flag; on a server it decides whether the entity may despawn far from
     * players.
     */
    public void setRemoveWhenFarAway(boolean removeWhenFarAway) {
        this.removeWhenFarAway = removeWhenFarAway;
    }
}
