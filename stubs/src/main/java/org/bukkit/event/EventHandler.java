/* Stand-in for the Bukkit API (no registry serves it): marks an event handler method. */
package org.bukkit.event;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Read by reflection when a listener is registered, hence kept at run time. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface EventHandler {

    EventPriority priority() default EventPriority.NORMAL;

    /** true: not called for an event an earlier handler cancelled. */
    boolean ignoreCancelled() default false;
}
