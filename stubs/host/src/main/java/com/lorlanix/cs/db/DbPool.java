// Stand-in for the host server's database pool: connections to an embedded, in-memory Derby
// database that holds the tables and columns that the program's SQL uses (the mailbox list, mail
// items and their revisions, live and in the dumpster, and the volume table of schema lorlanix),
// with MySQL's SUBSTRING_INDEX as a Java function.
package com.lorlanix.cs.db;

import com.lorlanix.common.service.ServiceException;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public final class DbPool {

    static final String URL = "jdbc:derby:memory:lorlanix;create=true";

    private static final String[] SCHEMA = {
        "CREATE TABLE mailbox (id INT NOT NULL PRIMARY KEY, account_id VARCHAR(127) NOT NULL UNIQUE)",
        "CREATE TABLE mail_item (mailbox_id INT NOT NULL, id INT NOT NULL, type SMALLINT NOT NULL, folder_id INT,"
            + " date_ BIGINT, size_ BIGINT, locator VARCHAR(1024), mod_content INT, blob_digest VARCHAR(44),"
            + " PRIMARY KEY (mailbox_id, id))",
        "CREATE TABLE mail_item_dumpster (mailbox_id INT NOT NULL, id INT NOT NULL, type SMALLINT NOT NULL, folder_id INT,"
            + " date_ BIGINT, size_ BIGINT, locator VARCHAR(1024), mod_content INT, blob_digest VARCHAR(44),"
            + " PRIMARY KEY (mailbox_id, id))",
        "CREATE TABLE revision (mailbox_id INT NOT NULL, item_id INT NOT NULL, version INT NOT NULL, date_ BIGINT,"
            + " size_ BIGINT, locator VARCHAR(1024), mod_content INT, blob_digest VARCHAR(44),"
            + " PRIMARY KEY (mailbox_id, item_id, version))",
        "CREATE TABLE revision_dumpster (mailbox_id INT NOT NULL, item_id INT NOT NULL, version INT NOT NULL, date_ BIGINT,"
            + " size_ BIGINT, locator VARCHAR(1024), mod_content INT, blob_digest VARCHAR(44),"
            + " PRIMARY KEY (mailbox_id, item_id, version))",
        "CREATE SCHEMA lorlanix",
        "CREATE TABLE lorlanix.volume (id VARCHAR(6) NOT NULL PRIMARY KEY, type SMALLINT NOT NULL, name VARCHAR(255) NOT NULL,"
            + " path VARCHAR(1024))",
        // the ActiveSync devices of each mailbox, as the program's zimbrasync.Device keeps them
        "CREATE TABLE mobile_devices (mailbox_id INT NOT NULL, device_id VARCHAR(64) NOT NULL,"
            + " device_type VARCHAR(64) NOT NULL, user_agent VARCHAR(255), protocol_version VARCHAR(64),"
            + " provisionable SMALLINT NOT NULL DEFAULT 0, status SMALLINT NOT NULL DEFAULT 0,"
            + " recovery_password VARCHAR(64), first_req_received INT NOT NULL, last_policy_update INT NOT NULL DEFAULT 0,"
            + " remote_wipe_req INT NOT NULL DEFAULT 0, remote_wipe_ack INT NOT NULL DEFAULT 0, last_used_date DATE,"
            + " removed SMALLINT NOT NULL DEFAULT 0, model VARCHAR(64), imei VARCHAR(64), friendly_name VARCHAR(512),"
            + " os VARCHAR(64), os_language VARCHAR(64), phone_number VARCHAR(64), mobile_operator VARCHAR(512),"
            + " last_updated_by VARCHAR(64), update_time TIMESTAMP, PRIMARY KEY (mailbox_id, device_id))",
        "CREATE FUNCTION substring_index(s VARCHAR(1024), delim VARCHAR(32), n INT) RETURNS VARCHAR(1024)"
            + " PARAMETER STYLE JAVA NO SQL LANGUAGE JAVA EXTERNAL NAME 'com.lorlanix.cs.db.DbPool.substringIndex'",
    };

    private static boolean created;

    private DbPool() {
    }

    /** A connection in a transaction of its own; the caller commits and closes it. */
    public static synchronized DbConnection getConnection() throws ServiceException {
        try {
            Connection conn = DriverManager.getConnection(URL);
            if (!created) {
                try (Statement stmt = conn.createStatement()) {
                    for (String ddl : SCHEMA) {
                        stmt.execute(ddl);
                    }
                }
                created = true;
            }
            conn.setAutoCommit(false);
            return new DbConnection(conn);
        } catch (SQLException e) {
            throw ServiceException.FAILURE("getting database connection", e);
        }
    }

    /** MySQL's SUBSTRING_INDEX for a positive count: s up to the n-th delimiter, or all of s. */
    public static String substringIndex(String s, String delim, int n) {
        if (s == null) {
            return null;
        }
        int at = -1;
        for (int i = 0; i < n; i++) {
            at = s.indexOf(delim, at + 1);
            if (at < 0) {
                return s;
            }
        }
        // For n of zero or less the loop never runs, so at stays -1 and substring(0, -1) throws
        // StringIndexOutOfBoundsException. MySQL's SUBSTRING_INDEX instead gives an empty string
        // for a count of zero and counts delimiters from the right for a negative count.
        return s.substring(0, at);
    }

    public static void closeStatement(Statement stmt) {
        if (stmt != null) {
            try {
                stmt.close();
            } catch (SQLException e) {
                // nothing more to do
            }
        }
    }

    public static void closeResults(ResultSet rs) {
        if (rs != null) {
            try {
                rs.close();
            } catch (SQLException e) {
                // nothing more to do
            }
        }
    }

    /** Rolls back what was not committed, and closes. */
    public static void quietClose(DbConnection conn) {
        if (conn != null) {
            conn.closeQuietly();
        }
    }

    public static class DbConnection {
        private final Connection conn;

        DbConnection(Connection conn) {
            this.conn = conn;
        }

        public PreparedStatement prepareStatement(String sql) throws ServiceException {
            try {
                return conn.prepareStatement(sql);
            } catch (SQLException e) {
                throw ServiceException.FAILURE("preparing " + sql, e);
            }
        }

        public void commit() throws ServiceException {
            try {
                conn.commit();
            } catch (SQLException e) {
                throw ServiceException.FAILURE("committing", e);
            }
        }

        public void rollback() throws ServiceException {
            try {
                conn.rollback();
            } catch (SQLException e) {
                throw ServiceException.FAILURE("rolling back", e);
            }
        }

        public void close() throws ServiceException {
            try {
                conn.close();
            } catch (SQLException e) {
                throw ServiceException.FAILURE("closing", e);
            }
        }

        void closeQuietly() {
            try {
                if (!conn.isClosed()) {
                    conn.rollback();
                    conn.close();
                }
            } catch (SQLException e) {
                // nothing more to do
            }
        }
    }
}
