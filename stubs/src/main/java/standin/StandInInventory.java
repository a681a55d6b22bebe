/* Stand-in Minecraft server: a chest inventory (or a player's own 36 slots) and the view of it. */
package standin;

import org.bukkit.Material;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

/** setItem stores a copy; getItem and getContents give the stored stacks, as the server's do. */
public final class StandInInventory implements Inventory {

    private final InventoryHolder holder;
    private final ItemStack[] items;
    private final String title;

    public StandInInventory(InventoryHolder holder, int size, String title) {
        this.holder = holder;
        this.items = new ItemStack[size];
        this.title = title;
    }

    @Override
    public int getSize() {
        return items.length;
    }

    @Override
    public ItemStack getItem(int slot) {
        return items[slot];
    }

    @Override
    public void setItem(int slot, ItemStack item) {
        items[slot] = item == null || item.getType() == Material.AIR ? null : item.clone();
    }

    @Override
    public ItemStack[] getContents() {
        return items.clone();
    }

    @Override
    public InventoryHolder getHolder() {
        return holder;
    }

    public String title() {
        return title;
    }

    /** What openInventory returns: the inventory on top, under its title. */
    record View(StandInInventory top) implements InventoryView {

        @Override
        public Inventory getTopInventory() {
            return top;
        }

        @Override
        public String getTitle() {
            return top.title;
        }
    }
}
