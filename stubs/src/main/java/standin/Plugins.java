/* Stand-in Minecraft server: loads, enables and disables plug-ins; events, commands, services. */
package standin;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.command.TabCompleter;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

/**
 * The plug-in manager and services manager of the host. plugin.yml is read with SnakeYAML as
 * written (a command with no settings still counts). Enable and disable run on the main thread.
 */
final class Plugins implements PluginManager, ServicesManager {

    private record Loaded(JavaPlugin plugin, List<String> depend, List<String> softdepend,
                          URLClassLoader loader) {
    }

    private record Handler(Plugin plugin, Listener listener, Method method, EventHandler spec) {
    }

    private record Service(Class<?> type, Plugin owner, RegisteredServiceProvider<?> registration) {
    }

    private final StandInServer server;
    private final Logger log;
    private final Map<String, Loaded> loaded = new LinkedHashMap<>();
    private final Set<Plugin> tried = ConcurrentHashMap.newKeySet();
    private final Set<Plugin> enabled = ConcurrentHashMap.newKeySet();
    private final List<Plugin> enableOrder = new CopyOnWriteArrayList<>();
    private final List<Handler> handlers = new CopyOnWriteArrayList<>();
    private final Map<String, PluginCommand> commands = new ConcurrentHashMap<>();
    private final Map<String, String> usages = new ConcurrentHashMap<>();
    private final Map<String, String> permissionDefaults = new ConcurrentHashMap<>();
    private final List<Service> services = new CopyOnWriteArrayList<>();

    Plugins(StandInServer server, Logger log) {
        this.server = server;
        this.log = log;
    }

    private static String lower(String text) {
        return text.toLowerCase(Locale.ROOT);
    }

    /** A plug-in jar or classes folder with plugin.yml at its root. */
    synchronized JavaPlugin load(File source) {
        try {
            URLClassLoader loader = new URLClassLoader(new URL[] {source.getAbsoluteFile().toURI().toURL()},
                    StandInServer.class.getClassLoader());
            URL yml = loader.findResource("plugin.yml");
            if (yml == null) {
                throw new IllegalArgumentException("No plugin.yml in " + source);
            }
            Map<String, Object> description;
            try (InputStream in = yml.openStream()) {
                description = new Yaml().load(in);
            }
            String main = String.valueOf(description.get("main"));
            JavaPlugin plugin = add(String.valueOf(description.get("name")), String.valueOf(description.get("version")),
                    main, loader, () -> Class.forName(main, true, loader).asSubclass(JavaPlugin.class)
                            .getDeclaredConstructor().newInstance());
            loaded.put(plugin.getName(), new Loaded(plugin, names(description.get("depend")),
                    names(description.get("softdepend")), loader));
            map(description.get("commands")).forEach((name, settings) ->
                    command(plugin, name, String.valueOf(map(settings).getOrDefault("usage", ""))));
            map(description.get("permissions")).forEach((name, settings) -> permissionDefaults.put(
                    lower(name), String.valueOf(map(settings).getOrDefault("default", "op"))));
            return plugin;
        } catch (IOException unreadable) {
            throw new IllegalArgumentException("Cannot read " + source + ": " + unreadable, unreadable);
        }
    }

    /** The PlaceholderAPI and Vault stand-ins, which come with the host instead of a jar. */
    synchronized JavaPlugin builtIn(String name, Class<? extends JavaPlugin> type) {
        JavaPlugin plugin = add(name, "1.0.0-standin", type.getName(), null,
                () -> type.getDeclaredConstructor().newInstance());
        loaded.put(name, new Loaded(plugin, List.of(), List.of(), null));
        return plugin;
    }

    private JavaPlugin add(String name, String version, String main, URLClassLoader loader,
                           Callable<JavaPlugin> creator) {
        if (loaded.containsKey(name)) {
            throw new IllegalStateException("A plug-in named " + name + " is loaded already.");
        }
        PluginSetup setup = new PluginSetup(server, new PluginDescriptionFile(name, version, main),
                new File(server.dir(), "plugins/" + name), loader, Log.logger(name, "[" + name + "] "));
        try {
            return setup.create(creator);
        } catch (InvocationTargetException failed) {
            throw new IllegalStateException("Cannot create " + main + ": " + failed.getCause(), failed.getCause());
        } catch (Exception failed) {
            throw new IllegalStateException("Cannot create " + main + ": " + failed, failed);
        }
    }

