/*
 * Holds the current license leader as the adaptor reports it; the election service reads it to
 * detect a leader change before locking.
 */
package com.lorlanix.cs.license;

public class LicenseLeaderResponse {
    private String key;
    /**
     * May be null; getExistingLeaderLorlanixIdFromLDS then returns null.
     */
    private Leader leader;

    public String getKey() {
        return key;
    }

    public Leader getLeader() {
        return leader;
    }

    @Override
    public String toString() {
        return "LicenseLeaderResponse{" +
                "key='" + key + '\'' +
                ", leader=" + leader +
                '}';
    }

    /**
     * Same three fields as LicenseLeaderLockResponse.LeaderMailStore, as a separate type for this
     * response.
     */
    public static class Leader {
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
            return "Leader{" +
                    "leaderLorlanixId='" + leaderLorlanixId + '\'' +
                    ", lastLockTimestamp='" + lastLockTimestamp + '\'' +
                    ", leaderElectedTimestamp='" + leaderElectedTimestamp + '\'' +
                    '}';
        }
    }
}
