// Stand-in for the Spigot API's org.bukkit.event.player.AsyncPlayerPreLoginEvent: a player connecting, fired off the main thread.
package org.bukkit.event.player;

import java.net.InetAddress;
import java.util.UUID;

public class AsyncPlayerPreLoginEvent {

    /**
     * Only two of Spigot's results; its KICK_FULL, KICK_BANNED and KICK_WHITELIST are absent.
     */
    public enum Result {
        ALLOWED,
        KICK_OTHER
    }

    private final InetAddress ipAddress;
    private final UUID uniqueId;
    private Result result = Result.ALLOWED;
    private String message = "";

    public AsyncPlayerPreLoginEvent(InetAddress ipAddress, UUID uniqueId) {
        this.ipAddress = ipAddress;
        this.uniqueId = uniqueId;
    }

    public InetAddress getAddress() {
        return ipAddress;
    }

    public UUID getUniqueId() {
        return uniqueId;
    }

    public Result getLoginResult() {
        return result;
    }

    public String getKickMessage() {
        return message;
    }

    public void disallow(Result result, String message) {
        this.result = result;
        this.message = message;
    }
}
