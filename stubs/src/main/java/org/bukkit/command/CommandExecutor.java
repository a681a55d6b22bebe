/* Stand-in for the Bukkit API (no registry serves it): runs a command. */
package org.bukkit.command;

public interface CommandExecutor {

    /** false makes the server send the command's usage from plugin.yml. */
    boolean onCommand(CommandSender sender, Command command, String label, String[] args);
}
