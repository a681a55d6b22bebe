/* Stand-in for the Bukkit API (no registry serves it): the inventory a player has open. */
package org.bukkit.inventory;

public interface InventoryView {

    Inventory getTopInventory();

    String getTitle();
}
