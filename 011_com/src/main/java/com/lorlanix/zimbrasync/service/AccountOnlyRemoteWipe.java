/*
 * Handles a request to wipe only the account data from one sync device of the requested account.
 * The caller must be able to access that account, and the device is looked up by the account's
 * mailbox id and the id attribute of the request's device element. A device that does not support
 * the operation is rejected. Next, SyncUtil decides from the request name, the device status and
 * its last updater whether a user may act. On success the wipe is started as "User" and the
 * device's encoded status is returned.
 */
package com.lorlanix.zimbrasync.service;

import com.lorlanix.common.service.ServiceException;
import com.lorlanix.common.soap.Element;
import com.lorlanix.common.soap.SyncConstants;
import com.lorlanix.common.util.LorlanixLog;
import com.lorlanix.cs.account.Account;
import com.lorlanix.cs.mailbox.MailboxManager;
import com.lorlanix.soap.DocumentHandler;
import com.lorlanix.soap.LorlanixSoapContext;
import com.lorlanix.zimbrasync.Device;
import com.lorlanix.zimbrasync.util.SyncUtil;

import java.util.Map;

public class AccountOnlyRemoteWipe extends DocumentHandler {

    @Override
    public Element handle(Element request, Map<String, Object> context) throws ServiceException {

        LorlanixSoapContext zsc = getLorlanixSoapContext(context);
        Account account = getRequestedAccount(zsc);
        if (!canAccessAccount(zsc, account)) {
            throw ServiceException.PERM_DENIED("can not access account");
        }

        String deviceId = request.getElement("device").getAttribute("id");
        Device device = Device.getDevice(MailboxManager.getInstance().getMailboxByAccount(account).getId(), deviceId);
        // Support is checked before permission, so an unsupported device gets UNSUPPORTED even
        // when a user would otherwise be allowed; the error is logged with the device id first.
        if (!device.isAccountOnlyRemoteWipeSupported()) {
            LorlanixLog.mailbox.error("AccountOnlyRemoteWipe Operation not supported - EAS version is less than 16.1 for device ID %s", device.getDeviceId());
            throw ServiceException.UNSUPPORTED();
        }
        if (SyncUtil.isUserSyncActionAllowed("AccountOnlyRemoteWipeRequest", device.getStatus(), device.getLastUpdatedBy())) {
            device.accountOnlyRemoteWipe("User");
            Element response = zsc.createElement(SyncConstants.ACCOUNT_ONLY_REMOTE_WIPE_RESPONSE);
            // The status is encoded after accountOnlyRemoteWipe runs, so the response reflects the
            // device as left by that call.
            GetDeviceStatus.encodeDeviceStatus(response, device);
            return response;
        }
        throw ServiceException.PERM_DENIED("You don't have permission to perform account only remote wipe.");
    }
}
