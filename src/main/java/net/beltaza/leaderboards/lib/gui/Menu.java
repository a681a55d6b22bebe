/*
 * Base of every chest menu of the plug-in. The menu is the holder of its own inventory, so the
 * MenuListener can find it again from any click. open() creates the inventory with rows() x 9
 * slots and the coloured title, draws it and shows it to the viewer; refresh() draws again into
 * the same inventory, which keeps the view open and the cursor where it is.
 */
package net.beltaza.leaderboards.lib.gui;

import net.beltaza.leaderboards.lib.text.Text;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

/** Ein Menue fuer einen Spieler; Unterklassen zeichnen und behandeln Klicks. */
public abstract class Menu implements InventoryHolder {

    /** Der Spieler, fuer den das Menue gebaut ist. */
    protected final Player viewer;

    /** Set by open(); a new title needs a new inventory, so open() always makes one. */
    private Inventory inventory;

    protected Menu(Player viewer) {
        this.viewer = viewer;
    }

    /** Titel mit &-Farbcodes. */
    protected abstract String title();

    /** Zeilen zu je 9 Slots, 1 bis 6. */
    protected abstract int rows();

    /** Fuellt {@link #getInventory()}. */
    protected abstract void draw();

    /** Ein Klick im Menue oder im eigenen Inventar; bereits abgebrochen. */
    protected abstract void onClick(InventoryClickEvent event);

    @Override
    public Inventory getInventory() {
        return inventory;
    }

    /** Inventar anlegen, zeichnen und dem Spieler zeigen. */
    public void open() {
        inventory = Bukkit.createInventory(this, rows() * 9, Text.chat(title()));
        // Drawn before it is shown, so the viewer never sees an empty chest flash up.
        draw();
        viewer.openInventory(inventory);
    }

    /** Neu zeichnen, ohne das Fenster zu schliessen. */
    public void refresh() {
        draw();
    }

    /** War der Klick im Menue selbst und nicht im Inventar des Spielers? */
    protected boolean clickedTopInventory(InventoryClickEvent event) {
        // Identity on purpose: the clicked inventory is this very menu's inventory or not.
        return event.getClickedInventory() == inventory;
    }
}
