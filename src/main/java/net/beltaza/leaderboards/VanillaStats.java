/*
 * Produces per-player counters for vanilla leaderboards by reading the player's stats JSON from a
 * folder found under the first world, and overlays live values taken from online players through
 * the Bukkit API. The constructor resolves the world folder, collects the block item keys and
 * tries a first search for the stats folder. prepare() repeats that search and refreshes the live
 * map, and read() then merges file and live values into Counters. The live map is shared by the
 * two, so read() sees whatever prepare() last sampled; before any prepare() call it is empty and
 * read() uses the file alone.
 */
package net.beltaza.leaderboards;

import java.io.File;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.beltaza.leaderboards.lib.platform.Scheduler;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.Statistic;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/**
 * Liest die vanilla-Statistiken aus der stats/<uuid>.json der ersten Welt.
 *
 * Fuer online Spieler schlaegt der Live-Stand aus der Bukkit-API die Datei
 * bei Toden, Spielzeit, Mob- und Spieler-Kills.
 *
 * Der Ordner wird gesucht, nicht angenommen: world/players/stats/ oder
 * world/stats/, bis drei Ebenen ueber dem Welt-Ordner.
 */
final class VanillaStats {

    /**
     * Top-level category keys in the stats file: custom holds deaths, play time and kills, while
     * mined and used map namespaced block or item keys to counts.
     */
    private static final String CUSTOM = "minecraft:custom";
    private static final String MINED  = "minecraft:mined";
    private static final String USED   = "minecraft:used";
    /**
     * Twenty ticks per second times sixty seconds, used to turn tick counts into whole minutes.
     */
    private static final long TICKS_PER_MINUTE = 1200L;

    private final Plugin plugin;

    private final File world;
    /** nullable – wird bei Bedarf gesucht, solange er nicht gefunden ist. */
    private volatile Path folder;
    private volatile boolean announced;
    /** Item-Schluessel, die einen Block setzen – nur sie zaehlen aus minecraft:used. */
    private final Set<String> blockItems;

    /** Zaehlerstaende eines Spielers. */
    record Counters(long deaths, long playtimeMinutes, long mobKills,
                    long playerKills, long blocksBroken, long blocksPlaced) {
        /**
         * Returned when there is neither a stats folder nor a live sample for the player.
         */
        static final Counters NONE = new Counters(0L, 0L, 0L, 0L, 0L, 0L);

        /**
         * Picks the counter a board shows; MONEY has no vanilla counter and always yields 0. The
         * switch expression must cover every constant, so a new source does not compile until it
         * gets a case here.
         */
        long of(BoardDef.Vanilla source) {
            return switch (source) {
                case DEATHS -> deaths;
                case PLAYTIME -> playtimeMinutes;
                case MOBS_KILLED -> mobKills;
                case PLAYER_KILLS -> playerKills;
                case BLOCKS_BROKEN -> blocksBroken;
                case BLOCKS_PLACED -> blocksPlaced;
                case MONEY -> 0L;
            };
        }
    }

    /** Letzter bekannter Live-Stand eines Spielers. */
    private record Live(long deaths, long playtimeMinutes, long mobKills, long playerKills) {}

    /**
     * Live-Stand der online Spieler. Wird in prepare() geschrieben und in
     * read() gelesen.
     */
    private final Map<UUID, Live> live = new ConcurrentHashMap<>();
    private volatile boolean liveEnabled = true;

    VanillaStats(Plugin plugin) {
        this.plugin = plugin;
        // Only the first world in the server's list is used; with no world the field stays null
        // and every later locate() returns null.
        this.world = Bukkit.getWorlds().isEmpty()
                ? null : Bukkit.getWorlds().get(0).getWorldFolder();
        if (world == null) {
            plugin.getLogger().warning("The server has no world - vanilla statistics"
                    + " cannot be read. Boards on source: vanilla will stay empty.");
        }
        this.blockItems = blockItems();
        // A first search at startup; if the folder does not exist yet, prepare() repeats it.
        locate();
    }

    /**
     * Sucht den Stats-Ordner: players/stats/ oder stats/ im Welt-Ordner.
     * Gesucht wird bis drei Ebenen ueber dem Welt-Ordner.
     */
    private Path locate() {
        if (world == null)
            return null;
        // Only a found folder is cached, so a failed search runs again on the next call.
        Path cached = this.folder;
        if (cached != null)
            return cached;
        File existing = null;
        File dir = world;
        // The loop checks the world folder itself and then up to three parents, stopping early at
        // the file system root. With the world at /srv/world the order is
        // /srv/world/players/stats, /srv/world/stats, /srv/players/stats, /srv/stats, and so on.
        for (int i = 0; i <= 3 && dir != null; i++) {
            File paper = new File(new File(dir, "players"), "stats");
            File spigot = new File(dir, "stats");
            // At each level players/stats wins over stats.
            if (paper.isDirectory()) {
                existing = paper;
                break;
            }
            if (spigot.isDirectory()) {
                existing = spigot;
                break;
            }
            dir = dir.getParentFile();
        }
        if (existing == null)
            return null;
        this.folder = existing.toPath();
        if (!this.announced) {
            this.announced = true;
            plugin.getLogger().info("Reading vanilla statistics from " + existing.getPath() + ".");
        }
        return this.folder;
    }

