// Stand-in for the Bukkit API's BanEntry.
package org.bukkit;

import java.util.Date;

public record BanEntry(String target, String reason, Date expires) {
    public String getTarget() {
        return target;
    }

    public String getReason() {
        return reason;
    }
}
