// Stand-in for the Bukkit/Paper server API (org.bukkit.entity.ArmorStand); see README.md, stubs/.
package org.bukkit.entity;

/**
 * Only stores these flags; unlike on a server, nothing in the world changes.
 */
public class ArmorStand extends LivingEntity {
    private boolean visible = true;
    private boolean marker;
    private boolean small;
    private boolean basePlate = true;

    public ArmorStand() {
        super(EntityType.ARMOR_STAND);
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public boolean isMarker() {
        return marker;
    }

    public void setMarker(boolean marker) {
        this.marker = marker;
    }

    public void setSmall(boolean small) {
        this.small = small;
    }

    public void setBasePlate(boolean basePlate) {
        this.basePlate = basePlate;
    }
}
