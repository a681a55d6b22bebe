/*
 * Job 10, the %skleaderboards_...% placeholders: top lists, personal standings and the overview,
 * with the key rules (case ignored, hyphenated ids, rank 0 refused, past the end empty, unknown
 * left as written, an id with an underscore in both forms). Job 11, other plug-ins'
 * placeholders: resolved in the owner's menu items and titles unless config.yml switches that
 * off, and a placeholder board ranked through PlaceholderAPI, switched off without it.
 */
package net.beltaza.leaderboards;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import me.clip.placeholderapi.PlaceholderAPI;
import me.clip.placeholderapi.expansion.PlaceholderExpansion;
import org.bukkit.OfflinePlayer;
import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.StandInPlayer;
import standin.StandInServer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Each test method gets a fresh temporary run folder through dir, so settings and stats written by
 * one test never reach another.
 */
class PlaceholdersTest {

    @TempDir
    File dir;

    @Test
    void ownPlaceholders() throws Exception {
        // Fixture.started has already finished one rebuild, before any stats file below exists.
        try (Fixture f = Fixture.started(dir)) {
            f.stats("Steve", "\"minecraft:custom\": {\"minecraft:deaths\": 1234, \"minecraft:mob_kills\": 2},"
                    + " \"minecraft:mined\": {\"minecraft:stone\": 7}");
            f.stats("Alex", "\"minecraft:custom\": {\"minecraft:deaths\": 5}");
            // Steve's balance of 1234.5 comes back as 1234.50 from top_money_1_raw, and Alex, with
            // no balance set, shows $0.00 under money.
            f.server.economy().setBalance(StandInServer.offlineId("Steve"), 1234.5);
            StandInPlayer steve = f.join("Steve");
            StandInPlayer alex = f.join("Alex");
            // An underscore id: both forms reach it.
            f.setting("boards.mob_kills.vanilla", "mobs-killed");
            // No separate rebuild is needed: the setting() call above reloads and then rebuilds,
            // and that rebuild ranks Steve's and Alex's stats files.
            String top = "%skleaderboards_top_deaths_size%|%skleaderboards_TOP_Deaths_1%|"
                    + "%skleaderboards_top_deaths_2_name%|%skleaderboards_top_deaths_1_value%|"
                    + "%skleaderboards_top_money_1_raw%|%skleaderboards_top_deaths_3%|"
                    + "%skleaderboards_top_deaths_3_value%|%skleaderboards_top_deaths_3_raw%|"
                    + "%skleaderboards_top_blocks-broken_1_name%|%skleaderboards_top_deaths_0_name%|"
                    + "%skleaderboards_top_kills_1%|%skleaderboards_top_deaths_1_foo%|"
                    + "%skleaderboards_top_mob_kills_1%";
            // Traced: deaths holds two ranked players, so size is 2 and TOP_Deaths_1 resolves
            // despite its case; rank 3 is past the end, giving "#3 ---", "---" and raw 0; rank 0,
            // the unknown board kills and the unknown suffix foo stay exactly as written.
            assertEquals("2|#1 Steve | 1,234|Alex|1,234|1234.50|#3 ---|---|0|Steve|"
                    + "%skleaderboards_top_deaths_0_name%|%skleaderboards_top_kills_1%|"
                    + "%skleaderboards_top_deaths_1_foo%|#1 Steve | 2",
                    PlaceholderAPI.setPlaceholders(steve, top));
            String own = "%skleaderboards_deaths%|%skleaderboards_deaths_raw%|%skleaderboards_deaths_rank%|"
                    + "%skleaderboards_deaths_name%|%skleaderboards_money%|%skleaderboards_blocks-broken_rank%|"
                    + "%skleaderboards_mob_kills%|%skleaderboards_mob_kills_rank%|%skleaderboards_boards%|"
                    + "%skleaderboards_accounts%|%skleaderboards_deaths_foo%|%skleaderboards_nope%";
            // Alex's 5 deaths put him at rank 2 behind Steve's 1234; boards counts 8, the seven
            // shipped boards plus the added mob_kills, and accounts counts both players.
            assertEquals("5|5|2|Alex|$0.00|2|0|2|8|2|%skleaderboards_deaths_foo%|%skleaderboards_nope%",
                    PlaceholderAPI.setPlaceholders(alex, own));
            // No standing at all: value zero, rank the empty marker.
            OfflinePlayer nobody = f.server.getOfflinePlayer(StandInServer.offlineId("Nobody"));
            // Nobody never joined and has no stats file, so the lookup runs for an account with no
            // standing at all.
            assertEquals("0|---", PlaceholderAPI.setPlaceholders(nobody,
                    "%skleaderboards_deaths%|%skleaderboards_deaths_rank%"));
            // Only the shape is checked, digits followed by s, since the exact age depends on how
            // many ticks have passed.
            assertTrue(PlaceholderAPI.setPlaceholders(alex, "%skleaderboards_updated%").matches("\\d+s"));
        }
    }

