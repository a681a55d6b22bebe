/*
 * The pool of accounts every board ranks: id, last known name, whether the player is hidden, and
 * when the account was last seen. load() reads it from its storage, remember() updates it on join
 * and quit, seedOnce() takes over the server's known players a single time and marks that in the
 * storage, and shutdown() writes everything back. The accounts live in a ConcurrentHashMap of
 * immutable entries, so snapshot() can copy them on the scan thread while remember() writes on the
 * main thread.
 */
package net.beltaza.leaderboards;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.beltaza.leaderboards.lib.storage.YamlStorage;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;

/**
 * Alle bekannten Accounts - der Pool, den jedes Board sortiert.
 */
public final class Roster {

    /** One known account; lastSeen is epoch milliseconds, 0 when unknown. */
    public record Entry(UUID id, String name, boolean hidden, long lastSeen) {}

    /** Tie order of a scan: by name, then id, so equal values rank the same way every time. */
    private static final Comparator<Entry> ORDER = Comparator
            .comparing(Entry::name, String.CASE_INSENSITIVE_ORDER).thenComparing(Entry::id);

    private final Plugin plugin;
    private final YamlStorage storage;
    private final Map<UUID, Entry> accounts = new ConcurrentHashMap<>();
    /** Ob die Spieler des Servers schon einmal uebernommen wurden. */
    private volatile boolean seeded;

    public Roster(Plugin plugin, YamlStorage storage) {
        this.plugin = plugin;
        this.storage = storage;
    }

    /** Liest die gespeicherten Accounts. */
    public void load() {
        YamlConfiguration data = storage.load();
        seeded = data.getBoolean("seeded", false);
        accounts.clear();
        ConfigurationSection section = data.getConfigurationSection("accounts");
        if (section != null) {
            for (String key : section.getKeys(false)) {
                UUID id = UUID.fromString(key);
                accounts.put(id, new Entry(id, section.getString(key + ".name", ""),
                        section.getBoolean(key + ".hidden", false), section.getLong(key + ".last-seen", 0L)));
            }
        }
        plugin.getLogger().info("Loaded " + accounts.size() + " accounts from " + storage.file().getName() + ".");
    }

    /** Writes everything back; the roster keeps working afterwards. */
    public void shutdown() {
        save();
    }

    private void save() {
        YamlConfiguration data = new YamlConfiguration();
        data.set("seeded", seeded);
        for (Entry entry : accounts.values()) {
            String path = "accounts." + entry.id();
            data.set(path + ".name", entry.name());
            data.set(path + ".hidden", entry.hidden());
            data.set(path + ".last-seen", entry.lastSeen());
        }
        storage.save(data);
    }

    /** Beim Join und beim Quit: Name, Sichtbarkeit, zuletzt gesehen = jetzt. */
    public void remember(UUID id, String name, boolean hidden) {
        accounts.put(id, new Entry(id, name, hidden, System.currentTimeMillis()));
    }

    /**
     * Uebernimmt einmalig die Spieler, die der Server schon kennt. Danach steht
     * "seeded" im Speicher, und spaetere Starts ueberspringen das.
     */
    public void seedOnce() {
        if (seeded) {
            return;
        }
        int imported = 0;
        for (OfflinePlayer player : Bukkit.getOfflinePlayers()) {
            UUID id = player.getUniqueId();
            String name = player.getName();
            // A row without a name cannot be shown; such a player comes in on the next join.
            if (name == null) {
                continue;
            }
            // An account already on record knows more (its hidden state) - it stays as it is.
            if (accounts.putIfAbsent(id, new Entry(id, name, false, player.getLastPlayed())) == null) {
                imported++;
            }
        }
        seeded = true;
        // Saved at once, so the mark and the import survive a crash before the next shutdown.
        save();
        plugin.getLogger().info("Imported " + imported + " existing players into the roster"
                + " - this runs only once.");
    }

    public int size() {
        return accounts.size();
    }

    /** Der letzte bekannte Name; "" wenn keiner bekannt ist (nie null). */
    public String nameOf(UUID id) {
        Entry entry = id == null ? null : accounts.get(id);
        return entry == null ? "" : entry.name();
    }

    /** Id zu einem Namen, Gross/Klein egal; null wenn unbekannt. */
    public UUID findByName(String name) {
        for (Entry entry : accounts.values()) {
            if (entry.name().equalsIgnoreCase(name)) {
                return entry.id();
            }
        }
        return null;
    }

    /** board.hidden-players as the lower-cased set snapshot() compares against. */
    public static Set<String> lowerCase(List<String> names) {
        Set<String> result = new HashSet<>();
        for (String name : names) {
            result.add(name.trim().toLowerCase(Locale.ROOT));
        }
        // Immutable, because the scan thread reads it while settings may be reapplied.
        return Set.copyOf(result);
    }

    /**
     * Die Accounts fuer einen Scan: ohne versteckte, ohne die Namen in
     * hiddenNames und - bei notSeenBefore > 0 - ohne die vorher zuletzt gesehenen.
     */
    public List<Entry> snapshot(long notSeenBefore, Set<String> hiddenNames) {
        List<Entry> result = new ArrayList<>(accounts.size());
        for (Entry entry : accounts.values()) {
            if (entry.hidden()) {
                continue;
            }
            if (hiddenNames.contains(entry.name().toLowerCase(Locale.ROOT))) {
                continue;
            }
            if (notSeenBefore > 0 && entry.lastSeen() < notSeenBefore) {
                continue;
            }
            result.add(entry);
        }
        result.sort(ORDER);
        return result;
    }
}
