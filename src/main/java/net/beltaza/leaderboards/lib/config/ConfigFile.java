/*
 * Manages one YAML file in a plugin's data folder, placed under lang/<language>/ or, through
 * shared(), directly in the data folder. The language comes from config.yml, which liesSprache
 * creates on first use and which is then cached per plugin name. load() moves an old file without
 * a language folder into lang/EN/, writes the file from the jar when it is missing, parses it, and
 * copies in every leaf the bundled template has and the file lacks, skipping sections the caller
 * names as user-owned. A YAML error marks the instance broken until the next load: the jar's
 * values are loaded into memory, and save() refuses to write.
 */
package net.beltaza.leaderboards.lib.config;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;

/**
 * Eine konfigurationsdatei – mit eingebauten defaults, die ergaenzt werden.
 *
 * Bukkits {@code saveDefaultConfig()} schreibt die datei NUR, wenn sie NICHT
 * existiert. Eine neue option waere fuer bestehende nutzer unsichtbar.
 *
 * Diese klasse loest das so:
 *   1. datei fehlt  → komplett aus der jar anlegen (samt kommentaren)
 *   2. datei da     → nutzer-werte bleiben UNBERUEHRT, anschliessend werden
 *                     alle KNOTEN ergaenzt, die in der mitgelieferten
 *                     datei stecken, dem nutzer aber fehlen – samt
 *                     ihrem kommentar
 *
 * Standort bei {@link #ConfigFile(Plugin, String) ConfigFile(plugin, name)}:
 *   {@code lang/<SPRACHE>/<name>}
 * Die Sprache steht in der config.yml des Plugins ({@link #language}).
 * Ohne Sprachordner liegt nur, was {@link #shared(Plugin, String)} laedt.
 *
 * Nutzung in onEnable() des plugins:
 *   <code>ConfigFile cfg = new ConfigFile(this, "boards.yml").load(true);</code>
 */
public class ConfigFile {

    /**
     * Die Standardsprache: fehlt eine uebersetzte Datei, wird
     * {@code lang/EN/} genutzt.
     */
    public static final String DEFAULT_LANGUAGE = "EN";

    /** Die EINE Datei, die nicht uebersetzt wird: der Schalter selbst. */
    private static final String TOGGLE = "config.yml";

    /** Gelesene Sprache je Plugin-Name. */
    private static final Map<String, String> LANGUAGES = new ConcurrentHashMap<>();

    /** Plugin/Sprache, fuer die eine fehlende Uebersetzung schon gemeldet wurde. */
    private static final Set<String> GEWARNT = ConcurrentHashMap.newKeySet();

    /** Plugin/Datei, fuer die eine liegengebliebene alte Datei schon gemeldet wurde. */
    private static final Set<String> SCHON_GEMELDET = ConcurrentHashMap.newKeySet();

    private final Plugin plugin;
    private final String path;
    /** Wo die Datei wirklich liegt: {@code lang/DE/naming.yml}. */
    private final String realPath;
    private final File file;
    /**
     * Set when the file could not be read or parsed; it stops ergaenze() and save(), so the user's
     * broken file is never overwritten.
     */
    private boolean kaputt;
    /**
     * Stays null until load() runs; yaml() checks for that.
     */
    private YamlConfiguration config;

    /**
     * Neue config-datei laden – unter {@code lang/<SPRACHE>/}.
     */
    public ConfigFile(Plugin plugin, String path) {
        this(plugin, path, true);
    }

    private ConfigFile(Plugin plugin, String path, boolean language) {
        this.plugin = plugin;
        this.path = path;
        // With language DE, boards.yml becomes lang/DE/boards.yml, while the shared form keeps
        // boards.yml. Calling language() here reads, or first creates, config.yml.
        this.realPath = language ? "lang/" + language(plugin) + "/" + path : path;
        this.file = new File(plugin.getDataFolder(), realPath);
    }

    /**
     * Wie {@link #ConfigFile(Plugin, String)}, ohne den {@code lang/<SPRACHE>/}-Ordner.
     */
    public static ConfigFile shared(Plugin plugin, String path) {
        return new ConfigFile(plugin, path, false);
    }

