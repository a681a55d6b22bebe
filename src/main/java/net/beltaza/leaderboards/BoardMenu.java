/*
 * Shows one board as a paged inventory of player heads, built from plugin.boards() and optionally
 * narrowed by a lower-cased name search. Each draw re-reads the ranking into shown and clamps the
 * page. It then builds the placeholder map from values(), lets the layout render, and overwrites
 * the head slots, the viewer's own slots, the refresh icon and the search slots before resolving
 * other plugins' placeholders. drawn records which player each head slot shows, so onClick can
 * tell head clicks from layout actions. Page turns redraw in place unless the title shows page
 * numbers, and a search always opens a fresh menu at the first page.
 */
package net.beltaza.leaderboards;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.beltaza.leaderboards.lib.gui.ItemSpec;
import net.beltaza.leaderboards.lib.gui.Menu;
import net.beltaza.leaderboards.lib.gui.MenuConfig;
import net.beltaza.leaderboards.lib.item.Items;
import net.beltaza.leaderboards.lib.text.Text;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;

/**
 * One board: a page of heads and the numbers behind them, optionally filtered by a name search.
 */
public final class BoardMenu extends Menu {

    private final LeaderboardsPlugin plugin;
    private final MenuConfig config;
    private final BoardDef def;
    /**
     * These are the layout slots carrying the board symbol, in layout order; their count is the
     * page size.
     */
    private final List<Integer> headSlots;

    private int page;
    /**
     * Held lower-cased, or null when blank; null means no filter.
     */
    private String query;

    /** Which player each head slot points at, for click dispatch. */
    private final Map<Integer, UUID> drawn = new HashMap<>();

    /** Rankings as drawn - read once per draw, not once per slot. */
    private List<Boards.Row> shown;
    /**
     * The time of the last accepted refresh click in milliseconds. It starts at 0, so the first
     * click passes the cooldown.
     */
    private long lastRefresh;

    public BoardMenu(Player viewer, LeaderboardsPlugin plugin, BoardDef def, int page, String query) {
        super(viewer);
        this.plugin = plugin;
        this.def = def;
        this.config = plugin.boardMenu();
        this.headSlots = config.layout().slotsOf(plugin.boardSymbol());
        // A negative page becomes 0 here; one that is too large is clamped later in draw, once the
        // row count is known.
        this.page = Math.max(0, page);
        this.query = query == null || query.isBlank() ? null : query.toLowerCase(Locale.ROOT);
    }

    @Override
    protected String title() {
        return plugin.resolveForeign(viewer, Text.apply(config.title(), values()));
    }

    @Override
    protected int rows() {
        return config.rows();
    }

    private boolean titleUses(String token) {
        // Checks the raw title template, so "%page%" counts even before substitution; turnTo uses
        // this.
        return config.title().contains("%" + token + "%");
    }

    private List<Boards.Row> current() {
        // Filled lazily for reads that happen before any draw, such as title() building values();
        // draw replaces it each time.
        if (shown == null) {
            shown = build();
        }
        return shown;
    }

    private List<Boards.Row> build() {
        List<Boards.Row> all = plugin.boards().top(def.id());
        if (query == null) {
            return all;
        }
        List<Boards.Row> filtered = new ArrayList<>();
        for (Boards.Row row : all) {
            // A substring match on the lower-cased name: query "ste" matches "Steve" but not
            // "Alex".
            if (row.name().toLowerCase(Locale.ROOT).contains(query)) {
                filtered.add(row);
            }
        }
        return filtered;
    }

    private int perPage() {
        return Math.max(1, headSlots.size());
    }

    private int pageCount() {
        // For example, 23 rows over 10 head slots gives ceil(2.3) = 3 pages, and zero rows still
        // gives 1, so page 0 is always valid. A cap of 0 or less means no limit.
        int pages = Math.max(1, (int) Math.ceil((double) current().size() / perPage()));
        int cap = plugin.maxPages();
        return cap > 0 ? Math.min(pages, cap) : pages;
    }

