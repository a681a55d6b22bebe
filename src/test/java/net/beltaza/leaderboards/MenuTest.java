/*
 * Jobs 4, 6 and 13, the menus: the overview with a tile per board, refresh and close; the board
 * menu with its pages of 21 heads (the shipped layout), the stock arrows, the viewer's own head, the jump to the own
 * page, the refresh cooldown, the way back, a head click and menu.max-pages; and the sounds on
 * opening, turning a page, a refusal and a click.
 */
package net.beltaza.leaderboards;

import java.io.File;
import java.util.List;

import org.bukkit.ChatColor;
import org.bukkit.Statistic;
import org.bukkit.inventory.Inventory;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.StandInPlayer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class MenuTest {

    @TempDir
    File dir;

    private static String title(StandInPlayer player) {
        return ChatColor.stripColor(player.view().getTitle());
    }

    private static String item(StandInPlayer player, int slot) {
        var meta = player.view().getTopInventory().getItem(slot).getItemMeta();
        return ChatColor.stripColor(meta.getDisplayName() + " | " + String.join(" | ", meta.getLore()));
    }

    @Test
    void overviewTileOpensItsBoardRefreshAndClose() throws Exception {
        try (Fixture f = Fixture.started(dir)) {
            f.stats("Alex", "\"minecraft:custom\": {\"minecraft:deaths\": 5}");
            f.join("Alex");
            StandInPlayer steve = f.join("Steve");
            f.rebuild();
            f.run(steve, "leaderboards");
            assertEquals("Leaderboards", title(steve));
            // One tile per board in settings order; deaths is the second.
            assertTrue(item(steve, 10).startsWith("Richest"));
            assertTrue(item(steve, 11).contains("Leader: Alex (5)"), item(steve, 11));
            assertTrue(item(steve, 16).startsWith("Player kills"));

            // A newer snapshot shows only after a refresh.
            steve.setStatistic(Statistic.DEATHS, 9);
            f.rebuild();
            assertTrue(item(steve, 11).contains("Alex"));
            f.server.click("Steve", 21);
            assertTrue(item(steve, 11).contains("Leader: Steve (9)"), item(steve, 11));

            f.server.click("Steve", 11);
            assertEquals("Deaths - 1/1", title(steve));
            f.run(steve, "leaderboards");
            f.server.click("Steve", 23);
            assertNull(steve.view());
        }
    }

    @Test
    void boardMenuPagesHeadsActionsAndSounds() throws Exception {
        try (Fixture f = Fixture.started(dir)) {
            f.setting("menu.refresh-cooldown-millis", 60000);
            f.setting("menu.head-click-command", "/leaderboards %board% %viewer%");
            // P<n> has n deaths, so P<n> ranks 31 - n: 30 ranked over two pages of 21.
            StandInPlayer[] p = new StandInPlayer[31];
            for (int n = 1; n <= 30; n++) {
                f.stats("P" + n, "\"minecraft:custom\": {\"minecraft:deaths\": " + n + "}");
                p[n] = f.join("P" + n);
            }
            f.rebuild();
            StandInPlayer me = p[1];
            List<String> sounds = me.sounds();

            f.run(me, "leaderboards deaths");
            assertEquals(List.of("block.chest.open"), sounds);
            assertEquals("Deaths - 1/2", title(me));
            assertEquals("#1 P30 | Deaths: 30 | online", item(me, 10));
            assertEquals("#21 P10 | Deaths: 10 | online", item(me, 34));
            assertTrue(f.server.look("P1").contains("50: PLAYER_HEAD owner=P1"));
            assertTrue(item(me, 50).startsWith("You: #30 | Deaths: 1 | To the next place: 1"));
            Inventory top = me.view().getTopInventory();
            // Page 1: no previous and no first arrow, but a next one.
            assertNull(top.getItem(45));
            assertNull(top.getItem(46));
            assertNotNull(top.getItem(53));

            // Raw 64 is slot 10 of the player's own inventory, under the first head: nothing.
            sounds.clear();
            f.server.click("P1", 64);
            assertTrue(sounds.isEmpty() && me.messages().isEmpty());
            assertEquals("Deaths - 1/2", title(me));

            f.server.click("P1", 53);
            assertEquals(List.of("ui.button.click", "item.book.page_turn"), sounds);
            assertEquals("Deaths - 2/2", title(me));
            assertTrue(item(me, 10).startsWith("#22 P9"));
            assertTrue(item(me, 20).startsWith("#30 P1"));
            top = me.view().getTopInventory();
            assertNull(top.getItem(21));
            assertNull(top.getItem(53));
            assertNotNull(top.getItem(45));
            assertNotNull(top.getItem(46));

            f.server.click("P1", 46);
            assertEquals("Deaths - 1/2", title(me));
            f.server.click("P1", 50);
            assertEquals("Deaths - 2/2", title(me));
            f.server.click("P1", 45);
            assertEquals("Deaths - 1/2", title(me));

            // A head click: the info line, then the command as the viewer (P1 is on page 2).
            sounds.clear();
            f.server.click("P1", 10);
            assertEquals("[Leaderboards] P30 is #1 on Deaths with 30.", ChatColor.stripColor(me.messages().get(0)));
            assertEquals("Deaths - 2/2", title(me));
            assertEquals(List.of("ui.button.click", "block.chest.open"), sounds);

            // Refresh redraws once (P1 moves up, P10 to #22); the second click falls in the cooldown.
            me.setStatistic(Statistic.DEATHS, 100);
            f.rebuild();
            assertTrue(item(me, 10).startsWith("#22 P9"));
            f.server.click("P1", 49);
            assertTrue(item(me, 10).startsWith("#22 P10"), item(me, 10));
            p[2].setStatistic(Statistic.DEATHS, 200);
            f.rebuild();
            f.server.click("P1", 49);
            assertTrue(item(me, 10).startsWith("#22 P10"));

            f.server.click("P1", 47);
            assertEquals("Leaderboards", title(me));
            f.run(me, "leaderboards deaths");
            f.server.click("P1", 51);
            assertNull(me.view());

            sounds.clear();
            f.run(me, "leaderboards nope");
            assertEquals(List.of("entity.villager.no"), sounds);

            // menu.max-pages caps the pages, also for an asked-for page beyond it.
            f.setting("menu.max-pages", 1);
            f.run(me, "leaderboards deaths 2");
            assertEquals("Deaths - 1/1", title(me));
            assertNull(me.view().getTopInventory().getItem(53));
        }
    }
}
