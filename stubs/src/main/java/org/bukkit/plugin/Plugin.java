// Stand-in for the Bukkit/Paper server API (org.bukkit.plugin.Plugin); see README.md, stubs/.
package org.bukkit.plugin;

/** Marks the plugin that owns listeners and tasks; the stand-in needs nothing from it. */
public interface Plugin {
}
