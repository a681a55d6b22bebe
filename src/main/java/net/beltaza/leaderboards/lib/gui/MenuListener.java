/*
 * Listens for clicks in any Menu. Every click while a menu is open is cancelled - in the menu and
 * in the player's own inventory, where a shift-click would otherwise move items into the menu -
 * so no item can be taken or put in. The click then goes to the menu's onClick. A click in the
 * menu itself plays the configured click sound; the sounds are swapped on every reload.
 */
package net.beltaza.leaderboards.lib.gui;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.beltaza.leaderboards.lib.sound.Sounds;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.plugin.Plugin;

/** Leitet Klicks an das offene Menue weiter. */
public final class MenuListener implements Listener {

    /**
     * Static and keyed by plugin name: the sounds are set before the listener exists and again on
     * every reload, while the registered listener stays the same.
     */
    private static final Map<String, Sounds> SOUNDS = new ConcurrentHashMap<>();

    private final Plugin plugin;

    public MenuListener(Plugin plugin) {
        this.plugin = plugin;
    }

    /** Die Klaenge, die der Listener dieses Plugins spielt. */
    public static void useSounds(Plugin plugin, Sounds sounds) {
        SOUNDS.put(plugin.getName(), sounds);
    }

    @EventHandler
    public void onClick(InventoryClickEvent event) {
        // getInventory() is the top inventory, so this also catches clicks in the player's own
        // inventory while a menu is open.
        if (!(event.getInventory().getHolder() instanceof Menu menu)) {
            return;
        }
        event.setCancelled(true);
        if (menu.clickedTopInventory(event)) {
            Sounds sounds = SOUNDS.get(plugin.getName());
            if (sounds != null) {
                sounds.play(menu.viewer, "click");
            }
        }
        menu.onClick(event);
    }
}
