// Stand-in for the Bukkit/Paper server API (org.bukkit.plugin.PluginManager); see README.md, stubs/.
package org.bukkit.plugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;

/** Registers listeners and hands events to their {@link EventHandler} methods. */
public class PluginManager {
    private record Handler(Listener listener, Method method, Class<?> eventType, EventPriority priority) {
    }

    private static final Logger LOG = Logger.getLogger("Minecraft");

    private final List<Handler> handlers = new ArrayList<>();

    /**
     * Registers every public method of the listener annotated {@link EventHandler} that takes one
     * {@link Event} subclass (in method-name order within one listener).
     */
    public void registerEvents(Listener listener, Plugin plugin) {
        Method[] methods = listener.getClass().getMethods();
        Arrays.sort(methods, Comparator.comparing(Method::getName));
        for (Method method : methods) {
            EventHandler annotation = method.getAnnotation(EventHandler.class);
            if (annotation == null || method.getParameterCount() != 1
                    || !Event.class.isAssignableFrom(method.getParameterTypes()[0])) {
                continue;
            }
            try {
                method.setAccessible(true);
            } catch (RuntimeException ignored) {
                // public anyway; invoke will tell if it cannot be called
            }
            handlers.add(new Handler(listener, method, method.getParameterTypes()[0], annotation.priority()));
        }
    }

    /**
     * Calls every handler whose parameter type accepts the event, by priority LOWEST..MONITOR and within one
     * priority in registration order. A handler that throws is logged and the others still run.
     */
    public <T extends Event> T callEvent(T event) {
        List<Handler> snapshot = new ArrayList<>(handlers);
        for (EventPriority priority : EventPriority.values()) {
            for (Handler h : snapshot) {
                if (h.priority() != priority || !h.eventType().isInstance(event)) {
                    continue;
                }
                try {
                    h.method().invoke(h.listener(), event);
                } catch (InvocationTargetException e) {
                    LOG.log(Level.SEVERE, "Could not pass event " + event.getEventName() + " to "
                            + h.listener().getClass().getName() + "." + h.method().getName(), e.getCause());
                } catch (IllegalAccessException e) {
                    LOG.log(Level.SEVERE, "Cannot call " + h.method(), e);
                }
            }
        }
        return event;
    }
}
