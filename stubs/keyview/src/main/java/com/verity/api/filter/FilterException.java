// Stand-in for the KeyView filter SDK's error.
package com.verity.api.filter;

public class FilterException extends Exception {

    private static final long serialVersionUID = 1L;

    public FilterException(String message, Throwable cause) {
        super(message, cause);
    }
}
