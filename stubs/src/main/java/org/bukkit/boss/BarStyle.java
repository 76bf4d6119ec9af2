// Stand-in for the Bukkit/Paper server API (org.bukkit.boss.BarStyle); see README.md, stubs/.
package org.bukkit.boss;

public enum BarStyle {
    SOLID
}
