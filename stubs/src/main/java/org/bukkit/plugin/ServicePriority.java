/* Stand-in for the Bukkit API (no registry serves it): a service's rank; only one is used. */
package org.bukkit.plugin;

public enum ServicePriority {
    Normal
}
