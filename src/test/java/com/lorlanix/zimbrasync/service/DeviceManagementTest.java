/*
 * Exercises the user and admin device-management SOAP handlers against a running test server.
 * Devices come into being when a test client posts an ActiveSync FolderSync with sync key 0.
 * User-service requests, each sent with the account's own auth token, and admin-service requests,
 * sent over one lazily authenticated admin connection, then change and read device state. Results
 * are checked through the status text of the returned device element, device counts, domain and
 * account attributes, and device rows read directly. All tests share the server, so devices left
 * behind by one test stay visible to the others.
 */
package com.lorlanix.zimbrasync.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.lorlanix.TestServer;
import com.lorlanix.common.service.ServiceException;
import com.lorlanix.common.soap.Element;
import com.lorlanix.common.soap.SoapHttpTransport;
import com.lorlanix.common.soap.SyncAdminConstants;
import com.lorlanix.common.soap.SyncConstants;
import com.lorlanix.cs.account.Account;
import com.lorlanix.cs.account.Domain;
import com.lorlanix.cs.account.Provisioning;
import com.lorlanix.cs.account.soap.SoapProvisioning;
import com.lorlanix.cs.db.DbPool;
import com.lorlanix.cs.service.AuthProvider;
import com.lorlanix.zimbrasync.Device;
import com.lorlanix.zimbrasync.SyncTestSupport;
import com.lorlanix.zimbrasync.SyncTestSupport.Client;

import java.sql.Date;
import java.sql.PreparedStatement;
import java.time.LocalDate;
import java.util.List;

import org.dom4j.QName;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The device handlers of the user and admin SOAP services, on devices that a FolderSync registered.
 */
public class DeviceManagementTest {

    @BeforeClass
    public static void start() throws Exception {
        // Setup runs once for the whole class, so accounts and devices created in one test persist
        // into the next.
        SyncTestSupport.start();
    }

    /**
     * Registers a device by sending FolderSync with SyncKey 0 under the given protocol version and
     * requires Status 1. The version matters later: a device registered as 16.1 accepts
     * account-only wipe, while 14.x devices get UNSUPPORTED. Registering an existing device id
     * again with a new version changes which requests it accepts.
     */
    private static Client register(Account account, String deviceId, String version) throws Exception {
        Client client = new Client(account, deviceId);
        client.version = version;
        assertEquals("1", client.post("FolderSync", SyncTestSupport.wbxml(out -> {
            out.openTag("FolderHierarchy", "FolderSync");
            out.textElement("FolderHierarchy", "SyncKey", "0");
            out.closeTag();
        })).text("Status"));
        return client;
    }

    /**
     * Sends a user-service request for the account. With a null deviceId no device element is
     * added, which is how GET_DEVICE_STATUS lists every device of the account.
     */
    private static Element user(Account account, QName name, String deviceId) throws Exception {
        Element request = new Element.XMLElement(name);
        if (deviceId != null) {
            request.addElement("device").addAttribute("id", deviceId);
        }
        SoapHttpTransport transport = new SoapHttpTransport(TestServer.soapUrl());
        // A fresh transport and auth token are taken on every call, so consecutive calls share no
        // session.
        transport.setAuthToken(AuthProvider.getAuthToken(account).toZAuthToken());
        return transport.invoke(request);
    }

    /**
     * Builds an admin request selecting the account by name and the device by id. Either may be
     * null, and which ones are present changes what the handler acts on, as the cases in
     * adminHandlers show.
     */
    private static Element admin(QName name, Account account, String deviceId) throws Exception {
        Element request = new Element.XMLElement(name);
        if (account != null) {
            request.addElement("account").addAttribute("by", "name").setText(account.getName());
        }
        if (deviceId != null) {
            request.addElement("device").addAttribute("id", deviceId);
        }
        return admin(request);
    }

    /**
     * Admin connection shared by every admin call in the class, created and authenticated on first
     * use.
     */
    private static SoapProvisioning prov;

    private static Element admin(Element request) throws Exception {
        if (prov == null) {
            prov = new SoapProvisioning();
            prov.soapSetURI(TestServer.adminUrl());
            prov.soapLorlanixAdminAuthenticate();
        }
        return prov.invoke(request);
    }

    /**
     * Reads the status text under the response's device element, the value every state-changing
     * handler here returns.
     */
    private static String status(Element response) throws Exception {
        return response.getElement("device").getElement("status").getText();
    }

    /**
     * Passes only when the action throws a ServiceException carrying exactly this code. If the
     * action returns normally, fail throws an AssertionError, which is not a ServiceException and
     * so propagates; any other exception propagates as well.
     */
    private static void fails(String code, Action action) throws Exception {
        try {
            action.run();
            fail("expected " + code);
        } catch (ServiceException e) {
            assertEquals(code, e.getCode());
        }
    }

