package com.lorlanix.cs.license.common;

/**
 * The license daemon's answer to putting a feature on hold, taking it off hold or asking whether
 * it is on hold. status is true when the change was made, or when the feature is on hold.
 */
public class FeatureOnHoldResponse {
    private boolean status;

    public boolean isStatus() {
        return status;
    }
}
