package de.obvevia.accprotector.utils;

import java.io.IOException;
import java.net.InetAddress;
import java.net.URL;
import java.util.Date;
import java.util.UUID;

import org.apache.commons.io.IOUtils;
import org.bukkit.BanEntry;
import org.bukkit.BanList;
import org.bukkit.Bukkit;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.json.simple.parser.ParseException;

/**
 * Static helpers over the server's name and IP ban lists.
 */
public final class BanUtils {
    /**
     * Check if a {@link InetAddress} is banned
     *
     * @param inetAddress The ipaddress
     */
    public static boolean isBanned(InetAddress inetAddress) {
        return Bukkit.getBanList(BanList.Type.IP).isBanned(inetAddress.getHostAddress());
    }

    /**
     * Check if a {@link UUID} is banned
     *
     * @param uuid The uniqueID of the player
     */
    public static boolean isBanned(UUID uuid) {
        return Bukkit.getOfflinePlayer(uuid).isBanned();
    }

    /**
     * Set an ipaddress banned
     *
     * @param inetAddress The address to ban
     * @param reason      The reason
     */
    public static void setBanned(InetAddress inetAddress, String reason) {
        // IP bans expire one day later: 86400000 ms is 24 × 60 × 60 × 1000. Name bans pass a null
        // expiry instead.
        Bukkit.getBanList(BanList.Type.IP).addBan(inetAddress.getHostAddress(), reason, new Date(System.currentTimeMillis() + 86400000L), null);
    }

    /**
     * Set an uuid banned
     *
     * @param uuid   The uniqueID of the player
     * @param reason The reason
     */
    public static void setBanned(UUID uuid, String reason) {
        // Name bans are keyed by the current name looked up from the UUID, not by the UUID itself.
        Bukkit.getBanList(BanList.Type.NAME).addBan(getNameFromUUID(uuid.toString()), reason, null, null);
    }

    /**
     * Set a playername banned
     *
     * @param playername Playername to ban
     * @param reason     The reason
     */
    public static void setBanned(String playername, String reason) {
        Bukkit.getBanList(BanList.Type.NAME).addBan(playername, reason, null, null);
    }

    /**
     * Get the reason why a {@link UUID} was banned
     *
     * @param uuid The uniqueID of the player
     * @return The reason or "null", if he is not banned
     */
    public static String getBanReason(UUID uuid) {
        return getBanReason(getNameFromUUID(uuid.toString()));
    }

    /**
     * Get the reason why a playername was banned
     *
     * @param playername Playername to look up
     * @return The reason or "null", if he is not banned
     */
    public static String getBanReason(String playername) {
        for (BanEntry banEntry : Bukkit.getBanList(BanList.Type.NAME).getBanEntries()) {
            // Matching ignores case, and the first matching entry wins.
            if (playername.equalsIgnoreCase(banEntry.getTarget())) {
                return banEntry.getReason();
            }
        }

        // Returns the text "null" rather than a null reference, so callers can concatenate it
        // directly.
        return "null";
    }

    /**
     * Get the current nickname from a uniqueID
     *
     * @param uuid uniqueID of player
     * @return The nickname, or "error" if the lookup failed
     */
    public static String getNameFromUUID(String uuid) {
        // The lookup needs the UUID without dashes. It returns the name history, and the last
        // element is taken as the current name. The system property accprotector.profiles sets the
        // service's base address.
        String url = System.getProperty("accprotector.profiles", "https://api.mojang.com") + "/user/profiles/" + uuid.replace("-", "") + "/names";
        try {
            String nameJson = IOUtils.toString(new URL(url));
            JSONArray nameValue = (JSONArray) JSONValue.parseWithException(nameJson);
            String playerSlot = nameValue.get(nameValue.size() - 1).toString();
            JSONObject nameObject = (JSONObject) JSONValue.parseWithException(playerSlot);
            return nameObject.get("name").toString();
        } catch (IOException | ParseException e) {
            // Network or parse failures fall through to the "error" result.
            e.printStackTrace();
        }
        return "error";
    }
}
