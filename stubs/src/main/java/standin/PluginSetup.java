/* Stand-in Minecraft server: what the host prepares for a plug-in before creating its main class. */
package standin;

import java.io.File;
import java.net.URLClassLoader;
import java.util.concurrent.Callable;
import java.util.logging.Logger;

import org.bukkit.plugin.PluginDescriptionFile;

/**
 * JavaPlugin's no-argument constructor picks this up from the creating thread, so the API class
 * needs no public setter. loader is null for the built-in plug-ins, which pack no files.
 */
public record PluginSetup(StandInServer server, PluginDescriptionFile description, File dataFolder,
                          URLClassLoader loader, Logger logger) {

    private static final ThreadLocal<PluginSetup> NEXT = new ThreadLocal<>();

    public static PluginSetup current() {
        PluginSetup setup = NEXT.get();
        if (setup == null) {
            throw new IllegalStateException("Plug-ins are created by the stand-in server only.");
        }
        return setup;
    }

    <T> T create(Callable<T> creator) throws Exception {
        NEXT.set(this);
        try {
            return creator.call();
        } finally {
            NEXT.remove();
        }
    }
}
