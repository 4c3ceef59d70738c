/*
 * Holds the reply to a lock request: who asked, whether the lock was taken, the lock key and the
 * leader. Nothing in the class assigns its fields, and toString prints every one of them.
 */
package com.lorlanix.cs.license;

public class LicenseLeaderLockResponse {
    private String requesterLorlanixId;
    private boolean lockAcquired;
    private String key;
    /**
     * The leader after the request, which may be another store when lockAcquired is false; the
     * election service reads its id and last lock timestamp.
     */
    private LeaderMailStore leader;

    public String getRequesterLorlanixId() {
        return requesterLorlanixId;
    }

    public boolean isLockAcquired() {
        return lockAcquired;
    }

    public String getKey() {
        return key;
    }

    public LeaderMailStore getLeader() {
        return leader;
    }

    @Override
    public String toString() {
        return "LicenseLeaderLockResponse{" +
                "requesterLorlanixId='" + requesterLorlanixId + '\'' +
                ", lockAcquired=" + lockAcquired +
                ", key='" + key + '\'' +
                ", leader=" + leader +
                '}';
    }

    /**
     * Leader id plus two timestamps kept as strings, with no parsing done here.
     */
    public static class LeaderMailStore {
        private String leaderLorlanixId;
        private String lastLockTimestamp;
        private String leaderElectedTimestamp;

        public String getLeaderLorlanixId() {
            return leaderLorlanixId;
        }

        public String getLastLockTimestamp() {
            return lastLockTimestamp;
        }

        public String getLeaderElectedTimestamp() {
            return leaderElectedTimestamp;
        }

        @Override
        public String toString() {
            return "LeaderInfo{" +
                    "leaderLorlanixId='" + leaderLorlanixId + '\'' +
                    ", lastLockTimestamp='" + lastLockTimestamp + '\'' +
                    ", leaderElectedTimestamp='" + leaderElectedTimestamp + '\'' +
                    '}';
        }
    }
}
