/*
 * Job 3, roster: join and quit are recorded, the server's earlier players are imported once, and
 * the accounts outlive a restart. Then who is left off the boards: hidden accounts, the names in
 * board.hidden-players and accounts not seen within board.only-seen-within-days.
 */
package net.beltaza.leaderboards;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static standin.StandInServer.offlineId;

class RosterTest {

    @TempDir
    File dir;

    /** A player the server knew before (the stand-in's known-players.txt line). */
    private void known(String name, long daysAgo) throws Exception {
        long played = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(daysAgo);
        Files.writeString(new File(dir, "known-players.txt").toPath(),
                offlineId(name) + "\t" + name + "\t" + played + "\n",
                StandardOpenOption.CREATE, StandardOpenOption.APPEND);
    }

    private static Boards.Standing standing(Fixture f, String name) {
        return f.plugin().boards().standing("deaths", offlineId(name));
    }

    @Test
    void recordsJoinAndQuitImportsOnceKeepsAccountsAcrossRestart() throws Exception {
        known("Old", 2);
        try (Fixture f = Fixture.started(dir)) {
            assertEquals("Old", f.plugin().roster().nameOf(offlineId("Old")));
            f.join("Steve");
            // Hidden only at the quit: the quit must record the account again.
            f.server.perm("Steve", "skleaderboards.hide", true);
            f.server.quit("Steve");
            f.rebuild();
            assertNotNull(standing(f, "Old"));
            assertNull(standing(f, "Steve"));
        }
        assertTrue(YamlConfiguration.loadConfiguration(new File(dir, "plugins/Leaderboards/roster.yml"))
                .getBoolean("seeded"));
        // Played while the plug-in was away: the import ran already, so Late stays out.
        known("Late", 1);
        try (Fixture f = Fixture.started(dir)) {
            Roster roster = f.plugin().roster();
            assertEquals(2, roster.size());
            assertEquals("Steve", roster.nameOf(offlineId("Steve")));
            assertEquals("", roster.nameOf(offlineId("Late")));
            assertNull(standing(f, "Steve"));
        }
    }

    @Test
    void hiddenNamedAndLongUnseenAccountsAreLeftOff() throws Exception {
        known("Old", 40);
        try (Fixture f = Fixture.started(dir)) {
            f.server.perm("Hidey", "skleaderboards.hide", true);
            for (String name : new String[] {"Hidey", "Named", "Shown"}) {
                f.join(name);
            }
            f.setting("board.hidden-players", List.of(" NAMED "));
            assertNull(standing(f, "Hidey"));
            assertNull(standing(f, "Named"));
            assertNotNull(standing(f, "Old"));
            f.setting("board.only-seen-within-days", 30);
            assertNull(standing(f, "Old"));
            assertNotNull(standing(f, "Shown"));
            // Left off the boards, not out of the roster.
            assertEquals(4, f.plugin().roster().size());
            assertEquals(1, f.plugin().boards().accounts());
        }
    }
}
