/*
 * Holds process-wide static settings, such as the JDBC connection, logger, API key and URL,
 * blocked country names and cache lifetimes, and creates the cache tables. The static connection
 * must be set before setup() or close() is called. The constructor only stores the given
 * credentials.
 */
package cc.ralsazo.vpn.common;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import lombok.Getter;
import lombok.NonNull;
import lombok.Setter;

@Getter
public class VPNDatabaseManager {

    @Getter
    @Setter
    private static Connection connection;

    @Getter
    @Setter
    private static Logger logger;

    @Getter
    @Setter
    private static String apiKey;

    @Getter
    @Setter
    private static String apiUrl;

    @Getter
    @Setter
    private static List<String> geoBlockingList = new ArrayList<>();
    /**
     * Rows in watchdog_ip_list whose cachedOn (epoch milliseconds) is older than now minus this
     * duration count as expired. The default is seven days.
     */
    @Getter
    @Setter
    private static Duration vpnCacheDuration = Duration.ofDays(7);

    @Getter
    @Setter
    private static Duration geoCacheDuration = Duration.ofDays(7);


    private final String jdbcUrl;
    private final String username;
    private final String password;

    public VPNDatabaseManager(@NonNull String jdbcUrl, @NonNull String username, @NonNull String password) {
        this.jdbcUrl = jdbcUrl;
        this.username = username;
        this.password = password;
    }

    public static void setup() throws SQLException {
        try (final Statement statement = VPNDatabaseManager.getConnection().createStatement()) {

            statement.execute("CREATE TABLE IF NOT EXISTS `watchdog_ip_list` (address TEXT, allowed BOOLEAN)");
            statement.execute("CREATE TABLE IF NOT EXISTS `watchdog_exception_list` (id TEXT)");
            statement.execute("CREATE TABLE IF NOT EXISTS `watchdog_geo_list` (address TEXT, allowed BOOLEAN, cachedOn BIGINT)");
            // Speeds up the address=? lookups run against the IP cache.
            statement.execute("CREATE INDEX IF NOT EXISTS `addressIndex` ON `watchdog_ip_list` (address)");

            // This step runs after the CREATE statements, so the table always exists and only a
            // duplicate column can fail.
            try {
                statement.execute("ALTER TABLE watchdog_ip_list ADD COLUMN cachedOn BIGINT");
            } catch (SQLException ignored) {} // it only gets expected to throw an exception, when the column already exists. by catching it we do nothing if it already exists
        }

    }

    public static void close() {
        try {
            connection.close();
        } catch (SQLException e) {
            // Rethrown unchecked, so callers need not declare SQLException.
            throw new RuntimeException(e);
        }
    }
}
