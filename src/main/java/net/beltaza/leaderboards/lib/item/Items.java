/*
 * Small finishing touches on items that are already built. hideDynamicLine() hides the extra
 * tooltip line the client adds by itself below an item's own lore, which on a player head with
 * a skin is noise in a ranking list.
 */
package net.beltaza.leaderboards.lib.item;

import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/** Helfer fuer fertige ItemStacks. */
public final class Items {

    private Items() {
    }

    /** Blendet die zusaetzliche Tooltip-Zeile des Clients aus. */
    public static void hideDynamicLine(ItemStack item) {
        // getItemMeta hands out a copy, so the flag only counts once the meta is written back.
        ItemMeta meta = item.getItemMeta();
        meta.addItemFlags(ItemFlag.HIDE_ADDITIONAL_TOOLTIP);
        item.setItemMeta(meta);
    }
}
