/* Stand-in for the Bukkit API (no registry serves it): an online player. */
package org.bukkit.entity;

import io.papermc.paper.threadedregions.scheduler.EntityScheduler;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Statistic;
import org.bukkit.command.CommandSender;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;

/** A player IS an offline player and a command sender, as on a real server. */
public interface Player extends OfflinePlayer, CommandSender {

    void closeInventory();

    /** Replaces whatever inventory the player has open. */
    InventoryView openInventory(Inventory inventory);

    /** Runs the command (without slash) as this player; false if there is no such command. */
    boolean performCommand(String command);

    int getStatistic(Statistic statistic);

    void playSound(Location location, String sound, float volume, float pitch);

    Location getLocation();

    boolean canSee(Player player);

    /** Region-threaded servers only; the stand-in throws UnsupportedOperationException. */
    EntityScheduler getScheduler();
}
