// Stand-in for the Bukkit/Paper server API (org.bukkit.event.Listener); see README.md, stubs/.
package org.bukkit.event;

/** Marks a class whose {@link EventHandler} methods are registered with {@code PluginManager.registerEvents}. */
public interface Listener {
}
