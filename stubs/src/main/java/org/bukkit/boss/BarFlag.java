// Stand-in for the Bukkit/Paper server API (org.bukkit.boss.BarFlag); see README.md, stubs/.
package org.bukkit.boss;

/** Only the varargs type of {@code createBossBar}; the modules pass no flags. */
public enum BarFlag {
}
