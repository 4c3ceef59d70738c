// Stand-in for the desktop product's migration failure: the dataset can't be brought to this version.
package com.lorlanix.cs.db;

public class DbUpdateException extends Exception {

    private static final long serialVersionUID = 1L;

    public DbUpdateException(String message, Throwable cause) {
        super(message, cause);
    }
}
