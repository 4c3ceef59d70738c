package com.lorlanix.zimbrasync.data;

import com.lorlanix.common.util.LorlanixLog;

/**
 * The ActiveSync protocol version a device speaks, from its MS-ASProtocolVersion header, for
 * example "14.1". A device that sends no version, or one that is not a number, is taken to speak
 * 2.5.
 */
public class ProtocolVersion {

    private final int major;
    private final int minor;

    public ProtocolVersion(String version) {
        int major = 2;
        int minor = 5;
        if (version != null && version.trim().length() > 0) {
            try {
                String[] parts = version.trim().split("\\.");
                major = Integer.parseInt(parts[0]);
                minor = parts.length > 1 ? Integer.parseInt(parts[1]) : 0;
            } catch (NumberFormatException x) {
                LorlanixLog.sync.warn("invalid protocol version %s, using 2.5", version);
                major = 2;
                minor = 5;
            }
        }
        this.major = major;
        this.minor = minor;
    }

    private boolean isAtLeast(int major, int minor) {
        return this.major > major || (this.major == major && this.minor >= minor);
    }

    public boolean isAtLeast12dot0() { return isAtLeast(12, 0); }
    public boolean isAtLeast12dot1() { return isAtLeast(12, 1); }
    public boolean isAtLeast14dot0() { return isAtLeast(14, 0); }
    public boolean isAtLeast14dot1() { return isAtLeast(14, 1); }
    public boolean isAtLeast16dot0() { return isAtLeast(16, 0); }
    public boolean isAtLeast16dot1() { return isAtLeast(16, 1); }

    public boolean isLowerThan12dot1() { return !isAtLeast12dot1(); }
    public boolean isLowerThan14dot1() { return !isAtLeast14dot1(); }
    public boolean isLowerThan16dot0() { return !isAtLeast16dot0(); }

    /**
     * The version as the device names it, for example "12.1".
     */
    public String getDesc() {
        return major + "." + minor;
    }

    @Override
    public String toString() {
        return getDesc();
    }
}
