// Stand-in for the Bukkit/Paper server API (org.bukkit.event.EventHandler); see README.md, stubs/.
package org.bukkit.event;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Marks a public listener method taking one {@link Event} subclass. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface EventHandler {
    /**
     * Unlike Bukkit, there is no ignoreCancelled element here.
     */
    EventPriority priority() default EventPriority.NORMAL;
}
