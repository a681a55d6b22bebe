/*
 * Builds the plugin's runtime objects and the settings read from settings.yml and the two menu
 * files, and hands them to menus, commands, listeners and the placeholder expansion through
 * accessors. start() loads the menu files, creates Roster, VanillaStats, Boards and ChatPrompt,
 * and detects PlaceholderAPI. It then runs applySettings, which pushes settings into all of those
 * and so needs them set first. Only afterwards are the boards started and the listeners, expansion
 * and commands registered. reload() reloads the three files and reruns applySettings before the
 * boards are restarted.
 */
package net.beltaza.leaderboards;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import net.beltaza.leaderboards.lib.config.ConfigFile;
import net.beltaza.leaderboards.lib.gui.MenuConfig;
import net.beltaza.leaderboards.lib.gui.MenuListener;
import net.beltaza.leaderboards.lib.platform.Scheduler;
import net.beltaza.leaderboards.lib.sound.Sounds;
import net.beltaza.leaderboards.lib.storage.StorageFactory;

import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;

/**
 * Erweitert {@link LeaderboardsBase} um die fachliche Verdrahtung: Roster, Statistiken, die
 * Boards, die Menue-Layouts und PlaceholderAPI.
 */
public final class LeaderboardsPlugin extends LeaderboardsBase {

    // Verdrahtung - in start() gesetzt
    private Roster roster;
    private VanillaStats stats;
    private Boards boards;
    private ChatPrompt prompt;

    private ConfigFile mainFile;
    private ConfigFile boardFile;
    private MenuConfig mainMenu;
    private MenuConfig boardMenu;

    /** Aus den Menue-Dateien gelesen: das Zeichen der Inhalts-Slots im Layout. */
    private char mainSymbol = '#';
    private char boardSymbol = '#';

    private Sounds sounds;

    // Aus config() gelesen
    private volatile Values values;
    /**
     * These fields are rewritten by applySettings on every reload; volatile makes each newly
     * written value visible to any thread reading it without locking.
     */
    private volatile String emptyMarker = "---";
    private volatile String statusOnline = "online";
    private volatile String statusOffline = "offline";
    /**
     * The index order is fixed and read by ageText: 0 seconds, 1 minutes, 2 hours, 3 days, 4
     * never.
     */
    private volatile String[] ageWords = {"s", "m", "h", "d", "never"};
    private volatile String scanModeText = "";
    /** Leer - dann wird niemand ausgeblendet. */
    private String hidePermission = "skleaderboards.hide";
    private String headClickCommand = "";
    private boolean headClickShowsInfo = true;
    private boolean showSkins = true;
    private boolean searchEnabled = true;
    private boolean keepPageArrows;
    private volatile boolean uniqueRanks;
    private int maxPages;
    private long refreshCooldownMillis = 500;

    /**
     * Set once in start() before applySettings, which passes it to BoardDef.load; reload() does
     * not detect it again.
     */
    private boolean papi;
    /** PlaceholderAPI found and menus.placeholderapi in config.yml on; set by applySettings. */
    private volatile boolean menuPapi;

