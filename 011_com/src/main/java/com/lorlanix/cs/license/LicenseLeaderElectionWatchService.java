/*
 * Runs one mail store's side of leader election through the license adaptor. The store tries to
 * take a lock, and the result is judged against the leader recorded before the attempt. Newly
 * becoming leader fires LicenseLeaderElected and giving up the lock fires LicenseLeaderReleased,
 * both through the shared LeaderStatusEventManager. Adaptor errors are logged and reported as
 * false rather than thrown.
 */
package com.lorlanix.cs.license;

import com.lorlanix.common.service.ServiceException;
import com.lorlanix.common.util.LorlanixLog;

public class LicenseLeaderElectionWatchService implements ElectionWatchService {

    private final LicenseAdaptor licenseAdaptor;

    private final LeaderStatusEventManager leaderStatusEventManager;

    public LicenseLeaderElectionWatchService(final LicenseAdaptor licenseAdaptor,
                                             final LeaderStatusEventManager leaderStatusEventManager) {
        this.licenseAdaptor = licenseAdaptor;
        this.leaderStatusEventManager = leaderStatusEventManager;
    }

    @Override
    public boolean isLockAcquiredForCurrentMailStore(String currentMailStoreId) {
        boolean lockAcquired = false;
        try {
            // Read before acquiring so a re-election of the same store can be told apart from a
            // leader change.
            String existingLeaderInLDS = getExistingLeaderLorlanixIdFromLDS();
            LicenseLeaderLockResponse licenseLeaderLockResponse = acquireLockForCurrentMailStore(currentMailStoreId);
            if(licenseLeaderLockResponse != null && licenseLeaderLockResponse.getLeader() != null) {
                // The lock counts only if the response says acquired and names this store as
                // leader, ignoring case; a null response or null leader leaves false with nothing
                // logged.
                lockAcquired = licenseLeaderLockResponse.isLockAcquired()
                        && currentMailStoreId.equalsIgnoreCase(licenseLeaderLockResponse.getLeader().getLeaderLorlanixId());
                if(lockAcquired) {
                    String msg = String.format("[LeaderElection] successfully acquired lock for this mailstore: %s, elected at: %s", currentMailStoreId, licenseLeaderLockResponse.getLeader().getLastLockTimestamp());
                    LorlanixLog.store.info(msg);
                    // Exact comparison; a null previous leader always counts as a change and fires
                    // the event.
                    if(!currentMailStoreId.equals(existingLeaderInLDS)) {
                        LorlanixLog.store.info("[LeaderChangeEvent] this mailstore %s is the new leader, triggering `LicenseLeaderElected`", currentMailStoreId);
                        leaderStatusEventManager.triggerEvent("LicenseLeaderElected", currentMailStoreId);
                    } else {
                        LorlanixLog.store.info("[LeaderChangeEvent] same leader elected, no 'LicenseLeaderElected' is triggered for %s", currentMailStoreId);
                    }
                } else {
                    String msg = String.format("[LeaderElection] this mailstore %s failed to acquire lock at: %s, current leader: %s",
                            currentMailStoreId,
                            licenseLeaderLockResponse.getLeader().getLastLockTimestamp(),
                            licenseLeaderLockResponse.getLeader().getLeaderLorlanixId());
                    LorlanixLog.store.info(msg);
                }
            }
        } catch (ServiceException e) {
            LorlanixLog.store.error("[LeaderElection] Error while getting lock for the current mail store: " + currentMailStoreId, e);
        }
        return lockAcquired;
    }

    /**
     * Returns the recorded leader's id, or null when the adaptor returns no leader or no leader
     * details.
     */
    private String getExistingLeaderLorlanixIdFromLDS() throws ServiceException {
        LicenseLeaderResponse currentLicenseLeader = licenseAdaptor.getCurrentLicenseLeader();
        if(currentLicenseLeader != null && currentLicenseLeader.getLeader() != null) {
            return currentLicenseLeader.getLeader().getLeaderLorlanixId();
        }
        return null;
    }

    @Override
    public boolean isLockReleasedForCurrentMailStore(String currentMailStoreId) {
            boolean lockReleased = false;
        try {
            LicenseLeaderReleaseResponse licenseLeaderReleaseResponse = releaseLockForCurrentMailStore(currentMailStoreId);
            if(licenseLeaderReleaseResponse != null) {
                // Released only when the flag is set and the response names this store as
                // requester, ignoring case; the log line shows the raw flag either way.
                lockReleased = licenseLeaderReleaseResponse.isLockReleased()
                        && currentMailStoreId.equalsIgnoreCase(licenseLeaderReleaseResponse.getRequesterLorlanixId());
                String msg = String.format("[LeaderElection] lock released status for mailstore: %s, release status: %s", licenseLeaderReleaseResponse.getRequesterLorlanixId(),licenseLeaderReleaseResponse.isLockReleased());
                LorlanixLog.store.info(msg);
                if(lockReleased) {
                    LorlanixLog.store.info("[LeaderChangeEvent] lock released from this mailstore %s, triggering `LicenseLeaderReleased` event", currentMailStoreId);
                    leaderStatusEventManager.triggerEvent("LicenseLeaderReleased", currentMailStoreId);
                }
            }
        } catch (ServiceException e) {
            LorlanixLog.store.error("[LeaderElection] Error while releasing lock for the current mail store: " + currentMailStoreId, e);
        }
        return lockReleased;
    }

    /**
     * Thin protected wrappers around the adaptor calls, so a subclass can replace the lock and
     * release requests.
     */
    protected LicenseLeaderLockResponse acquireLockForCurrentMailStore(String currentMailStoreId) throws ServiceException {
        return licenseAdaptor.acquireLicenseLockForMailStoreId(currentMailStoreId);
    }

    protected LicenseLeaderReleaseResponse releaseLockForCurrentMailStore(String currentMailStoreId) throws ServiceException {
        return licenseAdaptor.releaseLicenseLockForMailStoreId(currentMailStoreId);
    }
}
