/*
 * Text helpers shared by messages and menus: chat() turns &-colour codes into real colour codes,
 * apply() fills %key% placeholders from a map, and strip() gives the plain text without any
 * colour code. Placeholders are filled before colours are applied, so a value may carry its own
 * &-codes.
 */
package net.beltaza.leaderboards.lib.text;

import java.util.Map;

import org.bukkit.ChatColor;

/** Farben und Platzhalter in Texten aus den Konfigurationsdateien. */
public final class Text {

    private Text() {
    }

    /** &-Farbcodes in echte Farben umsetzen. */
    public static String chat(String text) {
        return ChatColor.translateAlternateColorCodes('&', text);
    }

    /** Ersetzt jedes %key% durch seinen Wert; unbekannte Platzhalter bleiben stehen. */
    public static String apply(String text, Map<String, String> values) {
        String out = text;
        for (Map.Entry<String, String> entry : values.entrySet()) {
            out = out.replace("%" + entry.getKey() + "%", entry.getValue());
        }
        return out;
    }

    /** Der reine Text ohne Farben - &-Codes wie fertige Farbcodes. */
    public static String strip(String text) {
        // Translated first, so "&6Gold" and "\u00a76Gold" both come out as "Gold".
        return ChatColor.stripColor(chat(text));
    }
}