    /** Declares a command of the plug-in; the built-ins use it for their console commands. */
    PluginCommand command(Plugin plugin, String name, String usage) {
        PluginCommand command = new PluginCommand(name, plugin);
        commands.put(lower(name), command);
        usages.put(lower(name), usage);
        return command;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> map(Object value) {
        return value instanceof Map<?, ?> ? (Map<String, Object>) value : Map.of();
    }

    private static List<String> names(Object value) {
        return value instanceof List<?> list ? list.stream().map(String::valueOf).toList() : List.of();
    }

    /** Enables every loaded plug-in not tried yet, each after its (soft) dependencies. */
    synchronized void enableAll() {
        List<Loaded> waiting = new ArrayList<>(loaded.values().stream()
                .filter(entry -> !tried.contains(entry.plugin())).toList());
        while (!waiting.isEmpty()) {
            // The first one none of whose dependencies still waits; in a cycle simply the first.
            Loaded next = waiting.stream().filter(entry -> waiting.stream().noneMatch(other ->
                    entry.depend().contains(other.plugin().getName())
                    || entry.softdepend().contains(other.plugin().getName()))).findFirst().orElse(waiting.get(0));
            // A dependency cycle is broken by taking the first waiting plug-in, while Bukkit
            // refuses to load plug-ins caught in a circular dependency.
            waiting.remove(next);
            String missing = next.depend().stream().filter(name -> !loaded.containsKey(name)).findFirst().orElse(null);
            // The plug-in stays loaded, so getPlugin still finds it, while Bukkit never loads a
            // plug-in whose depend entry is missing.
            if (missing != null) {
                tried.add(next.plugin());
                log.severe("Could not enable " + next.plugin().getName() + ": " + missing + " is missing.");
            } else {
                enable(next.plugin());
            }
        }
    }

    private void enable(JavaPlugin plugin) {
        tried.add(plugin);
        plugin.getLogger().info("Enabling " + plugin.getName() + " v" + plugin.getDescription().getVersion());
        enabled.add(plugin);
        enableOrder.add(plugin);
        try {
            plugin.onEnable();
        } catch (Throwable failure) {
            log.log(Level.SEVERE, "Error while enabling " + plugin.getName(), failure);
            disablePlugin(plugin);
        }
    }

    synchronized void disableAll() {
        List<Plugin> order = new ArrayList<>(enableOrder);
        for (int i = order.size() - 1; i >= 0; i--) {
            disablePlugin(order.get(i));
        }
        loaded.values().forEach(entry -> close(entry.loader()));
    }

    private static void close(URLClassLoader loader) {
        try {
            if (loader != null) {
                loader.close();
            }
        } catch (IOException ignored) {
            // only a file handle
        }
    }

    boolean isEnabled(Plugin plugin) {
        return enabled.contains(plugin);
    }

    @Override
    public Plugin getPlugin(String name) {
        Loaded entry = loaded.get(name);
        return entry == null ? null : entry.plugin();
    }

    @Override
    public void disablePlugin(Plugin plugin) {
        if (!enabled.remove(plugin)) {
            return;
        }
        plugin.getLogger().info("Disabling " + plugin.getName() + " v" + plugin.getDescription().getVersion());
        try {
            ((JavaPlugin) plugin).onDisable();
        } catch (Throwable failure) {
            log.log(Level.SEVERE, "Error while disabling " + plugin.getName(), failure);
        }
        server.ticker().cancel(plugin);
        handlers.removeIf(handler -> handler.plugin() == plugin);
        services.removeIf(service -> service.owner() == plugin);
    }

    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        Set<Method> methods = new LinkedHashSet<>(Arrays.asList(listener.getClass().getMethods()));
        methods.addAll(Arrays.asList(listener.getClass().getDeclaredMethods()));
        for (Method method : methods) {
            EventHandler spec = method.getAnnotation(EventHandler.class);
            if (spec == null || method.isBridge() || method.getParameterCount() != 1
                    || !Event.class.isAssignableFrom(method.getParameterTypes()[0])) {
                // A method marked as a handler but with the wrong parameters is skipped without a
                // word, while Bukkit logs it as an invalid handler.
                continue;
            }
            method.setAccessible(true);
            handlers.add(new Handler(plugin, listener, method, spec));
        }
    }

