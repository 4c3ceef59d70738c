package com.lorlanix.cs.hsm.util;

import com.lorlanix.common.util.LogFactory;

/**
 * The log of storage management.
 */
public final class Log {

    public static final com.lorlanix.common.util.Log hsm = LogFactory.getLog("lorlanix.hsm");

    private Log() {
    }
}
