package com.lorlanix.cs.license;

/**
 * Result of a release request. A release counts only when lockReleased is true and
 * requesterLorlanixId matches the caller.
 */
public class LicenseLeaderReleaseResponse {
    private String requesterLorlanixId;
    private boolean lockReleased;
    private String key;

    public String getRequesterLorlanixId() {
        return requesterLorlanixId;
    }

    public boolean isLockReleased() {
        return lockReleased;
    }

    public String getKey() {
        return key;
    }

    @Override
    public String toString() {
        return "LicenseLeaderReleaseResponse{" +
                "requesterLorlanixId='" + requesterLorlanixId + '\'' +
                ", lockReleased=" + lockReleased +
                ", key='" + key + '\'' +
                '}';
    }
}
