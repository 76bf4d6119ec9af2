// Stand-in for the Bukkit/Paper server API (org.bukkit.entity.Creeper); see README.md, stubs/.
package org.bukkit.entity;

public class Creeper extends Mob {
    public Creeper() {
        super(EntityType.CREEPER);
    }
}
