/*
 * Routes two kinds of commands: the skleaderboards name goes to admin, and every other name
 * handled here goes to open. open checks for a player sender, the use permission, configured
 * boards and a finished first snapshot. It then opens the main menu, or one board at a page chosen
 * either by number or by where a named player ranks. Tab completion follows the same permissions
 * and suggests admin subcommands, board ids or visible player names.
 */
package net.beltaza.leaderboards;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.beltaza.leaderboards.lib.platform.Players;
import net.beltaza.leaderboards.lib.platform.Scheduler;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

/**
 * The "skleaderboards" command is the admin command (reload, rebuild, status);
 * every other command this executor handles opens the menus. Messages come
 * from the settings file's messages section.
 */
public final class LeaderboardsCommand implements CommandExecutor, TabCompleter {

    private final LeaderboardsPlugin plugin;

    public LeaderboardsCommand(LeaderboardsPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (command.getName().equalsIgnoreCase("skleaderboards")) {
            return admin(sender, args);
        }
        return open(sender, args);
    }


    private boolean open(CommandSender sender, String[] args) {
        // Menus need a player; other senders only get a message and no sound.
        if (!(sender instanceof Player player)) {
            plugin.message(sender, "players-only");
            return true;
        }
        if (!player.hasPermission("skleaderboards.use")) {
            deny(player, "no-permission");
            return true;
        }
        if (plugin.boards().definitions().isEmpty()) {
            deny(player, "no-boards");
            return true;
        }
        // Until the first snapshot exists every board is empty, so pages and ranks would be
        // meaningless.
        if (!plugin.boards().ready()) {
            // The first rebuild has not finished yet.
            deny(player, "still-building");
            return true;
        }

        if (args.length == 0) {
            plugin.sounds().play(player, "menu-open");
            new MainMenu(player, plugin).open();
            return true;
        }

        // Matches board ids case-insensitively.
        BoardDef def = plugin.boards().definition(args[0]);
        if (def == null) {
            deny(player, "unknown-board", Map.of("board", args[0], "boards", boardNames()));
            return true;
        }

        // <board> [page|player] - page number, or an existing player to open
        // the board on THAT player's page.
        int page = 0;
        if (args.length > 1) {
            // A numeric argument always counts as a page, so a name made only of digits is read as
            // a page number.
            Integer wantedPage = number(args[1]);
            if (wantedPage != null) {
                // Pages are 1-based for the player and 0-based for the menu: 3 becomes index 2,
                // and 0 or less opens the first page.
                page = Math.max(0, wantedPage - 1);
            } else {
                Integer jumpTo = pageOf(player, def, args[1]);
                if (jumpTo == null) {
                    return true; // the deny message has been sent already
                }
                page = jumpTo;
            }
        }
        plugin.sounds().play(player, "menu-open");
        new BoardMenu(player, plugin, def, page, null).open();
        return true;
    }

    /** Returns the integer value of the string, or null if it is not a number. */
    private static Integer number(String text) {
        try {
            // Surrounding spaces are allowed; anything else non-numeric, or out of int range,
            // returns null.
            return Integer.valueOf(text.trim());
        } catch (NumberFormatException notANumber) {
            return null;
        }
    }

    /**
     * Finds the page that contains the named player on the board, or null
     * (after a deny message) if the player either does not exist or does not
     * stand on the board.
     */
    private Integer pageOf(Player viewer, BoardDef def, String name) {
        // Roster lookup first, then an exact online name for players the roster does not know yet.
        UUID id = plugin.roster().findByName(name);
        if (id == null) {
            Player online = Bukkit.getPlayerExact(name); // fall back to an online player
            id = online == null ? null : online.getUniqueId();
        }
        if (id == null) {
            deny(viewer, "unknown-player", Map.of("player", name));
            return null;
        }
        // Rank 0 means no standing on the current snapshot; otherwise rank 46 with 45 heads per
        // page gives (46 - 1) / 45 = page index 1, the second page.
        int rank = plugin.boards().rank(def.id(), id);
        if (rank < 1) {
            deny(viewer, "not-ranked",
                    Map.of("player", plugin.displayName(id, name), "board", def.label()));
            return null;
        }
        // Zero-based page holding that rank.
        return (rank - 1) / Math.max(1, plugin.headsPerPage());
    }

