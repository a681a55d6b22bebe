/* Stand-in for the Bukkit API (no registry serves it): tooltip parts an item hides. */
package org.bukkit.inventory;

public enum ItemFlag {
    HIDE_ADDITIONAL_TOOLTIP
}
