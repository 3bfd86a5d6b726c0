// Stand-in for a Bukkit server, not the real one: loads plugins/, starts ProfileService, reads the console.
package org.bukkit;

import com.sun.net.httpserver.HttpServer;

import java.io.*;
import java.lang.reflect.Method;
import java.net.*;
import java.util.*;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerPreLoginEvent;
import org.bukkit.permissions.ServerOperator;
import org.bukkit.plugin.java.JavaPlugin;

public class Server {
    final Map<UUID, List<String>> names = new HashMap<>();
    private final BanList nameBans = new BanList();
    private final BanList ipBans = new BanList();
    private final Set<String> ops = new HashSet<>();
    private final List<Player> online = new ArrayList<>();
    private final List<Handler> handlers = new ArrayList<>();

    private record Handler(Listener listener, Method method) {
    }

    public Server() {
        Bukkit.server = this;
    }

    public static void main(String[] args) throws Exception {
        Server server = new Server();
        HttpServer profiles = ProfileService.start(server.names);
        for (File jar : new File("plugins").listFiles((dir, name) -> name.endsWith(".jar"))) {
            server.load(jar);
        }
        System.out.println("Done");
        BufferedReader console = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = console.readLine()) != null && !line.equals("stop"); ) {
            try {
                server.command(line);
            } catch (Exception e) {
                System.out.println(e);
            }
        }
        profiles.stop(0);
    }

    private void load(File jar) throws Exception {
        URLClassLoader loader = new URLClassLoader(new URL[] {jar.toURI().toURL()}, Server.class.getClassLoader());
        Properties description = new Properties(); // plugin.yml read as properties
        description.load(loader.findResource("plugin.yml").openStream());
        JavaPlugin plugin = (JavaPlugin) loader.loadClass(description.getProperty("main")).getConstructor().newInstance();
        plugin.enable(this, new File("plugins", description.getProperty("name")));
        System.out.println("Enabled " + description.getProperty("name"));
    }

    private void command(String line) throws Exception {
        String[] words = line.split(" ");
        String reason = words.length > 2 ? line.split(" ", 3)[2] : "Banned by an operator.";
        switch (words[0]) {
            case "login" -> login(words[1], UUID.fromString(words[2]), InetAddress.getByName(words[3]));
            case "ban" -> nameBans.addBan(words[1], reason, null, null);
            case "ban-ip" -> ipBans.addBan(words[1], reason, null, null);
            case "op" -> ops.add(words[1].toLowerCase());
            default -> System.out.println("Unknown command");
        }
    }

    private void login(String name, UUID uuid, InetAddress address) throws Exception {
        List<String> known = names.computeIfAbsent(uuid, id -> new ArrayList<>());
        known.remove(name);
        known.add(name);
        AsyncPlayerPreLoginEvent event = new AsyncPlayerPreLoginEvent(name, address, uuid);
        for (Handler handler : handlers) {
            // Handlers run synchronously on the console thread, whereas Bukkit fires this event
            // off the main thread.
            handler.method.invoke(handler.listener, event);
        }
        BanEntry nameBan = nameBans.getBanEntry(name);
        BanEntry ban = nameBan != null ? nameBan : ipBans.getBanEntry(address.getHostAddress());
        String kick = event.getKickMessage() != null ? event.getKickMessage()
                : ban != null ? "You are banned from this server!\nReason: " + ban.getReason() : null;
        if (kick != null) {
            System.out.println(name + " lost connection: " + kick);
        } else {
            online.add(new Player(name));
            System.out.println(name + " joined the game");
        }
    }

    /**
     * Returns the server itself, where Bukkit returns a separate plugin manager.
     */
    public Server getPluginManager() {
        return this;
    }

    /**
     * Unlike Bukkit, the EventPriority and the plugin argument are ignored. Handlers run in
     * registration order, and every annotated method is invoked with the pre-login event whatever
     * its parameter type.
     */
    public void registerEvents(Listener listener, JavaPlugin plugin) {
        for (Method method : listener.getClass().getMethods()) {
            if (method.isAnnotationPresent(EventHandler.class)) {
                handlers.add(new Handler(listener, method));
            }
        }
    }

    /**
     * Hands out the live list, where Bukkit returns an unmodifiable view.
     */
    public List<Player> getOnlinePlayers() {
        return online;
    }

    public BanList getBanList(BanList.Type type) {
        return type == BanList.Type.NAME ? nameBans : ipBans;
    }

    public Player getOfflinePlayer(UUID uuid) {
        List<String> known = names.getOrDefault(uuid, List.of(""));
        return new Player(known.get(known.size() - 1));
    }

    public class Player implements ServerOperator {
        private final String name;

        Player(String name) {
            this.name = name;
        }

        public boolean isOp() {
            return ops.contains(name.toLowerCase());
        }

        public boolean isBanned() {
            return nameBans.isBanned(name);
        }

        public void sendMessage(String message) {
            System.out.println("[to " + name + "] " + message);
        }
    }
}
