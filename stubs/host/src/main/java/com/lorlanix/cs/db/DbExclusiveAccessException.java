// Stand-in for the desktop product's migration failure: another process holds the dataset.
package com.lorlanix.cs.db;

public class DbExclusiveAccessException extends Exception {

    private static final long serialVersionUID = 1L;

    public DbExclusiveAccessException(String message, Throwable cause) {
        super(message, cause);
    }
}
