// Stand-in for the desktop product's migration failure: no dataset to migrate.
package com.lorlanix.cs.db;

public class DbNotFoundException extends Exception {

    private static final long serialVersionUID = 1L;

    public DbNotFoundException(String message, Throwable cause) {
        super(message, cause);
    }
}
