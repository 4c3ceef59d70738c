package com.lorlanix.zimbrasync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.lorlanix.common.service.ServiceException;
import com.lorlanix.cs.db.DbPool;
import com.lorlanix.cs.mailbox.Mailbox;
import com.lorlanix.cs.mailbox.MailboxManager;
import com.lorlanix.zimbrasync.data.ProtocolVersion;
import com.lorlanix.zimbrasync.service.LorlanixSyncServiceException;

import java.sql.Date;
import java.sql.PreparedStatement;
import java.time.LocalDate;
import java.util.List;

import org.junit.Test;

/**
 * The devices' rows in the server's database, as the provisioning check registers them and the
 * device handlers change them.
 */
public class DeviceTest {

    private static Mailbox mailbox(String accountId) throws ServiceException {
        return MailboxManager.getInstance().getMailboxByAccountId(accountId);
    }

    private static void setLastUsed(int mailboxId, String deviceId, LocalDate day) throws Exception {
        DbPool.DbConnection conn = DbPool.getConnection();
        PreparedStatement stmt = conn.prepareStatement(
                "UPDATE mobile_devices SET last_used_date = ? WHERE mailbox_id = ? AND device_id = ?");
        try {
            stmt.setDate(1, Date.valueOf(day));
            stmt.setInt(2, mailboxId);
            stmt.setString(3, deviceId);
            stmt.executeUpdate();
            conn.commit();
        } finally {
            DbPool.closeStatement(stmt);
            DbPool.quietClose(conn);
        }
    }

    @Test
    public void registersOnFirstCommandAndReadsBack() throws Exception {
        Mailbox mbox = mailbox("device-test-1");
        try {
            Device.getDevice(mbox.getId(), "dev1");
            fail("unknown device");
        } catch (ServiceException e) {
            assertEquals(LorlanixSyncServiceException.NO_SUCH_DEVICE, e.getCode());
        }
        ProvisionManager.checkProvisioning("FolderSync", mbox, "dev1", "iPhone", "Apple-iPhone/1", new ProtocolVersion("14.1"),
                null);
        Device device = Device.getDevice(mbox.getId(), "dev1");
        assertEquals("dev1", device.getDeviceId());
        assertEquals("iPhone", device.getDeviceType());
        assertEquals("Apple-iPhone/1", device.getUserAgent());
        assertEquals("14.1", device.getProtocolVersion());
        assertEquals(Device.STATUS_ALLOWED, device.getStatus());
        assertEquals(LocalDate.now().toString(), device.getLastUsedDate());
        assertTrue(device.getFirstReqReceived() > 0);
        assertEquals("device-test-1", device.getAccountByMailboxId());
        assertFalse(device.isAccountOnlyRemoteWipeSupported());

        // a newer protocol version is recorded on the next command
        ProvisionManager.checkProvisioning("Sync", mbox, "dev1", "iPhone", "Apple-iPhone/2", new ProtocolVersion("16.1"),
                null);
        device = Device.getDevice(mbox.getId(), "dev1");
        assertEquals("16.1", device.getProtocolVersion());
        assertEquals("Apple-iPhone/2", device.getUserAgent());
        assertTrue(device.isAccountOnlyRemoteWipeSupported());

        device.setDeviceInformation("iPhone 12", "3567", "Jane's phone", "iOS 17", "+1555", "en", "Apple-iPhone/3", "Op");
        device.setRecoveryPassword("secret");
        device = Device.getDevice(mbox.getId(), "dev1");
        assertEquals("iPhone 12", device.getModel());
        assertEquals("3567", device.getImei());
        assertEquals("Jane's phone", device.getFriendlyName());
        assertEquals("iOS 17", device.getOs());
        assertEquals("+1555", device.getPhoneNumber());
        assertEquals("en", device.getOsLanguage());
        assertEquals("Apple-iPhone/3", device.getUserAgent());
        assertEquals("secret", device.getRecoveryPassword());
    }

