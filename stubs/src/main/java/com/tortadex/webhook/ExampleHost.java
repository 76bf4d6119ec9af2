// Example host: stands in for a Minecraft server running the MinecraftWebhook plugin, on the stand-ins
// of stubs/; see README.md.
package com.tortadex.webhook;

import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.tortadex.webhook.core.MinigameModule;
import com.tortadex.webhook.core.ModuleManager;
import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.entity.Player;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.logging.ConsoleHandler;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

/**
 * Starts the stand-in server with the world "world" and the run folder server/, loads the three
 * modules through the host plugin, then runs typed lines on the server's thread, ticking the
 * server 20 times a second in between.
 */
public class ExampleHost {

    static final String[] MODULES = {
            "com.tortadex.minigames.bedrockbox.BedrockBoxMinigame",
            "com.tortadex.minigames.infiniteblock.InfiniteBlockModule",
            "com.tortadex.minigames.skyrunner.SkyrunnerPlugin"
    };
    static final String[] MODULE_CLASSES = {
            "bedrockbox/target/classes", "infiniteblock/target/classes", "skyrunner/target/classes"
    };
    private static final String USAGE = "usage: <module> <action> [json params] | join <player> | quit <player>"
            + " | move|break|place <player> <x> <y> <z> | cmd <player> <command line> | wait <seconds>";
    private static final String END = "\0";

    private final Server server;
    private final World world;
    private final MinecraftWebhookPlugin plugin;

    public ExampleHost(File runFolder) {
        server = new Server();
        Bukkit.setServer(server);
        world = server.createWorld("world");
        plugin = new MinecraftWebhookPlugin(server, new File(runFolder, "plugins/MinecraftWebhook"));
    }

    public static void main(String[] args) throws Exception {
        URL[] urls = new URL[MODULE_CLASSES.length];
        for (int i = 0; i < urls.length; i++) {
            urls[i] = new File(MODULE_CLASSES[i]).toURI().toURL();
        }
        Thread.currentThread().setContextClassLoader(new URLClassLoader(urls, ExampleHost.class.getClassLoader()));
        printLogs(Bukkit.getLogger());
        printLogs(Logger.getLogger("MinecraftWebhook"));
        // Text sent to a player is printed on standard output after the player's name, whereas on
        // a real Bukkit server it would go to that player's client.
        Player.setOutput((player, text) -> System.out.println(player.getName() + " " + text));

        ExampleHost host = new ExampleHost(new File("server"));
        for (String className : MODULES) {
            host.plugin.getModuleManager().loadModule(className);
        }
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
                for (String line = in.readLine(); line != null; line = in.readLine()) {
                    lines.put(line);
                }
            } catch (Exception e) {
                System.out.println("input: " + e.getMessage());
            }
            lines.add(END);
        });
        reader.setDaemon(true);
        reader.start();

        long nextTick = System.nanoTime();
        long resumeAt = 0;
        while (true) {
            long now = System.nanoTime();
            if (now >= nextTick) {
                // The host drives the ticks itself, one every 50 ms, and runs typed lines between
                // them on this same thread; Bukkit's Server interface has no tick method, and a
                // real server runs its own tick loop.
                host.server.tick();
                nextTick += 50_000_000L;
                continue;
            }
            if (now < resumeAt) {
                Thread.sleep(Math.max(1, (Math.min(nextTick, resumeAt) - now) / 1_000_000));
                continue;
            }
            String line = lines.poll((nextTick - now) / 1_000_000, TimeUnit.MILLISECONDS);
            if (line == END) {
                break;
            }
            if (line != null && !line.isBlank()) {
                System.out.println("> " + line);
                String[] words = line.trim().split("\\s+");
                if (words[0].equals("wait") && words.length == 2) {
                    resumeAt = System.nanoTime() + (long) (Double.parseDouble(words[1]) * 1e9);
                } else {
                    String reply = host.run(line.trim());
                    if (reply != null) {
                        System.out.println(reply);
                    }
                }
            }
        }
        host.plugin.getModuleManager().unloadAll();
        System.exit(0);
    }

    /**
     * Runs one typed line (all but "wait"), as the server and the host would.
     *
     * @return what to print: a webhook's JSON reply, the usage line, or null
     */
    public String run(String line) {
        String[] words = line.split("\\s+", 3);
        ModuleManager modules = plugin.getModuleManager();
        try {
            MinigameModule module = modules.getModule(words[0]);
            if (module != null && words.length >= 2) {
                JsonObject params = words.length == 3
                        ? JsonParser.parseString(words[2]).getAsJsonObject() : new JsonObject();
                return String.valueOf(module.handleWebhook(words[1], params));
            }
            if (words.length < 2) {
                return USAGE;
            }
            if (words[0].equals("join")) {
                server.join(words[1]);
                return null;
            }
            Player player = server.getPlayerExact(words[1]);
            if (player == null) {
                return "player not online: " + words[1];
            }
            switch (words[0]) {
                case "quit":
                    server.quit(player);
                    return null;
                case "cmd":
                    server.dispatchCommand(player, words[2]);
                    return null;
                case "move":
                case "break":
                case "place":
                    String[] xyz = words[2].split("\\s+");
                    Location at = new Location(world, Double.parseDouble(xyz[0]), Double.parseDouble(xyz[1]),
                            Double.parseDouble(xyz[2]));
                    if (words[0].equals("move")) {
                        server.movePlayer(player, at);
                    } else if (words[0].equals("break")) {
                        server.breakBlock(player, at.getBlock());
                    } else {
                        server.placeBlock(player, at.getBlock());
                    }
                    return null;
                default:
                    return USAGE;
            }
        } catch (JsonParseException | IllegalStateException | NumberFormatException
                 | ArrayIndexOutOfBoundsException e) {
            return USAGE;
        }
    }

    public Server getServer() {
        return server;
    }

    public MinecraftWebhookPlugin getPlugin() {
        return plugin;
    }

    private static void printLogs(Logger logger) {
        ConsoleHandler handler = new ConsoleHandler() {
            {
                setOutputStream(System.out);
            }
        };
        handler.setFormatter(new Formatter() {
            @Override
            public String format(LogRecord record) {
                return "[" + record.getLevel() + "] " + formatMessage(record) + System.lineSeparator();
            }
        });
        logger.setUseParentHandlers(false);
        logger.addHandler(handler);
    }
}
