/*
 * Keeps build metadata as string constants in a package-private class, readable directly only from
 * this package.
 */
package com.lorlanix.cs.util;

class BuildInfoGenerated {
    public static final String MAJORVERSION = "7";
    public static final String MINORVERSION = "2";
    public static final String MICROVERSION = "0";
    public static final String RELCLASS = "GA";
    public static final String RELNUM = "0";
    public static final String BUILDNUM = "2669";
    /**
     * This is its own literal, not built from the fields above, so changing MAJORVERSION, RELCLASS
     * or BUILDNUM leaves it as it is.
     */
    public static final String VERSION = "7.2.0_GA_2669";
    public static final String TYPE = "FOSS";
    public static final String RELEASE = "20120410001957";
    public static final String DATE = "20120410-0025";
    public static final String HOST = "buildhost.example";
}
