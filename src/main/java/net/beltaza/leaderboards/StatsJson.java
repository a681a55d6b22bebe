/*
 * Reads one player's vanilla stats file, {"stats": {"minecraft:custom": {"minecraft:deaths": 3},
 * "minecraft:mined": {...}, ...}}, into category -> key -> count. Gson (shipped with the server)
 * does the parsing. A missing file, a file the server is just rewriting, or one in an older layout
 * gives an empty map or leaves the odd part out: one account reading as zero for one scan is
 * better than a rebuild that fails for everyone.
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
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

/**
 * Liest eine stats/&lt;uuid&gt;.json.
 */
final class StatsJson {

    private StatsJson() {
    }

    /** Kategorie -> Schluessel -> Zaehler; leer, wenn die Datei fehlt oder unlesbar ist. */
    static Map<String, Map<String, Long>> read(Path file) {
        if (file == null || !Files.isRegularFile(file)) {
            return Map.of();
        }
        try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            JsonElement root = JsonParser.parseReader(reader);
            JsonElement stats = root.isJsonObject() ? root.getAsJsonObject().get("stats") : null;
            if (stats == null || !stats.isJsonObject()) {
                return Map.of();
            }
            Map<String, Map<String, Long>> result = new HashMap<>();
            for (Map.Entry<String, JsonElement> category : stats.getAsJsonObject().entrySet()) {
                if (category.getValue().isJsonObject()) {
                    result.put(category.getKey(), counts(category.getValue().getAsJsonObject()));
                }
            }
            return result;
        } catch (IOException | JsonParseException | IllegalStateException unreadable) {
            return Map.of();
        }
    }

    private static Map<String, Long> counts(JsonObject category) {
        Map<String, Long> counts = new HashMap<>();
        for (Map.Entry<String, JsonElement> entry : category.entrySet()) {
            JsonElement value = entry.getValue();
            // Only numbers count; anything else in the file is not a statistic.
            if (value.isJsonPrimitive() && value.getAsJsonPrimitive().isNumber()) {
                try {
                    counts.put(entry.getKey(), value.getAsLong());
                } catch (NumberFormatException notACount) {
                    // skip it, the rest of the file still counts
                }
            }
        }
        return counts;
    }
}
