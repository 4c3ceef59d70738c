/*
 * Package-private string constants describing the build: version parts, release names, build
 * number, timestamp and host.
 */
package com.lorlanix.cs.util;

class BuildInfoGenerated {
    public static final String MAJORVERSION     = "24";
    public static final String MINORVERSION     = "12";
    public static final String MICROVERSION     = "2";
    public static final String RELCLASS         = "ZEXTRAS";
    public static final String RELNUM           = "0";
    public static final String BUILDNUM         = "202412";
    /**
     * Repeats the major, minor and micro values joined by dots, then release class and build
     * number, as literals, so editing those fields leaves this unchanged.
     */
    public static final String VERSION          = "24.12.2" +
                                                  "_ZEXTRAS_202412";
    public static final String RELEASE          = "carbonio";
    public static final String DATE             = "20241216-1634";
    public static final String HOST             = "${lorlanix.server.hostname}";
}
