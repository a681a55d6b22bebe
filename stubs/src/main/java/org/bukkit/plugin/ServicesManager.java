/* Stand-in for the Bukkit API (no registry serves it): services one plug-in offers another. */
package org.bukkit.plugin;

public interface ServicesManager {

    /** null when nobody provides the service. */
    <T> RegisteredServiceProvider<T> getRegistration(Class<T> service);

    <T> void register(Class<T> service, T provider, Plugin plugin, ServicePriority priority);
}
