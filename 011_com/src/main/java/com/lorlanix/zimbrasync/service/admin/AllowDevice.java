/*
 * Handles the admin request to let a mobile device sync again, or to turn mobile sync back on for
 * an account. It works in one of three modes chosen from the device id and account text. With
 * both, it resumes that one device of the account. With only a device id and a domain, it resumes
 * matching devices whose account is in that domain and updates the domain's blocked and allowed
 * device lists. With only an account, it sets the mobile sync feature on. Only a system admin may
 * call it.
 */
package com.lorlanix.zimbrasync.service.admin;

import com.lorlanix.common.account.Key;
import com.lorlanix.common.service.ServiceException;
import com.lorlanix.common.soap.Element;
import com.lorlanix.common.soap.SyncAdminConstants;
import com.lorlanix.common.util.StringUtil;
import com.lorlanix.common.util.LorlanixLog;
import com.lorlanix.cs.account.Account;
import com.lorlanix.cs.account.AccountServiceException;
import com.lorlanix.cs.account.Domain;
import com.lorlanix.cs.account.Provisioning;
import com.lorlanix.cs.account.accesscontrol.AdminRight;
import com.lorlanix.cs.mailbox.MailboxManager;
import com.lorlanix.cs.service.NetworkDocumentHandler;
import com.lorlanix.soap.LorlanixSoapContext;
import com.lorlanix.zimbrasync.Device;
import com.lorlanix.zimbrasync.service.GetDeviceStatus;
import com.lorlanix.zimbrasync.util.SyncUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AllowDevice extends NetworkDocumentHandler{
    private static final String[] TARGET_ACCOUNT_PATH = new String[] { "account" };
    @Override
    protected String[] getProxiedAccountElementPath() {
        return TARGET_ACCOUNT_PATH;
    }

    @Override
    public Element handleNetworkRequest(Element request,Map<String, Object> context) throws ServiceException {
        LorlanixSoapContext        zsc       = getLorlanixSoapContext(context);
        // The right check is passed a null target, so it does not depend on any account or domain
        // named in the request.
        checkRight(zsc, context, null, AdminRight.PR_SYSTEM_ADMIN_ONLY);
        Element response = zsc.createElement(SyncAdminConstants.ALLOW_DEVICE_RESPONSE);
        Element elemDevice = request.getOptionalElement("device");
        Element elemAccount = request.getOptionalElement("account");
        Element elemDomain = request.getOptionalElement("domain");

        String aKey = null, aValue = null ,deviceId = null;
        if(elemDevice != null) {deviceId = elemDevice.getAttribute("id");}
        if(elemAccount != null) {aKey = elemAccount.getAttribute("by"); aValue = elemAccount.getText();}

        // A device with no account and no domain cannot be resolved, so this rejects it before any
        // lookup.
        if (elemDomain == null && elemDevice != null && elemAccount == null)
            throw ServiceException.INVALID_REQUEST("Need domain when only device is provided ", null);

        // Both a device id and account text are present, so only the one device in that account's
        // mailbox is resumed.
        if(!StringUtil.isNullOrEmpty(deviceId) && !StringUtil.isNullOrEmpty(aValue)) {
            Account account = Provisioning.getInstance().get(Key.AccountBy.fromString(aKey), aValue, zsc.getAuthToken());
            if (account == null)
                throw AccountServiceException.NO_SUCH_ACCOUNT(aValue);
            Device device = Device.getDevice(MailboxManager.getInstance().getMailboxByAccount(account).getId(),deviceId);

            device.resumeDevice();
            GetDeviceStatus.encodeDeviceStatus(response, device);

        //domain + deviceId
        } else if (!StringUtil.isNullOrEmpty(deviceId) && StringUtil.isNullOrEmpty(aValue)) {
            // This branch is also reached when an account element exists but its text is empty, so
            // the domain check is made again here.
            Domain domain = null;
            if (elemDomain == null)
                throw ServiceException.INVALID_REQUEST("Need domain when only device is provided ", null);
            String dKey = (elemDomain == null) ? "name" : elemDomain.getAttribute("by");
            String dValue = elemDomain.getText();
            Provisioning prov = Provisioning.getInstance();
            // The domain selector accepts only "name" or "id", and any other "by" value is
            // rejected as an invalid request.
            if(dKey.equals("name"))
                domain = prov.getDomainByName(dValue);
            else if(dKey.equals("id"))
                domain = prov.getDomainById(dValue);
            else
                throw ServiceException.INVALID_REQUEST(String.format("unknown value for domain by: %s ",dKey), null);

            if(domain == null)
                throw AccountServiceException.NO_SUCH_DOMAIN(dValue);

            //resume the matching devices in this domain
            List<Device> devices = Device.getMatchingDevices(deviceId);
            // getMatchingDevices searches by device id alone, so a device is resumed only if its
            // account's domain name equals the requested domain.
            for(Device device: devices) {
                // A ServiceException while checking or resuming one device is logged and printed,
                // then the loop moves on, so one bad device does not stop the others. This differs
                // from BlockDevice, where such a failure ends the request.
                try {
                    if(domain.getDomainName().equals(Provisioning.getInstance().getAccountById(device.getAccountByMailboxId()).getDomainName())) {
                        device.resumeDevice();
                        GetDeviceStatus.encodeDeviceStatus(response, device);
                    }
                } catch(ServiceException se) {
                    LorlanixLog.sync.debug("Could not allow device %s. Device status %d", device.getDeviceId(),device.getStatus());
                    se.printStackTrace();
                }
            }

            //remove the deviceId from the blocked devices; add it to the allowed devices unless that list is empty and the deviceId matches a blocked device
            HashMap<String,Object> attrs = new HashMap<String,Object>();
            // The "-" prefix on the blocked-devices attribute name asks the domain update to
            // remove this exact device id from that list.
            StringUtil.addToMultiMap(attrs, String.format("-%s", Provisioning.A_lorlanixMobileBlockedDevices), deviceId);
            // Set true when any blocked entry, turned into a pattern by SyncUtil.getRegExInFormat,
            // matches the device id.
            Boolean isBlockDeviceMatch = false;
            //match if deviceId is one of the blocked device
            for (String blockedDevice:domain.getMobileBlockedDevices()) if(deviceId.matches(SyncUtil.getRegExInFormat(blockedDevice))) isBlockDeviceMatch = true;

            // The id goes into the allowed list if that list already has entries or no blocked
            // pattern matched. For example, with an empty allowed list and a blocked pattern that
            // matches the id, only the removal from the blocked list is made.
            if(domain.getMobileAllowedDevices().length > 0 || !isBlockDeviceMatch) 
                StringUtil.addToMultiMap(attrs, String.format("+%s", Provisioning.A_lorlanixMobileAllowedDevices), deviceId);
            else 
                LorlanixLog.sync.debug("No items are present in the lorlanixMobileAllowedDevices ldap attribute so not adding deviceId %s into it",deviceId);
            // Both the removal and any addition are applied together in this single domain modify
            // call.
            domain.modify(attrs);

        //account feature allowed
        } else if (StringUtil.isNullOrEmpty(deviceId) && !StringUtil.isNullOrEmpty(aValue)) {
            Account account = Provisioning.getInstance().get(Key.AccountBy.fromString(aKey), aValue, zsc.getAuthToken());
            if (account == null)
                throw AccountServiceException.NO_SUCH_ACCOUNT(aValue);
            // In account-only mode no device is touched and the response stays empty; only the
            // account's mobile sync feature is turned on.
            account.setFeatureMobileSyncEnabled(true);

        } else throw ServiceException.FAILURE("Deviceid & account is either empty or null",null);
        // In the two device modes the response holds the status of each resumed device, and that
        // can be none.
        return response;    }
}
