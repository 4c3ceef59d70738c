/*
 * Checks that a path names an existing, readable directory. When a check fails, it stores the
 * reason in message so that getMessage can report it afterwards.
 */
package com.lorlanix.restore.ngbackup.validation;

import java.io.File;

public class DirectoryRule implements Rule{

    private String message;

    @Override
    public boolean execute(String inputValue) {
        File file = new File(inputValue);
        boolean exists = file.exists();
        // The checks run in order, so a missing path reports the existence message rather than the
        // directory message.
        if (!exists) {
            message = "Directory not exist.";
            return false;
        }
        if (!file.isDirectory()) {
            message = "Path is not a directory.";
            return false;
        }
        if (!file.canRead()) {
            message = "Insufficient access, should have READ permissions";
            return false;
        }
        return true;
    }

    @Override
    public boolean execute(String[] inputValue) {
        if (inputValue == null || (inputValue != null && inputValue.length == 0)) {
            message = "Empty value not allowed";
            return false;
        }
        // Stops at the first path that fails, leaving that path's reason in message.
        for (String value : inputValue) {
            if (!execute(value)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public String getMessage() {
        return message;
    }
}
