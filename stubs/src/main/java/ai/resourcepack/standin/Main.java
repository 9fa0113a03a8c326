// Part of the stand-in host (Minecraft is not rebuilt): the runnable example that does the host's
// part. Usage: java -jar standin-host-1.0.0-runnable.jar <serverFolder> [playerName]
// It starts the server on the folder, loads and enables the jars in its plugins/, joins a player
// (default Steve, an operator) and reads lines from standard input:
//   /command args          typed by the player
//   console command args   run at the console
//   click N [key=value ...] presses button N (1-based) of the dialog the player has open
//   wait N                 waits N ticks (N x 50 ms) while the server runs
//   quit (or end of input) stops the server
// What the player is shown and told is printed as it happens: "[dialog] {json}", "[chat] ...",
// "[actionbar] ...", "[title] ...", "[sound] ...", "[pack] ...".
package ai.resourcepack.standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.plugin.Plugin;

public final class Main {
    private Main() {}

    public static void main(String[] args) throws IOException {
        if (args.length < 1) {
            System.err.println("Usage: java -jar standin-host-1.0.0-runnable.jar <serverFolder> [playerName]");
            System.exit(2);
        }
        StandInServer server = StandInServer.start(new File(args[0]));
        for (Plugin plugin : server.loadPlugins()) server.enable(plugin);
        String name = args.length > 1 ? args[1] : "Steve";
        server.setOp(name, true);
        server.echo(line -> System.out.println(line));
        StandInPlayer player = server.join(name);
        System.out.println("Ready: " + name + " is online. Type /command, console <command>, click N [key=value ...], wait N or quit.");

        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            line = line.strip();
            if (line.isEmpty()) continue;
            if (line.equals("quit")) break;
            try {
                run(server, player, line);
            } catch (RuntimeException e) {
                System.out.println("[error] " + e.getMessage());
            }
        }
        server.stop();
    }

    private static void run(StandInServer server, StandInPlayer player, String line) {
        String[] words = line.split("\\s+");
        if (line.startsWith("/")) {
            player.chat(line);
        } else if (words[0].equals("console") && words.length > 1) {
            server.console(line.substring("console".length()).strip());
        } else if (words[0].equals("click") && words.length > 1) {
            Map<String, String> values = new LinkedHashMap<>();
            // "key=value" words; a value with spaces continues over the words without '='.
            String key = null;
            for (int i = 2; i < words.length; i++) {
                int eq = words[i].indexOf('=');
                if (eq > 0) {
                    key = words[i].substring(0, eq);
                    values.put(key, words[i].substring(eq + 1));
                } else if (key != null) {
                    values.put(key, values.get(key) + " " + words[i]);
                } else {
                    throw new IllegalArgumentException("Not key=value: " + words[i]);
                }
            }
            player.click(Integer.parseInt(words[1]), values);
        } else if (words[0].equals("wait") && words.length == 2) {
            // Real time, so that work on other threads (a pack download, say) goes on meanwhile.
            try {
                Thread.sleep(Integer.parseInt(words[1]) * 50L);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        } else {
            System.out.println("[error] Type /command, console <command>, click N [key=value ...], wait N or quit.");
        }
    }
}
