/*
 * Shows one tile per board in the content slots of the main menu layout. Each tile is built from
 * the board_button item with per-board values such as the leader and the viewer's own rank. Every
 * draw renders the layout, then overwrites the content slots with tiles while recording which
 * board sits on which slot, then resolves foreign placeholders. A click on a recorded tile opens
 * that board's detail menu at page 0; other slots run the layout's refresh or close action.
 */
package net.beltaza.leaderboards;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.beltaza.leaderboards.lib.gui.ItemSpec;
import net.beltaza.leaderboards.lib.gui.Menu;
import net.beltaza.leaderboards.lib.gui.MenuConfig;
import net.beltaza.leaderboards.lib.text.Text;

import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;

/** Die Uebersicht: eine Kachel je Board. */
public final class MainMenu extends Menu {

    private final LeaderboardsPlugin plugin;
    private final MenuConfig config;
    /**
     * Fixed when the menu is created, so a later layout reload does not move the tiles of a menu
     * that is already open.
     */
    private final List<Integer> slots;

    /** Welches Board sitzt auf welcher Kachel. */
    private final Map<Integer, BoardDef> drawn = new HashMap<>();

    /**
     * Starts at 0, so the first refresh is never held back by the cooldown.
     */
    private long lastRefresh;

    public MainMenu(Player player, LeaderboardsPlugin plugin) {
        super(player);
        this.plugin = plugin;
        this.config = plugin.mainMenu();
        this.slots = config.layout().slotsOf(plugin.mainSymbol());
    }

    @Override
    protected String title() {
        return plugin.resolveForeign(viewer, Text.apply(config.title(), values()));
    }

    @Override
    protected int rows() {
        return config.rows();
    }

    @Override
    protected void draw() {
        Map<String, String> base = values();
        // The layout is rendered first, the tiles then overwrite its content slots, and foreign
        // placeholders are resolved last so they see the final items.
        config.render(getInventory(), base, plugin.mainSymbol());
        drawButtons(base);
        plugin.resolveForeign(viewer, getInventory());
    }

    /** Grundwerte fuer Titel und Items. */
    private Map<String, String> values() {
        Map<String, String> values = new HashMap<>();
        values.put("boards", String.valueOf(plugin.boards().definitions().size()));
        values.put("accounts", String.valueOf(plugin.boards().accounts()));
        values.put("updated", plugin.ageText(plugin.boards().age()));
        values.put("viewer", viewer.getName());
        return values;
    }

    private void drawButtons(Map<String, String> base) {
        // Cleared on every draw, so a slot emptied by a shorter board list can no longer open a
        // board.
        drawn.clear();
        ItemSpec spec = config.item("board_button");
        List<BoardDef> definitions = plugin.boards().definitions();

        // Tiles are matched to boards by position. Boards beyond the number of content slots get
        // no tile, and a missing board_button item leaves every content slot empty.
        for (int i = 0; i < slots.size(); i++) {
            int slot = slots.get(i);
            if (spec == null || i >= definitions.size()) {
                // Nicht belegte Kacheln werden geleert.
                getInventory().setItem(slot, null);
                continue;
            }
            BoardDef def = definitions.get(i);
            getInventory().setItem(slot, spec.build(buttonValues(base, def), null, def.material()));
            drawn.put(slot, def);
        }
    }

    private Map<String, String> buttonValues(Map<String, String> base, BoardDef def) {
        // Copied so per-board keys never leak into base, which every tile shares.
        Map<String, String> values = new HashMap<>(base);
        String empty = plugin.emptyMarker();
        Boards boards = plugin.boards();
        List<Boards.Row> top = boards.top(def.id());

        values.put("board", def.id());
        values.put("label", def.menuLabel());
        values.put("label_upper", def.menuLabel().toUpperCase(Locale.ROOT));
        values.put("label_plain", def.menuLabelPlain());
        values.put("label_plain_upper", def.menuLabelPlain().toUpperCase(Locale.ROOT));
        values.put("ranked", String.valueOf(top.size()));
        // With nobody ranked, first and first_value show the empty marker.
        values.put("first", top.isEmpty() ? empty : top.get(0).name());
        values.put("first_value", top.isEmpty() ? empty : top.get(0).display());

        Boards.Standing own = boards.standing(def.id(), viewer.getUniqueId());
        values.put("own_rank", own == null ? empty : String.valueOf(own.rank()));
        // Without a standing, own_rank shows the empty marker and own_value the formatted zero.
        values.put("own_value", own == null ? plugin.values().format(def.kind(), 0.0) : own.display());
        return values;
    }

    @Override
    protected void onClick(InventoryClickEvent event) {
        if (!clickedTopInventory(event)) {
            return;
        }
        int slot = event.getSlot();

        // Board tiles are checked before layout actions, so a tile wins over an action configured
        // for the same slot.
        BoardDef definition = drawn.get(slot);
        if (definition != null) {
            new BoardMenu(viewer, plugin, definition, 0, null).open();
            return;
        }

        String action = config.actionAt(slot);
        if (action == null) {
            return;
        }
        switch (action) {
            case "refresh" -> refreshScreen();
            case "close" -> viewer.closeInventory();
            default -> {
            }
        }
    }

    /** Zeichnet neu, aber hoechstens einmal je Cooldown. */
    private void refreshScreen() {
        long now = System.currentTimeMillis();
        // The cooldown is per menu instance; with a 500 ms setting, a second refresh click within
        // half a second is ignored.
        if (now - lastRefresh < plugin.refreshCooldownMillis()) {
            return;
        }
        lastRefresh = now;
        refresh();
    }
}