    @Override
    protected void draw() {
        // The ranking is re-read on every draw.
        shown = build();
        // If the ranking shrank or a search left fewer rows, the page drops to the last one;
        // pageCount is at least 1, so page never goes negative.
        if (page >= pageCount()) {
            page = pageCount() - 1;
        }
        Map<String, String> values = values();
        // The layout is rendered first, and every later step overwrites some of its slots.
        config.render(getInventory(), values, plugin.boardSymbol());
        // Stock page arrows, unless the layout's own arrows are kept.
        if (!plugin.keepPageArrows()) {
            config.paging(getInventory(), page, pageCount());
        }
        drawHeads(values);
        drawSelf(values);
        stampBoardIcon(values);
        hideSearchIfDisabled();

        // Resolve other plugins' placeholders across the whole inventory, heads included.
        plugin.resolveForeign(viewer, getInventory());
    }

    private Map<String, String> values() {
        Boards boards = plugin.boards();
        Map<String, String> values = new HashMap<>();
        String none = plugin.emptyMarker();
        values.put("board", def.id());
        values.put("label", def.menuLabel());
        values.put("label_upper", def.menuLabel().toUpperCase(Locale.ROOT));
        values.put("label_plain", def.menuLabelPlain());
        values.put("label_plain_upper", def.menuLabelPlain().toUpperCase(Locale.ROOT));
        // open() builds the title before draw clamps the page, so a page past the end is capped
        // here too.
        values.put("page", String.valueOf(Math.min(page + 1, pageCount())));
        values.put("max_page", String.valueOf(pageCount()));
        values.put("accounts", String.valueOf(boards.accounts()));
        // ranked counts the whole board and count only the rows matching the search; with no
        // search they are equal.
        values.put("ranked", String.valueOf(boards.top(def.id()).size()));
        values.put("count", String.valueOf(current().size()));
        values.put("search", query == null ? "" : query);
        values.put("updated", plugin.ageText(boards.age()));
        // The unfiltered ranking, so first and to_next ignore any search.
        List<Boards.Row> top = boards.top(def.id());
        values.put("first", top.isEmpty() ? none : top.get(0).name());
        values.put("first_value", top.isEmpty() ? none : top.get(0).display());
        values.put("viewer", viewer.getName());
        Boards.Standing own = boards.standing(def.id(), viewer.getUniqueId());
        values.put("own_rank", own == null ? none : String.valueOf(own.rank()));
        // A viewer with no standing sees a formatted zero as the value but the empty marker as the
        // rank.
        values.put("own_value", own == null ? plugin.values().format(def.kind(), 0.0) : own.display());
        values.put("own_value_raw", Values.raw(def.kind(), own == null ? 0.0 : own.value()));
        values.put("to_next", toNext(own, top, none));
        return values;
    }

    /** Distance to the next rank up, from the given ranking. */
    private String toNext(Boards.Standing own, List<Boards.Row> top, String none) {
        // Ranks are 1-based, so index rank - 2 is the player one place above. Rank 1, no standing,
        // or a rank past the list gives the marker.
        if (own == null || own.rank() <= 1 || own.rank() - 2 >= top.size()) {
            return none;
        }
        double above = top.get(own.rank() - 2).value();
        // For example, at rank 3 with 100 and second place at 120 this gives the formatted 20; a
        // tie gives the marker.
        return above <= own.value() ? none : plugin.values().format(def.kind(), above - own.value());
    }