    @Override
    protected void start() {
        // Loaded first because applySettings reads both menu layouts and their content symbols
        // from these files.
        mainFile = new ConfigFile(this, "menu-leaderboards.yml").load(true, "items");
        boardFile = new ConfigFile(this, "menu-board.yml").load(true, "items");

        // The roster gets its storage from the storage section and is loaded before Boards, which
        // is constructed with the roster and the stats.
        roster = new Roster(this, StorageFactory.baue(this, config().yaml().getConfigurationSection("storage")));
        roster.load();
        stats = new VanillaStats(this);
        boards = new Boards(this, roster, stats);
        prompt = new ChatPrompt(this);

        // Only checks whether a plugin named PlaceholderAPI is installed; the result gates board
        // loading, the expansion and foreign placeholder resolution.
        papi = getServer().getPluginManager().getPlugin("PlaceholderAPI") != null;

        // Must run after roster, stats, boards and prompt exist, since it configures each of them,
        // and before boards.start so the boards start with the loaded definitions.
        applySettings();

        // Vorhandene Spieler einmalig uebernehmen.
        if (config().yaml().getBoolean("scan.import-existing-players", true)) {
            roster.seedOnce();
        }

        // Refresh interval in seconds, 300 when unset.
        boards.start(config().yaml().getInt("board.refresh-seconds", 300));

        getServer().getPluginManager().registerEvents(new LeaderboardsListener(this), this);
        getServer().getPluginManager().registerEvents(prompt, this);
        getServer().getPluginManager().registerEvents(new MenuListener(this), this);

        if (papi) {
            // A refused registration is only logged; the plugin keeps running without its
            // placeholders.
            if (LeaderboardsPlaceholders.register(this)) {
                getLogger().info("PlaceholderAPI hooked: %skleaderboards_...% is available, boards can "
                        + "read other plugins' placeholders, and foreign placeholders in the menu files "
                        + "are resolved.");
            } else {
                getLogger().warning("PlaceholderAPI is installed but refused the expansion - "
                        + "%skleaderboards_...% is unavailable.");
            }
        }

        LeaderboardsCommand command = new LeaderboardsCommand(this);
        // Both names share one executor and tab completer; a name missing from plugin.yml gives a
        // null command and is skipped with a warning instead of aborting startup.
        for (String name : new String[]{"leaderboards", "skleaderboards"}) {
            PluginCommand cmd = getCommand(name);
            if (cmd == null) {
                getLogger().warning("Command /" + name + " is missing from plugin.yml.");
                continue;
            }
            cmd.setExecutor(command);
            cmd.setTabCompleter(command);
        }

        getLogger().info("SKLeaderboards ready - " + boards.definitions().size() + " boards, "
                + roster.size() + " accounts on record, rebuild " + scanModeText
                + (Scheduler.folia() ? ", running on Folia." : "."));
    }

    @Override
    protected void stop() {
        // Fields can still be null if start() ended before assigning them, so each step is
        // guarded; boards stop before the roster shuts down.
        if (boards != null) {
            boards.stop();
        }
        if (roster != null) {
            roster.shutdown();
        }
    }