    /** Alle Items, die einen Block setzen – aus Material, nicht geraten. */
    private static Set<String> blockItems() {
        Set<String> result = new HashSet<>(1200);
        // Keys take the namespace:key form used in the stats file, such as minecraft:stone; legacy
        // materials are skipped and a material must be both a block and an item.
        for (Material material : Material.values())
            if (!material.isLegacy() && material.isBlock() && material.isItem())
                result.add(material.getKey().toString());
        return result;
    }

    /**
     * Turning live values off clears the map at once, so read() falls back to the file without
     * waiting for the next prepare().
     */
    void applySettings(boolean liveEnabled) {
        this.liveEnabled = liveEnabled;
        if (!liveEnabled)
            live.clear();
    }

    /**
     * Sucht den Stats-Ordner, falls er noch fehlt, und liest den Live-Stand
     * aller online Spieler.
     */
    void prepare() {
        // The search runs even when live values are off, so a stats folder created after startup
        // is still found.
        locate();
        if (!liveEnabled)
            return;
        Set<UUID> online = new HashSet<>();
        for (Player player : Bukkit.getOnlinePlayers()) {
            UUID uuid = player.getUniqueId();
            online.add(uuid);
            // On Folia the sample is handed to Scheduler.atEntity for this player, so its map
            // entry may be written after this loop has finished.
            if (Scheduler.folia())
                Scheduler.atEntity(plugin, player, () -> live.put(uuid, sample(player)));
            else
                live.put(uuid, sample(player));
        }
        // Drops players who are no longer online, so their counters come from the file again.
        live.keySet().retainAll(online);
    }

    private static Live sample(Player player) {
        // Play time arrives in ticks and is cut to whole minutes by integer division: 72,500 ticks
        // become 60.
        return new Live(player.getStatistic(Statistic.DEATHS),
                player.getStatistic(Statistic.PLAY_ONE_MINUTE) / TICKS_PER_MINUTE,
                player.getStatistic(Statistic.MOB_KILLS),
                player.getStatistic(Statistic.PLAYER_KILLS));
    }

    /**
     * Liest den Zaehlerstand eines Spielers aus seiner Stats-Datei; die
     * Bukkit-API wird hier nie beruehrt.
     */
    Counters read(UUID uuid) {
        // The volatile field is read once so the whole call works with one value.
        Path folder = this.folder;
        if (folder == null) {
            // ohne Datei nur der Live-Stand des Spielers.
            Live now = this.live.get(uuid);
            return now == null ? Counters.NONE
                    : new Counters(now.deaths(), now.playtimeMinutes(),
                            now.mobKills(), now.playerKills(), 0L, 0L);
        }
        Map<String, Map<String, Long>> file =
                StatsJson.read(folder.resolve(uuid + ".json"));
        Map<String, Long> custom = file.getOrDefault(CUSTOM, Map.of());
        long deaths = value(custom, "minecraft:deaths");
        // play_time is preferred; play_one_minute is used only when that key is absent. Either
        // value is a tick count at this point.
        long playtime = custom.containsKey("minecraft:play_time")
                ? value(custom, "minecraft:play_time")
                : value(custom, "minecraft:play_one_minute");
        long mobs = value(custom, "minecraft:mob_kills");
        long players = value(custom, "minecraft:player_kills");
        // Every mined entry counts, but placed counts only used entries whose key is a block item,
        // so using a sword or eating food does not count as placing.
        long broken = sum(file.get(MINED), null);
        long placed = sum(file.get(USED), blockItems);

        // Der Live-Stand schlaegt die Datei fuer eigene Zaehler. Die Datei
        // zaehlt Ticks, die hier in Minuten umgerechnet werden.
        Live now = this.live.get(uuid);
        // Only the four live counters are replaced; broken and placed always come from the file.
        // Live play time is already in minutes, whereas the file value is divided here: 36,000
        // ticks become 30.
        if (now != null) {
            deaths = now.deaths();
            playtime = now.playtimeMinutes();
            mobs = now.mobKills();
            players = now.playerKills();
        } else {
            playtime = playtime / TICKS_PER_MINUTE;
        }
        return new Counters(deaths, playtime, mobs, players, broken, placed);
    }

    private static long value(Map<String, Long> category, String id) {
        // A key missing from the category counts as 0.
        Long knownValue = category.get(id);
        return knownValue == null ? 0L : knownValue;
    }

    /**
     * Summe einer Kategorie. Mit only: nur diese Eintraege.
     */
    private static long sum(Map<String, Long> category, Set<String> only) {
        // A category absent from the file adds 0; with only set to null, every entry is summed.
        if (category == null)
            return 0L;
        long result = 0L;
        for (Map.Entry<String, Long> e : category.entrySet()) {
            String key = e.getKey();
            if (only != null && !only.contains(key))
                continue;
            result += e.getValue();
        }
        return result;
    }

}
