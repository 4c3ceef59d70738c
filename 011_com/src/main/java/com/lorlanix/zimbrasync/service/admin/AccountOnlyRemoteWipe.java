/*
 * Handles the admin request to start an account-only remote wipe on one device of an account or on
 * all of its devices. The handler resolves the account from the request's "account" selector,
 * checks the remote-wipe right, then finds devices by the account's mailbox id. Every affected
 * device must report account-only wipe support before any wipe starts. Each wiped device's status
 * is written into the response.
 */
package com.lorlanix.zimbrasync.service.admin;

import com.lorlanix.common.account.Key;
import com.lorlanix.common.service.ServiceException;
import com.lorlanix.common.soap.Element;
import com.lorlanix.common.soap.SyncAdminConstants;
import com.lorlanix.common.util.LorlanixLog;
import com.lorlanix.cs.account.Account;
import com.lorlanix.cs.account.Provisioning;
import com.lorlanix.cs.account.accesscontrol.AdminRight;
import com.lorlanix.cs.account.accesscontrol.Rights;
import com.lorlanix.cs.mailbox.MailboxManager;
import com.lorlanix.cs.service.NetworkDocumentHandler;
import com.lorlanix.soap.LorlanixSoapContext;
import com.lorlanix.zimbrasync.Device;
import com.lorlanix.zimbrasync.service.GetDeviceStatus;

import java.util.List;
import java.util.Map;

public class AccountOnlyRemoteWipe extends NetworkDocumentHandler {
    /**
     * Returned below so the base handler knows which request element names the target account.
     */
    private static final String[] TARGET_ACCOUNT_PATH = new String[] { "account" };
    @Override
    protected String[] getProxiedAccountElementPath() {
        return TARGET_ACCOUNT_PATH;
    }

    @Override
    public Element handleNetworkRequest(Element request, Map<String, Object> context) throws ServiceException {
        LorlanixSoapContext        zsc       = getLorlanixSoapContext(context);
        Element response = zsc.createElement(SyncAdminConstants.ACCOUNT_ONLY_REMOTE_WIPE_RESPONSE);
        Element accountElement = request.getElement("account");
        String key = accountElement.getAttribute("by");
        String value = accountElement.getText();
        Key.AccountBy by = Key.AccountBy.fromString(key);
        Account a = Provisioning.getInstance().get(by, value, zsc.getAuthToken());
        // The right check runs before any device lookup or wipe, and it is given the lookup result
        // even when that result is null.
        defendAgainstAccountHarvesting(a, by, key, zsc, Rights.Admin.R_remoteWipe);
        Element deviceElement = request.getOptionalElement("device");
        // A "device" element limits the wipe to that single device id within the account's
        // mailbox.
        if (deviceElement != null) {
            String deviceId = deviceElement.getAttribute("id");
            Device device = Device.getDevice(MailboxManager.getInstance().getMailboxByAccount(a).getId(), deviceId);
            // Rejects the request with UNSUPPORTED and a logged error instead of sending a wipe
            // the device cannot handle.
            if (!device.isAccountOnlyRemoteWipeSupported()) {
                LorlanixLog.mailbox.error("AccountOnlyRemoteWipe Operation not supported - EAS version is less than 16.1 for device ID %s", device.getDeviceId());
                throw ServiceException.UNSUPPORTED();
            }
            device.accountOnlyRemoteWipe();
            GetDeviceStatus.encodeDeviceStatus(response, device);
        } else {
            // Without a device element every device of the mailbox is a target, and an empty list
            // gives an empty response.
            List<Device> devices = Device.getDevices(MailboxManager.getInstance().getMailboxByAccount(a).getId());
            for (Device device : devices) {
                if (!device.isAccountOnlyRemoteWipeSupported()) {
                    LorlanixLog.mailbox.error("AccountOnlyRemoteWipe Operation not supported - EAS version is less than 16.1 for device ID %s", device.getDeviceId());
                    throw ServiceException.UNSUPPORTED();
                }
            }
            // Support is checked in a first loop and wipes start only in this second loop, so the
            // operation is all or nothing. For example, with three devices where the second is
            // unsupported, UNSUPPORTED is thrown and none of the three is wiped.
            for (Device device : devices) {
                device.accountOnlyRemoteWipe();
                GetDeviceStatus.encodeDeviceStatus(response, device);
            }
        }
        return response;
    }

    /**
     * Lists R_remoteWipe as the right this request depends on, the same right passed to the
     * harvesting check above.
     */
    @Override
    public void docRights(List<AdminRight> relatedRights, List<String> notes) {
        relatedRights.add(Rights.Admin.R_remoteWipe);
    }
}
