/*
 * Checks that the hourly retention task removes mobile devices whose last use is older than the
 * policy allows. Each run writes the policy into the global config, builds a fresh LorlanixSync,
 * replaces its scheduler with a Capture that keeps the scheduled task, and then runs that task at
 * once. Devices are registered through provisioning and then backdated in the mobile_devices
 * table. All three steps share one mailbox, so each expected count includes the devices left over
 * from earlier steps.
 */
package com.lorlanix.zimbrasync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.lorlanix.cs.account.Provisioning;
import com.lorlanix.cs.db.DbPool;
import com.lorlanix.cs.mailbox.Mailbox;
import com.lorlanix.cs.mailbox.MailboxManager;
import com.lorlanix.zimbrasync.data.ProtocolVersion;

import java.sql.Date;
import java.sql.PreparedStatement;
import java.time.LocalDate;
import java.util.Calendar;
import java.util.Map;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/** The hourly retention task that LorlanixSync.postInit schedules, run at once rather than in an hour. */
public class MetadataRetentionTest {

    /** Keeps the task that postInit schedules instead of running it hourly. */
    private static class Capture extends ScheduledThreadPoolExecutor {
        /**
         * Set by scheduleAtFixedRate. It stays null if postInit schedules nothing at a fixed rate,
         * and runRetention asserts against that.
         */
        Runnable task;

        Capture() {
            // One core thread. Since scheduleAtFixedRate is overridden and queues nothing, the
            // pool never runs the task itself.
            super(1);
        }

        @Override
        public ScheduledFuture<?> scheduleAtFixedRate(Runnable command, long delay, long period, TimeUnit unit) {
            // Compares in milliseconds, so any unit that adds up to one hour passes. For example,
            // 60 MINUTES and 1 HOURS both give 3,600,000.
            assertEquals(TimeUnit.HOURS.toMillis(1), unit.toMillis(period));
            task = command;
            // Nothing is queued, so the task runs only when runRetention calls it.
            return null;
        }
    }

    /** Runs the task scheduled under the policy "days:period:<this hour>". */
    private static void runRetention(String daysAndPeriod) throws Exception {
        // Appends the current hour to the policy. For example, "120:0" at 14:05 becomes
        // "120:0:14", matching the hour form in the method's doc.
        Provisioning.getInstance().getConfig().modify(Map.of("lorlanixMobileMetadataRetentionPolicy",
                daysAndPeriod + ":" + Calendar.getInstance().get(Calendar.HOUR_OF_DAY)));
        LorlanixSync sync = new LorlanixSync();
        // The executor the new instance built is shut down before it is replaced.
        sync.schedExecutor.shutdown();
        Capture capture = new Capture();
        sync.schedExecutor = capture;
        // postInit must come after the swap, so that it schedules on the capture.
        sync.postInit();
        assertNotNull(capture.task);
        capture.task.run();
    }

    private static void device(Mailbox mbox, String deviceId, int daysUnused) throws Exception {
        // Registers the device first, so that a row exists for the UPDATE below to backdate.
        ProvisionManager.checkProvisioning("FolderSync", mbox, deviceId, "Android", null, new ProtocolVersion("14.1"), null);
        DbPool.DbConnection conn = DbPool.getConnection();
        PreparedStatement stmt = conn.prepareStatement(
                "UPDATE mobile_devices SET last_used_date = ? WHERE mailbox_id = ? AND device_id = ?");
        try {
            // For example, a daysUnused of 121 stores today minus 121 days as the last use.
            stmt.setDate(1, Date.valueOf(LocalDate.now().minusDays(daysUnused)));
            stmt.setInt(2, mbox.getId());
            stmt.setString(3, deviceId);
            stmt.executeUpdate();
            conn.commit();
        } finally {
            // Both closes sit in finally, so a failed update still releases the statement and the
            // connection.
            DbPool.closeStatement(stmt);
            DbPool.quietClose(conn);
        }
    }

    private static int left(Mailbox mbox) throws Exception {
        return Device.getDevices(mbox.getId(), null, null, true).size();
    }

    @Test
    public void removesDevicesUnusedLongerThanThePolicy() throws Exception {
        Mailbox mbox = MailboxManager.getInstance().getMailboxByAccountId("retention-1");
        device(mbox, "old", 121);
        device(mbox, "recent", 100);
        runRetention("120:0");
        // The device at 121 days is past the 120-day limit and is removed. "recent" at 100 days
        // stays, leaving one device.
        assertEquals(1, left(mbox));

        // fewer days than the minimum count as the minimum (90)
        device(mbox, "month", 60);
        // 30 days is raised to 90. "recent" at 100 days is now removed and "month" at 60 days
        // stays, so the count is one again.
        runRetention("30:0");
        assertEquals(1, left(mbox));
        assertEquals("month", Device.getDevices(mbox.getId()).get(0).getDeviceId());

        // within the period after the last run, the task waits
        device(mbox, "stale", 95);
        runRetention("90:30");
        // "stale" at 95 days is past the 90-day limit, yet both it and "month" remain, giving two.
        assertEquals(2, left(mbox));
    }
}
