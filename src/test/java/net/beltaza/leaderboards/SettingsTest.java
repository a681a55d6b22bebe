/*
 * Job 12, settings files (language EN; the other language is in LanguageTest, as the language is
 * cached once per JVM): an old flat settings.yml is moved to lang/EN/ and completed with the new
 * shipped options, keeping the owner's values and boards: section; a broken file is left as it is
 * while the shipped values run. And the number rules of Values: format, parse and raw.
 */
package net.beltaza.leaderboards;

import java.io.File;
import java.io.StringReader;
import java.nio.file.Files;
import java.util.List;
import java.util.Set;

import net.beltaza.leaderboards.Values.Kind;
import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class SettingsTest {

    @TempDir
    File dir;

    File lay(String path, String text) throws Exception {
        File file = new File(dir, "plugins/Leaderboards/" + path);
        file.getParentFile().mkdirs();
        Files.writeString(file.toPath(), text);
        return file;
    }

    List<String> boardIds(Fixture f) {
        return f.plugin().boards().definitions().stream().map(BoardDef::id).toList();
    }

    @Test
    void oldFlatFileMovedAndCompletedOwnersValuesKept() throws Exception {
        File old = lay("settings.yml", "prefix: \"[LB] \"\nsearch:\n  timeout-seconds: 12\n"
                + "boards:\n  deaths:\n    label: Dead\n");
        try (Fixture f = Fixture.started(dir)) {
            assertFalse(old.exists());
            YamlConfiguration yaml = YamlConfiguration.loadConfiguration(f.dataFile("lang/EN/settings.yml"));
            assertEquals("[LB] ", yaml.getString("prefix"));
            assertEquals(12, yaml.getInt("search.timeout-seconds"));
            assertEquals(List.of("cancel"), yaml.getStringList("search.cancel-words"));
            assertEquals(Set.of("deaths"), yaml.getConfigurationSection("boards").getKeys(false));
            assertEquals(List.of("deaths"), boardIds(f));
            f.server.command(f.server.console(), "leaderboards");
            assertEquals(List.of("[LB] Only players can open the leaderboards."), f.server.console().messages());
        }
    }

    /** First: a completed file is saved only once per JVM, which would hide a write over it. */
    @Test
    @Order(1)
    void brokenFileLeftUntouchedShippedValuesRun() throws Exception {
        String broken = "prefix: \"[LB] \"\nboards:\n  deaths: {label: \"Dead\"\n";
        File file = lay("lang/EN/settings.yml", broken);
        try (Fixture f = Fixture.started(dir)) {
            assertEquals(7, boardIds(f).size());
            f.server.command(f.server.console(), "skleaderboards reload");
            assertEquals(broken, Files.readString(file.toPath()));
        }
    }

    @Test
    void numbers() throws Exception {
        Values plain = Values.from(null, new String[] {"d", "h", "m"});
        assertEquals("1,234,567|-1,235|$1,234.50|-$5.00|1d 1h 5m|1h|0m", String.join("|",
                plain.format(Kind.COUNT, 1234567), plain.format(Kind.COUNT, -1234.5),
                plain.format(Kind.MONEY, 1234.5), plain.format(Kind.MONEY, -5),
                plain.format(Kind.TIME, 1505), plain.format(Kind.TIME, 60), plain.format(Kind.TIME, 0.4)));
        assertEquals(List.of(1234.5, -5.0, 0.0, 1234.0),
                List.of(plain.parse("$1,234.50"), plain.parse("-5 kills"), plain.parse("none"), plain.parse("§61,234")));
        assertEquals("5.00|1500|2.5", Values.raw(Kind.MONEY, 5) + "|" + Values.raw(Kind.COUNT, 1500)
                + "|" + Values.raw(Kind.TIME, 2.50));

        YamlConfiguration yaml = new YamlConfiguration();
        yaml.load(new StringReader("numbers: {thousands-separator: '.', decimal-separator: ',', "
                + "count-decimals: 1, money-prefix: '', money-suffix: ' EUR'}"));
        Values euro = Values.from(yaml.getConfigurationSection("numbers"), new String[] {"T", "S", "M"});
        assertEquals("1.234,6|1.234,50 EUR|2T 1M", euro.format(Kind.COUNT, 1234.56) + "|"
                + euro.format(Kind.MONEY, 1234.5) + "|" + euro.format(Kind.TIME, 2881));
        assertEquals(1234.5, euro.parse("1.234,50 EUR"));
    }
}
