/*
 * Plays the sounds named in settings.yml's sounds: section. Each key (menu-open, page, deny,
 * click) holds a sound name such as "ui.button.click"; a missing or empty entry switches that
 * sound off. The section is kept as it is and read on each play, and a reload builds a new
 * instance, so an old section is never changed under a running menu.
 */
package net.beltaza.leaderboards.lib.sound;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;

/** Die Klaenge aus {@code sounds:} - ein Name je Anlass. */
public final class Sounds {

    /** Null, wenn settings.yml keinen Abschnitt hat - dann bleibt alles still. */
    private final ConfigurationSection sounds;

    public Sounds(ConfigurationSection sounds) {
        this.sounds = sounds;
    }

    /** Spielt dem Spieler den Klang unter {@code key}; fehlt er, passiert nichts. */
    public void play(Player player, String key) {
        if (sounds == null || player == null) {
            return;
        }
        String name = sounds.getString(key);
        if (name == null || name.isBlank()) {
            return;
        }
        // The String overload takes any namespaced name, so resource-pack sounds work too.
        player.playSound(player.getLocation(), name.trim(), 1f, 1f);
    }
}