    private void drawHeads(Map<String, String> values) {
        drawn.clear();
        List<Boards.Row> rows = current();
        ItemSpec head = config.item("head");
        // For example, page index 2 with 10 head slots starts at row 20.
        int start = page * perPage();
        for (int i = 0; i < headSlots.size(); i++) {
            int slot = headSlots.get(i);
            int index = start + i;
            // Clearing leftover slots keeps heads from the previous page from lingering. Cleared
            // slots are not put in drawn, so clicks on them fall through to the layout actions.
            if (head == null || index >= rows.size()) {
                getInventory().setItem(slot, null);
                continue;
            }
            Boards.Row row = rows.get(index);
            Map<String, String> held = new HashMap<>(values);
            held.put("player", row.name());
            held.put("value", row.display());
            held.put("value_raw", Values.raw(def.kind(), row.value()));
            // The rank comes from the full board, so during a search a head shows its real place,
            // not its place in the filtered list.
            held.put("rank", String.valueOf(plugin.boards().rank(def.id(), row.id())));
            // Online means Bukkit.getPlayer finds the player on this server right now.
            held.put("status", plugin.statusText(Bukkit.getPlayer(row.id()) != null));
            getInventory().setItem(slot, withSkin(head.build(held), row.id()));
            drawn.put(slot, row.id());
        }
    }

    private void drawSelf(Map<String, String> values) {
        ItemSpec you = config.item("you");
        if (you == null) {
            return;
        }
        Map<String, String> held = new HashMap<>(values);
        held.put("player", viewer.getName());
        held.put("value", values.get("own_value"));
        held.put("value_raw", values.get("own_value_raw"));
        held.put("rank", values.get("own_rank"));
        held.put("status", plugin.statusText(true));
        ItemStack item = withSkin(you.build(held), viewer.getUniqueId());
        // Every own-head slot gets the item.
        for (int slot : config.slotsOfAction("you")) {
            // Slots outside the inventory's size are skipped rather than written.
            if (slot >= 0 && slot < getInventory().getSize()) {
                getInventory().setItem(slot, item);
            }
        }
    }

    private void stampBoardIcon(Map<String, String> values) {
        ItemSpec refresh = config.item("refresh");
        if (refresh == null) {
            return;
        }
        // The item comes from the layout; the material from the board's config.
        ItemStack stamped = refresh.build(values, null, def.material());
        // Every refresh slot gets the same stamped item, skipping slots beyond the inventory's
        // size.
        for (int slot : config.slotsOfAction("refresh")) {
            if (slot >= 0 && slot < getInventory().getSize()) {
                getInventory().setItem(slot, stamped);
            }
        }
    }

    private ItemStack withSkin(ItemStack item, UUID skin) {
        // Skins are applied only when enabled and when the built item's meta is a SkullMeta; any
        // other item comes back unchanged.
        if (plugin.showSkins() && item.getItemMeta() instanceof SkullMeta skull) {
            skull.setOwningPlayer(Bukkit.getOfflinePlayer(skin));
            item.setItemMeta(skull);
            // The dynamic line is hidden after the skin's meta is set.
            Items.hideDynamicLine(item);
        }
        return item;
    }

    private void hideSearchIfDisabled() {
        if (plugin.searchEnabled()) {
            return;
        }
        for (int slot : config.slotsOfAction("search")) {
            if (slot >= 0 && slot < getInventory().getSize()) {
                getInventory().setItem(slot, null);
            }
        }
    }

    @Override
    protected void onClick(InventoryClickEvent event) {
        // Clicks in the player's own inventory are ignored.
        if (!clickedTopInventory(event)) {
            return;
        }
        int slot = event.getSlot();

        // The head lookup runs before the action lookup, so a head drawn over an action slot takes
        // the click.
        UUID clicked = drawn.get(slot);
        if (clicked != null) {
            // The name comes from the roster, not from the drawn row.
            plugin.onHeadClicked(viewer, def, clicked, plugin.roster().nameOf(clicked));
            return;
        }

        String action = config.actionAt(slot);
        if (action == null) {
            return;
        }
        switch (action) {
            case "next" -> turnTo(page + 1);
            case "previous" -> turnTo(page - 1);
            case "first" -> turnTo(0);
            case "refresh" -> refreshBoard();
            case "search" -> startSearch();
            case "main" -> new MainMenu(viewer, plugin).open();
            case "close" -> viewer.closeInventory();
            case "you" -> jumpToSelf();
            default -> {
            }
        }
    }

