/*
 * Handles the admin request to block a mobile device, or to turn off mobile sync for an account.
 * It resolves the optional account, device and domain elements, then picks one of three modes.
 * With an account and a device id, it blocks that one device. With a device id and a domain, it
 * blocks matching devices whose account is in the domain, then adds the id to the domain's blocked
 * list and removes it from the allowed list. With only an account, it sets the mobile sync feature
 * off. Only a system admin may call it.
 */
package com.lorlanix.zimbrasync.service.admin;

import com.lorlanix.common.service.ServiceException;
import com.lorlanix.common.soap.Element;
import com.lorlanix.common.soap.SyncAdminConstants;
import com.lorlanix.common.util.StringUtil;
import com.lorlanix.cs.account.Account;
import com.lorlanix.cs.account.AccountServiceException;
import com.lorlanix.cs.account.Domain;
import com.lorlanix.cs.account.Provisioning;
import com.lorlanix.cs.account.accesscontrol.AdminRight;
import com.lorlanix.cs.mailbox.MailboxManager;
import com.lorlanix.cs.service.NetworkDocumentHandler;
import com.lorlanix.soap.LorlanixSoapContext;
import com.lorlanix.soap.type.AccountBy;
import com.lorlanix.soap.type.AccountSelector;
import com.lorlanix.zimbrasync.Device;
import com.lorlanix.zimbrasync.service.GetDeviceStatus;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * @zm-service-admin-desc Block a device
 * By default, deviceId blocked for the account provided.
 *  If a domain is provided, then the same deviceId
 *  will be denied/blocked for all accounts in the domain.
 */
public class BlockDevice extends NetworkDocumentHandler {
    private static final String[] TARGET_ACCOUNT_PATH = new String[] { "account" };
    @Override
    protected String[] getProxiedAccountElementPath() {
        return TARGET_ACCOUNT_PATH;
    }

    @Override
    public Element handleNetworkRequest(Element request, Map<String, Object> context) throws ServiceException {
        LorlanixSoapContext zsc = getLorlanixSoapContext(context);
        // A null target means the system-admin check does not depend on any account or domain in
        // the request.
        checkRight(zsc, context, null, AdminRight.PR_SYSTEM_ADMIN_ONLY);
        String deviceId = null;
        Element elemDevice  = request.getOptionalElement("device");
        if(elemDevice != null) {deviceId = elemDevice.getAttribute("id");}
        Element elemAccount = request.getOptionalElement("account");
        Element elemDomain = request.getOptionalElement("domain");
        // A device with no account and no domain cannot be resolved, so it is rejected before any
        // lookup.
        if (elemDomain == null && elemDevice != null && elemAccount == null)
            throw ServiceException.INVALID_REQUEST("Need domain when only device is provided ", null);
        //READ ACCOUNT BY FROM ELEMENT FROM REQUEST
        Account account = null;
        // An account element must carry both a "by" value and text. Otherwise, or when no account
        // is found, the request fails here before any device is touched.
        if(elemAccount != null) {
            String by = elemAccount.getAttribute("by");
            String text = elemAccount.getText();
            if(StringUtil.isNullOrEmpty(by) || StringUtil.isNullOrEmpty(text)) {
                throw ServiceException.INVALID_REQUEST("Invalid account selector", null);
            }
            AccountSelector as = new AccountSelector(AccountBy.fromString(by), text);
            account = Provisioning.getInstance().get(as);
            if(account == null) {
                throw ServiceException.NOT_FOUND(String.format("Account not found : by - %s - %s",as.getBy().toString(),as.getKey()));
            }
        }

        //Make response from soap context
        Element response = zsc.createElement(SyncAdminConstants.BLOCK_DEVICE_RESPONSE);
        //account + deviceId
        if(account != null && deviceId != null){
            // The device is looked up by the account's mailbox id, so only that account's copy of
            // the device id is blocked.
            Device device = Device.getDevice(MailboxManager.getInstance().getMailboxByAccount(account).getId(),deviceId);
            device.blockDevice();
            GetDeviceStatus.encodeDeviceStatus(response, device);

        //domain + deviceId
        } else if (deviceId != null) {
            // This branch runs only when no account element was given. The earlier check then
            // ensures a domain element exists, so the domain is resolved before it is used below.
            Domain domain = null;
            //Validate Domain
            if(elemDomain != null) {
                String key = (elemDomain == null) ? "name" : elemDomain.getAttribute("by");
                String value = elemDomain.getText();
                Provisioning prov = Provisioning.getInstance();
                if(key.equals("name"))
                    domain = prov.getDomainByName(value);
                else if(key.equals("id"))
                    domain = prov.getDomainById(value);
                else
                    throw ServiceException.INVALID_REQUEST(String.format("unknown value for domain by: %s",key), null);
                if(domain == null)
                    throw AccountServiceException.NO_SUCH_DOMAIN(value);
            }

            //block the matching devices in this domain
            List<Device> devices = Device.getMatchingDevices(deviceId);
            // Unlike AllowDevice, there is no try around each device, so a failed account lookup
            // or block ends the request. Devices handled before the failure stay blocked.
            if(devices != null && !devices.isEmpty()) {
                for(Device device: devices) {
                    // Blocks a matching device only when its account's domain name equals the
                    // requested domain.
                    if(domain.getDomainName().equals(Provisioning.getInstance().getAccountById(device.getAccountByMailboxId()).getDomainName())) {
                        device.blockDevice();
                        GetDeviceStatus.encodeDeviceStatus(response, device);
                    }
                }
            }
            //Modify the domain attribute allowed and blocked devices
            HashMap<String,Object> attrs = new HashMap<String,Object>();
            // The "+" and "-" prefixes add the id to the blocked list and remove it from the
            // allowed list, applied together in one domain modify.
            StringUtil.addToMultiMap(attrs, String.format("+%s", Provisioning.A_lorlanixMobileBlockedDevices), deviceId);
            StringUtil.addToMultiMap(attrs, String.format("-%s", Provisioning.A_lorlanixMobileAllowedDevices), deviceId);
            domain.modify(attrs);

        //If both deviceId and domain is not provided(account is provided here)
        } else if(account != null) {
            // In account-only mode no device is touched and the response stays empty; only the
            // account's mobile sync feature is turned off.
            account.setFeatureMobileSyncEnabled(false);
        } else throw ServiceException.FAILURE("Deviceid & account is either empty or null",null);

        // The response holds the status of each blocked device, and that can be none.
        return response;
    }
}
