/*
 * Test fixture: a stand-in server in a temporary run folder with the plug-in loaded from
 * target/classes, as a server loads a plug-in. Stats files and setting changes are laid into the
 * run folder the way an owner would; rebuild() runs one rebuild and waits for it.
 */
package net.beltaza.leaderboards;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.bukkit.configuration.file.YamlConfiguration;
import standin.StandInPlayer;
import standin.StandInServer;

import static org.junit.jupiter.api.Assertions.fail;

/** Ein Server mit dem Plugin, fuer einen Test. */
final class Fixture implements AutoCloseable {

    final File dir;
    final StandInServer server;

    Fixture(File dir, boolean papi, boolean vault) {
        this.dir = dir;
        this.server = new StandInServer(dir, papi, vault);
    }

    /** Started with PlaceholderAPI and Vault, first rebuild done. */
    static Fixture started(File dir) {
        return new Fixture(dir, true, true).start();
    }

    Fixture start() {
        server.load(new File("target/classes"));
        server.start();
        await(() -> !plugin().boards().rebuilding());
        return this;
    }

    LeaderboardsPlugin plugin() {
        return (LeaderboardsPlugin) server.getPluginManager().getPlugin("Leaderboards");
    }

    File dataFile(String path) {
        return new File(dir, "plugins/Leaderboards/" + path);
    }

    /** Writes a player's stats file into the world's stats folder. */
    void stats(String name, String custom) throws IOException {
        File file = new File(dir, "world/stats/" + StandInServer.offlineId(name) + ".json");
        file.getParentFile().mkdirs();
        Files.writeString(file.toPath(), "{\"stats\": {" + custom + "}}");
    }

    /** Changes settings.yml as an owner would and reloads. */
    void setting(String path, Object value) throws Exception {
        File file = dataFile("lang/EN/settings.yml");
        YamlConfiguration yaml = YamlConfiguration.loadConfiguration(file);
        yaml.set(path, value);
        yaml.save(file);
        server.command(server.console(), "skleaderboards reload");
        server.ticks(2);
        rebuild();
    }

    /** One full rebuild, waited for. */
    void rebuild() {
        server.sync(() -> {
            plugin().boards().trigger();
            return null;
        });
        await(() -> !plugin().boards().rebuilding());
    }

    StandInPlayer join(String name) {
        return server.join(name);
    }

    /** Runs a command as the player or the console and gives the player's new messages. */
    String run(StandInPlayer player, String line) {
        player.messages().clear();
        server.command(player, line);
        return String.join("\n", player.messages());
    }

    void await(BooleanSupplier condition) {
        for (int i = 0; i < 200; i++) {
            if (condition.getAsBoolean()) {
                return;
            }
            server.ticks(1);
        }
        fail("timed out");
    }

    @Override
    public void close() {
        server.stop();
    }
}
