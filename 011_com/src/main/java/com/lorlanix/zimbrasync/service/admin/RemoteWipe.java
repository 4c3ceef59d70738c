/*
 * Admin handler that marks one device, or all devices of an account, for remote wipe and returns
 * the status of each. The account is resolved from the request and then passed to
 * defendAgainstAccountHarvesting with the remote-wipe right. It has no system-admin check, unlike
 * the other handlers here.
 */
package com.lorlanix.zimbrasync.service.admin;

import com.lorlanix.common.account.Key;
import com.lorlanix.common.service.ServiceException;
import com.lorlanix.common.soap.Element;
import com.lorlanix.common.soap.SyncAdminConstants;
import com.lorlanix.cs.account.Account;
import com.lorlanix.cs.account.Provisioning;
import com.lorlanix.cs.account.accesscontrol.AdminRight;
import com.lorlanix.cs.account.accesscontrol.Rights;
import com.lorlanix.cs.mailbox.MailboxManager;
import com.lorlanix.cs.service.NetworkDocumentHandler;
import com.lorlanix.soap.LorlanixSoapContext;
import com.lorlanix.zimbrasync.Device;

import java.util.List;
import java.util.Map;

/**
 * @zm-service-admin-desc send remote wipe to the specified device
 */
public class RemoteWipe extends NetworkDocumentHandler {
    
    private static final String[] TARGET_ACCOUNT_PATH = new String[] {"account"};
    
    @Override
    protected String[] getProxiedAccountElementPath() {
        return TARGET_ACCOUNT_PATH;
    }

    public Element handleNetworkRequest(Element request, Map<String, Object> context) throws ServiceException {
                
        LorlanixSoapContext zsc = getLorlanixSoapContext(context);
        Element response = zsc.createElement(SyncAdminConstants.REMOTE_WIPE_RESPONSE);
        Element accountElement = request.getElement("account");
        String key = accountElement.getAttribute("by");
        String value = accountElement.getText();
        Key.AccountBy by = Key.AccountBy.fromString(key);
        Account deviceAccount = Provisioning.getInstance().get(by, value, zsc.getAuthToken());
        // This is the handler's only access check, and it runs before any device is touched.
        defendAgainstAccountHarvesting(deviceAccount, by, key, zsc, Rights.Admin.R_remoteWipe);
        Element deviceElement = request.getOptionalElement("device");
        Device device;
        // For a specific device
        if (deviceElement != null) {
            String deviceId =  deviceElement.getAttribute("id");
            device = Device.getDevice(MailboxManager.getInstance().getMailboxByAccount(deviceAccount).getId(), deviceId);
            device.remoteWipe();
            com.lorlanix.zimbrasync.service.GetDeviceStatus.encodeDeviceStatus(response, device);
        // For all devices
        } else {
            List<Device> devices = Device.getDevices(Integer.valueOf(MailboxManager.getInstance().getMailboxByAccount(deviceAccount).getId()));
            for (Device dev: devices) {
                dev.remoteWipe();
                com.lorlanix.zimbrasync.service.GetDeviceStatus.encodeDeviceStatus(response, dev);
            }
        }
        return response;
    }
    
    @Override
    public void docRights(List<AdminRight> relatedRights, List<String> notes) {
        // Lists the remote-wipe right, the one passed to the check above, as related to this
        // request.
        relatedRights.add(Rights.Admin.R_remoteWipe);
    }
}
