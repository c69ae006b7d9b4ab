package cc.ralsazo.vpn.spigot;

import cc.ralsazo.vpn.common.VPNDatabaseManager;
import cc.ralsazo.vpn.common.util.VPNUtil;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class VPNSpigotPluginTest extends PluginTestBase {

    @Test
    void startWritesEveryDefaultAndTheTables() throws Exception {
        assertTrue(enable("database: sqlite\n").isEnabled());

        String config = Files.readString(dataFile("config.yml").toPath());
        // The written file held only the database line, so the other lines must come from the
        // defaults saved on start.
        for (String line : List.of("hostname: localhost", "vpn: 720", "proxycheck-url: https://proxycheck.io/v2/",
                "no-vpn:", "geoblocked:", "add-exception:", "- Laos", "use-geoblocking: false")) {
            assertTrue(config.contains(line), line);
        }
        assertTrue(dataFile("database.db").exists());
        assertEquals(3, count("SELECT COUNT(*) FROM sqlite_master WHERE type='table' AND name IN "
                + "('watchdog_ip_list', 'watchdog_exception_list', 'watchdog_geo_list')"));
    }

    @Test
    void startWithUnreachableDatabaseDisablesThePlugin() throws Exception {
        // Binding port 0 and then closing the socket leaves a free port with nothing listening, so
        // the MySQL connection fails.
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        enable("database: mysql\nmysql:\n  hostname: 127.0.0.1\n  port: " + port + "\n");

        assertFalse(plugin.isEnabled());
        assertEquals("Unknown command", command(true, "vpn exception x"));
    }

    @Test
    void exceptionCommandAddsThenRemovesTheId() throws Exception {
        enable("database: sqlite\n");

        assertEquals("You added 203.0.113.7 to the vpn exception list.", command(true, "vpn exception 203.0.113.7"));
        assertTrue(VPNUtil.isException("203.0.113.7").get());
        // Placed between the add and the remove, this shows that the add left no statement open on
        // database.db.
        writeFromAnotherProgram();
        assertEquals("You removed 203.0.113.7 from the vpn exception list.", command(true, "vpn exception 203.0.113.7"));
        assertFalse(VPNUtil.isException("203.0.113.7").get());
    }

    @Test
    void exceptionCommandChecksPermissionBeforeArguments() throws Exception {
        enable("database: sqlite\n");

        // Without permission, even a bare vpn gets the permission message instead of the usage.
        assertEquals("You don't have permission to execute this command!", command(false, "vpn"));
        assertEquals("You don't have permission to execute this command!", command(false, "vpn exception 203.0.113.7"));
        assertEquals(0, count("SELECT COUNT(*) FROM watchdog_exception_list"));
        // A wrong subcommand, an extra argument or another subcommand name all give the same usage
        // line.
        assertEquals("/vpn exception <uuid|ip>", command(true, "vpn foo"));
        assertEquals("/vpn exception <uuid|ip>", command(true, "vpn exception 203.0.113.7 extra"));
        assertEquals("/vpn exception <uuid|ip>", command(true, "vpn list 203.0.113.7"));
    }

    @Test
    void tabCompletionSuggestsSubcommandThenSampleIds() throws Exception {
        enable("database: sqlite\n");
        Sender sender = new Sender(true);

        assertEquals(List.of("exception"), server.tabComplete(sender, "vpn "));
        // The second word is offered an address and a UUID in that order; a third word gets
        // nothing.
        assertEquals(List.of("127.0.0.1", "123e4567-e89b-42d3-a456-426614174000"), server.tabComplete(sender, "vpn exception "));
        assertEquals(List.of(), server.tabComplete(sender, "vpn exception 127.0.0.1 "));
    }

    @Test
    void stopClosesTheDatabaseConnection() throws Exception {
        enable("database: sqlite\n");

        server.stop();

        assertFalse(plugin.isEnabled());
        assertTrue(VPNDatabaseManager.getConnection().isClosed());
    }
}
