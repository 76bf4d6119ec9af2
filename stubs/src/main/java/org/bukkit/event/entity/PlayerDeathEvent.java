// Stand-in for the Bukkit/Paper server API (org.bukkit.event.entity.PlayerDeathEvent); see README.md, stubs/.
package org.bukkit.event.entity;

import java.util.ArrayList;
import java.util.List;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.inventory.ItemStack;

/** A player died (fired by {@code Player.damage}); cancellable as on Paper. Drops and exp are only recorded. */
public class PlayerDeathEvent extends Event implements Cancellable {
    private final Player player;
    private final List<ItemStack> drops = new ArrayList<>();
    private boolean keepInventory;
    private boolean keepLevel;
    private int droppedExp;
    private boolean cancelled;

    public PlayerDeathEvent(Player player) {
        this.player = player;
    }

    public Player getEntity() {
        return player;
    }

    public List<ItemStack> getDrops() {
        return drops;
    }

    public void setKeepInventory(boolean keepInventory) {
        this.keepInventory = keepInventory;
    }

    public void setKeepLevel(boolean keepLevel) {
        this.keepLevel = keepLevel;
    }

    public void setDroppedExp(int exp) {
        this.droppedExp = exp;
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
