// Stand-in for the Bukkit API's BanList, kept in memory by the stand-in server: targets compare ignoring
// case, an entry past its expiry no longer counts, and each ban added is printed on the console.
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
        System.out.println("Banned " + target + " (" + reason + ")" + (expires == null ? "" : " until " + expires.toInstant()));
    }
}
