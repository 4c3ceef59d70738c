/*
 * Runs a periodic leader-election check on one daemon thread. start wires the license adaptor, an
 * event manager and the election watch service, then schedules watchAndAcquireLock after 30
 * minutes and every 180 minutes after that. When this server's id gets the lock, package usage
 * reporting runs. stop releases the lock and shuts the executor down. All state is static, and
 * start must have run before watchAndAcquireLock, forceInitLeaderElection or stop use the watch
 * service.
 */
package com.lorlanix.cs.license;

import com.lorlanix.common.service.ServiceException;
import com.lorlanix.common.util.LorlanixLog;
import com.lorlanix.cs.account.Provisioning;
import com.lorlanix.cs.account.Server;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class LeaderElectionWatchScheduler {
    private static final String THREAD_NAME = "D-LeaderElectionWatchScheduler";
    private static final long LICENSE_CHECK_INITIAL_DELAY_IN_MINUTES = 30;
    private static ElectionWatchService electionWatchService;
    private static final long LICENSE_CHECK_INTERVAL_PERIOD_IN_MINUTES = 180;

    private static boolean isRunning = false;

    /**
     * Result of the latest acquire attempt; a release clears it.
     */
    private static boolean isCurrentMailStoreLeader = false;

    private static String localMailStoreLorlanixId = null;

    private static LicenseAdaptor licenseAdaptor;

    /**
     * One thread, so runs never overlap; with a fixed rate, a run that overruns delays the next
     * one. Daemon status keeps the thread from holding the JVM open.
     */
    private final static ScheduledExecutorService leaderElectionWatchScheduler =
            Executors.newSingleThreadScheduledExecutor(r -> {
                Thread t = Executors.defaultThreadFactory().newThread(r);
                t.setName(THREAD_NAME);
                t.setDaemon(true); //if not making daemon, then thread will block shutdown
                return t;
            });

    /**
     * Synchronized so two callers cannot schedule twice; a repeat call only logs a warning.
     */
    public synchronized static void start() throws ServiceException {
        if (!isRunning) {
            LorlanixLog.store.info("[LeaderElection] starting leader election scheduler");
            init();
            leaderElectionWatchScheduler.scheduleAtFixedRate(LeaderElectionWatchScheduler::watchAndAcquireLock, LICENSE_CHECK_INITIAL_DELAY_IN_MINUTES, LICENSE_CHECK_INTERVAL_PERIOD_IN_MINUTES, TimeUnit.MINUTES);
            isRunning = true;
        } else {
            LorlanixLog.store.warn("[LeaderElection]  - license election scheduler already running");
        }
    }

    /**
     * Observers are registered before the manager goes to the watch service, so events raised from
     * then on reach them.
     */
    private static void init() throws ServiceException {
        licenseAdaptor = LicenseAdaptor.getInstance();
        LeaderStatusEventManager leaderStatusEventManager = new LeaderStatusEventManager();
        leaderStatusEventManager.registerEventConsumers();

        electionWatchService = new LicenseLeaderElectionWatchService(licenseAdaptor, leaderStatusEventManager);
    }

    /**
     * The final executor is shut down and never recreated, so a start after stop has its
     * scheduling rejected by the executor. A second stop finds it shut down and does nothing.
     */
    public static void stop() {
        LorlanixLog.system.info("[LeaderElection] - attempting to shutdown " + THREAD_NAME);

        if (leaderElectionWatchScheduler != null && !leaderElectionWatchScheduler.isShutdown()) {
            // Releases the lock before shutdown so another server can take leadership; the flag is
            // cleared only if the release succeeds.
            watchAndReleaseLock();//release the lock held by this mailstore
            leaderElectionWatchScheduler.shutdown();
            isRunning = false;
            LorlanixLog.system.info(THREAD_NAME + " scheduler shutdown completed.");
        }
    }

    /**
     * Runs per instance but acts on the shared static scheduler.
     */
    @Override
    protected void finalize() throws Throwable {
        if (leaderElectionWatchScheduler != null && !leaderElectionWatchScheduler.isShutdown()) {
            LorlanixLog.system.debug("[LeaderElection] - attempting cleanup in finalize() for election watch scheduler");
            stop();
        }
        super.finalize();
    }

    /**
     * Cached after the first success; if the lookup fails the id stays null and the next call
     * tries again.
     */
    public static String getLocalServerLorlanixId() {
        if (localMailStoreLorlanixId == null) {
            try {
                Server server = Provisioning.getInstance().getLocalServer();
                localMailStoreLorlanixId = server.getId();
            } catch (ServiceException e) {
                LorlanixLog.store.error("Error getting local server details", e);
            }
        }
        return localMailStoreLorlanixId;
    }

    private static void watchAndAcquireLock() {
        String currentMailStoreId = getLocalServerLorlanixId();
        // Overwritten on every run, so losing the lock shows up as false at the next cycle.
        isCurrentMailStoreLeader = electionWatchService.isLockAcquiredForCurrentMailStore(currentMailStoreId);
        if(isCurrentMailStoreLeader){
            postLeaderElection();
        }
    }

    private static void postLeaderElection() {
        licenseAdaptor.runPackageUsageReporting();
    }

    private static void watchAndReleaseLock(){
        String currentMailStoreId = LeaderElectionWatchScheduler.getLocalServerLorlanixId();
        boolean lockReleasedForCurrentMailStore = electionWatchService.isLockReleasedForCurrentMailStore(currentMailStoreId);
        if(lockReleasedForCurrentMailStore) {
            isCurrentMailStoreLeader = false;
        }
    }

    public static boolean isLeaderElectionSchedulerRunning() {
        LorlanixLog.store.debug("[LeaderElection] - isLeaderElectionSchedulerRunning ? :" + isRunning);
        return isRunning;
    }

    public static boolean isCurrentMailStoreLeader(){
        LorlanixLog.store.debug("[LeaderElection] - isCurrentMailStoreLeader ? :" + isCurrentMailStoreLeader);
        return isCurrentMailStoreLeader;
    }

    /**
     * Runs one check at once, outside the schedule.
     */
    public static void forceInitLeaderElection() {
        watchAndAcquireLock();
    }

}
