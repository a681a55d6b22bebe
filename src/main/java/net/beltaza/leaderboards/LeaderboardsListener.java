/*
 * Records each player in the roster on join and again on quit, with their current name and whether
 * plugin.hidden reports them hidden. Both handlers run at MONITOR priority and only read the
 * player, so the roster takes up name changes and the hidden state at both moments.
 */
package net.beltaza.leaderboards;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;

/** Keeps the roster of known player names fresh. */
public final class LeaderboardsListener implements Listener {

    private final LeaderboardsPlugin plugin;

    public LeaderboardsListener(LeaderboardsPlugin plugin) {
        this.plugin = plugin;
    }

    /** Monitor - runs after the other plugins' handlers. */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onJoin(PlayerJoinEvent event) {
        record(event.getPlayer());
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onQuit(PlayerQuitEvent event) {
        record(event.getPlayer()); // refresh the entry on leave as well
    }

    private void record(Player player) {
        plugin.roster().remember(player.getUniqueId(), player.getName(), plugin.hidden(player));
    }
}
