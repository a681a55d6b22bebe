/*
 * Answers PlaceholderAPI requests for the skleaderboards identifier by parsing the parameter text
 * itself, so every board definition can be reached without registering it. onRequest lowercases
 * the parameter. Anything starting with top_ goes to ranking, which reads a board's top list.
 * Everything else goes to general, which serves the overview keys and passes the rest to personal
 * for the requesting player's own standing. Unknown boards or fields return null, while a known
 * board without a matching place gives the empty marker or zero.
 */
package net.beltaza.leaderboards;

import java.util.List;
import java.util.Locale;
import java.util.UUID;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.OfflinePlayer;

/**
 * {@code %skleaderboards_...%} fuer PlaceholderAPI.
 *
 * <p>Die Platzhalter werden direkt aus den Board-Definitionen abgeleitet - ein frisch angelegtes
 * Board funktioniert also ohne jede Registrierung:
 * <ul>
 *   <li>{@code top_<board>_size} - wie viele Spieler im Board ranken.</li>
 *   <li>{@code top_<board>_<n>} - Platz n mit Name und Wert.</li>
 *   <li>{@code top_<board>_<n>_name} - Spielername von Platz n.</li>
 *   <li>{@code top_<board>_<n>_value} - angezeigter Wert von Platz n.</li>
 *   <li>{@code top_<board>_<n>_raw} - Roh-Wert von Platz n.</li>
 *   <li>{@code <board>} - angezeigter Wert des Spielers auf diesem Board.</li>
 *   <li>{@code <board>_raw} - Roh-Wert des Spielers.</li>
 *   <li>{@code <board>_rank} - Rang des Spielers auf diesem Board.</li>
 *   <li>{@code <board>_name} - Name des Spielers.</li>
 *   <li>{@code boards} / {@code accounts} / {@code updated} - Uebersicht.</li>
 * </ul>
 */
public final class LeaderboardsPlaceholders extends PlaceholderExpansion {

    private final LeaderboardsPlugin plugin;

    private LeaderboardsPlaceholders(LeaderboardsPlugin plugin) {
        this.plugin = plugin;
    }

    /** Meldet die Erweiterung an und liefert, ob es geklappt hat. */
    static boolean register(LeaderboardsPlugin plugin) {
        // The constructor is private, so this is the only way to create the expansion; the boolean
        // is PlaceholderAPI's register() result.
        return new LeaderboardsPlaceholders(plugin).register();
    }

    @Override
    public String getIdentifier() {
        return "skleaderboards";
    }

    @Override
    public String getAuthor() {
        return "Acme Works";
    }

    @Override
    public String getVersion() {
        return plugin.getDescription().getVersion();
    }

    @Override
    public boolean persist() {
        // Keeps the expansion registered when PlaceholderAPI reloads its expansions.
        return true;
    }

    @Override
    public String onRequest(OfflinePlayer player, String params) {
        // Locale.ROOT keeps case mapping independent of the server locale, so matching is
        // case-insensitive the same way everywhere; top_kills_3_name then passes kills_3_name to
        // ranking.
        String key = params.toLowerCase(Locale.ROOT);
        if (key.startsWith("top_")) {
            return ranking(key.substring(4));
        }
        return general(player, key);
    }

    /** {@code top_<board>_<platz>_<feld>} liest aus den Boards. */
    private String ranking(String rest) {
        int split = rest.lastIndexOf('_');
        BoardDef def = null;
        // The longest prefix that names a board is the id, so it is kills in kills_3_name and
        // mob_kills in mob_kills_3_name. Without an underscore, or with an empty id, none is found.
        while (split > 0 && (def = plugin.boards().definition(rest.substring(0, split))) == null) {
            split = rest.lastIndexOf('_', split - 1);
        }
        if (def == null) {
            return null;
        }
        List<Boards.Row> rows = plugin.boards().top(def.id());
        String tail = rest.substring(split + 1);
        // Gives the count of ranked rows, e.g. 0 for a board nobody ranks on yet.
        if (tail.equals("size")) {
            return String.valueOf(rows.size());
        }

        String field = "";
        // Splits at the next underscore into rank and field: 3_name gives rank text 3 and field
        // name, while a plain 3 leaves the field empty and selects the combined format.
        int second = tail.indexOf('_');
        if (second >= 0) {
            field = tail.substring(second + 1);
            tail = tail.substring(0, second);
        }

        int rank;
        try {
            rank = Integer.parseInt(tail);
        } catch (NumberFormatException e) {
            return null;
        }
        // Places count from 1, so 0 and negative ranks are refused; ranks past the end are allowed
        // and render as empty below.
        if (rank < 1) {
            return null;
        }

        String empty = plugin.emptyMarker();
        // With 5 rows, rank 5 reads index 4 and rank 6 gets no row.
        Boards.Row row = rank <= rows.size() ? rows.get(rank - 1) : null;
        return switch (field) {
            // Rank 1 with name Steve and display 1,234 gives "#1 Steve | 1,234".
            case "" -> row == null ? "#" + rank + " " + empty
                    : "#" + rank + " " + row.name() + " | " + row.display();
            case "name" -> row == null ? empty : row.name();
            case "value" -> row == null ? empty : row.display();
            // An empty place reports 0 rather than the marker, so raw output stays numeric.
            case "raw" -> row == null ? "0" : Values.raw(def.kind(), row.value());
            default -> null;
        };
    }

    /** Eigene Platzierungen und die Uebersicht. */
    private String general(OfflinePlayer player, String params) {
        // Overview keys are matched before board ids, so a board with the id boards, accounts or
        // updated cannot be read through the personal form.
        return switch (params) {
            case "boards" -> String.valueOf(plugin.boards().definitions().size());
            case "accounts" -> String.valueOf(plugin.boards().accounts());
            case "updated" -> plugin.ageText(plugin.boards().age());
            default -> personal(player, params);
        };
    }

    /** {@code <board>}, {@code <board>_raw}, {@code <board>_rank}, {@code <board>_name}. */
    private String personal(OfflinePlayer player, String params) {
        String boardId = params;
        String suffix = "";
        int underscore = params.lastIndexOf('_');
        // The whole parameter is tried as a board id first, so an id like mob_kills is not split;
        // only when that fails is it cut at the last underscore, turning mob_kills_rank into board
        // mob_kills and suffix rank.
        boolean haveDef = plugin.boards().definition(boardId) != null;
        if (!haveDef && underscore > 0) {
            boardId = params.substring(0, underscore);
            suffix = params.substring(underscore + 1);
        }
        BoardDef def = plugin.boards().definition(boardId);
        if (def == null) {
            return null;
        }
        // Checked after the board lookup, so an unknown board still yields null while a known
        // board with no player yields an empty string.
        if (player == null) {
            return "";
        }

        UUID uuid = player.getUniqueId();
        Boards.Standing standing = plugin.boards().standing(def.id(), uuid);
        return switch (suffix) {
            // With no standing, the value shows the formatted zero, and rank and name fall back to
            // the empty marker.
            case "" -> standing == null ? plugin.values().format(def.kind(), 0.0) : standing.display();
            case "raw" -> Values.raw(def.kind(), standing == null ? 0.0 : standing.value());
            case "rank" -> standing == null ? plugin.emptyMarker() : String.valueOf(standing.rank());
            case "name" -> {
                String name = plugin.roster().nameOf(uuid);
                // nameOf must return a non-null string here; empty means no name is on record.
                yield name.isEmpty() ? plugin.emptyMarker() : name;
            }
            default -> null;
        };
    }
}