    /** Calls the handlers by priority, LOWEST first, in registration order within one priority. */
    void call(Event event) {
        // No thread check is made, so handlers run on whatever thread calls this, while Bukkit
        // throws when a synchronous event is called off the main thread.
        for (EventPriority priority : EventPriority.values()) {
            for (Handler handler : handlers) {
                if (handler.spec().priority() != priority
                        || !handler.method().getParameterTypes()[0].isInstance(event)
                        || !enabled.contains(handler.plugin())
                        || handler.spec().ignoreCancelled() && event instanceof Cancellable cancellable
                        && cancellable.isCancelled()) {
                    continue;
                }
                try {
                    handler.method().invoke(handler.listener(), event);
                } catch (ReflectiveOperationException failed) {
                    Throwable cause = failed instanceof InvocationTargetException target ? target.getCause() : failed;
                    log.log(Level.SEVERE, "Could not pass " + event.getClass().getSimpleName() + " to "
                            + handler.plugin().getName(), cause);
                }
            }
        }
    }

    PluginCommand getCommand(String name) {
        return commands.get(lower(name));
    }

    /** Runs a command line (no slash); false when there is no such command. */
    boolean dispatch(CommandSender sender, String line) {
        String[] parts = line.split(" ");
        String label = parts[0];
        String[] args = Arrays.copyOfRange(parts, 1, parts.length);
        PluginCommand command = getCommand(label);
        if (command == null) {
            sender.sendMessage("Unknown command. Type \"/help\" for help.");
            return false;
        }
        if (!enabled.contains(command.getPlugin())) {
            sender.sendMessage("Cannot execute command '" + label + "' in plugin "
                    + command.getPlugin().getName() + " - plugin is disabled.");
            return true;
        }
        // No permission is tested before the executor runs, while Bukkit's PluginCommand checks
        // the command's permission first and refuses a sender without it.
        CommandExecutor executor = command.getExecutor();
        boolean done;
        try {
            done = executor != null && executor.onCommand(sender, command, label, args);
        } catch (Throwable failure) {
            log.log(Level.SEVERE, "Unhandled exception executing '" + line + "' in plugin "
                    + command.getPlugin().getName(), failure);
            sender.sendMessage("An internal error occurred while attempting to perform this command");
            return true;
        }
        String usage = usages.getOrDefault(lower(command.getName()), "");
        if (!done && !usage.isEmpty()) {
            // The whole usage goes out as one message, while Bukkit sends each of its lines
            // separately.
            sender.sendMessage(usage.replace("<command>", label));
        }
        return true;
    }

    /** Tab completion of a command line (no slash); the last word may be empty. */
    List<String> complete(CommandSender sender, String line) {
        String[] parts = line.split(" ", -1);
        PluginCommand command = getCommand(parts[0]);
        if (parts.length == 1 || command == null || !enabled.contains(command.getPlugin())) {
            return List.of();
        }
        TabCompleter completer = command.getTabCompleter() != null ? command.getTabCompleter()
                : command.getExecutor() instanceof TabCompleter executor ? executor : null;
        List<String> options = completer == null ? null
                : completer.onTabComplete(sender, command, parts[0], Arrays.copyOfRange(parts, 1, parts.length));
        // With no completer, or a null answer, the list is empty here, while Bukkit suggests the
        // names of online players that start with the last word.
        return options == null ? List.of() : options;
    }

    /** The plugin.yml default of a permission (true, false, op, not op); null if none declares it. */
    String permissionDefault(String permission) {
        return permissionDefaults.get(lower(permission));
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> RegisteredServiceProvider<T> getRegistration(Class<T> service) {
        for (Service registered : services) {
            // The first registration of exactly that type wins and the priority given to register
            // is ignored, while Bukkit returns the highest-priority provider.
            if (registered.type() == service) {
                return (RegisteredServiceProvider<T>) registered.registration();
            }
        }
        return null;
    }

    @Override
    public <T> void register(Class<T> service, T provider, Plugin plugin, ServicePriority priority) {
        services.add(new Service(service, plugin, new RegisteredServiceProvider<>(provider)));
    }
}
