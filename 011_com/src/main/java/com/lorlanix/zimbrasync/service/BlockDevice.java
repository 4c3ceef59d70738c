/*
 * Lets a user block one device of the requested account from syncing. The caller must be able to
 * access the account, and the device is looked up by the account's mailbox id and the id attribute
 * of the request's device element. SyncUtil decides from the request name, device status and last
 * updater whether a user may block it. If so, blockDevice runs with "User" and the device's
 * encoded status is returned; otherwise PERM_DENIED is thrown.
 */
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

public class BlockDevice extends DocumentHandler {

    @Override
    public Element handle(Element request, Map<String, Object> context) throws ServiceException {

        LorlanixSoapContext zsc = getLorlanixSoapContext(context);
        Account account = getRequestedAccount(zsc);
        if (!canAccessAccount(zsc, account)) {
            throw ServiceException.PERM_DENIED("can not access account");
        }

        String deviceId = request.getElement("device").getAttribute("id");
        Device device = Device.getDevice(MailboxManager.getInstance().getMailboxByAccount(account).getId(), deviceId);
        if (SyncUtil.isUserSyncActionAllowed("BlockDeviceRequest", device.getStatus(), device.getLastUpdatedBy())) {
            device.blockDevice("User");
            Element response = zsc.createElement(SyncConstants.BLOCK_DEVICE_RESPONSE);
            GetDeviceStatus.encodeDeviceStatus(response, device);
            return response;
        }
        throw ServiceException.PERM_DENIED("You don't have permission to block this device.");
    }

}
