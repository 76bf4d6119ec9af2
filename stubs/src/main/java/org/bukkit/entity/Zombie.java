// Stand-in for the Bukkit/Paper server API (org.bukkit.entity.Zombie); see README.md, stubs/.
package org.bukkit.entity;

public class Zombie extends Mob {
    public Zombie() {
        super(EntityType.ZOMBIE);
    }
}
