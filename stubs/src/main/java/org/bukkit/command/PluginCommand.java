/* Stand-in for the Bukkit API (no registry serves it): a command a plug-in declares in plugin.yml. */
package org.bukkit.command;

import org.bukkit.plugin.Plugin;

/** The host creates one per plugin.yml entry and calls its executor and tab completer. */
public final class PluginCommand extends Command {

    private final Plugin owner;
    private CommandExecutor executor;
    private TabCompleter completer;

    public PluginCommand(String name, Plugin owner) {
        super(name);
        this.owner = owner;
    }

    public void setExecutor(CommandExecutor executor) {
        this.executor = executor;
    }

    public CommandExecutor getExecutor() {
        return executor;
    }

    public void setTabCompleter(TabCompleter completer) {
        this.completer = completer;
    }

    public TabCompleter getTabCompleter() {
        return completer;
    }

    public Plugin getPlugin() {
        return owner;
    }
}
