package com.lorlanix.zimbrasync.service;

import com.lorlanix.common.service.ServiceException;
import com.lorlanix.common.soap.Element;
import com.lorlanix.common.soap.SyncConstants;
import com.lorlanix.cs.account.Account;
import com.lorlanix.cs.mailbox.MailboxManager;
import com.lorlanix.soap.DocumentHandler;
import com.lorlanix.soap.LorlanixSoapContext;
import com.lorlanix.zimbrasync.Device;
import com.lorlanix.zimbrasync.util.SyncUtil;

import java.util.Map;

/**
 * Suspends syncing for one device of the requested account; the device is refused until it is
 * resumed.
 */
public class SuspendDevice extends DocumentHandler {

    @Override
    public Element handle(Element request, Map<String, Object> context) throws ServiceException {

        LorlanixSoapContext zsc = getLorlanixSoapContext(context);
        Account account = getRequestedAccount(zsc);
        if (!canAccessAccount(zsc, account)) {
            throw ServiceException.PERM_DENIED("can not access account");
        }

        String deviceId = request.getElement("device").getAttribute("id");
        Device device = Device.getDevice(MailboxManager.getInstance().getMailboxByAccount(account).getId(), deviceId);
        if (SyncUtil.isUserSyncActionAllowed("SuspendDeviceRequest", device.getStatus(), device.getLastUpdatedBy())) {
            device.suspendDevice("User");
            Element response = zsc.createElement(SyncConstants.SUSPEND_DEVICE_RESPONSE);
            GetDeviceStatus.encodeDeviceStatus(response, device);
            return response;
        }
        throw ServiceException.PERM_DENIED("You don't have permission to suspend this device.");
    }
}
