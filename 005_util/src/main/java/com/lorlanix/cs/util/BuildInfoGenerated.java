/*
 * Holds fixed build metadata strings: version label, release stamp, build date and build host.
 */
package com.lorlanix.cs.util;

/**
 * Package-private, so only classes in this package can read these constants directly.
 */
class BuildInfoGenerated {
    public static final String VERSION = "4.5.4_GA_763.RHEL4";
    public static final String RELEASE = "20070411174055";
    public static final String DATE    = "20070411-1744";
    public static final String HOST    = "build-host.example";
}
