// Stand-in for the host server's SOAP licence status type.
package com.lorlanix.soap.type;

public enum LicenseStatus {
    NOT_INSTALLED,
    NOT_ACTIVATED,
    IN_FUTURE,
    EXPIRED,
    INVALID,
    LICENSE_GRACE_PERIOD,
    ACTIVATION_GRACE_PERIOD,
    OK
}
