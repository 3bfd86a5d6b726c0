// Stand-in for the Bukkit API's ServerOperator.
package org.bukkit.permissions;

public interface ServerOperator {
    boolean isOp();
}
