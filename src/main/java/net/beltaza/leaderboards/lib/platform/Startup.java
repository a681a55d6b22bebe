/*
 * Reports a successful start in the server log: plug-in name and version in one line. It is
 * called only after start() went through, so the line tells an admin that the plug-in is really
 * running and not just loaded.
 */
package net.beltaza.leaderboards.lib.platform;

import org.bukkit.plugin.Plugin;

/** Meldet den gelungenen Start. */
public final class Startup {

    private Startup() {
    }

    /** Eine Zeile im Server-Log: Name und Version. */
    public static void melde(Plugin plugin) {
        plugin.getLogger().info(plugin.getName() + " " + plugin.getDescription().getVersion()
                + " enabled.");
    }
}
