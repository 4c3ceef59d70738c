/*
 * Reacts to a LicenseLeaderElected event by starting usage reporting, but only on the server whose
 * lorlanix id matches the event data.
 */
package com.lorlanix.cs.license;

import com.lorlanix.common.util.LorlanixLog;
import com.lorlanix.cs.license.common.UsageReportingType;

public class LicenseLeaderElectedEventObserver extends LicenseLeaderEventObserver {

    public LicenseLeaderElectedEventObserver() {
        super("LicenseLeaderElected");
    }

    @Override
    public void onEvent(Object data) {
        // Expects non-null event data whose string form is the leader's lorlanix id.
        String electedLeaderMailStoreLorlanixId = data.toString();
        String currentMailStoreLorlanixId = LeaderElectionWatchScheduler.getLocalServerLorlanixId();
        // Exact, case-sensitive match against the local id from LeaderElectionWatchScheduler;
        // other servers do nothing.
        if(electedLeaderMailStoreLorlanixId.equals(currentMailStoreLorlanixId)) {
            LorlanixLog.store.info("[LeaderChangeEvent] - consumed `LicenseLeaderElected` event, running usage reporting now on %s", currentMailStoreLorlanixId);
            triggerUsageReportingNow();
        }
    }

    /**
     * Runs reporting on a new named thread so event dispatch does not wait for it; any exception
     * is logged as a warning and the thread ends.
     */
    private void triggerUsageReportingNow() {
        new Thread(() -> {
            try {
                LicenseUsageReportingScheduler.forceInitUsageReporting(UsageReportingType.LEADER_ELECTION_USAGE_REPORTING.getUsageReportingType());
            } catch (Exception e) {
                LorlanixLog.store.warn("Error running usage reporting on new leader election", e);
            }
        },"LeaderElectedUsageReporting").start();
    }
}
