// Stand-in for the Bukkit/Paper server API (org.bukkit.event.Event); see README.md, stubs/.
package org.bukkit.event;

/** Something that happened on the server, handed to listeners by {@code PluginManager.callEvent}. */
public abstract class Event {
    public String getEventName() {
        return getClass().getSimpleName();
    }
}
