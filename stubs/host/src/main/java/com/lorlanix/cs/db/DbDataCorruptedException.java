// Stand-in for the desktop product's migration failure: the dataset can't be read.
package com.lorlanix.cs.db;

public class DbDataCorruptedException extends Exception {

    private static final long serialVersionUID = 1L;

    public DbDataCorruptedException(String message, Throwable cause) {
        super(message, cause);
    }
}
