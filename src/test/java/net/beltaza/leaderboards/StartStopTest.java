/*
 * Job 1, start and stop: enabling writes config.yml and the three files under lang/EN/, loads the
 * roster, builds the boards, registers commands, listeners and the PlaceholderAPI expansion;
 * disabling stops the rebuilds and leaves the roster in its file.
 */
package net.beltaza.leaderboards;

import java.io.File;

import me.clip.placeholderapi.PlaceholderAPI;
import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.StandInPlayer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class StartStopTest {

    @TempDir
    File dir;

    @Test
    void startWritesFilesAndWiresEverythingStopKeepsRoster() throws Exception {
        Boards boards;
        try (Fixture f = Fixture.started(dir)) {
            for (String file : new String[] {"config.yml", "lang/EN/settings.yml",
                    "lang/EN/menu-leaderboards.yml", "lang/EN/menu-board.yml"}) {
                assertTrue(f.dataFile(file).isFile(), file);
            }
            boards = f.plugin().boards();
            assertTrue(boards.ready());
            assertEquals(7, boards.definitions().size());
            StandInPlayer steve = f.join("Steve");
            // Listener: the join is on record; command: the menu opens; expansion: answers.
            assertEquals(1, f.plugin().roster().size());
            f.run(steve, "leaderboards");
            assertTrue(f.server.look("Steve").contains("Leaderboards"));
            assertEquals("7", PlaceholderAPI.setPlaceholders(steve, "%skleaderboards_boards%"));
        }
        // Stopped: a trigger builds nothing, and the roster stands in its file.
        boards.trigger();
        assertFalse(boards.rebuilding());
        YamlConfiguration roster = YamlConfiguration.loadConfiguration(new File(dir, "plugins/Leaderboards/roster.yml"));
        assertEquals("Steve", roster.getString("accounts." + standin.StandInServer.offlineId("Steve") + ".name"));
    }
}
