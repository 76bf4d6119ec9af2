// Stand-in for the Bukkit/Paper server API (org.bukkit.Effect); see README.md, stubs/.
package org.bukkit;

public enum Effect {
    SMOKE
}
