/*
 * Job 2, ranking: vanilla counters from the stats files with live values for online players, money
 * through Vault, placeholder boards through PlaceholderAPI, in both scan modes; the money board
 * waiting for an economy; a reload during a main-thread rebuild; the rank rules of one board; the periodic rebuild and its 10 s floor.
 */
package net.beltaza.leaderboards;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;
import net.milkbowl.vault.economy.Economy;
import org.bukkit.OfflinePlayer;
import org.bukkit.Statistic;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicePriority;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.StandInEconomy;
import standin.StandInPlayer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static standin.StandInServer.offlineId;

class RankingTest {

    @TempDir
    File dir;

    /**
     * Looks up the named player's standing by offline UUID and returns its value; it needs that
     * player to have a standing on the board, since a missing one would make the value call fail.
     */
    private static double value(Fixture f, String board, String name) {
        return f.plugin().boards().standing(board, offlineId(name)).value();
    }

    @Test
    void ranksStatsLiveMoneyAndPlaceholdersInBothScanModes() throws Exception {
        try (Fixture f = Fixture.started(dir)) {
            Set<String> threads = ConcurrentHashMap.newKeySet();
            // Registered under identifier "test", so "%test_score%" reaches this expansion; for
            // Alice it answers "&a5,000 pts", which the score board reads as 5000.0.
            assertTrue(new PlaceholderExpansion() {
                public String getIdentifier() { return "test"; }
                public String getAuthor() { return "test"; }
                public String getVersion() { return "1"; }
                @Override
                public String onRequest(OfflinePlayer player, String params) {
                    // Records every thread that calls the expansion so each scan mode can be
                    // checked for where it asked.
                    threads.add(Thread.currentThread().getName());
                    return "&a" + player.getName().length() + ",000 pts";
                }
            }.register());
            f.setting("boards.score.source", "placeholder");
            f.setting("boards.score.placeholder", "%test_score%");
            f.stats("Bob", "\"minecraft:custom\": {\"minecraft:deaths\": 1}");
            StandInPlayer bob = f.join("Bob");
            // Joining then quitting puts Alice on the roster while leaving her offline for the
            // rest of the test.
            f.join("Alice");
            f.server.quit("Alice");
            // Written after her quit: an offline player ranks from the file alone.
            f.stats("Alice", "\"minecraft:custom\": {\"minecraft:deaths\": 5, \"minecraft:play_time\": 72000,"
                    + " \"minecraft:mob_kills\": 7, \"minecraft:player_kills\": 2},"
                    + " \"minecraft:mined\": {\"minecraft:stone\": 10, \"minecraft:dirt\": 5},"
                    + " \"minecraft:used\": {\"minecraft:stone\": 4, \"minecraft:diamond_sword\": 100}");
            // Bob's file says 1 death, but these live values are what his standings show.
            bob.setStatistic(Statistic.DEATHS, 9);
            // 2400 ticks are 120 s, so his playtime shows as 2.0 minutes; Alice's file value of
            // 72000 ticks gives 60.0 the same way.
            bob.setStatistic(Statistic.PLAY_ONE_MINUTE, 2400);
            f.server.economy().setBalance(offlineId("Alice"), 12.5);
            // A slice size of 1 spreads each rebuild over several slices, which the reload step
            // below relies on.
            f.setting("scan.slice-size", 1);
            for (boolean offThread : new boolean[] {true, false}) {
                threads.clear();
                f.setting("scan.off-main-thread", offThread);
                // The set holds exactly one name, so every placeholder call in this pass ran on
                // that single thread.
                assertEquals(Set.of(offThread ? "Async worker" : "Server thread"), threads);
                // Blocks broken add both mined entries (10 + 5 = 15); blocks placed count the used
                // stone (4) but not the 100 sword uses.
                assertEquals(List.of(5.0, 60.0, 7.0, 2.0, 15.0, 4.0, 12.5, 5000.0),
                        List.of(value(f, "deaths", "Alice"), value(f, "playtime", "Alice"),
                                value(f, "mobs-killed", "Alice"), value(f, "player-kills", "Alice"),
                                value(f, "blocks-broken", "Alice"), value(f, "blocks-placed", "Alice"),
                                value(f, "money", "Alice"), value(f, "score", "Alice")));
                // Bob's live values beat his file; the live tick count becomes minutes.
                assertEquals(9.0, value(f, "deaths", "Bob"));
                assertEquals(2.0, value(f, "playtime", "Bob"));
                // Bob's live 9 deaths beat Alice's 5, so he ranks first.
                assertEquals(1, f.plugin().boards().rank("deaths", offlineId("Bob")));
            }
            // Reloaded while a main-thread rebuild waits for its third slice: later rebuilds still run.
            f.join("Carl");
            // The trigger and the reload run in the same server-thread call, so the reload lands
            // while the main-thread rebuild still has slices left.
            f.server.sync(() -> {
                f.plugin().boards().trigger();
                return f.server.command(f.server.console(), "skleaderboards reload");
            });
            f.server.ticks(2);
            // A fresh rebuild that completes shows the reload did not leave rebuilding stuck.
            f.rebuild();
        }
    }

