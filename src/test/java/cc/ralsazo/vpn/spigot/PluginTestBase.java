package cc.ralsazo.vpn.spigot;

import cc.ralsazo.vpn.common.VPNDatabaseManager;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import com.sun.net.httpserver.HttpServer;
import org.bukkit.ChatColor;
import org.bukkit.command.CommandSender;
import org.bukkit.plugin.java.JavaPlugin;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.io.TempDir;
import standin.ProxyCheckServer;
import standin.SpigotServer;

/**
 * Enables the plugin from the test class path through the stand-in server's loading code, in a fresh
 * plugins folder whose config.yml holds the given lines.
 */
abstract class PluginTestBase {

    static final UUID PLAYER = UUID.fromString("123e4567-e89b-42d3-a456-426614174000");

    @TempDir
    Path pluginsFolder;
    SpigotServer server;
    JavaPlugin plugin;
    HttpServer proxyCheck;

    JavaPlugin enable(String config) throws Exception {
        Path dataFolder = Files.createDirectories(pluginsFolder.resolve("WatchdogVPNSystem"));
        Files.writeString(dataFolder.resolve("config.yml"), config);
        server = new SpigotServer();
        plugin = server.loadPlugin(getClass().getClassLoader(), pluginsFolder.toFile());
        return plugin;
    }

    /** Starts the ProxyCheck stand-in on a free port and returns the config lines that point the plugin at it. */
    String startProxyCheck(String key) throws Exception {
        proxyCheck = ProxyCheckServer.start(0, Path.of("stubs", "proxycheck.csv"), key);
        return "api:\n  proxycheck-url: http://127.0.0.1:" + proxyCheck.getAddress().getPort() + "/v2/\n";
    }

    @AfterEach
    void stopServers() {
        if (server != null) {
            server.stop();
        }
        if (proxyCheck != null) {
            proxyCheck.stop(0);
        }
    }

    File dataFile(String name) {
        return pluginsFolder.resolve("WatchdogVPNSystem").resolve(name).toFile();
    }

    /** Runs a command line as a sender with or without every permission, and returns the first message it gets. */
    String command(boolean op, String commandLine) throws InterruptedException {
        Sender sender = new Sender(op);
        server.dispatchCommand(sender, commandLine);
        return sender.messages.poll(10, TimeUnit.SECONDS);
    }

    String login(String address) throws Exception {
        return server.login(PLAYER, address);
    }

    long count(String sql) throws SQLException {
        try (Statement statement = VPNDatabaseManager.getConnection().createStatement()) {
            ResultSet result = statement.executeQuery(sql);
            result.next();
            return result.getLong(1);
        }
    }

    /** Writes to database.db as another program would; SQLite refuses it while the plugin leaves a statement open. */
    void writeFromAnotherProgram() throws SQLException {
        try (Connection other = DriverManager.getConnection("jdbc:sqlite:" + dataFile("database.db"))) {
            other.createStatement().execute("CREATE TABLE IF NOT EXISTS another_program (id TEXT)");
        }
    }

    static class Sender implements CommandSender {
        final boolean op;
        final BlockingQueue<String> messages = new LinkedBlockingQueue<>();

        Sender(boolean op) {
            this.op = op;
        }

        @Override
        public boolean hasPermission(String name) {
            return op;
        }

        @Override
        public void sendMessage(String message) {
            messages.add(ChatColor.stripColor(message));
        }
    }
}