    private void applySettings() {
        YamlConfiguration yaml = config().yaml();

        // The switch lives in the shared config.yml beside the language and speaks of the menus
        // alone; the expansion and placeholder boards go by papi.
        menuPapi = papi && ConfigFile.shared(this, "config.yml").load(false).yaml()
                .getBoolean("menus.placeholderapi", true);
        emptyMarker = yaml.getString("board.empty", "---");
        hidePermission = yaml.getString("board.hide-permission", "skleaderboards.hide");

        // Number formatting gets the day, hour and minute words in that order; the same keys feed
        // ageWords below.
        values = Values.from(yaml.getConfigurationSection("numbers"), new String[]{
                yaml.getString("words.days", "d"),
                yaml.getString("words.hours", "h"),
                yaml.getString("words.minutes", "m")});

        List<BoardDef> definitions = BoardDef.load(yaml.getConfigurationSection("boards"),
                vaultPresent(), papi, getLogger());
        // An empty board list is allowed and only produces a warning.
        if (definitions.isEmpty()) {
            getLogger().warning("Not one board is switched on - the menu would be empty. "
                    + "Check the `boards:` section of settings.yml.");
        }

        // Read once and used both for the board scan settings and for scanModeText.
        boolean offMain = yaml.getBoolean("scan.off-main-thread", true);

        stats.applySettings(yaml.getBoolean("scan.live-for-online-players", true));
        // Argument order must match Boards.applySettings: definitions, values, board size, the
        // seen-within-days limit, the lowercased hidden names, then thread mode and the three
        // slice tuning values.
        boards.applySettings(definitions, values,
                yaml.getInt("board.size", 100),
                yaml.getInt("board.only-seen-within-days", 0),
                Roster.lowerCase(yaml.getStringList("board.hidden-players")),
                offMain,
                yaml.getInt("scan.slice-size", 250),
                yaml.getLong("scan.slice-pause-millis", 20),
                yaml.getLong("scan.slice-budget-millis", 5));

        maxPages = yaml.getInt("menu.max-pages", 0);
        showSkins = yaml.getBoolean("menu.show-player-skins", true);
        keepPageArrows = yaml.getBoolean("menu.keep-page-arrows", false);
        uniqueRanks = yaml.getBoolean("menu.unique-ranks", false);
        headClickCommand = yaml.getString("menu.head-click-command", "");
        headClickShowsInfo = yaml.getBoolean("menu.head-click-shows-info", true);
        // Negative settings are clamped to 0, which turns the menu refresh cooldown off.
        refreshCooldownMillis = Math.max(0, yaml.getLong("menu.refresh-cooldown-millis", 500));
        statusOnline = yaml.getString("menu.status-online", "online");
        statusOffline = yaml.getString("menu.status-offline", "offline");

        searchEnabled = yaml.getBoolean("search.enabled", true);
        prompt.configure(yaml.getStringList("search.cancel-words"),
                yaml.getInt("search.timeout-seconds", 30));

        ageWords = new String[]{
                yaml.getString("words.seconds", "s"),
                yaml.getString("words.minutes", "m"),
                yaml.getString("words.hours", "h"),
                yaml.getString("words.days", "d"),
                yaml.getString("words.never", "never")};

        scanModeText = offMain ? yaml.getString("words.scan-off-thread", "off the main thread")
                : yaml.getString("words.scan-main-thread", "on the main thread, in slices");

        // A new Sounds instance is built on every run and handed to MenuListener, so reloaded
        // sounds take effect.
        sounds = new Sounds(yaml.getConfigurationSection("sounds"));
        MenuListener.useSounds(this, sounds);

        // Menus are parsed from the YAML already loaded into both menu files; a menu that is
        // already open keeps the config reference it took when created.
        mainMenu = MenuConfig.load(mainFile.yaml(), "menu.layout", getLogger());
        mainSymbol = symbol(mainFile.yaml().getString("menu.content-symbol", "#"));
        boardMenu = MenuConfig.load(boardFile.yaml(), "menu.layout", getLogger());
        boardSymbol = symbol(boardFile.yaml().getString("menu.content-symbol", "#"));
    }

    private static char symbol(String text) {
        // Only the first character counts, so "@@" gives '@'; null or empty falls back to '#'.
        return text != null && !text.isEmpty() ? text.charAt(0) : '#';
    }

    public void reload() {
        // All three files are reloaded before applySettings so it reads fresh values; the board
        // restart is handed to Scheduler.global instead of running inline.
        config().load(true, "boards");
        mainFile.load(true, "items");
        boardFile.load(true, "items");
        applySettings();
        // Boards im globalen Kontext neu starten.
        Scheduler.global(this, () -> boards.start(config().yaml().getInt("board.refresh-seconds", 300)));
    }

    // Zugriff

    public Boards boards() {
        return boards;
    }

    public Roster roster() {
        return roster;
    }

    public Values values() {
        return values;
    }

    public Sounds sounds() {
        return sounds;
    }

    public ChatPrompt prompt() {
        return prompt;
    }

    public MenuConfig mainMenu() {
        return mainMenu;
    }

    public char mainSymbol() {
        return mainSymbol;
    }

    public MenuConfig boardMenu() {
        return boardMenu;
    }

    public char boardSymbol() {
        return boardSymbol;
    }

    /** So viele Plaetze passen auf eine Seite der Board-Detailseite. */
    public int headsPerPage() {
        // Counts the content-symbol slots in the board layout; Math.max keeps the result at 1 or
        // more even for a layout without such slots, so callers never get zero places per page.
        return Math.max(1, boardMenu.layout().slotsOf(boardSymbol).size());
    }

    public int maxPages() {
        return maxPages;
    }

