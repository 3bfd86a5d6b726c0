// Stand-in for the Bukkit API's EventPriority: the server calls handlers in this order.
package org.bukkit.event;

public enum EventPriority {
    LOWEST, LOW, NORMAL, HIGH, HIGHEST, MONITOR
}
