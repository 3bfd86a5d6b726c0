// Stand-in for the Bukkit API's ChatColor.
package org.bukkit;

public final class ChatColor {
    public static String stripColor(String input) {
        return input.replaceAll("(?i)\u00a7[0-9a-fk-orx]", "");
    }
}
