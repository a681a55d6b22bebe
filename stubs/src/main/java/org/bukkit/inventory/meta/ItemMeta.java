/* Stand-in for the Bukkit API (no registry serves it): an item's name, lore and flags. */
package org.bukkit.inventory.meta;

import java.util.List;

import org.bukkit.inventory.ItemFlag;

public interface ItemMeta {

    boolean hasDisplayName();

    String getDisplayName();

    void setDisplayName(String name);

    /** A copy; null when the item has no lore. */
    List<String> getLore();

    void setLore(List<String> lore);

    void addItemFlags(ItemFlag... flags);

    boolean hasItemFlag(ItemFlag flag);
}
