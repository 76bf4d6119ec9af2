// Stand-in for the Bukkit/Paper server API (org.bukkit.event.EventPriority); see README.md, stubs/.
package org.bukkit.event;

/** Handlers run in this order: LOWEST first, MONITOR last. */
public enum EventPriority {
    LOWEST,
    LOW,
    NORMAL,
    HIGH,
    HIGHEST,
    MONITOR
}
