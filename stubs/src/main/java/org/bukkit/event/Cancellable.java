// Stand-in for the Bukkit/Paper server API (org.bukkit.event.Cancellable); see README.md, stubs/.
package org.bukkit.event;

public interface Cancellable {
    boolean isCancelled();

    void setCancelled(boolean cancel);
}
