/*
 * Captures the next chat line from a player and hands it to a callback. ask stores a handler with
 * a deadline in a concurrent map keyed by player id. onChat runs on the async chat thread: it
 * removes that entry, cancels the message and schedules the handler on the player's entity thread.
 * onQuit drops any prompt still waiting. A second ask replaces an unanswered first one, and an
 * expired prompt is discarded while the message goes through as normal chat.
 */
package net.beltaza.leaderboards;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import net.beltaza.leaderboards.lib.platform.Scheduler;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.Plugin;

/**
 * One-line text input from chat.
 *
 * <p>The awaited chat line is consumed (cancelled). The callback runs back on
 * the player's entity thread. null means the player typed a cancel word.
 */
public final class ChatPrompt implements Listener {

    private final Plugin plugin;

    private record Pending(Consumer<String> handler, long expiresAt) {}

    /**
     * A concurrent map because ask and onChat run on different threads.
     */
    private final Map<UUID, Pending> waiting = new ConcurrentHashMap<>();

    private List<String> cancelWords = List.of("cancel");
    private long timeoutMillis = 30_000;

    public ChatPrompt(Plugin plugin) {
        this.plugin = plugin;
    }

    public void configure(List<String> cancelWords, int timeoutSeconds) {
        this.cancelWords = cancelWords.stream().map(w -> w.toLowerCase(Locale.ROOT)).toList();
        // Floored at 5 s; 30 seconds becomes 30,000 ms.
        this.timeoutMillis = Math.max(5, timeoutSeconds) * 1000L;
    }

    /** Awaits the next chat line from the player. null signals cancellation. */
    public void ask(Player player, Consumer<String> handler) {
        waiting.put(player.getUniqueId(), new Pending(handler, System.currentTimeMillis() + timeoutMillis));
    }

    /**
     * LOWEST runs before other handlers, so they see the line already cancelled; ignoreCancelled
     * skips lines another handler cancelled first.
     */
    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    public void onChat(AsyncPlayerChatEvent event) {
        // Removed before the expiry check, so any chat line ends the prompt, whether or not it is
        // used.
        Pending pending = waiting.remove(event.getPlayer().getUniqueId());
        if (pending == null) {
            return;
        }
        if (System.currentTimeMillis() > pending.expiresAt) {
            return; // expired - the line stays public
        }
        event.setCancelled(true);
        String line = event.getMessage().trim();
        // A trimmed, case-insensitive exact match against the lowercased cancel words.
        boolean cancelled = cancelWords.contains(line.toLowerCase(Locale.ROOT));
        Scheduler.atEntity(plugin, event.getPlayer(), () -> pending.handler.accept(cancelled ? null : line));
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        waiting.remove(event.getPlayer().getUniqueId());
    }
}
