/* Stand-in for the Bukkit API (no registry serves it): a player head's meta with its skin owner. */
package org.bukkit.inventory.meta;

import org.bukkit.OfflinePlayer;

public interface SkullMeta extends ItemMeta {

    boolean setOwningPlayer(OfflinePlayer owner);

    OfflinePlayer getOwningPlayer();
}
