/*
 * Holds build identification strings as constants, visible only within this package.
 */
package com.lorlanix.cs.util;

class BuildInfoGenerated {
    /**
     * Compile-time constants get inlined into callers, so changing them needs those callers
     * recompiled.
     */
    public static final String VERSION = "4.5.4_GA_763.RHEL4";
    public static final String RELEASE = "20070418174045";
    public static final String DATE = "20070418-1741";
    public static final String HOST = "packager.example";
}
