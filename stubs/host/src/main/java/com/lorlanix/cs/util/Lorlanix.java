// Stand-in for the host server's life cycle: shutdown stops the server process.
package com.lorlanix.cs.util;

import com.lorlanix.common.util.LorlanixLog;

public final class Lorlanix {

    private Lorlanix() {
    }

    /** Stops the server process at once, after logging why. */
    public static void halt(String message, Throwable cause) {
        LorlanixLog.system.error(message, cause);
        Runtime.getRuntime().halt(1);
    }

    public static void shutdown() {
        LorlanixLog.system.info("server shutting down");
        System.exit(0);
    }
}
