package cc.ralsazo.vpn.spigot;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Needs the local MariaDB: 127.0.0.1:3306, user root with an empty password, database test. */
class MySqlTest extends PluginTestBase {

    static final String MYSQL = "database: mysql\nmysql:\n  hostname: 127.0.0.1\n  port: 3306\n  database: test\n"
            + "  username: root\n  password: ''\n";

    @AfterEach
    void dropTables() throws Exception {
        try (Connection connection = DriverManager.getConnection("jdbc:mysql://127.0.0.1:3306/test", "root", "");
             Statement statement = connection.createStatement()) {
            // One statement drops all three tables, and IF EXISTS keeps it from failing when a
            // table is absent.
            statement.execute("DROP TABLE IF EXISTS watchdog_ip_list, watchdog_exception_list, watchdog_geo_list");
        }
    }

    @Test
    void listsAreKeptInMySql() throws Exception {
        dropTables();
        assertTrue(enable(MYSQL + startProxyCheck(null)).isEnabled());
        assertEquals(3, count("SELECT COUNT(*) FROM information_schema.tables WHERE table_schema = 'test' AND table_name IN "
                + "('watchdog_ip_list', 'watchdog_exception_list', 'watchdog_geo_list')"));

        command(true, "vpn exception 203.0.113.7");
        assertEquals(1, count("SELECT COUNT(*) FROM watchdog_exception_list WHERE id = '203.0.113.7'"));
        command(true, "vpn exception 203.0.113.7");
        assertEquals(0, count("SELECT COUNT(*) FROM watchdog_exception_list"));

        assertEquals(LoginCheckTest.VPN_KICK, login("203.0.113.7"));
        // A cachedOn above 0 shows that the row was stored with a time.
        assertEquals(1, count("SELECT COUNT(*) FROM watchdog_ip_list WHERE address = '203.0.113.7' AND allowed AND cachedOn > 0"));
        proxyCheck.stop(0);
        assertEquals(LoginCheckTest.VPN_KICK, login("203.0.113.7"));
    }
}
