// Stand-in for the Bukkit API's BanList, in memory: targets ignore case, expired entries drop, bans are printed.
package org.bukkit;

import java.util.*;

public class BanList {
    public enum Type { NAME, IP }

    private final Map<String, BanEntry> entries = new LinkedHashMap<>();

    public Collection<BanEntry> getBanEntries() {
        entries.values().removeIf(entry -> entry.expires() != null && entry.expires().before(new Date()));
        return entries.values();
    }

    public BanEntry getBanEntry(String target) {
        getBanEntries();
        return entries.get(target.toLowerCase());
    }

    public boolean isBanned(String target) {
        return getBanEntry(target) != null;
    }

    public void addBan(String target, String reason, Date expires, String source) {
        entries.put(target.toLowerCase(), new BanEntry(target, reason, expires));
        // Unlike Bukkit, whose addBan prints nothing, every ban is written to standard output,
        // where the tests look for it.
        System.out.println("Banned " + target + " (" + reason + ")" + (expires == null ? "" : " until " + expires.toInstant()));
    }
}