    /** Die aktive Sprache aus der config.yml des Plugins, gross geschrieben. */
    public static String language(Plugin plugin) {
        // The first value read for a plugin name stays cached. Nothing in this class removes an
        // entry, so later edits to config.yml are not seen through this cache.
        return LANGUAGES.computeIfAbsent(plugin.getName(), key -> liesSprache(plugin));
    }

    private static String liesSprache(Plugin plugin) {
        File toggle = new File(plugin.getDataFolder(), TOGGLE);
        // Only a missing config.yml leads to creation and to carrying over the old language; an
        // existing one is read as it stands.
        if (!toggle.exists()) {
            plugin.getDataFolder().mkdirs();
            // Eine Sprache aus der alten settings.yml wird in den neuen
            // Schalter uebernommen.
            String alt = alteSprache(plugin);
            Path neu = toggle.toPath();
            // The jar's own config.yml is preferred, and saveResource with false leaves an
            // existing file alone.
            if (mitgeliefert(plugin, TOGGLE)) {
                plugin.saveResource(TOGGLE, false);
                if (alt != null) setzeSprache(plugin, neu, alt);
            } else {
                // Das Plugin liefert keine config.yml mit – der Schalter
                // wird mit Standardinhalt selbst geschrieben.
                schreibeStandardToggle(plugin, toggle);
                if (alt != null) setzeSprache(plugin, neu, alt);
            }
        }
        // A missing key yields EN and a blank value also falls back; anything else is trimmed and
        // upper-cased, so " de " becomes DE.
        String setting = YamlConfiguration.loadConfiguration(toggle)
                .getString("language", DEFAULT_LANGUAGE);
        return setting == null || setting.isBlank()
                ? DEFAULT_LANGUAGE : setting.trim().toUpperCase(Locale.ROOT);
    }

    /**
     * Was settings.yml als Sprache trug – nur wenn es kein EN war.
     */
    private static String alteSprache(Plugin plugin) {
        File alt = new File(plugin.getDataFolder(), "settings.yml");
        if (!alt.isFile()) return null;
        String sprache = YamlConfiguration.loadConfiguration(alt).getString("language");
        if (sprache == null || sprache.isBlank()) return null;
        String gross = sprache.trim().toUpperCase(Locale.ROOT);
        // EN comes back as null because the new file already says EN and needs no change.
        return gross.equals(DEFAULT_LANGUAGE) ? null : gross;
    }

    private static void setzeSprache(Plugin plugin, Path toggle, String sprache) {
        try {
            // The raw text is edited rather than re-saved through YamlConfiguration, so the file's
            // comments stay as written; the replacement looks for the literal text language: EN,
            // which the default content below contains.
            String inhalt = Files.readString(toggle, StandardCharsets.UTF_8);
            Files.writeString(toggle,
                    inhalt.replace("language: " + DEFAULT_LANGUAGE,
                            "language: " + sprache),
                    StandardCharsets.UTF_8);
            plugin.getLogger().info("Carried your old language setting (" + sprache
                    + ") over into " + TOGGLE + ".");
        } catch (IOException trouble) {
            plugin.getLogger().warning("Could not carry the old language setting over: "
                    + trouble + " - set language: " + sprache + " in " + TOGGLE + " yourself.");
        }
    }

