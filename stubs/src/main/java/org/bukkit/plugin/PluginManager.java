/* Stand-in for the Bukkit API (no registry serves it): finds plug-ins and registers listeners. */
package org.bukkit.plugin;

import org.bukkit.event.Listener;

public interface PluginManager {

    /** Any loaded plug-in of that name, enabled or not; null if none. */
    Plugin getPlugin(String name);

    void registerEvents(Listener listener, Plugin plugin);

    /** Calls onDisable; the plug-in's listeners, commands and tasks stop running. */
    void disablePlugin(Plugin plugin);
}
