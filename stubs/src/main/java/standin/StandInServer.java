/* Stand-in Minecraft server: the host that tests and the console drive. */
package standin;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.logging.Logger;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.Statistic;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.plugin.RegisteredServiceProvider;

import net.milkbowl.vault.economy.Economy;

/**
 * A server in a run folder: plugins/ (plug-in jars, their data folders), world/ (the one world,
 * stats in world/stats/<uuid>.json) and known-players.txt (every player seen, kept across
 * restarts). Players use offline-mode ids. The host methods run on the main thread and return
 * when done; chat runs its event on a worker thread, as a real server does.
 */
public final class StandInServer implements Server {

    private record Known(String name, long lastPlayed) {
    }

    private final File dir;
    private final Logger log = Log.logger("StandIn", "");
    private final Ticker ticker = new Ticker(log);
    private final Plugins plugins = new Plugins(this, log);
    private final World world;
    private final ConsoleSender console = new ConsoleSender();
    private final List<StandInPlayer> online = new CopyOnWriteArrayList<>();
    private final Map<UUID, Known> known = new ConcurrentHashMap<>();
    private final Set<String> ops = ConcurrentHashMap.newKeySet();
    private final Map<String, Map<String, Boolean>> grants = new ConcurrentHashMap<>();
    private volatile boolean started;

    public StandInServer(File dir, boolean placeholderApi, boolean vault) {
        this.dir = dir.getAbsoluteFile();
        File worldFolder = new File(this.dir, "world");
        worldFolder.mkdirs();
        new File(this.dir, "plugins").mkdirs();
        this.world = new World() {
            @Override
            public String getName() {
                return "world";
            }

            @Override
            public File getWorldFolder() {
                return worldFolder;
            }
        };
        readKnown();
        Bukkit.setServer(this);
        if (placeholderApi) {
            plugins.builtIn("PlaceholderAPI", PlaceholderApiPlugin.class);
        }
        if (vault) {
            plugins.builtIn("Vault", VaultPlugin.class);
        }
    }

