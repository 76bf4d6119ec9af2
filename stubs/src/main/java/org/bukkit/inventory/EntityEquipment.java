// Stand-in for the Bukkit/Paper server API (org.bukkit.inventory.EntityEquipment); see README.md, stubs/.
package org.bukkit.inventory;

public class EntityEquipment {
    private ItemStack helmet;

    public ItemStack getHelmet() {
        return helmet;
    }

    public void setHelmet(ItemStack helmet) {
        this.helmet = helmet;
    }
}