    @Test
    void moneyBoardWaitsForAnEconomy() {
        try (Fixture f = new Fixture(dir, true, true)) {
            f.server.start();
            PluginManager plugins = f.server.getPluginManager();
            // Vault installed but its economy gone when the plug-in enables.
            f.server.sync(() -> {
                plugins.disablePlugin(plugins.getPlugin("Vault"));
                return null;
            });
            // The plug-in loads only now, after Vault's economy is gone, so it enables without an
            // economy.
            f.server.load(new File("target/classes"));
            f.join("Alice");
            // Twenty ticks are one second, well before the 5 s retry, so the boards are not ready
            // yet.
            f.server.ticks(20);
            assertFalse(f.plugin().boards().ready());
            StandInEconomy economy = new StandInEconomy();
            economy.setBalance(offlineId("Alice"), 30);
            // The economy is registered under Vault while the plug-in waits; the retry must find
            // it.
            f.server.getServicesManager().register(Economy.class, economy, plugins.getPlugin("Vault"),
                    ServicePriority.Normal);
            // The retry after 5 s builds, before the 10 s timer could.
            f.await(() -> f.plugin().boards().ready());
            assertEquals(30.0, value(f, "money", "Alice"));
        }
    }

    @Test
    void sharedOrUniqueRanksMinimumAndSize() throws Exception {
        try (Fixture f = Fixture.started(dir)) {
            f.setting("board.size", 2);
            double[] values = {50, 40, 50, 30};
            List<Boards.Row> rows = new ArrayList<>();
            for (int i = 0; i < values.length; i++) {
                // UUID(0, i) gives each row an id the rank helper can rebuild from its index
                // alone.
                rows.add(new Boards.Row(new UUID(0, i), "p" + i, values[i], ""));
            }
            for (boolean unique : new boolean[] {false, true}) {
                // A fresh copy for each pass gives both passes the same input order; 35 is the
                // minimum value.
                Boards.Board board = f.plugin().boards().buildBoard("b", 35, new ArrayList<>(rows), unique);
                // 40 is cut by the size, 30 by the minimum; both keep a standing and count in the total.
                assertEquals(List.of(50.0, 50.0), board.top().stream().map(Boards.Row::value).toList());
                // Shared ranks give both 50s rank 1 and the 40 rank 3; unique ranks break the tie
                // in row order, so p0 is 1 and p2 is 2.
                assertEquals(List.of(1, unique ? 2 : 1, 3, 4), List.of(rank(board, 0), rank(board, 2),
                        rank(board, 1), rank(board, 3)));
                // The total counts all four rows, 50 + 40 + 50 + 30, including the two left out of
                // the top.
                assertEquals(170.0, board.total());
            }
        }
    }

    private static int rank(Boards.Board board, int i) {
        return board.standings().get(new UUID(0, i)).rank();
    }

    @Test
    void timerRebuildsWithATenSecondFloor() throws Exception {
        try (Fixture f = Fixture.started(dir)) {
            f.join("Alice");
            f.server.quit("Alice");
            f.setting("board.refresh-seconds", 1);
            f.stats("Alice", "\"minecraft:custom\": {\"minecraft:deaths\": 4}");
            // One hundred ticks are 5 s, so a refresh setting of 1 s, lifted to the 10 s floor,
            // has not yet picked up the new file.
            f.server.ticks(100);
            assertEquals(0.0, value(f, "deaths", "Alice"));
            f.await(() -> value(f, "deaths", "Alice") == 4.0);
        }
    }
}