    /** The offline-mode id of a name, as a server without login checks gives it. */
    public static UUID offlineId(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    public File dir() {
        return dir;
    }

    Ticker ticker() {
        return ticker;
    }

    Plugins plugins() {
        return plugins;
    }

    /** Loads a plug-in jar or classes folder (plugin.yml at its root); enabled at once if started. */
    public Plugin load(File jarOrClassesFolder) {
        Plugin plugin = plugins.load(jarOrClassesFolder);
        if (started) {
            sync(Executors.callable(plugins::enableAll));
        }
        return plugin;
    }

    public void start() {
        log.info("Starting the stand-in server in " + dir);
        File[] jars = new File(dir, "plugins").listFiles((folder, name) -> name.endsWith(".jar"));
        if (jars != null) {
            Arrays.sort(jars);
            for (File jar : jars) {
                try {
                    plugins.load(jar);
                } catch (RuntimeException failure) {
                    log.severe("Could not load " + jar.getName() + ": " + failure.getMessage());
                }
            }
        }
        ticker.start();
        started = true;
        sync(Executors.callable(plugins::enableAll));
        log.info("Done! The stand-in server is ready.");
    }

    public void stop() {
        if (!started) {
            return;
        }
        log.info("Stopping the server");
        sync(Executors.callable(plugins::disableAll));
        ticker.stop();
        started = false;
        for (StandInPlayer player : online) {
            known.put(player.getUniqueId(), new Known(player.getName(), System.currentTimeMillis()));
        }
        online.clear();
        saveKnown();
        log.info("Server stopped.");
    }

    /** Runs the job on the main thread and waits for its result. */
    public <T> T sync(Callable<T> job) {
        return ticker.sync(job);
    }

    /** Waits until n more ticks (50 ms each) have run; not on the main thread. */
    public void ticks(int n) {
        ticker.ticks(n);
    }

    public StandInPlayer join(String name) {
        return sync(() -> {
            StandInPlayer player = getPlayerExact(name);
            if (player != null) {
                return player;
            }
            player = new StandInPlayer(this, name, readStats(offlineId(name)));
            known.put(player.getUniqueId(), new Known(name, System.currentTimeMillis()));
            saveKnown();
            online.add(player);
            log.info(name + " joined the game");
            plugins.call(new PlayerJoinEvent(player));
            return player;
        });
    }

    public void quit(String name) {
        sync(Executors.callable(() -> {
            StandInPlayer player = online(name);
            plugins.call(new PlayerQuitEvent(player));
            online.remove(player);
            player.closeInventory();
            known.put(player.getUniqueId(), new Known(player.getName(), System.currentTimeMillis()));
            saveKnown();
            log.info(player.getName() + " left the game");
        }));
    }

    /** A chat line; one starting with / runs that command as the player instead. */
    public void chat(String name, String text) {
        StandInPlayer player = online(name);
        if (text.startsWith("/")) {
            command(player, text.substring(1));
            return;
        }
        Ticker.await(ticker.async(() -> {
            AsyncPlayerChatEvent event = new AsyncPlayerChatEvent(player, text);
            plugins.call(event);
            if (!event.isCancelled()) {
                log.info("<" + player.getName() + "> " + text);
            }
        }));
    }

    /** Runs a command line (a leading / is allowed); false if there is no such command. */
    public boolean command(CommandSender sender, String line) {
        String command = line.startsWith("/") ? line.substring(1) : line;
        return sync(() -> {
            if (sender instanceof StandInPlayer) {
                log.info(sender.getName() + " issued server command: /" + command);
            }
            return plugins.dispatch(sender, command);
        });
    }

    /** A click at a raw slot: below the top inventory's size a top slot, above it the player's own. */
    public void click(String name, int rawSlot) {
        sync(Executors.callable(() -> {
            StandInPlayer player = online(name);
            InventoryView view = player.view();
            if (view == null) {
                throw new IllegalStateException(name + " has no inventory open");
            }
            int size = view.getTopInventory().getSize();
            if (rawSlot < 0 || rawSlot >= size + 36) {
                throw new IllegalArgumentException("No slot " + rawSlot + " in " + name + "'s view");
            }
            Inventory clicked = rawSlot < size ? view.getTopInventory() : player.inventory();
            plugins.call(new InventoryClickEvent(view, clicked, rawSlot < size ? rawSlot : rawSlot - size));
        }));
    }

    /** The open inventory's title and every filled slot: slot, material, owner, name, lore. */
    public String look(String name) {
        return sync(() -> {
            InventoryView view = online(name).view();
            if (view == null) {
                return name + " has no inventory open";
            }
            ItemStack[] items = view.getTopInventory().getContents();
            StringBuilder out = new StringBuilder(name + " sees \"" + view.getTitle() + "\" ("
                    + items.length + " slots)");
            for (int slot = 0; slot < items.length; slot++) {
                if (items[slot] != null) {
                    out.append('\n').append(describe(slot, items[slot]));
                }
            }
            return out.toString();
        });
    }

    private static String describe(int slot, ItemStack item) {
        StringBuilder out = new StringBuilder("  " + slot + ": " + item.getType());
        ItemMeta meta = item.getItemMeta();
        if (meta instanceof SkullMeta skull && skull.getOwningPlayer() != null) {
            OfflinePlayer owner = skull.getOwningPlayer();
            out.append(" owner=").append(owner.getName() != null ? owner.getName() : owner.getUniqueId());
        }
        if (meta != null && meta.hasDisplayName()) {
            out.append(" \"").append(meta.getDisplayName()).append('"');
        }
        if (meta != null && meta.getLore() != null) {
            meta.getLore().forEach(line -> out.append(" | ").append(line));
        }
        return out.toString();
    }

    /** Tab completions for a command line typed by the player (a leading / is allowed). */
    public List<String> tab(String name, String line) {
        String command = line.startsWith("/") ? line.substring(1) : line;
        return sync(() -> plugins.complete(online(name), command));
    }

    public void op(String name) {
        ops.add(name.toLowerCase(Locale.ROOT));
        log.info("Made " + name + " a server operator");
    }

    /** An explicit grant (true) or denial (false), checked before plugin.yml defaults. */
    public void perm(String name, String permission, boolean value) {
        grants.computeIfAbsent(name.toLowerCase(Locale.ROOT), key -> new ConcurrentHashMap<>())
                .put(permission.toLowerCase(Locale.ROOT), value);
    }

    public ConsoleSender console() {
        return console;
    }

    private StandInPlayer online(String name) {
        StandInPlayer player = getPlayerExact(name);
        if (player == null) {
            throw new IllegalArgumentException(name + " is not online");
        }
        return player;
    }

    /** The Vault stand-in's economy, or null without Vault. */
    public StandInEconomy economy() {
        RegisteredServiceProvider<Economy> registration = plugins.getRegistration(Economy.class);
        return registration != null && registration.getProvider() instanceof StandInEconomy economy ? economy : null;
    }

    /** The id of a name: known from a visit, or else the offline-mode id. */
    UUID idOf(String name) {
        for (Map.Entry<UUID, Known> entry : known.entrySet()) {
            if (entry.getValue().name().equalsIgnoreCase(name)) {
                return entry.getKey();
            }
        }
        return offlineId(name);
    }

    boolean permits(String name, String permission) {
        String key = permission.toLowerCase(Locale.ROOT);
        Boolean granted = grants.getOrDefault(name.toLowerCase(Locale.ROOT), Map.of()).get(key);
        if (granted != null) {
            return granted;
        }
        boolean op = ops.contains(name.toLowerCase(Locale.ROOT));
        String declared = plugins.permissionDefault(key);
        if (declared == null) {
            return op;
        }
        return switch (declared.toLowerCase(Locale.ROOT)) {
            case "true" -> true;
            case "false" -> false;
            case "not op" -> !op;
            default -> op;
        };
    }

    long lastPlayed(UUID id) {
        Known entry = known.get(id);
        return entry == null ? 0 : entry.lastPlayed();
    }

    private File knownFile() {
        return new File(dir, "known-players.txt");
    }

    /** One line per player: uuid, name, last played (ms), tab-separated. */
    private void readKnown() {
        try {
            if (knownFile().isFile()) {
                for (String line : Files.readAllLines(knownFile().toPath(), StandardCharsets.UTF_8)) {
                    String[] fields = line.split("\t");
                    if (fields.length == 3) {
                        known.put(UUID.fromString(fields[0]), new Known(fields[1], Long.parseLong(fields[2])));
                    }
                }
            }
        } catch (IOException | RuntimeException unreadable) {
            log.warning("Could not read " + knownFile() + ": " + unreadable);
        }
    }

    private synchronized void saveKnown() {
        List<String> lines = new ArrayList<>();
        known.forEach((id, entry) -> lines.add(id + "\t" + entry.name() + "\t" + entry.lastPlayed()));
        try {
            Files.write(knownFile().toPath(), lines, StandardCharsets.UTF_8);
        } catch (IOException unwritable) {
            log.warning("Could not write " + knownFile() + ": " + unwritable);
        }
    }

    private Map<Statistic, Integer> readStats(UUID id) {
        Map<Statistic, Integer> stats = new EnumMap<>(Statistic.class);
        File file = new File(world.getWorldFolder(), "stats/" + id + ".json");
        if (!file.isFile()) {
            return stats;
        }
        try (Reader in = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
            JsonObject custom = JsonParser.parseReader(in).getAsJsonObject()
                    .getAsJsonObject("stats").getAsJsonObject("minecraft:custom");
            for (Statistic statistic : Statistic.values()) {
                JsonElement value = custom == null ? null : custom.get(switch (statistic) {
                    case DEATHS -> "minecraft:deaths";
                    case PLAY_ONE_MINUTE -> "minecraft:play_time";
                    case MOB_KILLS -> "minecraft:mob_kills";
                    case PLAYER_KILLS -> "minecraft:player_kills";
                });
                if (value != null) {
                    stats.put(statistic, value.getAsInt());
                }
            }
        } catch (IOException | RuntimeException unreadable) {
            log.warning("Could not read " + file + ": " + unreadable);
        }
        return stats;
    }

    @Override
    public PluginManager getPluginManager() {
        return plugins;
    }

    @Override
    public ServicesManager getServicesManager() {
        return plugins;
    }

    @Override
    public BukkitScheduler getScheduler() {
        return ticker;
    }

    @Override
    public OfflinePlayer getOfflinePlayer(UUID id) {
        StandInPlayer player = getPlayer(id);
        return player != null ? player : new Offline(this, id);
    }

    @Override
    public OfflinePlayer[] getOfflinePlayers() {
        return known.keySet().stream().map(this::getOfflinePlayer).toArray(OfflinePlayer[]::new);
    }

    @Override
    public StandInPlayer getPlayer(UUID id) {
        return online.stream().filter(player -> player.getUniqueId().equals(id)).findFirst().orElse(null);
    }

    /** The online player of that name (case ignored), or null. */
    @Override
    public StandInPlayer getPlayerExact(String name) {
        return online.stream().filter(player -> player.getName().equalsIgnoreCase(name)).findFirst().orElse(null);
    }

    @Override
    public List<StandInPlayer> getOnlinePlayers() {
        // A snapshot copied at the call, so it does not follow later joins or quits, whereas a
        // real server's getOnlinePlayers is an unmodifiable live view of its player list.
        return List.copyOf(online);
    }

    @Override
    public List<World> getWorlds() {
        // Only the one world in the run folder is listed; a real server normally also has its
        // nether and end worlds loaded, so plug-in code that indexes past the first world finds
        // nothing here.
        return List.of(world);
    }

    @Override
    public Inventory createInventory(InventoryHolder owner, int size, String title) {
        if (size < 9 || size > 54 || size % 9 != 0) {
            throw new IllegalArgumentException("Chest size must be 9..54 and a multiple of 9, not " + size);
        }
        return new StandInInventory(owner, size, title);
    }

    @Override
    public PluginCommand getPluginCommand(String name) {
        return plugins.getCommand(name);
    }

    /** A player by id who is not online; name and last played from the known players. */
    private record Offline(StandInServer server, UUID id) implements OfflinePlayer {

        @Override
        public UUID getUniqueId() {
            return id;
        }

        @Override
        public String getName() {
            Known entry = server.known.get(id);
            return entry == null ? null : entry.name();
        }

        @Override
        public long getLastPlayed() {
            return server.lastPlayed(id);
        }
    }

    /** The console: every permission; its messages are logged and kept for tests. */
    public final class ConsoleSender implements ConsoleCommandSender {

        private final List<String> messages = new CopyOnWriteArrayList<>();

        @Override
        public void sendMessage(String message) {
            messages.add(message);
            log.info(message);
        }

        @Override
        public boolean hasPermission(String permission) {
            // Every permission is granted here, even one whose plugin.yml default is false or not
            // op; a real console is an operator checked through the usual permission defaults, so
            // it is refused those.
            return true;
        }

        @Override
        public String getName() {
            return "CONSOLE";
        }

        public List<String> messages() {
            return messages;
        }
    }
}
