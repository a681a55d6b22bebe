/*
 * One item of a menu file: material, display name and lore, all as written. build() makes a new
 * ItemStack each time, with the %placeholders% of name and lore filled from the given values and
 * the &-colour codes applied; a caller may swap in its own name or material, for instance a
 * board's icon on a shared button. Symbol and action belong to the layout and live in MenuConfig.
 */
package net.beltaza.leaderboards.lib.gui;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.beltaza.leaderboards.lib.text.Text;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/** Ein konfiguriertes Item: Material, Name, Lore. */
public final class ItemSpec {

    private final Material material;
    /** Null when the file has no name - the item then keeps the client's own name. */
    private final String name;
    private final List<String> lore;

    ItemSpec(Material material, String name, List<String> lore) {
        this.material = material;
        this.name = name;
        this.lore = List.copyOf(lore);
    }

    /** Das Item mit eingesetzten Werten. */
    public ItemStack build(Map<String, String> values) {
        return build(values, null, null);
    }

    /**
     * Das Item mit eingesetzten Werten; {@code name} und {@code material} ersetzen die
     * konfigurierten, null behaelt sie.
     */
    public ItemStack build(Map<String, String> values, String name, Material material) {
        ItemStack item = new ItemStack(material != null ? material : this.material);
        ItemMeta meta = item.getItemMeta();
        if (meta == null) {
            return item; // air carries no name or lore
        }
        String shown = name != null ? name : this.name;
        if (shown != null) {
            meta.setDisplayName(Text.chat(Text.apply(shown, values)));
        }
        // An empty lore is left unset rather than set to an empty list, so the tooltip stays
        // exactly the client's default.
        if (!lore.isEmpty()) {
            List<String> lines = new ArrayList<>(lore.size());
            for (String line : lore) {
                lines.add(Text.chat(Text.apply(line, values)));
            }
            meta.setLore(lines);
        }
        // getItemMeta hands out a copy, so nothing sticks until it is written back.
        item.setItemMeta(meta);
        return item;
    }
}
