// Stand-in for the Bukkit/Paper server API (org.bukkit.event.player.PlayerDropItemEvent); see README.md, stubs/.
package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;

public class PlayerDropItemEvent extends Event implements Cancellable {
    private final Player player;
    private boolean cancelled;

    /**
     * Bukkit also passes the dropped Item entity; not kept here.
     */
    public PlayerDropItemEvent(Player player) {
        this.player = player;
    }

    public Player getPlayer() {
        return player;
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
