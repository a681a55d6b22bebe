/*
 * Turns each entry under a boards section into a fixed definition: where its number comes from (a
 * server counter or a PlaceholderAPI expression), how it is formatted, which item stands for it in
 * a menu and the lowest value it takes. load walks the section once, skips disabled entries and
 * drops with a warning any entry that cannot work under the economy and PlaceholderAPI flags
 * passed in. Entries that survive are built through the private constructor, and every accessor
 * reads a field that is fixed there. needsStatsFile tells callers whether ranking a board reads
 * player statistics.
 */
package net.beltaza.leaderboards;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.logging.Logger;

import net.beltaza.leaderboards.Values.Kind;
import net.beltaza.leaderboards.lib.text.Text;

import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;

/**
 * One leaderboard, as the owner defines it under {@code boards:}.
 *
 * <p>The counters the server already keeps - money, deaths, time played, broken, placed, mob and
 * player kills - are a reference to one of them ({@link Vanilla}), which needs no PlaceholderAPI.
 * Anything else is read as a PlaceholderAPI expression ({@link #source source}: placeholder).
 */
public final class BoardDef {

    /** Where a board's number comes from. */
    public enum Source {
        /**
         * The fallback: any source value other than "placeholder", including a missing or misspelt
         * one, lands here.
         */
        VANILLA,
        PLACEHOLDER
    }

    /**
     * The counters a vanilla board can rank. The id is what a board names in its {@code vanilla:}.
     */
    public enum Vanilla {
        MONEY("money"),
        DEATHS("deaths"),
        PLAYTIME("playtime"),
        BLOCKS_BROKEN("blocks-broken"),
        BLOCKS_PLACED("blocks-placed"),
        MOBS_KILLED("mobs-killed"),
        PLAYER_KILLS("player-kills");

        /**
         * Compared exactly after byId trims and lower-cases its input, so "Blocks-Broken " matches
         * BLOCKS_BROKEN but "blocks_broken" matches nothing.
         */
        private final String id;

        Vanilla(String id) {
            this.id = id;
        }

        public String id() {
            return id;
        }

        /** The counter with this id, case and surrounding blanks ignored - {@code null} if none matches. */
        public static Vanilla byId(String id) {
            if (id == null) {
                return null;
            }
            // Locale.ROOT keeps the lower-casing the same whatever the server's default locale is.
            String wanted = id.trim().toLowerCase(Locale.ROOT);
            for (Vanilla vanilla : values()) {
                if (vanilla.id.equals(wanted)) {
                    return vanilla;
                }
            }
            return null;
        }

        /** The accepted ids, for the warning that tells the owner what was wrong. */
        static String names() {
            StringBuilder out = new StringBuilder();
            for (Vanilla vanilla : values()) {
                // The separator goes only before the second and later ids, giving "money, deaths,
                // ..." with no leading comma.
                out.append(out.length() == 0 ? "" : ", ").append(vanilla.id);
            }
            return out.toString();
        }
    }

    private final String id;
    private final String label;
    private final String menuLabel;
    /**
     * Stripped once here, so menus can read the plain label on every draw without stripping again.
     */
    private final String menuLabelPlain;
    private final Material material;
    private final Kind kind;
    private final Source source;
    private final String placeholder;
    private final Vanilla vanilla;
    /**
     * Taken from the minimum line, or 1.0 when that line is absent.
     */
    private final double minimum;

    private BoardDef(String id, String label, String menuLabel, Material material, Kind kind,
            Source source, String placeholder, Vanilla vanilla, double minimum) {
        this.id = id;
        this.label = label;
        this.menuLabel = menuLabel;
        this.menuLabelPlain = Text.strip(menuLabel);
        this.material = material;
        this.kind = kind;
        this.source = source;
        this.placeholder = placeholder;
        this.vanilla = vanilla;
        this.minimum = minimum;
    }

