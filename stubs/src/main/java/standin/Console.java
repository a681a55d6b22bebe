/* Stand-in Minecraft server: the main class of server.jar, driven by lines on standard input. */
package standin;

import java.io.BufferedReader;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * java -jar server.jar [--no-placeholderapi] [--no-vault], in the run folder. Lines until "stop"
 * or the end of input: join NAME, quit NAME, NAME: text, click NAME SLOT, look NAME,
 * tab NAME LINE, op NAME, perm NAME PERMISSION true|false, wait TICKS; anything else is a console
 * command.
 */
public final class Console {

    private static final Pattern CHAT = Pattern.compile("([A-Za-z0-9_]{1,16}): ?(.*)");

    private Console() {
    }

    public static void main(String[] args) throws IOException {
        System.setOut(new PrintStream(new FileOutputStream(FileDescriptor.out), true, StandardCharsets.UTF_8));
        List<String> flags = List.of(args);
        StandInServer server = new StandInServer(new File("").getAbsoluteFile(),
                !flags.contains("--no-placeholderapi"), !flags.contains("--no-vault"));
        server.start();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null && !line.trim().equals("stop"); ) {
            if (!line.isBlank()) {
                try {
                    // Only leading blanks go: a trailing space asks tab for the next word.
                    run(server, line.stripLeading());
                } catch (RuntimeException failure) {
                    Log.print("Cannot do '" + line.trim() + "': " + failure.getMessage());
                }
            }
        }
        server.stop();
        System.exit(0);
    }

    private static void run(StandInServer server, String line) {
        Matcher chat = CHAT.matcher(line);
        if (chat.matches()) {
            server.chat(chat.group(1), chat.group(2));
            return;
        }
        String[] words = line.split(" ", 3);
        String name = words.length > 1 ? words[1] : "";
        switch (words[0] + "/" + words.length) {
            case "join/2" -> server.join(name);
            case "quit/2" -> server.quit(name);
            case "click/3" -> server.click(name, Integer.parseInt(words[2].trim()));
            case "look/2" -> Log.print(server.look(name));
            case "tab/3" -> Log.print("Completions: " + String.join(", ", server.tab(name, words[2])));
            case "op/2" -> server.op(name);
            case "wait/2" -> server.ticks(Integer.parseInt(name));
            default -> {
                String[] perm = line.split(" ");
                if (perm[0].equals("perm") && perm.length == 4) {
                    server.perm(perm[1], perm[2], Boolean.parseBoolean(perm[3]));
                } else {
                    server.command(server.console(), line);
                }
            }
        }
    }
}