    /** settings.yml laid down before the start: a placeholder board and one vanilla board. */
    Fixture withScoreBoard(boolean papi) throws Exception {
        // Written before start() so the very first load reads it; only score and deaths are
        // declared here.
        File settings = new File(dir, "plugins/Leaderboards/lang/EN/settings.yml");
        settings.getParentFile().mkdirs();
        Files.writeString(settings.toPath(), "boards:\n  score: {source: placeholder, placeholder: "
                + "\"%test_score%\", format: count}\n  deaths: {format: count}\n");
        return new Fixture(dir, papi, true).start();
    }

    @Test
    void foreignPlaceholdersInMenusAndPlaceholderBoard() throws Exception {
        try (Fixture f = withScoreBoard(true)) {
            // register() must return true; otherwise every %test_score% below would stay
            // unresolved and the assertions would fail for that reason instead.
            assertTrue(new PlaceholderExpansion() {
                public String getIdentifier() {
                    return "test";
                }

                public String getAuthor() {
                    return "another plug-in";
                }

                public String getVersion() {
                    return "1";
                }

                public String onRequest(OfflinePlayer player, String params) {
                    // Steve gets "1,500 pts" and everyone else "20"; any other parameter returns
                    // null.
                    return params.equals("score") ? player.getName().equals("Steve") ? "1,500 pts" : "20" : null;
                }
            }.register());
            StandInPlayer steve = f.join("Steve");
            f.join("Alex");
            // The menu files are edited directly, not through Fixture.setting, so the reload and
            // rebuild that follow are written out by hand.
            File menu = f.dataFile("lang/EN/menu-leaderboards.yml");
            YamlConfiguration yaml = YamlConfiguration.loadConfiguration(menu);
            yaml.set("items.board_button.name", "&6%label% &f%test_score%");
            yaml.set("items.refresh.lore", List.of("&7Mine: %test_score%"));
            yaml.set("menu.title", "&8Leaderboards (%skleaderboards_accounts%)");
            yaml.save(menu);
            File boardMenu = f.dataFile("lang/EN/menu-board.yml");
            YamlConfiguration board = YamlConfiguration.loadConfiguration(boardMenu);
            board.set("menu.title", "&8%label% %test_score%");
            board.save(boardMenu);
            f.server.command(f.server.console(), "skleaderboards reload");
            f.server.ticks(2);
            f.rebuild();
            // The ranked value is 1,500, without the " pts" the expansion returns, while the menu
            // text below still shows that suffix.
            assertEquals("#1 Steve | 1,500|#2 Alex | 20", PlaceholderAPI.setPlaceholders(steve,
                    "%skleaderboards_top_score_1%|%skleaderboards_top_score_2%"));
            f.run(steve, "leaderboards");
            // look() returns titles and names with their colour codes, so the checks compare
            // against § codes rather than stripped text.
            String look = f.server.look("Steve");
            assertTrue(look.startsWith("Steve sees \"§8Leaderboards (2)\"") && look.contains("\"§6score §f1,500 pts\"")
                    && look.contains("| §7Mine: 1,500 pts"), look);
            f.run(steve, "leaderboards score");
            assertTrue(f.server.look("Steve").startsWith("Steve sees \"§8score 1,500 pts\""), f.server.look("Steve"));

            // Switched off in config.yml: the menus hand nothing to PlaceholderAPI, the expansion stays.
            Files.writeString(f.dataFile("config.yml").toPath(), "language: EN\nmenus:\n  placeholderapi: false\n");
            // Only config.yml changed; the reload is what makes the menus stop passing text to
            // PlaceholderAPI.
            f.server.command(f.server.console(), "skleaderboards reload");
            f.server.ticks(2);
            f.run(steve, "leaderboards");
            look = f.server.look("Steve");
            assertTrue(look.startsWith("Steve sees \"§8Leaderboards (%skleaderboards_accounts%)\"")
                    && look.contains("\"§6score §f%test_score%\"") && look.contains("| §7Mine: %test_score%"), look);
            // The plug-in's own expansion still answers through PlaceholderAPI; only the menus
            // stopped using it.
            assertEquals("2", PlaceholderAPI.setPlaceholders(steve, "%skleaderboards_accounts%"));
        }
    }

    @Test
    void placeholderBoardOffWithoutPlaceholderApi() throws Exception {
        try (Fixture f = withScoreBoard(false)) {
            // The score board needs PlaceholderAPI as its source, so without it only deaths stays
            // defined; the written boards section is not refilled with the shipped boards.
            assertEquals(List.of("deaths"), f.plugin().boards().definitions().stream().map(BoardDef::id).toList());
        }
    }
}