    @Test
    public void statusesDecideWhetherTheDeviceIsLetThrough() throws Exception {
        Mailbox mbox = mailbox("device-test-2");
        ProtocolVersion v = new ProtocolVersion("14.0");
        ProvisionManager.checkProvisioning("FolderSync", mbox, "dev2", "Android", null, v, null);
        Device device = Device.getDevice(mbox.getId(), "dev2");

        device.suspendDevice("User");
        assertEquals("User", Device.getDevice(mbox.getId(), "dev2").getLastUpdatedBy());
        try {
            ProvisionManager.checkProvisioning("Sync", mbox, "dev2", "Android", null, v, null);
            fail("suspended device let through");
        } catch (DeviceForbiddenException expected) {
        }
        device.resumeDevice();
        assertEquals(Device.UPDATED_BY_ADMIN, Device.getDevice(mbox.getId(), "dev2").getLastUpdatedBy());
        ProvisionManager.checkProvisioning("Sync", mbox, "dev2", "Android", null, v, null);
        try {
            device.resumeDevice();
            fail("resumed an allowed device");
        } catch (ServiceException e) {
            assertEquals(LorlanixSyncServiceException.NO_SUSPENDED_OR_BLOCKED_DEVICE, e.getCode());
        }

        device.blockDevice();
        assertTrue(Device.getDevice(mbox.getId(), "dev2").isStatusBlocked());
        // a blocked device still syncs, to its Inbox only
        ProvisionManager.checkProvisioning("Sync", mbox, "dev2", "Android", null, v, null);
        try {
            device.blockDevice();
            fail("blocked twice");
        } catch (ServiceException e) {
            assertEquals(LorlanixSyncServiceException.ALREADY_BLOCKED, e.getCode());
        }
        device.resumeDevice("User");

        device.remoteWipe();
        Device stored = Device.getDevice(mbox.getId(), "dev2");
        assertEquals(Device.STATUS_REMOTE_WIPE_REQUESTED, stored.getStatus());
        assertTrue(stored.getRemoteWipeReq() > 0);
        try {
            ProvisionManager.checkProvisioning("Sync", mbox, "dev2", "Android", null, v, null);
            fail("pending wipe let through");
        } catch (ProvisionRequiredException expected) {
        }
        try {
            device.remoteWipe();
            fail("wipe set twice");
        } catch (ServiceException e) {
            assertEquals(LorlanixSyncServiceException.WIPE_ALREADY_SET, e.getCode());
        }
        device.cancelPendingRemoteWipe();
        stored = Device.getDevice(mbox.getId(), "dev2");
        assertEquals(Device.STATUS_ALLOWED, stored.getStatus());
        assertEquals(0, stored.getRemoteWipeReq());
        try {
            device.cancelPendingRemoteWipe();
            fail("no wipe to cancel");
        } catch (ServiceException e) {
            assertEquals(LorlanixSyncServiceException.NO_PENDING_WIPE, e.getCode());
        }

        device.accountOnlyRemoteWipe("User");
        assertEquals(Device.STATUS_ACCOUNT_ONLY_REMOTE_WIPE_REQUESTED, Device.getDevice(mbox.getId(), "dev2").getStatus());
        device.cancelPendingAccountOnlyRemoteWipe("User");
        assertEquals(Device.STATUS_ALLOWED, Device.getDevice(mbox.getId(), "dev2").getStatus());
    }

    @Test
    public void listsCountsRemovalAndRetention() throws Exception {
        Mailbox mbox = mailbox("device-test-3");
        Mailbox other = mailbox("device-test-4");
        ProtocolVersion v = new ProtocolVersion("14.1");
        ProvisionManager.checkProvisioning("FolderSync", mbox, "ApplA1", "iPhone", null, v, null);
        ProvisionManager.checkProvisioning("FolderSync", mbox, "andr1", "Android", null, v, null);
        ProvisionManager.checkProvisioning("FolderSync", other, "ApplA1", "iPad", null, new ProtocolVersion("16.0"), null);

        assertEquals(2, Device.getDevices(mbox.getId()).size());
        assertEquals(2, Device.getDevices("ApplA1").size());
        assertEquals(2, Device.getMatchingDevices("Appl*").size());
        assertEquals(1, Device.getMatchingDevices("andr*").size());

        // filters: all of them, or any of them
        List<Device> devices = Device.getDevices(mbox.getId(), null, null, true, 0, 0, null, "Android", null, null, true);
        assertEquals(1, devices.size());
        assertEquals("andr1", devices.get(0).getDeviceId());
        devices = Device.getDevices(mbox.getId(), null, null, true, 0, 0, null, "iPad", null, null, false);
        assertEquals(3, devices.size());
        devices = Device.getDevices(null, null, null, true, 1, 1, null, null, null, "16.0", true);
        assertTrue(devices.isEmpty());
        devices = Device.getDevices(null, null, null, true, 0, 0, null, null, null, "16.0", true);
        assertEquals(1, devices.size());

        int before = Device.getDevicesCount();
        assertTrue(Device.countMobileDevicesUsedToday() >= 3);
        assertTrue(Device.countMobileDevicesSinceLastUsed(LocalDate.now().minusDays(1).toString()) >= 3);

        Device.getDevice(mbox.getId(), "andr1").remove("User");
        assertEquals(before - 1, Device.getDevicesCount());
        assertEquals(1, Device.getDevices(mbox.getId()).size());
        assertEquals(2, Device.getDevices(mbox.getId(), null, null, true).size());
        // a removed device that syncs again is listed again
        ProvisionManager.checkProvisioning("Sync", mbox, "andr1", "Android", null, v, null);
        assertEquals(2, Device.getDevices(mbox.getId()).size());

        setLastUsed(mbox.getId(), "andr1", LocalDate.now().minusDays(200));
        Device.deleteStaleMetadata(90);
        try {
            Device.getDevice(mbox.getId(), "andr1");
            fail("stale device kept");
        } catch (ServiceException e) {
            assertEquals(LorlanixSyncServiceException.NO_SUCH_DEVICE, e.getCode());
        }
        assertEquals(1, Device.getDevices(mbox.getId()).size());
    }

    @Test
    public void aDeviceThatSendsNoUserAgentKeepsItsOwn() throws Exception {
        Mailbox mbox = mailbox("device-test-5");
        ProvisionManager.checkProvisioning("FolderSync", mbox, "d5", "WP", "Phone/1", new ProtocolVersion("14.0"), null);
        ProvisionManager.checkProvisioning("Sync", mbox, "d5", "WP", null, new ProtocolVersion("14.0"), null);
        assertEquals("Phone/1", Device.getDevice(mbox.getId(), "d5").getUserAgent());
        assertNull(Device.getDevice(mbox.getId(), "d5").getRecoveryPassword());
    }
}
