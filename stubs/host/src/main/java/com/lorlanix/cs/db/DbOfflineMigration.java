// Stand-in for the desktop product's offline dataset migration, which the installer scripts run.
// The dataset is the Derby database db/data of the install folder whose conf/localconfig.xml the
// system property lorlanix.config names; its table config holds the row ('db.version', n).
package com.lorlanix.cs.db;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class DbOfflineMigration {

    /** The oldest dataset version that migrates. */
    static final int OLDEST_VERSION = 1;
    /** The version that this build migrates to. */
    static final int CURRENT_VERSION = 2;

    /** Checks that the dataset can be migrated, and changes nothing. */
    public void testRun() throws Exception {
        migrate(false);
    }

    /** Checks the dataset and brings it to the current version. */
    public void run() throws Exception {
        migrate(true);
    }

    private void migrate(boolean update) throws Exception {
        File data = new File(new File(System.getProperty("lorlanix.config")).getAbsoluteFile()
                .getParentFile().getParentFile(), "db" + File.separator + "data");
        if (!data.isDirectory()) {
            throw new DbNotFoundException("no dataset at " + data, null);
        }
        String url = "jdbc:derby:" + data.getPath();
        Connection conn;
        try {
            // A new driver boots Derby again when a tool such as ij has shut it down.
            Class.forName("org.apache.derby.jdbc.EmbeddedDriver").getDeclaredConstructor().newInstance();
            conn = DriverManager.getConnection(url);
        } catch (SQLException e) {
            if (isLocked(e)) {
                throw new DbExclusiveAccessException("dataset " + data + " is in use", e);
            }
            throw new DbDataCorruptedException("cannot open dataset " + data, e);
        }
        try {
            int version = version(conn, data);
            if (version < OLDEST_VERSION) {
                throw new DbUnsupportedVersionException("dataset version " + version + " is too old", null);
            }
            if (version > CURRENT_VERSION) {
                throw new DbUpdateException("dataset version " + version + " is newer than " + CURRENT_VERSION, null);
            }
            if (update && version < CURRENT_VERSION) {
                try (PreparedStatement stmt = conn.prepareStatement("UPDATE config SET value = ? WHERE name = ?")) {
                    stmt.setString(1, Integer.toString(CURRENT_VERSION));
                    stmt.setString(2, "db.version");
                    stmt.executeUpdate();
                } catch (SQLException e) {
                    throw new DbUpdateException("cannot update dataset " + data, e);
                }
            }
        } finally {
            conn.close();
            try {
                DriverManager.getConnection(url + ";shutdown=true");
            } catch (SQLException e) {
                // Derby always answers a shutdown with an exception.
            }
        }
    }

    private static int version(Connection conn, File data) throws DbDataCorruptedException {
        try (PreparedStatement stmt = conn.prepareStatement("SELECT value FROM config WHERE name = ?")) {
            stmt.setString(1, "db.version");
            try (ResultSet rs = stmt.executeQuery()) {
                if (!rs.next()) {
                    throw new DbDataCorruptedException("dataset " + data + " has no version", null);
                }
                return Integer.parseInt(rs.getString(1).trim());
            }
        } catch (SQLException | NumberFormatException e) {
            throw new DbDataCorruptedException("cannot read the version of dataset " + data, e);
        }
    }

    /** Derby reports a dataset that another process holds as XSDB6, in the chain of next exceptions or causes. */
    private static boolean isLocked(SQLException e) {
        for (SQLException next = e; next != null; next = next.getNextException()) {
            for (Throwable t = next; t != null; t = t.getCause()) {
                if (t instanceof SQLException && "XSDB6".equals(((SQLException) t).getSQLState())) {
                    return true;
                }
            }
        }
        return false;
    }
}
