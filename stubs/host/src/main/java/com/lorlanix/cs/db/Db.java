// Stand-in for the host server's database dialect helpers.
package com.lorlanix.cs.db;

import java.sql.SQLException;

public final class Db {

    public enum Error {
        NO_SUCH_TABLE("42X05"), DUPLICATE_ROW("23505");

        private final String sqlState;

        Error(String sqlState) {
            this.sqlState = sqlState;
        }
    }

    private Db() {
    }

    public static boolean errorMatches(SQLException e, Error error) {
        return error.sqlState.equals(e.getSQLState());
    }

    /** How many values an IN clause takes at once. */
    public static int getINClauseBatchSize() {
        return 100;
    }
}
