/*
 * Defines the license kinds, each pairing a numeric code with a text label, and resolves a code
 * back to its constant.
 */
package com.lorlanix.cs.license;

import java.util.Arrays;

enum LicenseTypes {
    PERPETUAL        (3, "perpetual"),
    EXPIRATION_DATE  (5, "expirationDate"),
    PERPETUAL_LAN_DAEMON(7, "perpetualOfflineLicense"),
    LAN_DAEMON  (8, "offlineLicense"),
    ;

    private int licenseTypeCode;
    private String licenseType;

    LicenseTypes(int licenseTypeCode, String licenseType) {
        this.licenseTypeCode = licenseTypeCode;
        this.licenseType = licenseType;
    }

    public int getLicenseTypeCode() {
        return licenseTypeCode;
    }

    public String getLicenseType() {
        return licenseType;
    }

    /**
     * Scans the constants in declaration order and returns the first whose code matches, e.g. 7
     * gives PERPETUAL_LAN_DAEMON; an unlisted code such as 4 throws IllegalArgumentException
     * naming all constants.
     */
    public static LicenseTypes fromLicenseTypeCode(int value) {
        for (LicenseTypes nalLicenseTypes : values()) {
            if (nalLicenseTypes.licenseTypeCode == value) {
                return nalLicenseTypes;
            }
        }
        throw new IllegalArgumentException("Unknown enum type " + value + ", Allowed values are " + Arrays.toString(values()));
    }

}
