package cc.ralsazo.vpn.spigot;

import cc.ralsazo.vpn.common.VPNDatabaseManager;
import cc.ralsazo.vpn.common.util.VPNUtil;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** stubs/proxycheck.csv: 203.0.113.0/24 is a proxy, 198.51.100.0/24 lies in China, anything else in Germany. */
class LoginCheckTest extends PluginTestBase {

    static final String VPN_KICK = "kicked: You can't join this server with a VPN or proxy!";
    static final String GEO_KICK = "kicked: You can't join this server from your country!";

    @Test
    void loginKicksVpnAndBlockedCountryUnlessExcepted() throws Exception {
        enable("use-geoblocking: true\n" + startProxyCheck(null));

        assertEquals(VPN_KICK, login("203.0.113.7"));
        assertEquals(GEO_KICK, login("198.51.100.4"));
        assertEquals("allowed", login("192.0.2.1"));
        assertEquals("allowed", login("127.0.0.1"));

        // The command toggles: the first call adds the address and lets it in, and the second
        // removes it so the VPN kick returns.
        command(true, "vpn exception 203.0.113.7");
        assertEquals("allowed", login("203.0.113.7"));
        command(true, "vpn exception 203.0.113.7");
        assertEquals(VPN_KICK, login("203.0.113.7"));
        // An exception by the player's UUID lets the address in past the country check as well.
        command(true, "vpn exception " + PLAYER);
        assertEquals("allowed", login("198.51.100.4"));
        // Throws if these logins or commands left a statement open on database.db.
        writeFromAnotherProgram();
    }

    @Test
    void cachedAnswersOutliveProxyCheckUntilTheyExpire() throws Exception {
        enable("use-geoblocking: true\n" + startProxyCheck(null));
        // These logins store both answers, so after the stop the kicks below can only come from
        // the stored rows.
        login("203.0.113.7");
        login("198.51.100.4");
        proxyCheck.stop(0);

        assertEquals(VPN_KICK, login("203.0.113.7"));
        assertEquals(GEO_KICK, login("198.51.100.4"));

        VPNDatabaseManager.getConnection().createStatement().execute("UPDATE watchdog_ip_list SET cachedOn = 0 WHERE address = '203.0.113.7'");
        VPNDatabaseManager.getConnection().createStatement().execute("UPDATE watchdog_geo_list SET cachedOn = 0");
        // ProxyCheck is asked again and can't be reached, so both are let in and the old entries are gone.
        assertEquals("allowed", login("203.0.113.7"));
        assertEquals("allowed", login("198.51.100.4"));
        assertEquals(0, count("SELECT COUNT(*) FROM watchdog_ip_list WHERE address = '203.0.113.7'"));
        assertEquals(0, count("SELECT COUNT(*) FROM watchdog_geo_list"));
    }

    @Test
    void isVPNAsksProxyCheckOnceThenTheCache() throws Exception {
        enable(startProxyCheck(null));

        assertTrue(VPNUtil.isVPN("203.0.113.7").get());
        assertFalse(VPNUtil.isVPN("192.0.2.1").get());
        // The proxy address is stored with allowed set, so that column holds true for a VPN
        // answer.
        assertEquals(1, count("SELECT COUNT(*) FROM watchdog_ip_list WHERE address = '203.0.113.7' AND allowed"));
        proxyCheck.stop(0);
        assertTrue(VPNUtil.isVPN("203.0.113.7").get());
    }

    @Test
    void newAnswerReplacesTheStillValidCacheEntry() throws Exception {
        enable(startProxyCheck(null));

        // isVPN caches the vpn answer alone, so the login asks again for the country.
        assertFalse(VPNUtil.isVPN("192.0.2.1").get());
        assertEquals("allowed", login("192.0.2.1"));
        // One ip row after both calls shows that the login reused the entry stored by isVPN.
        assertEquals(1, count("SELECT COUNT(*) FROM watchdog_ip_list"));
        // An expired vpn entry is asked again while the geo entry is still valid.
        VPNDatabaseManager.getConnection().createStatement().execute("UPDATE watchdog_ip_list SET cachedOn = 0");
        assertEquals("allowed", login("192.0.2.1"));
        // The re-asked answer carries a country too, and a single geo row shows that it replaced
        // the still valid entry.
        assertEquals(1, count("SELECT COUNT(*) FROM watchdog_geo_list"));
    }

    @Test
    void deniedAnswerLetsThePlayerIn() throws Exception {
        enable("use-geoblocking: true\n" + startProxyCheck("another-key"));

        assertEquals("allowed", login("203.0.113.7"));
        assertEquals(0, count("SELECT COUNT(*) FROM watchdog_ip_list"));
    }
}
