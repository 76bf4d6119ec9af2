// Stand-in for the Bukkit/Paper server API (org.bukkit.event.block.BlockPhysicsEvent); see README.md, stubs/.
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;

/** Never fired by the stand-in itself (it has no physics or flowing); tests fire it. */
public class BlockPhysicsEvent extends Event implements Cancellable {
    private final Block block;
    private boolean cancelled;

    public BlockPhysicsEvent(Block block) {
        this.block = block;
    }

    public Block getBlock() {
        return block;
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
