/* Stand-in for the PlaceholderAPI API (no registry serves it): answers %identifier_...% placeholders. */
package me.clip.placeholderapi.expansion;

import org.bukkit.OfflinePlayer;

import standin.PlaceholderApiPlugin;

public abstract class PlaceholderExpansion {

    public abstract String getIdentifier();

    public abstract String getAuthor();

    public abstract String getVersion();

    public boolean persist() {
        return false;
    }

    /** params: the text after the first underscore; null leaves the placeholder as written. */
    public String onRequest(OfflinePlayer player, String params) {
        return null;
    }

    /** false when PlaceholderAPI is missing or the identifier is taken. */
    public boolean register() {
        PlaceholderApiPlugin host = PlaceholderApiPlugin.installed();
        return host != null && host.register(this);
    }
}
