/*
 * Job 7, board search: the search button asks in chat, the answer filters the heads by name; a
 * cancel word (case and blanks ignored) or a blank line clears it; search.enabled: false hides the
 * button. The prompt's rules: its timeout has a floor of 5 s, an expired prompt lets the line
 * through as chat, and a quit drops the waiting prompt.
 */
package net.beltaza.leaderboards;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.StandInPlayer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class SearchTest {

    @TempDir
    File dir;

    /** Lines other chat handlers see as public. */
    final List<String> heard = new CopyOnWriteArrayList<>();

    Fixture f;

    StandInPlayer steve;

    Fixture board() throws Exception {
        f = Fixture.started(dir);
        for (String name : new String[] {"Steve", "Stella", "Alex"}) {
            f.stats(name, "\"minecraft:custom\": {\"minecraft:deaths\": 3}");
            f.join(name);
        }
        steve = f.server.getPlayerExact("Steve");
        f.server.getPluginManager().registerEvents(new Listener() {
            @EventHandler(priority = EventPriority.MONITOR)
            public void on(AsyncPlayerChatEvent e) {
                if (!e.isCancelled()) {
                    heard.add(e.getMessage());
                }
            }
        }, f.plugin());
        f.rebuild();
        f.run(steve, "leaderboards deaths");
        return f;
    }

    /** Clicks the search button and answers in chat; gives the menu then shown. */
    String search(String answer) {
        f.server.click("Steve", 48);
        assertNull(steve.view());
        f.server.chat("Steve", answer);
        f.server.ticks(2);
        return f.server.look("Steve");
    }

    @Test
    void answerFiltersCancelWordAndBlankClearDisabledHidesButton() throws Exception {
        try (Fixture f = board()) {
            String shown = search("  STE ");
            assertTrue(shown.contains("owner=Stella") && shown.contains("Now: §fste"), shown);
            assertFalse(shown.contains("Alex"), shown);
            steve.messages().clear();
            assertTrue(search(" CanCel ").contains("owner=Alex"));
            search("alex");
            assertTrue(search("   ").contains("owner=Stella"));
            assertEquals(3, String.join("|", steve.messages()).split("Search cleared.", -1).length);
            assertEquals(List.of(), heard);

            f.setting("search.enabled", false);
            f.run(steve, "leaderboards deaths");
            f.server.click("Steve", 48);
            String look = f.server.look("Steve");
            assertFalse(look.contains("\n  48:"), look);
            assertTrue(steve.messages().isEmpty(), "" + steve.messages());
        }
    }

    @Test
    void timeoutHasFloorExpiredLineIsChatQuitDropsPrompt() throws Exception {
        try (Fixture f = board()) {
            // 1 s is floored to 5 s: an answer after 1.5 s still counts, one after 5.3 s is chat.
            f.setting("search.timeout-seconds", 1);
            f.server.click("Steve", 48);
            f.server.ticks(30);
            f.server.chat("Steve", "alex");
            f.server.ticks(2);
            String alex = f.server.look("Steve");
            assertTrue(alex.contains("owner=Alex") && !alex.contains("owner=Stella"), alex);

            f.server.click("Steve", 48);
            f.server.ticks(106);
            f.server.chat("Steve", "stel");
            f.server.ticks(2);
            assertNull(steve.view());
            assertEquals(List.of("stel"), heard);

            f.run(steve, "leaderboards deaths");
            // The old player object would get the menu if the quit left the prompt waiting.
            f.server.click("Steve", 48);
            f.server.quit("Steve");
            StandInPlayer back = f.join("Steve");
            f.server.chat("Steve", "cancel");
            f.server.ticks(2);
            assertNull(steve.view());
            assertNull(back.view());
            assertEquals(List.of("stel", "cancel"), heard);
        }
    }
}
