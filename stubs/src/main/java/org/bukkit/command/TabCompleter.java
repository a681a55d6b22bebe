/* Stand-in for the Bukkit API (no registry serves it): suggests a command's next argument. */
package org.bukkit.command;

import java.util.List;

public interface TabCompleter {

    List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args);
}
