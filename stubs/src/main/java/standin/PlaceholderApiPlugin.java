/* Stand-in Minecraft server: the built-in PlaceholderAPI stand-in, holding the expansions. */
package standin;

import java.util.Arrays;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;
import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Fills %identifier_params%: the identifier (before the first underscore, case ignored) picks the
 * expansion, which gets the params as written. Unknown identifiers and null answers stay as they
 * are. Console command: papi parse <player> <text>.
 */
public final class PlaceholderApiPlugin extends JavaPlugin {

    private final Map<String, PlaceholderExpansion> expansions = new ConcurrentHashMap<>();

    /** The installed stand-in, or null when the server runs without PlaceholderAPI. */
    public static PlaceholderApiPlugin installed() {
        return Bukkit.getServer() != null
                && Bukkit.getPluginManager().getPlugin("PlaceholderAPI") instanceof PlaceholderApiPlugin papi
                ? papi : null;
    }

    @Override
    public void onEnable() {
        StandInServer server = (StandInServer) getServer();
        server.plugins().command(this, "papi", "/papi parse <player> <text>").setExecutor((sender, command, label, args) -> {
            if (args.length < 3 || !args[0].equalsIgnoreCase("parse")) {
                return false;
            }
            OfflinePlayer player = server.getOfflinePlayer(server.idOf(args[1]));
            sender.sendMessage(apply(player, String.join(" ", Arrays.copyOfRange(args, 2, args.length))));
            return true;
        });
    }

    /** false when the identifier is taken. */
    public boolean register(PlaceholderExpansion expansion) {
        return expansions.putIfAbsent(expansion.getIdentifier().toLowerCase(Locale.ROOT), expansion) == null;
    }

    public String apply(OfflinePlayer player, String text) {
        if (text == null) {
            return null;
        }
        StringBuilder out = new StringBuilder();
        int from = 0;
        while (true) {
            int open = text.indexOf('%', from);
            int close = open < 0 ? -1 : text.indexOf('%', open + 1);
            if (close < 0) {
                break;
            }
            String answer = answer(player, text.substring(open + 1, close));
            if (answer == null) {
                // Left as written; the closing % may open the next placeholder.
                out.append(text, from, close);
                from = close;
            } else {
                out.append(text, from, open).append(answer);
                from = close + 1;
            }
        }
        return out.append(text.substring(from)).toString();
    }

    private String answer(OfflinePlayer player, String placeholder) {
        int split = placeholder.indexOf('_');
        if (split <= 0) {
            return null;
        }
        PlaceholderExpansion expansion = expansions.get(placeholder.substring(0, split).toLowerCase(Locale.ROOT));
        return expansion == null ? null : expansion.onRequest(player, placeholder.substring(split + 1));
    }
}
