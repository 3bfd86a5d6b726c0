// Stand-in for the Bukkit API's Bukkit: hands on to the running stand-in server.
package org.bukkit;

import java.util.UUID;

public final class Bukkit {
    static Server server;

    public static BanList getBanList(BanList.Type type) {
        return server.getBanList(type);
    }

    public static Server.Player getOfflinePlayer(UUID uuid) {
        return server.getOfflinePlayer(uuid);
    }
}
