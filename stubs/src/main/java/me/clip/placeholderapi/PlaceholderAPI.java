/* Stand-in for the PlaceholderAPI API (no registry serves it): fills %identifier_params% in a text. */
package me.clip.placeholderapi;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;

import standin.PlaceholderApiPlugin;

/** Asks the registered expansions; without the PlaceholderAPI stand-in the text comes back as it is. */
public final class PlaceholderAPI {

    private PlaceholderAPI() {
    }

    public static String setPlaceholders(OfflinePlayer player, String text) {
        PlaceholderApiPlugin host = PlaceholderApiPlugin.installed();
        return host == null ? text : host.apply(player, text);
    }

    public static String setPlaceholders(Player player, String text) {
        return setPlaceholders((OfflinePlayer) player, text);
    }
}
