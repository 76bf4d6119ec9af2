// Stand-in for the Bukkit/Paper server API (org.bukkit.event.block.BlockBreakEvent); see README.md, stubs/.
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;

/** A player breaks a block (fired by {@code Server.breakBlock}). Drops are only recorded here. */
public class BlockBreakEvent extends Event implements Cancellable {
    private final Block block;
    private final Player player;
    private boolean dropItems = true;
    private int expToDrop;
    private boolean cancelled;

    public BlockBreakEvent(Block block, Player player) {
        this.block = block;
        this.player = player;
    }

    public Block getBlock() {
        return block;
    }

    public Player getPlayer() {
        return player;
    }

    public void setDropItems(boolean dropItems) {
        this.dropItems = dropItems;
    }

    public void setExpToDrop(int exp) {
        this.expToDrop = exp;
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
