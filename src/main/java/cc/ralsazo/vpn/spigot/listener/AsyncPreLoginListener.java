/*
 * Screens each joining player before login. It starts three lookups together: whether the address
 * is a VPN or geo-blocked, and whether the UUID or the address is on the exception list. It then
 * refuses the login with a configured message unless either identifier is excepted. The event runs
 * off the main thread, so the blocking waits here hold up only this login.
 */
package cc.ralsazo.vpn.spigot.listener;

import cc.ralsazo.vpn.common.util.BlockReason;
import cc.ralsazo.vpn.common.util.VPNUtil;
import cc.ralsazo.vpn.spigot.VPNSpigotPlugin;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;

import org.bukkit.ChatColor;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerPreLoginEvent;

public class AsyncPreLoginListener implements Listener {
    @EventHandler
    public void onPreLogin(AsyncPlayerPreLoginEvent preLoginEvent) {
        try {
            CompletableFuture<BlockReason> isVPNFuture = VPNUtil.isVPNorGeoBlock(preLoginEvent.getAddress().getHostAddress());
            CompletableFuture<Boolean> isUUIDExceptionFuture = VPNUtil.isException(preLoginEvent.getUniqueId().toString());
            CompletableFuture<Boolean> isIPExceptionFuture = VPNUtil.isException(preLoginEvent.getAddress().getHostAddress());

            // The combined future returned here is not used, and the get() calls below do the
            // actual waiting.
            CompletableFuture.allOf(isVPNFuture,isUUIDExceptionFuture,isIPExceptionFuture);

            BlockReason possibleBlockReason = isVPNFuture.get();
            boolean isUUIDException = isUUIDExceptionFuture.get();
            boolean isIPException = isIPExceptionFuture.get();

            // An exception on either the UUID or the address overrides any block reason.
            if(isUUIDException || isIPException)
                return;

            // Only VPN_USE and GEO_BLOCK disallow the login, and any other reason lets the player
            // through.
            if(possibleBlockReason == BlockReason.VPN_USE) {
                preLoginEvent.disallow(AsyncPlayerPreLoginEvent.Result.KICK_OTHER,ChatColor.translateAlternateColorCodes('&',VPNSpigotPlugin.getInstance().getConfig().getString("text.no-vpn")));
            }

            if(possibleBlockReason == BlockReason.GEO_BLOCK) {
                preLoginEvent.disallow(AsyncPlayerPreLoginEvent.Result.KICK_OTHER,ChatColor.translateAlternateColorCodes('&',VPNSpigotPlugin.getInstance().getConfig().getString("text.geoblocked")));
            }
            
        } catch (InterruptedException e) {
            // If a lookup fails, the event is never disallowed, so the player is allowed to join.
            e.printStackTrace();
        } catch (ExecutionException e) {
            e.printStackTrace();
        }
    }

}
