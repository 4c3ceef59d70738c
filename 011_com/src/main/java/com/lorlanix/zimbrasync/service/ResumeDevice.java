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
 * Lets a suspended or blocked device of the requested account sync again.
 */
public class ResumeDevice extends DocumentHandler {

    @Override
    public Element handle(Element request, Map<String, Object> context) throws ServiceException {

        LorlanixSoapContext zsc = getLorlanixSoapContext(context);
        Account account = getRequestedAccount(zsc);
        if (!canAccessAccount(zsc, account)) {
            throw ServiceException.PERM_DENIED("can not access account");
        }

        String deviceId = request.getElement("device").getAttribute("id");
        Device device = Device.getDevice(MailboxManager.getInstance().getMailboxByAccount(account).getId(), deviceId);
        if (SyncUtil.isUserSyncActionAllowed("ResumeDeviceRequest", device.getStatus(), device.getLastUpdatedBy())) {
            device.resumeDevice("User");
            Element response = zsc.createElement(SyncConstants.RESUME_DEVICE_RESPONSE);
            GetDeviceStatus.encodeDeviceStatus(response, device);
            return response;
        }
        throw ServiceException.PERM_DENIED("You don't have permission to resume this device.");
    }
}
