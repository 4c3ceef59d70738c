package com.lorlanix.cs.util;

/**
 * The build's version, as the generated build info gives it.
 */
public final class BuildInfo {

    public static final String VERSION = BuildInfoGenerated.VERSION;

    private BuildInfo() {
    }
}