    public boolean showSkins() {
        return showSkins;
    }

    public boolean keepPageArrows() {
        return keepPageArrows;
    }

    public boolean uniqueRanks() {
        return uniqueRanks;
    }

    public boolean searchEnabled() {
        return searchEnabled;
    }

    public long refreshCooldownMillis() {
        return refreshCooldownMillis;
    }

    public String emptyMarker() {
        return emptyMarker;
    }

    public String statusText(boolean online) {
        return online ? statusOnline : statusOffline;
    }

    public String scanModeText() {
        return scanModeText;
    }

    /** Wird der Spieler aus den Boards ausgeblendet? */
    public boolean hidden(Player player) {
        // A null or empty permission disables hiding; otherwise only holders of the permission are
        // hidden.
        return hidePermission != null && !hidePermission.isEmpty() && player.hasPermission(hidePermission);
    }

    public String displayName(UUID uuid, String fallback) {
        String name = roster.nameOf(uuid);
        // An empty roster name means no name is on record, so the caller's fallback is used.
        return name.isEmpty() ? fallback : name;
    }

    /** Verstrichene Zeit als kurzer Text; negativ heisst "nie". */
    public String ageText(long millis) {
        // A negative age means nothing has been recorded and returns the never word.
        if (millis < 0) {
            return ageWords[4];
        }
        // Units truncate and at most two are shown. 45,000 ms gives 45s. 3,725,000 ms is 3725 s or
        // 62 min, giving 1h 2m. 90,000,000 ms is 25 hours, giving 1d 1h.
        long seconds = millis / 1000;
        if (seconds < 60) {
            return seconds + ageWords[0];
        }
        long minutes = seconds / 60;
        if (minutes < 60) {
            return minutes + ageWords[1];
        }
        long hours = minutes / 60;
        if (hours < 24) {
            return hours + ageWords[2] + " " + (minutes % 60) + ageWords[1];
        }
        return TimeUnit.HOURS.toDays(hours) + ageWords[3] + " " + (hours % 24) + ageWords[2];
    }

    /** Klick auf einen Kopf: Info und eigener Befehl. */
    void onHeadClicked(Player player, BoardDef definition, UUID uuid, String name) {
        // A null or empty name is shown as the empty marker, in both the message and the command.
        String shown = name != null && !name.isEmpty() ? name : emptyMarker;

        if (headClickShowsInfo) {
            Boards.Standing standing = boards.standing(definition.id(), uuid);
            // Without a standing, rank shows the empty marker and value the formatted zero,
            // matching the placeholder output.
            message(player, "head-info", Map.of(
                    "player", shown,
                    "board", definition.label(),
                    "rank", standing == null ? emptyMarker : String.valueOf(standing.rank()),
                    "value", standing == null ? values.format(definition.kind(), 0.0) : standing.display()));
        }

        if (headClickCommand == null || headClickCommand.isBlank()) {
            return;
        }
        // Fills in the shown name, the clicking player's name and the board id, e.g. "stats
        // %player%" becomes "stats Steve".
        String command = headClickCommand
                .replace("%player%", shown)
                .replace("%viewer%", player.getName())
                .replace("%board%", definition.id());
        // The menu closes before the command runs, and the command is dispatched as the clicking
        // player with that player's permissions. A leading slash is stripped because
        // performCommand expects the command without it.
        player.closeInventory();
        player.performCommand(command.startsWith("/") ? command.substring(1) : command);
    }

    /** Loest fremde Platzhalter in den Items auf, wenn der Schalter in config.yml an ist. */
    void resolveForeign(Player player, Inventory inventory) {
        // Does nothing if PlaceholderAPI was not found at startup or the switch is off.
        if (menuPapi) {
            BoardMenu.applyForeign(player, inventory.getContents());
        }
    }

    /** Der Menuetitel nach PlaceholderAPI, wenn der Schalter in config.yml an ist. */
    String resolveForeign(Player player, String title) {
        return menuPapi ? PapiText.apply(player, title) : title;
    }
}
