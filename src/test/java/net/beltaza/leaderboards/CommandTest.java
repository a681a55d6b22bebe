/*
 * Jobs 5, 8 and 9, the commands: /leaderboards <board> [page|player] opens at a page or at the
 * page a player ranks on (21 heads a page in the shipped layout) and refuses the console, a
 * missing permission, no boards, an unfinished first rebuild, unknown boards and players and
 * players not ranked; /skleaderboards reload | rebuild | status, a reload after a mended YAML
 * error completing the file again; tab completion of both.
 */
package net.beltaza.leaderboards;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import org.bukkit.ChatColor;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.StandInPlayer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class CommandTest {

    @TempDir
    File dir;

    private static String said(Fixture f, StandInPlayer player, String line) {
        return ChatColor.stripColor(f.run(player, line)).replace("[Leaderboards] ", "");
    }

    private static String title(StandInPlayer player) {
        return ChatColor.stripColor(player.view().getTitle());
    }

    @Test
    void opensAtPageOrPlayerAndRefuses() throws Exception {
        try (Fixture f = Fixture.started(dir)) {
            // P<n> has n deaths and ranks 23 - n: P2 is #21, the last of page 1; P1 is #22.
            StandInPlayer me = null;
            for (int n = 22; n >= 1; n--) {
                f.stats("P" + n, "\"minecraft:custom\": {\"minecraft:deaths\": " + n + "}");
                me = f.join("P" + n);
            }
            f.rebuild();
            f.server.command(f.server.console(), "leaderboards");
            assertTrue(f.server.console().messages().get(f.server.console().messages().size() - 1)
                    .endsWith("Only players can open the leaderboards."));

            f.run(me, "leaderboards deaths 2");
            assertEquals("Deaths - 2/2", title(me));
            f.run(me, "leaderboards deaths 9");
            assertEquals("Deaths - 2/2", title(me));
            f.run(me, "leaderboards DEATHS p2");
            assertEquals("Deaths - 1/2", title(me));
            f.run(me, "leaderboards deaths P1");
            assertEquals("Deaths - 2/2", title(me));

            assertEquals("There is no board 'nope'. Boards: money, deaths, playtime, blocks-broken, "
                    + "blocks-placed, mobs-killed, player-kills", said(f, me, "leaderboards nope"));
            assertEquals("No player called Nobody is known.", said(f, me, "leaderboards deaths Nobody"));
            // Known to the roster, but joined after the last rebuild.
            f.join("Late");
            assertEquals("Late is not ranked on Deaths.", said(f, me, "leaderboards deaths Late"));
            f.server.perm("P1", "skleaderboards.use", false);
            assertEquals("You may not do that.", said(f, me, "leaderboards"));
            f.server.perm("P1", "skleaderboards.use", true);
            // A filled boards section is the owner's: it is not refilled from the jar.
            f.setting("boards", Map.of("deaths", Map.of("enabled", false)));
            assertEquals("No leaderboard is switched on.", said(f, me, "leaderboards"));
        }
    }

    @Test
    void stillBuildingUntilTheFirstRebuildEnds() throws Exception {
        try (Fixture f = Fixture.started(dir)) {
            f.join("Alex");
            // One account: one slice and no pause yet.
            f.setting("scan.slice-size", 1);
            f.setting("scan.slice-pause-millis", 60000);
            f.join("Steve");
        }
        // Restarted: the first rebuild sleeps a minute after Alex's slice.
        try (Fixture f = new Fixture(dir, true, true)) {
            f.server.load(new File("target/classes"));
            f.server.start();
            f.server.op("Steve");
            StandInPlayer steve = f.join("Steve");
            assertEquals("The leaderboards are still being built - try again in a moment.",
                    said(f, steve, "leaderboards"));
            assertEquals("A rebuild is running already.", said(f, steve, "skleaderboards rebuild"));
        }
    }

    @Test
    void adminStatusRebuildReloadUsageAndRefusal() throws Exception {
        try (Fixture f = Fixture.started(dir)) {
            f.stats("Alex", "\"minecraft:custom\": {\"minecraft:deaths\": 4}");
            f.join("Alex");
            StandInPlayer steve = f.join("Steve");
            f.rebuild();
            assertEquals("You may not do that.", said(f, steve, "skleaderboards status"));
            assertEquals("entity.villager.no", steve.sounds().get(steve.sounds().size() - 1));

            f.server.op("Steve");
            assertEquals("Usage: /skleaderboards <reload|rebuild|status>", said(f, steve, "skleaderboards"));
            assertEquals("Usage: /skleaderboards <reload|rebuild|status>", said(f, steve, "skleaderboards x"));
            String status = said(f, steve, "skleaderboards status");
            assertTrue(status.startsWith("7 boards, 2 accounts ranked of 2 known, ranking age "), status);
            assertTrue(status.contains(" 0 triggers skipped, rebuilt off the main thread.\n"), status);
            assertTrue(status.contains("\n - deaths (Deaths): 1 ranked, source deaths\n"), status);

            // The triggered rebuild takes in a newcomer.
            f.join("Late");
            assertEquals("Rebuild started.", said(f, steve, "skleaderboards rebuild"));
            f.await(() -> f.plugin().boards().accounts() == 3);

            // Fixture.setting reloads from the console; the changed label shows at once.
            f.setting("boards.deaths.label", "Graves");
            List<String> console = f.server.console().messages();
            assertTrue(console.get(console.size() - 1).endsWith("Settings and menus reloaded."));
            assertTrue(said(f, steve, "skleaderboards status").contains(" - deaths (Graves): 1 ranked"));

            // A YAML error, then mended: the next reload completes the file from the jar again.
            File settings = f.dataFile("lang/EN/settings.yml");
            Files.writeString(settings.toPath(), "boards: {deaths: {label: Dead}\n");
            f.server.command(f.server.console(), "skleaderboards reload");
            Files.writeString(settings.toPath(), "boards: {deaths: {label: Dead}}\n");
            assertEquals("Settings and menus reloaded.", said(f, steve, "skleaderboards reload"));
        }
    }

    @Test
    void tabCompletesBoardsPlayersAndAdminSubcommands() {
        try (Fixture f = Fixture.started(dir)) {
            f.join("Sam");
            f.join("Steve");
            f.join("Alex");
            assertEquals(List.of("blocks-broken", "blocks-placed"), f.server.tab("Steve", "leaderboards B"));
            assertEquals(List.of("Sam", "Steve"), f.server.tab("Steve", "leaderboards deaths s"));
            assertEquals(List.of(), f.server.tab("Steve", "skleaderboards "));
            f.server.op("Steve");
            assertEquals(List.of("reload", "rebuild"), f.server.tab("Steve", "skleaderboards RE"));
            f.server.perm("Steve", "skleaderboards.use", false);
            assertEquals(List.of(), f.server.tab("Steve", "leaderboards "));
        }
    }
}