    /**
     * Like Runnable, but allowed to throw checked exceptions, so the SOAP helpers can be called
     * from lambdas.
     */
    private interface Action {
        void run() throws Exception;
    }

    @Test
    public void userHandlers() throws Exception {
        Account acct = SyncTestSupport.account("devuser");
        // Registered as 14.1, which matters for the account-only wipe checks below.
        Client phone = register(acct, "userdev1", "14.1");

        Element list = user(acct, SyncConstants.GET_DEVICE_STATUS_REQUEST, null);
        assertEquals(1, list.listElements("device").size());
        Element dev = list.getElement("device");
        assertEquals("userdev1", dev.getAttribute("id"));
        assertEquals("TestPhone", dev.getAttribute("type"));
        assertEquals(acct.getName(), dev.getElement("emailAddress").getText());

        // Each user action returns the new status: 2 after suspend and after quarantine, 1 after
        // resume and allow, 5 after block, 3 after remote wipe, 6 after account-only wipe.
        assertEquals("2", status(user(acct, SyncConstants.SUSPEND_DEVICE_REQUEST, "userdev1")));
        // While the device is suspended, its own bodiless FolderSync is refused with HTTP 403.
        assertEquals(403, phone.send("POST", "FolderSync", null).status);
        assertEquals("1", status(user(acct, SyncConstants.RESUME_DEVICE_REQUEST, "userdev1")));
        assertEquals("2", status(user(acct, SyncConstants.QUARANTINE_DEVICE_REQUEST, "userdev1")));
        assertEquals("1", status(user(acct, SyncConstants.ALLOW_DEVICE_REQUEST, "userdev1")));
        assertEquals("5", status(user(acct, SyncConstants.BLOCK_DEVICE_REQUEST, "userdev1")));
        assertEquals("1", status(user(acct, SyncConstants.ALLOW_DEVICE_REQUEST, "userdev1")));
        assertEquals("3", status(user(acct, SyncConstants.REMOTE_WIPE_REQUEST, "userdev1")));
        assertEquals("1", status(user(acct, SyncConstants.CANCEL_PENDING_REMOTE_WIPE_REQUEST, "userdev1")));
        // Refused while the device is still known as 14.1; re-registering the same id as 16.1 on
        // the next line makes the same request succeed with status 6.
        fails(ServiceException.UNSUPPORTED, () -> user(acct, SyncConstants.ACCOUNT_ONLY_REMOTE_WIPE_REQUEST, "userdev1"));
        register(acct, "userdev1", "16.1");
        assertEquals("6", status(user(acct, SyncConstants.ACCOUNT_ONLY_REMOTE_WIPE_REQUEST, "userdev1")));
        assertEquals("1", status(user(acct, SyncConstants.CANCEL_PENDING_ACCOUNT_ONLY_REMOTE_WIPE_REQUEST, "userdev1")));

        // what an admin set, the user may not undo
        admin(SyncAdminConstants.SUSPEND_DEVICE_REQUEST, acct, "userdev1");
        fails(ServiceException.PERM_DENIED, () -> user(acct, SyncConstants.RESUME_DEVICE_REQUEST, "userdev1"));
        // The admin lifts its own suspension so that the later user requests act on a device that
        // is not admin-suspended.
        admin(SyncAdminConstants.RESUME_DEVICE_REQUEST, acct, "userdev1");

        user(acct, SyncConstants.REMOVE_DEVICE_REQUEST, "userdev1");
        // After removal the default listing is empty, yet with includeRemovedDevices the device
        // comes back, so the record outlives removal.
        assertTrue(user(acct, SyncConstants.GET_DEVICE_STATUS_REQUEST, null).listElements("device").isEmpty());
        Element all = new Element.XMLElement(SyncConstants.GET_DEVICE_STATUS_REQUEST);
        all.addAttribute("includeRemovedDevices", true);
        // Built by hand because user() can add a device element but not the includeRemovedDevices
        // attribute.
        SoapHttpTransport transport = new SoapHttpTransport(TestServer.soapUrl());
        transport.setAuthToken(AuthProvider.getAuthToken(acct).toZAuthToken());
        assertEquals(1, transport.invoke(all).listElements("device").size());

        // A device id the account has never registered yields NO_SUCH_DEVICE.
        fails(LorlanixSyncServiceException.NO_SUCH_DEVICE, () -> user(acct, SyncConstants.BLOCK_DEVICE_REQUEST, "nodev"));
    }

