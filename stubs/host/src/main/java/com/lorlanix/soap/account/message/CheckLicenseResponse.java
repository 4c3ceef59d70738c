// Stand-in for the host server's account CheckLicenseResponse: its status values.
package com.lorlanix.soap.account.message;

public class CheckLicenseResponse {

    public enum CheckLicenseStatus {
        OK, NO, IN_GRACE_PERIOD
    }
}
