// Stand-in for the host server's redo log version: major.minor.
package com.lorlanix.cs.redolog;

public class Version {

    /** The version that this server writes. */
    public static final Version LATEST = new Version(1, 40);

    private final int major;
    private final int minor;

    public Version(int major, int minor) {
        this.major = major;
        this.minor = minor;
    }

    public boolean atLeast(int major, int minor) {
        return this.major > major || (this.major == major && this.minor >= minor);
    }

    public int getMajor() {
        return major;
    }

    public int getMinor() {
        return minor;
    }
}