    /**
     * Read the {@code boards:} section. A board that cannot work as written is dropped with one
     * warning each, rather than failing the plugin.
     *
     * <p>A board reading a placeholder is dropped without PlaceholderAPI installed, a vanilla board
     * is dropped when it names no known counter, and a money board is dropped without an economy.
     */
    public static List<BoardDef> load(ConfigurationSection root, boolean hasEconomy, boolean hasPapi,
            Logger logger) {
        // An absent section yields an empty list, not null, so callers can always iterate.
        List<BoardDef> defs = new ArrayList<>();
        if (root == null) {
            return defs;
        }
        for (String id : root.getKeys(false)) {
            ConfigurationSection section = root.getConfigurationSection(id);
            // A key holding a plain value instead of a section is skipped silently, and enabled
            // defaults to true.
            if (section == null || !section.getBoolean("enabled", true)) {
                continue;
            }
            // This is only a warning; the board still loads under that name.
            if (id.indexOf('_') >= 0) {
                logger.warning("Board '" + id + "' has an underscore in its name. Its placeholders "
                        + "cannot be addressed - use a hyphen instead.");
            }
            // The comparison ignores case, so "Placeholder" counts, but it does not trim, so "
            // placeholder" falls back to vanilla.
            Source source = "placeholder".equalsIgnoreCase(section.getString("source", "vanilla"))
                    ? Source.PLACEHOLDER : Source.VANILLA;
            // The line is read as written, case kept.
            String placeholder = section.getString("placeholder", "");
            // The "" default means a missing placeholder line fails the blank check below.
            if (source == Source.PLACEHOLDER) {
                if (placeholder == null || placeholder.isBlank()) {
                    logger.warning("Board '" + id + "' is set to source: placeholder but names no "
                            + "placeholder - the board is switched off.");
                    continue;
                }
                // Without PlaceholderAPI there is nothing to ask the number from.
                if (!hasPapi) {
                    logger.warning("Board '" + id + "' needs PlaceholderAPI for " + placeholder
                            + ", which is not installed - the board is switched off. Install "
                            + "PlaceholderAPI or set source: vanilla.");
                    continue;
                }
            }

            // Resolved from the id when `vanilla:` is left out.
            Vanilla vanilla = Vanilla.byId(section.getString("vanilla", id));
            // The lookup above runs for placeholder boards too, so a placeholder board whose id
            // is, say, deaths still carries a non-null vanilla value.
            if (source == Source.VANILLA) {
                if (vanilla == null) {
                    logger.warning("Board '" + id + "' is set to source: vanilla but names no counter"
                            + " the server keeps. Add a `vanilla:` line naming one of: "
                            + Vanilla.names() + " - or use source: placeholder. The board is switched off.");
                    continue;
                }
                // Only vanilla boards are checked against hasEconomy; a placeholder board with
                // format: money loads without an economy.
                if (vanilla == Vanilla.MONEY && !hasEconomy) {
                    logger.warning("Board '" + id + "' ranks money, but there is no economy behind "
                            + "Vault - the board is switched off.");
                    continue;
                }
            }
            String label = section.getString("label", id);
            String menuLabel = section.getString("menu-label", "");
            // A missing or blank menu label falls back to label, which itself defaults to the
            // board's id.
            if (menuLabel == null || menuLabel.isBlank()) {
                menuLabel = label;
            }
            // The placeholder is stored as "" rather than null, so callers never have to
            // null-check it.
            defs.add(new BoardDef(id, label, menuLabel, material(section, id, logger),
                    kind(section.getString("format", "count")), source,
                    placeholder == null ? "" : placeholder, vanilla,
                    section.getDouble("minimum", 1.0D)));
        }
        return defs;
    }

    private static Material material(ConfigurationSection section, String id, Logger logger) {
        String name = section.getString("material", "PAPER");
        // Upper-cased so "diamond" matches; matchMaterial gives null for an unknown name, which
        // takes the PAPER branch.
        Material material = Material.matchMaterial(name.toUpperCase(Locale.ROOT));
        // AIR is let through by this test, and any other material that isItem rejects is replaced
        // by PAPER.
        if (material == null || (material != Material.AIR && !material.isItem())) {
            logger.warning("Board '" + id + "' names the material '" + name + "', which cannot go "
                    + "in a menu - using PAPER so the menu still opens.");
            return Material.PAPER;
        }
        return material;
    }

    private static Kind kind(String format) {
        if (format == null) {
            return Kind.COUNT;
        }
        // An unknown format such as "percent" quietly becomes COUNT, with no warning.
        return switch (format.trim().toLowerCase(Locale.ROOT)) {
            case "money" -> Kind.MONEY;
            case "time" -> Kind.TIME;
            default -> Kind.COUNT;
        };
    }

    public String id() {
        return id;
    }

    public String label() {
        return label;
    }

    /** The board's menu name with colour codes. */
    public String menuLabel() {
        return menuLabel;
    }

    /** {@link #menuLabel()} with its colour codes off. */
    public String menuLabelPlain() {
        return menuLabelPlain;
    }

    public Material material() {
        return material;
    }

    public Kind kind() {
        return kind;
    }

    public Source source() {
        return source;
    }

    public String placeholder() {
        return placeholder;
    }

    /** The counter named by the board, or {@code null} when none matched. */
    public Vanilla vanilla() {
        return vanilla;
    }

    public double minimum() {
        return minimum;
    }

    /**
     * Whether ranking this board reads the players' statistics rather than a balance or a
     * placeholder.
     */
    public boolean needsStatsFile() {
        // Money boards read a balance and placeholder boards read PlaceholderAPI, so only a
        // vanilla non-money board, for example vanilla: deaths, gives true.
        return source == Source.VANILLA && vanilla != Vanilla.MONEY;
    }
}
