// Stand-in for the Bukkit/Paper server API (org.bukkit.inventory.meta.ItemMeta); see README.md, stubs/.
package org.bukkit.inventory.meta;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/** Display name, lore and unbreakable flag of an item; a value (equals by content). */
public class ItemMeta implements Cloneable {
    private String displayName;
    private List<String> lore;
    private boolean unbreakable;

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    /**
     * Bukkit's ItemMeta also has getLore and hasLore; here the copied lore shows only through
     * equals, hashCode and toString.
     */
    public void setLore(List<String> lore) {
        this.lore = lore == null ? null : new ArrayList<>(lore);
    }

    public boolean isUnbreakable() {
        return unbreakable;
    }

    public void setUnbreakable(boolean unbreakable) {
        this.unbreakable = unbreakable;
    }

    @Override
    public ItemMeta clone() {
        ItemMeta copy = new ItemMeta();
        copy.displayName = displayName;
        copy.setLore(lore);
        copy.unbreakable = unbreakable;
        return copy;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ItemMeta other && Objects.equals(other.displayName, displayName)
                && Objects.equals(other.lore, lore) && other.unbreakable == unbreakable;
    }

    @Override
    public int hashCode() {
        return Objects.hash(displayName, lore, unbreakable);
    }

    @Override
    public String toString() {
        return "ItemMeta{name=" + displayName + ", lore=" + lore + ", unbreakable=" + unbreakable + "}";
    }
}