    @Test
    public void adminHandlers() throws Exception {
        Account acct = SyncTestSupport.account("devadmin");
        // Two calls with the same argument must give two accounts, because later checks expect
        // admdev1 in two mailboxes.
        Account other = SyncTestSupport.account("devadmin");
        register(acct, "admdev1", "16.1");
        register(acct, "admdev2", "14.0");
        // The same device id under a second account, so a request naming only the device matches
        // two mailboxes.
        register(other, "admdev1", "14.1");

        assertEquals("2", status(admin(SyncAdminConstants.SUSPEND_DEVICE_REQUEST, acct, "admdev1")));
        assertEquals("1", status(admin(SyncAdminConstants.RESUME_DEVICE_REQUEST, acct, "admdev1")));
        assertEquals("2", status(admin(SyncAdminConstants.QUARANTINE_DEVICE_REQUEST, acct, "admdev1")));
        assertEquals("1", status(admin(SyncAdminConstants.ALLOW_DEVICE_REQUEST, acct, "admdev1")));
        assertEquals("5", status(admin(SyncAdminConstants.BLOCK_DEVICE_REQUEST, acct, "admdev1")));
        // Here the admin clears a block with resume, which also returns status 1.
        assertEquals("1", status(admin(SyncAdminConstants.RESUME_DEVICE_REQUEST, acct, "admdev1")));
        assertEquals("3", status(admin(SyncAdminConstants.REMOTE_WIPE_REQUEST, acct, "admdev1")));
        assertEquals("1", status(admin(SyncAdminConstants.CANCEL_PENDING_REMOTE_WIPE_REQUEST, acct, "admdev1")));
        assertEquals("6", status(admin(SyncAdminConstants.ACCOUNT_ONLY_REMOTE_WIPE_REQUEST, acct, "admdev1")));
        assertEquals("1", status(admin(SyncAdminConstants.CANCEL_PENDING_ACCOUNT_ONLY_REMOTE_WIPE_REQUEST, acct, "admdev1")));
        // admdev2 was registered as 14.0, so the account-only wipe is refused.
        fails(ServiceException.UNSUPPORTED, () -> admin(SyncAdminConstants.ACCOUNT_ONLY_REMOTE_WIPE_REQUEST, acct, "admdev2"));
        fails(LorlanixSyncServiceException.NO_SUCH_DEVICE, () -> admin(SyncAdminConstants.REMOTE_WIPE_REQUEST, acct, "nodev"));
        // without a device: all of the account's devices; without an account: the device in every mailbox
        assertEquals(2, admin(SyncAdminConstants.SUSPEND_DEVICE_REQUEST, acct, null).listElements("device").size());
        assertEquals(2, admin(SyncAdminConstants.QUARANTINE_DEVICE_REQUEST, null, "admdev1").listElements("device").size());

        Element byAccount = new Element.XMLElement(SyncAdminConstants.GET_DEVICE_STATUS_REQUEST);
        byAccount.addElement("account").addAttribute("by", "name").setText(acct.getName());
        List<Element> devices = admin(byAccount).listElements("device");
        assertEquals(2, devices.size());
        // Both of acct's devices are at status 2 by now (admdev2 suspended, admdev1 suspended then
        // quarantined), so this holds whichever order the listing returns.
        assertEquals("2", devices.get(1).getElement("status").getText());

        // a domain and a device: the device in the domain's mailboxes, and the domain's lists
        Element block = new Element.XMLElement(SyncAdminConstants.BLOCK_DEVICE_REQUEST);
        block.addElement("domain").addAttribute("by", "name").setText(SyncTestSupport.DOMAIN);
        block.addElement("device").addAttribute("id", "admdev1");
        // Both admdev1 devices are in the test domain, so 2 devices are blocked, and the domain's
        // blocked list becomes exactly admdev1.
        assertEquals(2, admin(block).listElements("device").size());
        Domain domain = Provisioning.getInstance().getDomainByName(SyncTestSupport.DOMAIN);
        assertEquals(List.of("admdev1"), List.of(domain.getMobileBlockedDevices()));
        Element allow = new Element.XMLElement(SyncAdminConstants.ALLOW_DEVICE_REQUEST);
        allow.addElement("domain").addAttribute("by", "name").setText(SyncTestSupport.DOMAIN);
        allow.addElement("device").addAttribute("id", "admdev1");
        assertEquals("1", status(admin(allow)));
        assertEquals(0, domain.getMobileBlockedDevices().length);
        // Unlike quarantine above, blocking by device id with neither account nor domain is
        // INVALID_REQUEST.
        fails(ServiceException.INVALID_REQUEST, () -> admin(SyncAdminConstants.BLOCK_DEVICE_REQUEST, null, "admdev1"));
        // an account only: its mobile sync feature
        admin(SyncAdminConstants.BLOCK_DEVICE_REQUEST, other, null);
        assertFalse(other.isFeatureMobileSyncEnabled());
        admin(SyncAdminConstants.ALLOW_DEVICE_REQUEST, other, null);
        assertTrue(other.isFeatureMobileSyncEnabled());

        int count = count(new Element.XMLElement(SyncAdminConstants.GET_DEVICES_COUNT_REQUEST));
        // 3 is acct's two devices plus other's admdev1. All three were registered today, so the
        // used-today count matches, and a last-used date of tomorrow counts none.
        assertEquals(3, count);
        assertEquals(3, count(new Element.XMLElement(SyncAdminConstants.GET_DEVICES_COUNT_USED_TODAY_REQUEST)));
        Element since = new Element.XMLElement(SyncAdminConstants.GET_DEVICES_COUNT_SINCE_LAST_USED_REQUEST);
        since.addElement("lastUsedDate").addAttribute("date", LocalDate.now().plusDays(1).toString());
        assertEquals(0, count(since));

        Element syncState = admin(SyncAdminConstants.GET_SYNC_STATE_REQUEST, acct, "admdev1");
        // The nested syncState element must carry non-empty text.
        assertTrue(syncState.getElement("syncState").getElement("syncState").getText().length() > 0);

        admin(SyncAdminConstants.REMOVE_DEVICE_REQUEST, acct, "admdev2");
        // Removed devices leave the count: 2 after dropping admdev2, and 0 once admdev1 is removed
        // by id alone from both mailboxes.
        assertEquals(2, count(new Element.XMLElement(SyncAdminConstants.GET_DEVICES_COUNT_REQUEST)));
        admin(SyncAdminConstants.REMOVE_DEVICE_REQUEST, null, "admdev1");
        assertEquals(0, count(new Element.XMLElement(SyncAdminConstants.GET_DEVICES_COUNT_REQUEST)));

        // stale metadata: fewer days than the minimum count as the minimum
        setLastUsed(Device.getDevices(null, "admdev2", null, true).get(0), 100);
        // Only the first admdev1 row is aged to 60 days; the other stays at today.
        setLastUsed(Device.getDevices(null, "admdev1", null, true).get(0), 60);
        Element stale = new Element.XMLElement(SyncAdminConstants.REMOVE_STALE_DEVICE_METADATA_REQUEST);
        stale.addAttribute("lastUsedDateOlderThan", 30);
        admin(stale);
        assertTrue(Device.getDevices(null, "admdev2", null, true).isEmpty());
        // The 100-day row is gone while the 60-day row stays, so the cutoff applied lies between
        // 60 and 100 days, not the 30 requested.
        assertEquals(2, Device.getDevices(null, "admdev1", null, true).size());
    }

