/*
 * Looks up a plugin by name in the server's plugin manager, returning null when none is registered
 * under that name.
 */
package net.beltaza.leaderboards.lib;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;

/**
 * Sucht ein Plugin beim PluginManager nach seinem Namen.
 */
public final class SKLookup {

    private SKLookup() {}

    public static Plugin find(String name) {
        return Bukkit.getPluginManager().getPlugin(name);
    }
}
