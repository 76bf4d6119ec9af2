// Stand-in for the Bukkit/Paper server API (org.bukkit.boss.BarColor); see README.md, stubs/.
package org.bukkit.boss;

public enum BarColor {
    GREEN,
    YELLOW,
    RED
}
