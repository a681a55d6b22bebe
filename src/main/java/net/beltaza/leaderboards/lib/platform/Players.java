/*
 * Player names for tab completion: the online players whose name starts with what was typed,
 * case ignored. A player sender only gets the players it can see, so a vanished staff member is
 * not given away by the completion list; the console sees everybody.
 */
package net.beltaza.leaderboards.lib.platform;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/** Spielernamen fuer die Tab-Vervollstaendigung. */
public final class Players {

    private Players() {
    }

    /** Sichtbare Online-Spieler, deren Name mit {@code typed} beginnt. */
    public static List<String> visibleNames(CommandSender sender, String typed) {
        String prefix = typed.toLowerCase(Locale.ROOT);
        List<String> names = new ArrayList<>();
        for (Player player : Bukkit.getOnlinePlayers()) {
            if (sender instanceof Player viewer && !viewer.canSee(player)) {
                continue;
            }
            if (player.getName().toLowerCase(Locale.ROOT).startsWith(prefix)) {
                names.add(player.getName());
            }
        }
        return names;
    }
}