    private void turnTo(int target) {
        // When the clamped target equals the current page nothing happens, so "next" on the last
        // page plays no sound.
        int clamped = Math.max(0, Math.min(target, pageCount() - 1));
        if (clamped == page) {
            return;
        }
        page = clamped;
        plugin.sounds().play(viewer, "page");

        // A title showing the page needs a freshly opened menu; otherwise redraw in place.
        if (titleUses("page") || titleUses("max_page")) {
            new BoardMenu(viewer, plugin, def, page, query).open();
        } else {
            refresh();
        }
    }

    private void jumpToSelf() {
        int own = plugin.boards().rank(def.id(), viewer.getUniqueId());
        // Jumping is skipped for unranked viewers and during a search, because a search page does
        // not line up with the full-board rank.
        if (own < 1 || query != null) {
            return;
        }
        // For example, rank 25 with 10 heads per page gives 24 / 10 = 2, the third page.
        turnTo((own - 1) / perPage());
    }

    private void refreshBoard() {
        long now = System.currentTimeMillis();
        // Clicks inside the cooldown are dropped silently. lastRefresh belongs to this menu, so a
        // newly opened menu starts the cooldown over.
        if (now - lastRefresh < plugin.refreshCooldownMillis()) {
            return;
        }
        lastRefresh = now;
        refresh();
    }

    private void startSearch() {
        if (!plugin.searchEnabled()) {
            return;
        }
        // The inventory closes first so the viewer can type the answer. The callback opens a new
        // menu at page 0 whatever is answered.
        viewer.closeInventory();
        plugin.message(viewer, "search-prompt");
        plugin.prompt().ask(viewer, text -> {
            // A null or blank answer clears the search instead of searching for nothing.
            if (text == null || text.isBlank()) {
                plugin.message(viewer, "search-cleared");
                new BoardMenu(viewer, plugin, def, 0, null).open();
                return;
            }
            new BoardMenu(viewer, plugin, def, 0, text).open();
        });
    }

    /**
     * Resolve another plugin's placeholders in a rendered page, through PlaceholderAPI. Only
     * names and lore lines containing a '%' are touched, and an item's meta is written back only
     * when something changed.
     */
    static void applyForeign(Player viewer, ItemStack[] contents) {
        // Items are changed in place through their meta, and empty slots and items without meta
        // are skipped.
        for (ItemStack item : contents) {
            if (item == null || !item.hasItemMeta()) {
                continue;
            }
            ItemMeta meta = item.getItemMeta();
            boolean touched = false;

            if (meta.hasDisplayName() && meta.getDisplayName().indexOf('%') >= 0) {
                // PlaceholderAPI's result then passes through Text.chat before it is written back.
                meta.setDisplayName(Text.chat(PapiText.apply(viewer, meta.getDisplayName())));
                touched = true;
            }
            List<String> lore = meta.getLore();
            if (lore != null) {
                // The new list keeps the order and any null lines, and it replaces the lore only
                // if at least one line held a '%'.
                List<String> resolved = new ArrayList<>(lore.size());
                boolean loreTouched = false;
                for (String line : lore) {
                    if (line != null && line.indexOf('%') >= 0) {
                        resolved.add(Text.chat(PapiText.apply(viewer, line)));
                        loreTouched = true;
                    } else {
                        resolved.add(line);
                    }
                }
                if (loreTouched) {
                    meta.setLore(resolved);
                    touched = true;
                }
            }
            // Meta is written back only when a name or a lore line changed, so items without
            // placeholders are left as they were.
            if (touched) {
                item.setItemMeta(meta);
            }
        }
    }
}
