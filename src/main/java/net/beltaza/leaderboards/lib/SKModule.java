/*
 * Abstract JavaPlugin base with two helpers: one disables this plugin through the plugin manager,
 * and one checks whether a command belongs to this plugin instance, where a null command never
 * does.
 */
package net.beltaza.leaderboards.lib;

import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Basis fuer jedes SK-Plugin.
 */
public abstract class SKModule extends JavaPlugin {

    /** Schaltet dieses Plugin ueber den PluginManager selbst ab. */
    protected final void disableSelf() {
        getServer().getPluginManager().disablePlugin(this);
    }

    /** Ist dieser Befehl unserer? */
    protected final boolean owns(PluginCommand command) {
        return command != null && this.equals(command.getPlugin());
    }
}
