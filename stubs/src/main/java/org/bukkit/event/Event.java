/* Stand-in for the Bukkit API (no registry serves it): the base of every event. */
package org.bukkit.event;

/** The host hands events to the @EventHandler methods of registered listeners. */
public abstract class Event {
}
