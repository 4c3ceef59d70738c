// Stand-in for the host server's life cycle: shutdown stops the server process.
package com.lorlanix.cs.util;

import com.lorlanix.common.util.LorlanixLog;

public final class Lorlanix {

    private Lorlanix() {
    }

    public static void shutdown() {
        LorlanixLog.system.info("server shutting down");
        System.exit(0);
    }
}