    @Test
    public void accountOnlyWipeRefusedForOneDeviceWipesNone() throws Exception {
        Account acct = SyncTestSupport.account("devwipe");
        register(acct, "wipedev1", "16.1");
        register(acct, "wipedev2", "14.0");
        // The request with no device covers both devices; wipedev2 (14.0) refuses, and the next
        // line checks that wipedev1 (16.1) was not marked either.
        fails(ServiceException.UNSUPPORTED, () -> admin(SyncAdminConstants.ACCOUNT_ONLY_REMOTE_WIPE_REQUEST, acct, null));
        assertTrue(Device.getDevices(null, "wipedev1", Device.STATUS_ACCOUNT_ONLY_REMOTE_WIPE_REQUESTED, false).isEmpty());
        // Removed so these devices drop out of the device counts checked elsewhere in the class.
        admin(SyncAdminConstants.REMOVE_DEVICE_REQUEST, acct, "wipedev1");
        admin(SyncAdminConstants.REMOVE_DEVICE_REQUEST, acct, "wipedev2");
    }

    private static int count(Element request) throws Exception {
        // Admin count responses carry the number in a count attribute.
        return Integer.parseInt(admin(request).getAttribute("count"));
    }

    /**
     * Overwrites last_used_date for the single row keyed by the device's mailbox id and device id,
     * set to daysAgo days before today as a date without time. The update is committed explicitly,
     * and the statement and connection are closed in finally.
     */
    private static void setLastUsed(Device device, int daysAgo) throws Exception {
        DbPool.DbConnection conn = DbPool.getConnection();
        PreparedStatement stmt = conn.prepareStatement(
                "UPDATE mobile_devices SET last_used_date = ? WHERE mailbox_id = ? AND device_id = ?");
        try {
            stmt.setDate(1, Date.valueOf(LocalDate.now().minusDays(daysAgo)));
            stmt.setInt(2, device.getMailboxId());
            stmt.setString(3, device.getDeviceId());
            stmt.executeUpdate();
            conn.commit();
        } finally {
            DbPool.closeStatement(stmt);
            DbPool.quietClose(conn);
        }
    }
}
