/*
 * Thin pass-through to PlaceholderAPI.setPlaceholders, with one overload for offline players and
 * one for online players.
 */
package net.beltaza.leaderboards;

import me.clip.placeholderapi.PlaceholderAPI;

import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;

/** Gibt Text an PlaceholderAPI weiter. */
final class PapiText {

    private PapiText() {
    }

    static String apply(OfflinePlayer player, String text) {
        return PlaceholderAPI.setPlaceholders(player, text);
    }

    static String apply(Player player, String text) {
        return PlaceholderAPI.setPlaceholders(player, text);
    }
}
