/*
 * Holds build details as string constants in a class visible only within its package.
 */
package com.lorlanix.cs.util;

class BuildInfoGenerated {
    /**
     * Literal final strings are inlined into any class that reads them at compile time.
     */
    public static final String VERSION = "5.0";
    public static final String TYPE = "";
    public static final String RELEASE = "build";
    public static final String DATE = "20080724-2149";
    public static final String HOST = "host1.example";
}
