/* Stand-in for the Bukkit API (no registry serves it): a chest inventory or a player's own. */
package org.bukkit.inventory;

public interface Inventory {

    int getSize();

    ItemStack getItem(int slot);

    /** Stores a copy; null clears the slot. */
    void setItem(int slot, ItemStack item);

    /** The stored stacks themselves, so a changed meta written back changes the slot. */
    ItemStack[] getContents();

    InventoryHolder getHolder();
}
