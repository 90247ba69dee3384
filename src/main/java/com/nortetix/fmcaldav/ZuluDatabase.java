/*
 * Connects a FileMaker calendar database to the mirror framework, with one table per calendar.
 * Creating a node first records the table name. establishConnection then opens the shared read
 * connection on first use and looks up that calendar's row in ZuluCalendarList to learn how many
 * days before and after today to show. Those two counts go into the FileMakerZuluNode, which is
 * connected before it is returned. Because tableName, daysInPast and daysInFuture are instance
 * fields, each node creation overwrites them for the next one.
 */
package com.nortetix.fmcaldav;

import com.nortetix.core.AppSettings;
import com.nortetix.mirror.config.server.FileMakerServerInfo;
import com.nortetix.mirror.config.server.UserInfo;
import com.nortetix.mirror.config.server.http.FileMakerDatabase;
import com.nortetix.mirror.model.MirrorConfig;
import com.nortetix.mirror.model.SqlProperties;
import com.nortetix.mirror.model.TableConfig;
import com.nortetix.sync.Node;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A class representing a FileMaker based CalDAV database.
 */
public class ZuluDatabase extends FileMakerDatabase {

    private static final Logger log = Logger.getLogger(ZuluDatabase.class.getName());

    private final FileMakerServerInfo serverInfo;

    /**
     * Held in a field but closed at the end of every establishConnection call.
     */
    private PreparedStatement callServer;
    // Time taken by the initial connection to the server
    private long timeOffset;
    /**
     * Boolean.valueOf gives true only for "true" in any letter case, so a missing setting means
     * false.
     */
    private boolean useJdbcIfAvailable = Boolean.valueOf(AppSettings.getSharedInstance().getProperty("useJdbcIfAvailable"));
    /**
     * Both stay 0 until a matching ZuluCalendarList row is read, and keep their earlier values if
     * a later lookup finds no row.
     */
    private int daysInPast;
    private int daysInFuture;
    private String tableName;

    @Nullable
    private Connection jdbcConnection;
    private String identifierQuoteString = "\"";

    public ZuluDatabase(SqlProperties properties) {
        // The server info is given this database as its back-reference.
        serverInfo = new FileMakerServerInfo(properties, this);
    }

    @Nullable
    public Connection getJdbcConnection() { return jdbcConnection; }

    @Override
    public FileMakerServerInfo getServerInfo() {
        return serverInfo;
    }

    protected Node<Object[]> _createConnectedNode(@NotNull MirrorConfig mainConfig, @NotNull TableConfig tableConfig, UserInfo userInfo) throws IOException, SQLException {
        if (mainConfig == null) {
            throw new IllegalArgumentException(String.format("Argument for @NotNull parameter '%s' of %s.%s must not be null", "mainConfig", "com/nortetix/fmcaldav/ZuluDatabase", "_createConnectedNode"));
        }
        if (tableConfig == null) {
            throw new IllegalArgumentException(String.format("Argument for @NotNull parameter '%s' of %s.%s must not be null", "tableConfig", "com/nortetix/fmcaldav/ZuluDatabase", "_createConnectedNode"));
        }
        // Must be set before establishConnection, whose query binds it as the display name.
        tableName = tableConfig.getTableName();
        establishConnection(mainConfig, mainConfig.isHub(tableConfig));

        FileMakerZuluNode result;
        result = new FileMakerZuluNode(this, mainConfig, tableConfig, daysInPast, daysInFuture);
        result.connect();
        return result;
    }

    @Override
    protected void establishConnection(MirrorConfig mainConfig, boolean hub) throws SQLException {
        // Only the first call opens the connection and records how long it took; later calls reuse
        // it but still rerun the calendar lookup.
        if (getReadConnection() == null) {
            long establishConnectionStart = System.currentTimeMillis();
            super.establishConnection(mainConfig, hub);
            long establishConnectionEnd = System.currentTimeMillis();
            timeOffset = establishConnectionEnd - establishConnectionStart;
        }

        ResultSet rs = null;
        try {
            // LIKE makes % and _ in a table name act as wildcards; if several rows match, only the
            // first row's counts are used.
            callServer = getReadConnection().prepareStatement(
                    "SELECT \"zulu_uuid\",\"zulu_showDaysInPast\",\"zulu_showDaysInFuture\" FROM ZuluCalendarList WHERE zulu_displayName LIKE ?");
            callServer.setString(1, tableName);
            rs = callServer.executeQuery();
            if (rs.next()) {
                daysInPast = rs.getInt("zulu_showDaysInPast");
                daysInFuture = rs.getInt("zulu_showDaysInFuture");
            }

        }
        catch (SQLException e) {
            log.log(Level.WARNING, "establish connection failed with error", e);
            // Logged and then rethrown, so node creation fails with the original error.
            throw e;
        }
        finally {
            if (callServer != null) {
                callServer.close();
            }
            if (rs != null) {
                rs.close();
            }
        }

    }

    public boolean isTimeZoneAware() {
        return false;
    }

    /**
     * Defaults to a double quote, the same quoting the ZuluCalendarList query uses.
     */
    public String getIdentifierQuoteString() {
        return identifierQuoteString;
    }

    public void setIdentifierQuoteString(String identifierQuoteString) {
        this.identifierQuoteString = identifierQuoteString;
    }

    @Nullable
    Long getCachedRecordCount(String tableName) {
        // No counts are cached, so every table gets null.
        return null;
    }
}
