/*
 * Job 12, the language folder: config.yml with language: de puts the files under lang/DE/, copied
 * from the English ones with a single warning, while an old flat file still goes to lang/EN/. A
 * class of its own, as the language is read once per JVM.
 */
package net.beltaza.leaderboards;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;

class LanguageTest {

    @TempDir
    File dir;

    @Test
    void otherLanguageGetsEnglishFilesOldFlatFileGoesToEnglish() throws Exception {
        File data = new File(dir, "plugins/Leaderboards");
        data.mkdirs();
        Files.writeString(new File(data, "config.yml").toPath(), "language: ' de '\n");
        Files.writeString(new File(data, "menu-board.yml").toPath(), "menu: {title: Old}\n");
        PrintStream out = System.out;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        System.setOut(new PrintStream(log, true));
        try (Fixture f = new Fixture(dir, true, true).start()) {
            System.setOut(out);
            for (String name : new String[] {"settings.yml", "menu-leaderboards.yml", "menu-board.yml"}) {
                assertEquals(Files.readString(new File("target/classes/lang/EN/" + name).toPath()),
                        Files.readString(f.dataFile("lang/DE/" + name).toPath()), name);
            }
            assertEquals("menu: {title: Old}\n", Files.readString(f.dataFile("lang/EN/menu-board.yml").toPath()));
            assertEquals(2, log.toString().split("No DE translation shipped").length);
            assertEquals(7, f.plugin().boards().definitions().size());
        } finally {
            System.setOut(out);
        }
    }
}
