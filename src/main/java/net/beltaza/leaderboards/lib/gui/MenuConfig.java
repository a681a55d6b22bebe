/*
 * One menu file, parsed: the title, the layout (one string per inventory row, one character per
 * slot) and the items by name. An item with a symbol is drawn on every slot that shows that
 * character and may carry an action that clicks on those slots trigger; an item without a symbol
 * is only built by the menu itself, e.g. for its content slots. Mistakes in the file are logged
 * and worked around - a short row is padded, extra rows are cut, an unknown material shows as a
 * barrier - so a typo never costs the whole menu.
 */
package net.beltaza.leaderboards.lib.gui;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Logger;

import net.beltaza.leaderboards.lib.text.Text;

import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.inventory.Inventory;

/** Ein Menue aus seiner Datei: Titel, Layout, Items und Aktionen. */
public final class MenuConfig {

    /** Das Raster: ein Zeichen je Slot, Zeile fuer Zeile. */
    public static final class Layout {

        /** All rows joined, always a multiple of 9 long. */
        private final String cells;

        private Layout(String cells) {
            this.cells = cells;
        }

        /** Die Slots mit diesem Zeichen, in Layout-Reihenfolge. */
        public List<Integer> slotsOf(char symbol) {
            List<Integer> slots = new ArrayList<>();
            for (int slot = 0; slot < cells.length(); slot++) {
                if (cells.charAt(slot) == symbol) {
                    slots.add(slot);
                }
            }
            return slots;
        }
    }

    private static final int WIDTH = 9;
    private static final int MAX_ROWS = 6;
    /** Sticks out in the menu, so a wrong material name is noticed and not silently hidden. */
    private static final Material FALLBACK = Material.BARRIER;

    private final String title;
    private final Layout layout;
    private final Map<String, ItemSpec> items;
    private final Map<Character, ItemSpec> itemBySymbol;
    private final Map<Character, String> actionBySymbol;

    private MenuConfig(String title, Layout layout, Map<String, ItemSpec> items,
            Map<Character, ItemSpec> itemBySymbol, Map<Character, String> actionBySymbol) {
        this.title = title;
        this.layout = layout;
        this.items = items;
        this.itemBySymbol = itemBySymbol;
        this.actionBySymbol = actionBySymbol;
    }

    /**
     * Liest ein Menue. Der Titel steht neben dem Layout ({@code menu.layout} -> {@code
     * menu.title}), die Items unter {@code items}.
     */
    public static MenuConfig load(YamlConfiguration yaml, String layoutPath, Logger logger) {
        int dot = layoutPath.lastIndexOf('.');
        String titlePath = dot < 0 ? "title" : layoutPath.substring(0, dot) + ".title";
        String title = yaml.getString(titlePath, "");
        // The title is the only name an admin recognises the menu by in the log.
        String where = "Menu '" + Text.strip(title) + "': ";

        Layout layout = new Layout(readLayout(yaml.getStringList(layoutPath), layoutPath, where,
                logger));

        Map<String, ItemSpec> items = new HashMap<>();
        Map<Character, ItemSpec> itemBySymbol = new HashMap<>();
        Map<Character, String> actionBySymbol = new HashMap<>();
        ConfigurationSection section = yaml.getConfigurationSection("items");
        for (String name : section == null ? List.<String>of() : section.getKeys(false)) {
            ConfigurationSection entry = section.getConfigurationSection(name);
            if (entry == null) {
                logger.warning(where + "items." + name + " is not a section - skipped.");
                continue;
            }
            ItemSpec spec = new ItemSpec(material(entry.getString("material"), name, where, logger),
                    entry.getString("name"), entry.getStringList("lore"));
            items.put(name, spec);

            String symbol = entry.getString("symbol", "");
            if (symbol.isEmpty()) {
                continue; // drawn by the menu itself
            }
            if (symbol.length() > 1) {
                logger.warning(where + "items." + name + ".symbol is \"" + symbol
                        + "\" - only its first character is used.");
            }
            char key = symbol.charAt(0);
            // The first item keeps the symbol, so adding an item can never move an existing one.
            if (itemBySymbol.containsKey(key)) {
                logger.warning(where + "items." + name + " uses the symbol '" + key
                        + "' of another item - it is not drawn.");
                continue;
            }
            itemBySymbol.put(key, spec);
            String action = entry.getString("action", "");
            if (!action.isBlank()) {
                actionBySymbol.put(key, action.trim().toLowerCase(Locale.ROOT));
            }
        }
        return new MenuConfig(title, layout, items, itemBySymbol, actionBySymbol);
    }

