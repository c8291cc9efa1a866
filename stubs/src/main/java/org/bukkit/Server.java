// Stand-in for the server API's Server, and the host: loads one plug-in jar and runs console lines (see README).
package org.bukkit;

import java.io.File;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Scanner;
import java.util.Set;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

public class Server {
    private final PrintStream out;
    private final PluginManager pluginManager = new PluginManager();
    private final Map<String, Player> players = new LinkedHashMap<>();
    private final Set<String> operators = new HashSet<>();
    private final Set<String> bannedAddresses = new HashSet<>();
    private final CommandSender console = this::print;
    private JavaPlugin plugin;

    public Server(PrintStream out) {
        this.out = out;
    }

    public static void main(String[] args) throws Exception {
        File jar = new File(args[0]).getAbsoluteFile();
        Server server = new Server(new PrintStream(System.out, true, StandardCharsets.UTF_8));
        server.load(new URLClassLoader(new URL[] {jar.toURI().toURL()}, Server.class.getClassLoader()),
                jar.getParentFile());
        Scanner in = new Scanner(System.in, StandardCharsets.UTF_8);
        while (server.console(in.hasNextLine() ? in.nextLine() : "stop")) {
            // until stop or the end of input
        }
    }

    /** Creates and enables the plug-in that the loader's plugin.yml names, its data folder in pluginsFolder. */
    @SuppressWarnings("unchecked")
    public void load(ClassLoader loader, File pluginsFolder) throws ReflectiveOperationException {
        Map<String, Object> description = new Yaml().load(loader.getResourceAsStream("plugin.yml"));
        plugin = (JavaPlugin) loader.loadClass((String) description.get("main")).getConstructor().newInstance();
        Map<String, Object> commands = (Map<String, Object>) description.getOrDefault("commands", Map.of());
        plugin.init(this, new File(pluginsFolder, (String) description.get("name")), commands.keySet());
        pluginManager.enablePlugin(plugin);
    }

    /** Runs one console line; false once the server has stopped. */
    public boolean console(String line) {
        String[] words = line.split(" +", 3);
        try {
            switch (words[0]) {
                case "stop" -> {
                    pluginManager.disablePlugin(plugin);
                    return false;
                }
                case "join" -> join(words[1], words[2].trim());
                case "as" -> dispatchCommand(player(words[1]), words[2]);
                case "tab" -> {
                    String[] typed = words[2].split(" ", -1);
                    print(String.valueOf(command(typed[0]).tabComplete(player(words[1]), typed[0],
                            Arrays.copyOfRange(typed, 1, typed.length))));
                }
                default -> {
                    if (!line.isBlank()) {
                        dispatchCommand(console, line);
                    }
                }
            }
        } catch (RuntimeException e) {
            print("Error: " + e);
        }
        return true;
    }

    /** A join from a banned address is refused; a player who joins again replaces his earlier self. */
    private void join(String name, String address) {
        if (bannedAddresses.contains(address)) {
            print(name + " was refused: " + address + " is banned.");
            return;
        }
        Player player = new Player(this, name, new InetSocketAddress(address, 25565));
        players.put(name.toLowerCase(Locale.ROOT), player);
        print(name + " joined from " + address);
        pluginManager.callEvent(new PlayerJoinEvent(player));
    }

    private Player player(String name) {
        return Objects.requireNonNull(players.get(name.toLowerCase(Locale.ROOT)), name + " is not online.");
    }

    private Command command(String label) {
        return pluginManager.isPluginEnabled(plugin) ? plugin.getCommand(label) : null;
    }

    public void print(String line) {
        out.println(line);
    }

    /** The lower-case names of the ops: op state is the server's. */
    public Set<String> getOperators() {
        // These are lower-case names, unlike Bukkit's set of OfflinePlayer, and the set is live,
        // so adding or removing a name ops or deops that player.
        return operators;
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public CommandSender getConsoleSender() {
        return console;
    }

    public Collection<Player> getOnlinePlayers() {
        return players.values();
    }

    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        String[] words = commandLine.trim().split(" +");
        String label = words[0].toLowerCase(Locale.ROOT);
        String[] args = Arrays.copyOfRange(words, 1, words.length);
        Command command = command(label);
        if (command != null) {
            return command.execute(sender, label, args);
        }
        // Only op, deop and ban-ip work here. Any other label is unknown, and the reply "Done:"
        // plus the line differs from a real server's feedback.
        switch (label) {
            case "op" -> operators.add(args[0].toLowerCase(Locale.ROOT));
            case "deop" -> operators.remove(args[0].toLowerCase(Locale.ROOT));
            case "ban-ip" -> bannedAddresses.add(args[0]);
            default -> {
                sender.sendMessage("Unknown command: " + commandLine.trim());
                return false;
            }
        }
        sender.sendMessage("Done: " + commandLine.trim());
        return true;
    }
}