    /**
     * Standardinhalt fuer eine {@code config.yml}, wenn die Jar keine liefert.
     */
    private static void schreibeStandardToggle(Plugin plugin, File target) {
        String inhalt = """
                # =====================================================================
                #  Language / Sprache
                # =====================================================================
                #  EN  everything this plugin writes, and every comment in its config
                #      files, is English.  ->  lang/EN/
                #  DE  alles, was dieses Plugin schreibt, und jeder Kommentar in seinen
                #      Konfigurationsdateien ist deutsch.  ->  lang/DE/
                #
                #  Change this BEFORE you configure anything. Switching later creates
                #  the other folder from scratch - your settings do not move across.
                #
                #  Stelle das um, BEVOR du etwas einrichtest. Ein spaeterer Wechsel legt
                #  den anderen Ordner neu an - deine Einstellungen wandern nicht mit.
                # =====================================================================
                language: EN

                # =====================================================================
                #  Menus / Menues
                # =====================================================================
                menus:
                  #  Hand every menu name, lore line and title to PlaceholderAPI once
                  #  our own %placeholders% are filled in. That is what makes another
                  #  plugin's values - %nexo_ruby%, %vault_eco_balance%,
                  #  %luckperms_prefix% - work in any menu file of this plugin.
                  #  Needs PlaceholderAPI installed; without it this does nothing.
                  #  Costs nothing on lines that hold no percent sign.
                  #
                  #  Uebergibt jeden Menuenamen, jede Lorezeile und jeden Titel an
                  #  PlaceholderAPI, nachdem unsere eigenen %Platzhalter% eingesetzt
                  #  sind. Damit funktionieren fremde Werte in jeder Menuedatei
                  #  dieses Plugins. Ohne PlaceholderAPI passiert nichts.
                  placeholderapi: true
                """;
        try {
            // If writing fails, config.yml is still missing when liesSprache loads it, so
            // getString falls back to EN.
            Files.writeString(target.toPath(), inhalt, StandardCharsets.UTF_8);
        } catch (IOException trouble) {
            // Ohne Schalter entscheidet liesSprache:
            plugin.getLogger().warning(TOGGLE + " liess sich nicht anlegen: " + trouble
                    + " - ich bleibe auf " + DEFAULT_LANGUAGE + ".");
        }
    }

    /** Abschnitte, die ganz dem Nutzer gehoeren, sobald er sie belegt hat. */
    private String[] eigeneAbschnitte = new String[0];

    /**
     * Wie {@link #load(boolean)}; die genannten Abschnitte werden nicht
     * ergaenzt, sobald der Nutzer sie belegt hat.
     */
    public ConfigFile load(boolean ergaenzen, String... eigene) {
        // The sections are stored on the instance, so a later load(boolean) call without them
        // still uses them.
        this.eigeneAbschnitte = eigene == null ? new String[0] : eigene;
        return load(ergaenzen);
    }

    /**
     * Liegt der Pfad in einem der Abschnitte des Nutzers?
     *
     * Der Nutzer besitzt seinen Abschnitt ganz.
     */
    private static boolean gehoertDemKaeufer(String pfad, Set<String> eigene) {
        // A section matches itself and its children only: boards covers boards and
        // boards.top.size, but not boardsx.size.
        for (String abschnitt : eigene)
            if (pfad.equals(abschnitt) || pfad.startsWith(abschnitt + "."))
                return true;
        return false;
    }

    /**
     * Static and keyed by plugin name and real path, so ergaenze() logs and saves each file at
     * most once while this class stays loaded.
     */
    private static final Set<String> SCHON_GESCHRIEBEN = ConcurrentHashMap.newKeySet();

    /**
     * Ist dieser Pfad in der Datei belegt? Ein leerer Abschnitt zaehlt nicht.
     */
    private boolean istBelegt(String pfad) {
        // A leaf that is present counts as set, but a section counts only with at least one direct
        // key, so an emptied boards: {} is treated as unset and filled again.
        if (!config.contains(pfad)) return false;
        ConfigurationSection abschnitt = config.getConfigurationSection(pfad);
        return abschnitt == null || !abschnitt.getKeys(false).isEmpty();
    }

    private Set<String> vorhandeneEigeneAbschnitte() {
        Set<String> belegt = new HashSet<>();
        // Only user-owned sections that actually hold something are protected; an empty one is
        // filled like any other section.
        for (String pfad : eigeneAbschnitte)
            if (istBelegt(pfad)) belegt.add(pfad);
        return belegt;
    }