    /** Joins the rows into one string of whole rows; every repair is logged. */
    private static String readLayout(List<String> rows, String path, String where, Logger logger) {
        if (rows.isEmpty()) {
            // One empty row still opens, and Escape still closes it.
            logger.warning(where + "no layout at " + path + " - showing one empty row.");
            return " ".repeat(WIDTH);
        }
        if (rows.size() > MAX_ROWS) {
            logger.warning(where + path + " has " + rows.size() + " rows; a chest holds "
                    + MAX_ROWS + " - the rest is cut off.");
            rows = rows.subList(0, MAX_ROWS);
        }
        StringBuilder cells = new StringBuilder();
        for (int i = 0; i < rows.size(); i++) {
            String row = rows.get(i) == null ? "" : rows.get(i);
            if (row.length() != WIDTH) {
                logger.warning(where + "row " + (i + 1) + " of " + path + " has " + row.length()
                        + " characters, not " + WIDTH + " - padded with empty slots or cut.");
                row = (row + " ".repeat(WIDTH)).substring(0, WIDTH);
            }
            cells.append(row);
        }
        return cells.toString();
    }

    private static Material material(String text, String item, String where, Logger logger) {
        Material material = text == null ? null : Material.matchMaterial(text.trim());
        // Blocks like WATER and legacy names exist as materials but cannot sit in an inventory;
        // AIR is let through on purpose, it is the way to keep a layout slot empty.
        if (material == null || material != Material.AIR && !material.isItem()
                || material.isLegacy()) {
            logger.warning(where + "items." + item + ".material '" + text
                    + "' is not an item - shown as " + FALLBACK + ".");
            return FALLBACK;
        }
        return material;
    }

    /** Der Titel, roh: Platzhalter und &-Codes stehen noch drin. */
    public String title() {
        return title;
    }

    /** Zeilen laut Layout, 1 bis 6. */
    public int rows() {
        return layout.cells.length() / WIDTH;
    }

    public Layout layout() {
        return layout;
    }

    /** Das Item dieses Namens, oder null. */
    public ItemSpec item(String name) {
        return items.get(name);
    }

    /** Alle Slots, deren Item diese Aktion hat, in Layout-Reihenfolge. */
    public List<Integer> slotsOfAction(String action) {
        List<Integer> slots = new ArrayList<>();
        for (int slot = 0; slot < layout.cells.length(); slot++) {
            if (action.equals(actionAt(slot))) {
                slots.add(slot);
            }
        }
        return slots;
    }

    /** Die Aktion auf diesem Slot, oder null. */
    public String actionAt(int slot) {
        if (slot < 0 || slot >= layout.cells.length()) {
            return null; // e.g. the player's own inventory
        }
        return actionBySymbol.get(layout.cells.charAt(slot));
    }

    /**
     * Legt jedes Layout-Item in seine Slots; die Inhalts-Slots bleiben dem Menue.
     */
    public void render(Inventory inventory, Map<String, String> values, char contentSymbol) {
        int size = Math.min(inventory.getSize(), layout.cells.length());
        for (int slot = 0; slot < size; slot++) {
            char symbol = layout.cells.charAt(slot);
            if (symbol == contentSymbol) {
                continue;
            }
            ItemSpec spec = itemBySymbol.get(symbol);
            // Slots without an item are cleared, so a redraw leaves nothing from the last one.
            // Each slot gets its own stack: a menu may change one afterwards without the others.
            inventory.setItem(slot, spec == null ? null : spec.build(values));
        }
    }

    /**
     * Die Standard-Pfeile: auf der ersten Seite kein Zurueck und kein Anfang, auf der letzten
     * kein Weiter.
     */
    public void paging(Inventory inventory, int page, int pageCount) {
        if (page <= 0) {
            clear(inventory, "previous");
            clear(inventory, "first");
        }
        if (page >= pageCount - 1) {
            clear(inventory, "next");
        }
    }

    private void clear(Inventory inventory, String action) {
        for (int slot : slotsOfAction(action)) {
            if (slot < inventory.getSize()) {
                inventory.setItem(slot, null);
            }
        }
    }
}
