// Stand-in for the host server's logger factory.
package com.lorlanix.common.util;

import org.apache.logging.log4j.LogManager;

public final class LogFactory {

    private LogFactory() {
    }

    public static Log getLog(Class<?> clazz) {
        return new Log(LogManager.getLogger(clazz));
    }

    public static Log getLog(String name) {
        return new Log(LogManager.getLogger(name));
    }
}
