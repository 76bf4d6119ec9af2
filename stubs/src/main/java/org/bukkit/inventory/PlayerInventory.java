// Stand-in for the Bukkit/Paper server API (org.bukkit.inventory.PlayerInventory); see README.md, stubs/.
package org.bukkit.inventory;

import java.util.Arrays;
import java.util.HashMap;

/** 36 slots; the main hand is slot 0. An empty slot holds null. */
public class PlayerInventory {
    private static final int SIZE = 36;
    private static final int HELD_SLOT = 0;

    private final ItemStack[] slots = new ItemStack[SIZE];

    public ItemStack getItem(int slot) {
        return slots[slot];
    }

    public void setItem(int slot, ItemStack item) {
        slots[slot] = item;
    }

    public ItemStack getItemInMainHand() {
        return slots[HELD_SLOT];
    }

    public void setItemInMainHand(ItemStack item) {
        slots[HELD_SLOT] = item;
    }

    /** A copy of the 36 slots. */
    public ItemStack[] getContents() {
        return slots.clone();
    }

    public void setContents(ItemStack[] items) {
        Arrays.fill(slots, null);
        System.arraycopy(items, 0, slots, 0, Math.min(items.length, SIZE));
    }

    public void clear() {
        Arrays.fill(slots, null);
    }

    /** Puts each item into the first empty slot; returns those that did not fit, by argument index. */
    public HashMap<Integer, ItemStack> addItem(ItemStack... items) {
        HashMap<Integer, ItemStack> leftover = new HashMap<>();
        for (int i = 0; i < items.length; i++) {
            // Unlike Bukkit, which first tops up similar stacks, each item here takes a whole
            // empty slot.
            int free = Arrays.asList(slots).indexOf(null);
            if (free < 0) {
                leftover.put(i, items[i]);
            } else {
                slots[free] = items[i];
            }
        }
        return leftover;
    }
}
