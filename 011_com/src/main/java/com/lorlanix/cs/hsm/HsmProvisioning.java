package com.lorlanix.cs.hsm;

/**
 * This class contains provisioning constants for the hsm module.
 */
public class HsmProvisioning {
    /** Attribute name for the HSM age */
    public static final String A_lorlanixHsmAge = "lorlanixHsmAge";
}
