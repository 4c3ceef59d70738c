/*
 * Admin handler that suspends devices and returns each suspended device's status. The device id is
 * required. With an account as well, only that account's device is suspended; without one, every
 * device Device.getDevices returns for the id is.
 */
package com.lorlanix.zimbrasync.service.admin;

import com.lorlanix.common.account.Key;
import com.lorlanix.common.service.ServiceException;
import com.lorlanix.common.soap.Element;
import com.lorlanix.common.soap.SyncAdminConstants;
import com.lorlanix.common.util.StringUtil;
import com.lorlanix.cs.account.Account;
import com.lorlanix.cs.account.AccountServiceException;
import com.lorlanix.cs.account.Provisioning;
import com.lorlanix.cs.account.accesscontrol.AdminRight;
import com.lorlanix.cs.mailbox.MailboxManager;
import com.lorlanix.cs.service.NetworkDocumentHandler;
import com.lorlanix.soap.LorlanixSoapContext;
import com.lorlanix.zimbrasync.Device;

import java.util.List;
import java.util.Map;

/**
 * @zm-service-admin-desc quarantine the specified device
 */
public class QuarantineDevice extends NetworkDocumentHandler {
    
    private static final String[] TARGET_ACCOUNT_PATH = new String[] {"account"};
    
    @Override
    protected String[] getProxiedAccountElementPath() {
        return TARGET_ACCOUNT_PATH;
    }

    public Element handleNetworkRequest(Element request, Map<String, Object> context) throws ServiceException {
                
        LorlanixSoapContext zsc = getLorlanixSoapContext(context);
        checkRight(zsc, context, null, AdminRight.PR_SYSTEM_ADMIN_ONLY);
        Element response = zsc.createElement(SyncAdminConstants.QUARANTINE_DEVICE_RESPONSE);
        // The account element is optional, unlike in GetSyncState; without it value stays null and
        // the id-only branch runs.
        Element accountElement = request.getOptionalElement("account");
        String key = null;
        String value = null;
        if(accountElement != null) {
            key = accountElement.getAttribute("by");
            value = accountElement.getText();
        }
        Element deviceElement = request.getElement("device");
        String deviceId =  deviceElement.getAttribute("id");
        Device device;
        // Branch choice: id plus account suspends one device, id alone suspends each match, and an
        // empty id fails whatever the account holds.
        if (!StringUtil.isNullOrEmpty(deviceId) && !StringUtil.isNullOrEmpty(value)) {
            Account deviceAccount = Provisioning.getInstance().get(Key.AccountBy.fromString(key), value, zsc.getAuthToken());
            if (deviceAccount == null)
                throw AccountServiceException.NO_SUCH_ACCOUNT(value);
            device = Device.getDevice(MailboxManager.getInstance().getMailboxByAccount(deviceAccount).getId(), deviceId);
            device.suspendDevice();
            com.lorlanix.zimbrasync.service.GetDeviceStatus.encodeDeviceStatus(response, device);
            
        } else if (!StringUtil.isNullOrEmpty(deviceId) && StringUtil.isNullOrEmpty(value)) {
            // Each returned device is suspended and encoded in turn, so the response holds one
            // status per device; an empty list gives an empty response.
            List<Device> devices = Device.getDevices(deviceId);
            for (Device dev : devices) {
                dev.suspendDevice();
                com.lorlanix.zimbrasync.service.GetDeviceStatus.encodeDeviceStatus(response, dev);
            }    
        } else {
            throw ServiceException.FAILURE("Device id is either empty or null", null);
        }
        return response;
        
    }
}
