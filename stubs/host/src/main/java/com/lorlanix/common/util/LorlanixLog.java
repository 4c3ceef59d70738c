// Stand-in for the host server's named log categories.
package com.lorlanix.common.util;

public final class LorlanixLog {

    public static final Log system = LogFactory.getLog("lorlanix.system");
    public static final Log convert = LogFactory.getLog("lorlanix.convert");

    private LorlanixLog() {
    }
}
