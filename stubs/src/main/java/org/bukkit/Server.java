/* Stand-in for the Bukkit API (no registry serves it): the server that Bukkit delegates to. */
package org.bukkit;

import java.util.Collection;
import java.util.List;
import java.util.UUID;

import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.scheduler.BukkitScheduler;

/** The running server; standin.StandInServer implements it. */
public interface Server {

    PluginManager getPluginManager();

    ServicesManager getServicesManager();

    BukkitScheduler getScheduler();

    /** Works for any id; a player the server never saw has no name. */
    OfflinePlayer getOfflinePlayer(UUID id);

    OfflinePlayer[] getOfflinePlayers();

    Player getPlayer(UUID id);

    Player getPlayerExact(String name);

    Collection<? extends Player> getOnlinePlayers();

    List<World> getWorlds();

    Inventory createInventory(InventoryHolder owner, int size, String title);

    /** Used by JavaPlugin.getCommand. */
    PluginCommand getPluginCommand(String name);
}
