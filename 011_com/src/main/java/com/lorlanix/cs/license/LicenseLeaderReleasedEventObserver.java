/*
 * On a LicenseLeaderReleased event, each server other than the one that released the lock starts a
 * new leader election at once.
 */
package com.lorlanix.cs.license;

import com.lorlanix.common.util.LorlanixLog;

public class LicenseLeaderReleasedEventObserver extends LicenseLeaderEventObserver {

    public LicenseLeaderReleasedEventObserver() {
        super("LicenseLeaderReleased");
    }

    @Override
    public void onEvent(Object data) {
        String releasedLeaderLorlanixId = data.toString();
        String currentMailStoreLorlanixId = LeaderElectionWatchScheduler.getLocalServerLorlanixId();
        // The releasing server skips the election; the match is exact, and data.toString() needs
        // non-null event data.
        if(!currentMailStoreLorlanixId.equals(releasedLeaderLorlanixId)) {
            LorlanixLog.store.info("[LeaderChangeEvent] - consumed `LicenseLeaderReleased` event, running leader election on %s", currentMailStoreLorlanixId);
            triggerLeaderElectionNow();
        } else {
            LorlanixLog.store.info("[LeaderChangeEvent] - ignoring consumed `LicenseLeaderReleased` event on same server, %s", currentMailStoreLorlanixId);
        }
    }

    private void triggerLeaderElectionNow() {
        LeaderElectionWatchScheduler.forceInitLeaderElection();
    }
}
