/*
 * Guards logins by linking account bans and address bans: before each join it compares the joining
 * account's ban state with its address's, copies a ban from one to the other, and bans an address
 * with every account seen on it once a third distinct name arrives. Each action is reported to the
 * console, to online operators and to an appended log file. Pre-login events run on async threads,
 * so the per-address name map is locked on itself. The log writer is guarded by the plugin's own
 * monitor, which the logging method and onDisable both hold.
 */
package de.obvevia.accprotector;

import de.obvevia.accprotector.utils.BanUtils;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.ChatColor;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerPreLoginEvent;
import org.bukkit.permissions.ServerOperator;
import org.bukkit.plugin.java.JavaPlugin;

public class AccountProtector extends JavaPlugin implements Listener {
    /**
     * Opened lazily by the first logged message, then reused until onDisable closes it and resets
     * it to null.
     */
    private PrintWriter logWriter = null;

    /**
     * Distinct names seen per address since enable; entries are never removed, so counts persist
     * until restart.
     */
    private final Map<InetAddress, List<String>> namesByIp = new HashMap<>();

    public void onEnable() {
        this.getServer().getPluginManager().registerEvents(this, this);
        if (!getDataFolder().exists()) {
            getDataFolder().mkdirs();
        }
    }

    public synchronized void onDisable() {
        if (logWriter != null) {
            logWriter.close();
            logWriter = null;
        }
    }

    /**
     * MONITOR runs after the other handlers of this event, so it sees their final decision.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void on(AsyncPlayerPreLoginEvent e) {
        final String playername = BanUtils.getNameFromUUID(e.getUniqueId().toString());
        final boolean banned = BanUtils.isBanned(e.getUniqueId());
        final boolean ipBanned = BanUtils.isBanned(e.getAddress());
        System.out.println("[AccountProtector] " + playername + " is logging in... (banned: " + banned + ", ipbanned: " + ipBanned + ")");

        // When exactly one of the two is banned, the ban is copied across and the method returns
        // before name tracking; both-banned or neither falls through.
        if (!ipBanned && banned) {
            messageAdmins("Player " + playername + " was banned (" + BanUtils.getBanReason(playername) + "), but his ip (" + e.getAddress().getHostAddress().substring(0, e.getAddress().getHostAddress().length() - 2) + "**) was not banned -> Banned his ip, too.");
            BanUtils.setBanned(e.getAddress(), BanUtils.getBanReason(e.getName()));
            return;
        } else if (ipBanned && !banned) {
            messageAdmins("Ip " + e.getAddress().getHostAddress().substring(0, e.getAddress().getHostAddress().length() - 2) + "** was banned, but a unbanned player called " + playername + " tried to log in with it -> Banned account, too");
            BanUtils.setBanned(e.getName(), "Compromised account. Appeal at https://appeal.example/");
            e.disallow(AsyncPlayerPreLoginEvent.Result.KICK_BANNED, "You are banned from this server!\nReason: Compromised account. Appeal at https://appeal.example/");
            return;
        }

        synchronized (namesByIp) {
            if (!namesByIp.containsKey(e.getAddress())) {
                namesByIp.put(e.getAddress(), new ArrayList<>());
            }
            // Repeat logins under an already listed name do not raise the count.
            if (!namesByIp.get(e.getAddress()).contains(e.getName())) {
                namesByIp.get(e.getAddress()).add(e.getName());
            }

            // The third distinct name triggers: after a and b, c makes the size 3, so the address
            // and all three names are banned and c is kicked. Every later name triggers again.
            if (namesByIp.get(e.getAddress()).size() > 2) {
                StringBuilder accountnames = new StringBuilder();
                namesByIp.get(e.getAddress()).forEach(s -> accountnames.append(s).append(" "));
                messageAdmins("3 Accounts tried to use the ip " + e.getAddress().getHostAddress().substring(0, e.getAddress().getHostAddress().length() - 2) + "**! The profiles " + accountnames + "and the ip were banned.");
                BanUtils.setBanned(e.getAddress(), "Compromised account. Appeal at https://appeal.example/");
                namesByIp.get(e.getAddress()).forEach(name -> BanUtils.setBanned(name, "Compromised account. Appeal at https://appeal.example/"));

                e.disallow(AsyncPlayerPreLoginEvent.Result.KICK_BANNED, "You are banned from this server!\nReason: Compromised account. Appeal at https://appeal.example/");
            }
        }
    }

    private void messageAdmins(String message) {
        System.out.println("[AccountProtector] " + message);
        this.getServer().getOnlinePlayers().stream().filter(ServerOperator::isOp).forEachOrdered(all -> all.sendMessage("[AccountProtector] " + message));
        logToFile(message);
    }

    /**
     * Synchronized so concurrent logins don't interleave lines and onDisable cannot close the
     * writer mid-write.
     */
    private synchronized void logToFile(String message) {
        if (!this.getDataFolder().exists()) {
            return;
        }

        if (logWriter == null) {
            createPrintWriter();
        }
        // Creation failed (the trace is printed), so this entry is skipped and creation is retried
        // on the next call.
        if (logWriter == null) {
            return;
        }

        // Line breaks are escaped so each entry stays on one line, and color codes are stripped.
        logWriter.println("[" + LocalDateTime.now().format(DateTimeFormatter.ofPattern("dd/MM/yyyy HH.mm.ss.SSS")) + "] " + ChatColor.stripColor(message.replace("\n", "\\n").replace("\r", "\\r").replace("  ", " ")));
        logWriter.flush();
    }

    private void createPrintWriter() {
        try {
            // Opened in append mode, relative to the working directory, so entries from earlier
            // runs are kept.
            File d = new File("plugins" + File.separator + "AccountProtector", "actions.log");
            if (!d.exists()) {
                d.createNewFile();
            }
            logWriter = new PrintWriter(new FileWriter(d, true));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
