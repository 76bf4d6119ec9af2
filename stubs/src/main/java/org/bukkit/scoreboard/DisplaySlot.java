// Stand-in for the Bukkit/Paper server API (org.bukkit.scoreboard.DisplaySlot); see README.md, stubs/.
package org.bukkit.scoreboard;

public enum DisplaySlot {
    SIDEBAR
}
