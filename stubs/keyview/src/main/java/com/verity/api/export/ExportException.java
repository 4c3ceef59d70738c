// Stand-in for the KeyView export SDK's error.
package com.verity.api.export;

public class ExportException extends Exception {

    private static final long serialVersionUID = 1L;

    public ExportException(String message, Throwable cause) {
        super(message, cause);
    }
}
