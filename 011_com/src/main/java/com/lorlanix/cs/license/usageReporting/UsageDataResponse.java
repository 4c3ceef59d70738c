package com.lorlanix.cs.license.usageReporting;

/**
 * The license daemon's answer to a usage report. A report counts as delivered only when the
 * answer names the license id.
 */
public class UsageDataResponse {
    private String licenseId;

    public String getLicenseId() {
        return licenseId;
    }
}
