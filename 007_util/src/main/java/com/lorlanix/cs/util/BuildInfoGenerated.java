package com.lorlanix.cs.util;

/**
 * Build info generated from the build system.
 */
/* package */ class BuildInfoGenerated {

    /**
     * Constant strings are inlined where used; recompile readers after changing any.
     */
    public static final String VERSION = "4.5.4_GA_763.RHEL4";

    public static final String RELEASE = "20070418174045";

    public static final String DATE = "20070418-1745";

    public static final String HOST = "buildhost.example";
}