    /** Sends a message and plays the deny sound (no sound for non-players). */
    private void deny(CommandSender sender, String key) {
        deny(sender, key, Map.of());
    }

    private void deny(CommandSender sender, String key, Map<String, String> placeholders) {
        plugin.message(sender, key, placeholders);
        if (sender instanceof Player player) {
            plugin.sounds().play(player, "deny");
        }
    }

    private String boardNames() {
        StringBuilder names = new StringBuilder();
        for (BoardDef def : plugin.boards().definitions()) {
            // A separator goes before every id except the first.
            names.append(names.length() == 0 ? "" : ", ").append(def.id());
        }
        return names.toString();
    }

    private boolean admin(CommandSender sender, String[] args) {
        if (!sender.hasPermission("skleaderboards.admin")) {
            deny(sender, "no-permission");
            return true;
        }
        // No argument maps to the usage message, the same as an unknown subcommand.
        switch (args.length == 0 ? "" : args[0].toLowerCase(Locale.ROOT)) {
            case "reload" -> {
                plugin.reload();
                plugin.message(sender, "reloaded");
            }
            case "rebuild" -> {
                // A rebuild starting between this check and trigger is still caught by trigger's
                // own guard, which then drops the call and counts it as skipped.
                if (plugin.boards().rebuilding()) {
                    plugin.message(sender, "rebuild-running");
                } else {
                    // Triggered from the global scheduler.
                    Scheduler.global(plugin, () -> plugin.boards().trigger());
                    // Sent right after scheduling, before trigger has run, so the rebuild may
                    // still be skipped or waiting for the economy.
                    plugin.message(sender, "rebuild-started");
                }
            }
            case "status" -> status(sender);
            default -> plugin.message(sender, "usage");
        }
        return true;
    }

    private void status(CommandSender sender) {
        Boards boards = plugin.boards();
        plugin.message(sender, "status", Map.of(
                "boards", String.valueOf(boards.definitions().size()),
                "accounts", String.valueOf(boards.accounts()),
                "known", String.valueOf(plugin.roster().size()),
                "updated", plugin.ageText(boards.age()),
                "duration", boards.lastDurationMillis() + "ms",
                "skipped", String.valueOf(boards.overlapsSkipped()),
                "mode", plugin.scanModeText()));
        // "ranked" is the top-list size, capped by size and each board's minimum, while "accounts"
        // counts everyone scanned.
        for (BoardDef def : boards.definitions()) {
            plugin.message(sender, "status-board", Map.of(
                    "board", def.id(),
                    "label", def.label(),
                    "ranked", String.valueOf(boards.top(def.id()).size()),
                    "source", def.source() == BoardDef.Source.PLACEHOLDER
                            ? def.placeholder() : String.valueOf(def.vanilla() == null ? "" : def.vanilla().id())));
        }
    }


    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        List<String> options = new ArrayList<>();
        if (command.getName().equalsIgnoreCase("skleaderboards")) {
            // Admin suggestions only for the first argument, and only for senders holding the
            // admin permission.
            if (sender.hasPermission("skleaderboards.admin") && args.length == 1) {
                for (String sub : new String[] {"reload", "rebuild", "status"}) {
                    if (sub.startsWith(args[0].toLowerCase(Locale.ROOT))) {
                        options.add(sub);
                    }
                }
            }
        } else if (sender.hasPermission("skleaderboards.use")) {
            if (args.length == 1) {
                String typed = args[0].toLowerCase(Locale.ROOT);
                for (BoardDef def : plugin.boards().definitions()) {
                    // Case-insensitive prefix match, but the suggestion keeps the id's own casing.
                    if (def.id().toLowerCase(Locale.ROOT).startsWith(typed)) {
                        options.add(def.id());
                    }
                }
            } else if (args.length == 2) {
                // Suggest player names visible to the sender.
                options.addAll(Players.visibleNames(sender, args[1]));
            }
        }
        return options;
    }

}