    /** Datei laden; wenn sie fehlt, aus der jar anlegen; dann defaults ergaenzen. */
    public ConfigFile load(boolean ergaenzen) {
        // The old file is moved first, so with language EN the moved file is the one found below
        // instead of a fresh copy from the jar.
        holeAlteDatei();
        if (!file.exists()) {
            file.getParentFile().mkdirs();
            String source = quelle();
            // With no source in the jar nothing is written; the isFile check below then leaves the
            // configuration empty.
            if (source != null) schreibe(source);
        }

        config = new YamlConfiguration();
        // Every load judges the file anew, so a fixed file is completed again and save() writes it.
        kaputt = false;
        try {
            if (file.isFile()) config.load(file);
        } catch (InvalidConfigurationException ife) {
            // Die Datei NICHT ueberschreiben – sonst geht die Version des Nutzers verloren.
            // Geladen wird trotzdem, mit den Werten der Jar.
            kaputt = true;
            plugin.getLogger().severe(realPath + " has a YAML error and was NOT loaded:");
            plugin.getLogger().severe("  " + ife.getMessage());
            plugin.getLogger().severe("Your file is left untouched - the defaults are NOT written over it. Fix the error and reload.");
            // The in-memory configuration is filled from the jar's source, so callers still get
            // usable values; errors while reading it are ignored and leave it partly or fully
            // empty.
            String source = quelle();
            if (source != null) {
                try (var in = plugin.getResource(source)) {
                    if (in != null)
                        config.load(new InputStreamReader(in, StandardCharsets.UTF_8));
                } catch (IOException | InvalidConfigurationException ignored) {
                }
            }
        } catch (IOException ioe) {
            kaputt = true;
            plugin.getLogger().severe("Could not read " + realPath + ": " + ioe);
        }

        // Filling is skipped for a broken file because ergaenze() can end in save().
        if (ergaenzen && !kaputt) ergaenze();
        return this;
    }

    /**
     * Welche mitgelieferte Datei als Quelle taugt: erst die der eigenen
     * Sprache, dann die englische, zuletzt die flache Form ohne Sprachordner.
     */
    private String quelle() {
        if (mitgeliefert(plugin, realPath)) return realPath;

        // Keine Uebersetzung mitgeliefert: Englisch nehmen, einmal warnen.
        String englisch = "lang/" + DEFAULT_LANGUAGE + "/" + path;
        // With language EN both paths are equal and this branch is skipped, so EN users never see
        // the warning.
        if (!realPath.equals(englisch) && mitgeliefert(plugin, englisch)) {
            String effektiv = plugin.getName() + "/" + language(plugin);
            // The warning fires once per plugin and language, however many files fall back.
            if (GEWARNT.add(effektiv))
                plugin.getLogger().warning("No " + language(plugin)
                        + " translation shipped with this plugin - using English."
                        + " Set language: EN in config.yml to silence this.");
            return englisch;
        }

        // Sonst die flache Form.
        return mitgeliefert(plugin, path) ? path : null;
    }

    /** Liefert die Jar diese Datei mit? Der Strom wird gleich wieder geschlossen. */
    private static boolean mitgeliefert(Plugin plugin, String name) {
        try (var in = plugin.getResource(name)) {
            return in != null;
        } catch (IOException ignored) {
            return false;
        }
    }

    private void schreibe(String source) {
        // When the source is the own path, saveResource copies it directly; with false it does not
        // replace an existing file.
        if (source.equals(realPath)) {
            plugin.saveResource(realPath, false);
            return;
        }
        // Bukkits saveResource legt nur unter demselben Pfad an – hier wird
        // eine andere Quelle an den eigenen Ort kopiert.
        try (var in = plugin.getResource(source)) {
            if (in != null) Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException ioe) {
            plugin.getLogger().warning(realPath + " liess sich nicht anlegen: " + ioe);
        }
    }

    /**
     * Fehlende knoten aus der mitgelieferten vorlage nachziehen – erst aus
     * der eigenen quelle, dann aus der englischen.
     */
    private void ergaenze() {
        // The own-language source runs first, so its values and comments win over English for keys
        // that both contain.
        boolean geaendert = ergaenzeAus(quelle());

        String englisch = "lang/" + DEFAULT_LANGUAGE + "/" + path;
        // A translated file also gets the English template, so keys that only the English file has
        // still reach it.
        if (!englisch.equals(quelle()))
            geaendert |= ergaenzeAus(englisch);

        // Pro Plugin und Datei nur einmal melden und schreiben.
        boolean erstmals = SCHON_GESCHRIEBEN.add(plugin.getName() + "/" + realPath);
        if (geaendert && erstmals) {
            plugin.getLogger().info("Added new options to " + realPath + " (your values were kept).");
            save();
        }
    }

