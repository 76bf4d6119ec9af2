// Stand-in for the Bukkit/Paper server API (org.bukkit.event.block.BlockPlaceEvent); see README.md, stubs/.
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.inventory.ItemStack;

/** A player places a block (fired by {@code Server.placeBlock}, after the block is set). */
public class BlockPlaceEvent extends Event implements Cancellable {
    private final Block placed;
    private final Player player;
    private final ItemStack itemInHand;
    private boolean cancelled;

    public BlockPlaceEvent(Block placed, Player player, ItemStack itemInHand) {
        this.placed = placed;
        this.player = player;
        this.itemInHand = itemInHand;
    }

    public Block getBlock() {
        return placed;
    }

    public Block getBlockPlaced() {
        return placed;
    }

    public Player getPlayer() {
        return player;
    }

    public ItemStack getItemInHand() {
        return itemInHand;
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
