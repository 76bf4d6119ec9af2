// Stand-in for the Bukkit/Paper server API (org.bukkit.GameMode); see README.md, stubs/.
package org.bukkit;

public enum GameMode {
    SURVIVAL,
    CREATIVE
}