    /** Alles aus EINER Quelle nachziehen, was sie hat und der Nutzer nicht. */
    private boolean ergaenzeAus(String source) {
        if (source == null) return false;
        var input = plugin.getResource(source);
        if (input == null) return false;

        YamlConfiguration bundled = YamlConfiguration.loadConfiguration(
                new InputStreamReader(input, StandardCharsets.UTF_8));
        // Computed from the file before any key is added, so filling a section in the loop below
        // does not make it user-owned.
        Set<String> eigene = vorhandeneEigeneAbschnitte();
        boolean changed = false;
        // getKeys(true) visits every nested path; only leaves are copied, and a value the user
        // already has is never replaced. If the template has a.b and a.c and the file has a.b,
        // only a.c is added; if a is a filled user-owned section, neither is added.
        for (String pfad : bundled.getKeys(true)) {
            if (bundled.isConfigurationSection(pfad)) continue; // Blaetter genuegen
            if (config.contains(pfad)) continue;                // nutzer-wert unberuehrt
            // Der Nutzer hat diesen Abschnitt geliefert – er besitzt ihn ganz,
            // Blaetter wie Stamm.
            if (gehoertDemKaeufer(pfad, eigene)) continue;
            config.set(pfad, bundled.get(pfad));
            config.setComments(pfad, bundled.getComments(pfad)); // kommentar gleich mit
            changed = true;
        }
        return changed;
    }

    /**
     * Eine alte Datei ohne Sprachordner nach {@code lang/EN/} verschieben.
     * Liegt dort schon eine, wird nur einmal gewarnt.
     */
    private void holeAlteDatei() {
        // A shared file already lives at its flat path, so there is nothing to move.
        if (realPath.equals(path)) return;
        File alt = new File(plugin.getDataFolder(), path);
        if (!alt.isFile()) return;

        // The target is always lang/EN/, whatever the active language.
        File neu = new File(plugin.getDataFolder(), "lang/" + DEFAULT_LANGUAGE + "/" + path);
        if (neu.exists()) {
            // Die Datei liegt doppelt und die im Sprachordner gewinnt. Das darf
            // nicht still bleiben.
            if (SCHON_GEMELDET.add(plugin.getName() + "/" + path))
                plugin.getLogger().warning(path + " in the plugin folder is NOT read any more."
                        + " Edit " + realPath + " instead - your changes there are ignored.");
            return;
        }
        try {
            neu.getParentFile().mkdirs();
            // ATOMIC_MOVE throws when the file system cannot move atomically; the catch below then
            // logs it, the old file stays where it was, and load() goes on with the jar's
            // defaults.
            Files.move(alt.toPath(), neu.toPath(),
                    StandardCopyOption.ATOMIC_MOVE);
            plugin.getLogger().info("Moved " + path + " to lang/" + DEFAULT_LANGUAGE + "/" + path
                    + " - that is where anything with text in it lives now.");

            // Bei einer anderen Sprache wird die Datei dort frisch angelegt;
            // die Aenderungen des Nutzers liegen dann in lang/EN/.
            if (!DEFAULT_LANGUAGE.equals(language(plugin)))
                plugin.getLogger().warning("You run language: " + language(plugin) + ", so "
                        + realPath + " was created fresh from the plugin. Anything you had changed"
                        + " is kept in lang/" + DEFAULT_LANGUAGE + "/" + path + " - copy it across"
                        + " if you need it.");
        } catch (IOException ioe) {
            plugin.getLogger().warning("Could not move " + path + ": " + ioe
                    + " - starting from the packaged defaults.");
        }
    }

    /**
     * Die geladene Datei; vorher muss load() gelaufen sein.
     */
    public YamlConfiguration yaml() {
        if (config == null) {
            throw new IllegalStateException("load() zuerst aufrufen: " + realPath);
        }
        return config;
    }

    /** Auf die platte zurueckschreiben (kommentare bleiben erhalten). */
    public void save() {
        if (kaputt) {
            // Sonst waere die Version mit dem YAML-Fehler fuer immer weg.
            plugin.getLogger().warning("Not writing " + realPath + " - it has a YAML error and your version would be lost.");
            return;
        }
        try {
            file.getParentFile().mkdirs();
            // The parent folders are created before writing so that lang/<language>/ exists; the
            // current in-memory state is saved, including any keys ergaenze() added.
            config.save(file);
        } catch (IOException ioe) {
            plugin.getLogger().warning("Konnte " + realPath + " nicht schreiben: " + ioe);
        }
    }

    public File file() { return file; }
    public String path() { return path; }
    /** Wo die Datei wirklich liegt ({@code lang/DE/naming.yml}). */
    public String realPath() { return realPath; }
}
