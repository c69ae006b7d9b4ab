/*
 * Bukkit plugin entry point that, on enable, merges default config values into config.yml and
 * opens a JDBC connection to either a SQLite file or MySQL, based on the "database" setting. It
 * then registers the vpn command, starts bStats metrics, passes the connection, API settings,
 * cache durations and an optional country list to VPNDatabaseManager, and runs its setup. Failure
 * to connect or to run setup disables the plugin and returns before any later step. The static
 * instance is set first so other classes can reach the plugin through getInstance.
 */
package cc.ralsazo.vpn.spigot;

import cc.ralsazo.vpn.common.VPNDatabaseManager;
import cc.ralsazo.vpn.spigot.commands.VPNCommand;
import cc.ralsazo.vpn.spigot.listener.AsyncPreLoginListener;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.bstats.bukkit.Metrics;
import org.bukkit.plugin.java.JavaPlugin;

public class VPNSpigotPlugin extends JavaPlugin {

    /**
     * Assigned at the start of onEnable and null before that.
     */
    private static VPNSpigotPlugin vpnPlugin;

    public static VPNSpigotPlugin getInstance() {
        return vpnPlugin;
    }

    @Override
    public void onEnable() {
        vpnPlugin = this;

        saveDefaultConfig();

        //Add default config values.
        getConfig().addDefault("mysql.hostname", "localhost");
        getConfig().addDefault("mysql.port", 3306);
        getConfig().addDefault("mysql.database", "vpn-system");

        //Messages
        getConfig().addDefault("text.no-permission", "&7You &6don't &7have permission to execute this command!");
        getConfig().addDefault("text.add-exception", "&7You added &6%ID% &7to the vpn exception list.");
        getConfig().addDefault("text.remove-exception", "&7You removed &6%ID% &7from the vpn exception list.");

        getConfig().addDefault("use-geoblocking", false);
        List<String> blockingList = new ArrayList<>();
        blockingList.add("China");
        blockingList.add("Vietnam");
        blockingList.add("Laos");
        getConfig().addDefault("blocked-countries", blockingList);

        // Minutes, later converted with Duration.ofMinutes, so the default 720 becomes a 12-hour
        // duration.
        getConfig().addDefault("caching.vpn", 720);
        getConfig().addDefault("caching.geo", 720);

        getConfig().addDefault("api.proxycheck-url", "https://proxycheck.io/v2/");


        // With copyDefaults on, keys missing from the file take their addDefault values and
        // saveConfig writes them out, while values the user already set are kept.
        getConfig().options().copyDefaults(true);
        saveConfig();

        Connection connection;
        try {

            // Any value other than "sqlite", in any letter case, selects MySQL.
            if(getConfig().getString("database").equalsIgnoreCase("sqlite")) {
                connection = DriverManager.getConnection("jdbc:sqlite:" + new File(getDataFolder(), "database.db").getAbsolutePath());
            } else {
                String jdbcUrl = getConfig().getString("mysql.jdbcUrl");
                if(jdbcUrl == null) {
                    jdbcUrl = "jdbc:mysql://" + getConfig().getString("mysql.hostname") + ":" + getConfig().getInt("mysql.port") + "/" + getConfig().getString("mysql.database") + "?autoReconnect=true";
                }

                // The username and password keys are used even when a custom jdbcUrl is given.
                connection = DriverManager.getConnection(jdbcUrl, getConfig().getString("mysql.username"), getConfig().getString("mysql.password"));
            }

        } catch (SQLException e) {
            getLogger().info("Could not establish a connection to the database specified in the config.yml.");
            getServer().getPluginManager().disablePlugin(this);
            return;
        }

        getCommand("vpn").setExecutor(new VPNCommand());
        getCommand("vpn").setTabCompleter(new VPNCommand());

        new Metrics(this, 21881);

        VPNDatabaseManager.setLogger(getLogger());
        VPNDatabaseManager.setConnection(connection);
        VPNDatabaseManager.setApiKey(getConfig().getString("api.proxycheck-key"));
        VPNDatabaseManager.setApiUrl(getConfig().getString("api.proxycheck-url"));
        VPNDatabaseManager.setVpnCacheDuration(Duration.ofMinutes(getConfig().getInt("caching.vpn")));
        VPNDatabaseManager.setGeoCacheDuration(Duration.ofMinutes(getConfig().getInt("caching.geo")));
        // When geoblocking is off, the country list is never passed to the manager.
        if(getConfig().getBoolean("use-geoblocking")) {
            VPNDatabaseManager.setGeoBlockingList(getConfig().getStringList("blocked-countries"));
        }

        try {
            VPNDatabaseManager.setup();
        } catch (SQLException e) {
            getLogger().info("Could not create required tables for Watchdog VPN System.");
            getLogger().info(e.getMessage());
            getServer().getPluginManager().disablePlugin(this);
            return;
        }

        // Reached only after setup succeeds, so no login listener exists if either earlier step
        // failed.
        getServer().getPluginManager().registerEvents(new AsyncPreLoginListener(), this);
    }

    @Override
    public void onDisable() {
        // Bukkit also calls this when disablePlugin runs from the failure paths in onEnable, which
        // can happen before a connection was handed over.
        VPNDatabaseManager.close();
    }

}
