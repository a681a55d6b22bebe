/*
 * Reads one player's vanilla stats file, {"stats": {"minecraft:custom": {"minecraft:deaths": 3},
 * "minecraft:mined": {...}, ...}}, into category -> key -> count. Gson (shipped with the server)
 * does the parsing. A missing file, or one the server is just rewriting, gives an empty map: one
 * account reading as zero for one scan is better than a rebuild that fails for everyone.
 */
package net.beltaza.leaderboards;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

/**
 * Liest eine stats/&lt;uuid&gt;.json.
 */
final class StatsJson {

    private StatsJson() {
    }

    /** Kategorie -> Schluessel -> Zaehler; leer, wenn die Datei fehlt oder unlesbar ist. */
    static Map<String, Map<String, Long>> read(Path file) {
        if (!Files.isRegularFile(file)) {
            return Map.of();
        }
        try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            JsonElement stats = JsonParser.parseReader(reader).getAsJsonObject().get("stats");
            Map<String, Map<String, Long>> result = new HashMap<>();
            for (Map.Entry<String, JsonElement> category : stats.getAsJsonObject().entrySet()) {
                Map<String, Long> counts = new HashMap<>();
                for (Map.Entry<String, JsonElement> entry : category.getValue().getAsJsonObject().entrySet()) {
                    counts.put(entry.getKey(), entry.getValue().getAsLong());
                }
                result.put(category.getKey(), counts);
            }
            return result;
        } catch (IOException | RuntimeException unreadable) {
            return Map.of();
        }
    }
}
