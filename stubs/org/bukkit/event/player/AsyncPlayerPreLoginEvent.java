// Stand-in for the Bukkit API's AsyncPlayerPreLoginEvent: a client connecting, which a handler may refuse.
package org.bukkit.event.player;

import java.net.InetAddress;
import java.util.UUID;

public class AsyncPlayerPreLoginEvent {
    public enum Result { KICK_BANNED }

    private final String name;
    private final InetAddress address;
    private final UUID uniqueId;
    private String kickMessage;

    public AsyncPlayerPreLoginEvent(String name, InetAddress address, UUID uniqueId) {
        this.name = name;
        this.address = address;
        this.uniqueId = uniqueId;
    }

    public String getName() {
        return name;
    }

    public InetAddress getAddress() {
        return address;
    }

    public UUID getUniqueId() {
        return uniqueId;
    }

    public String getKickMessage() {
        return kickMessage;
    }

    /**
     * The Result is ignored and only the message is kept, whereas Bukkit also records the result.
     */
    public void disallow(Result result, String message) {
        kickMessage = message;
    }
}
