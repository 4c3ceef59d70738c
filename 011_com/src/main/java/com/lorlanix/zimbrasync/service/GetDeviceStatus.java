/*
 * Lists the sync devices of the authenticated account and holds the shared encoder that writes one
 * device element for every handler in this package. handle fetches the account's devices,
 * optionally including removed ones, and appends one device child per entry. Two
 * encodeDeviceStatus overloads build the same attribute layout, one from a Device and one from a
 * DeviceStatusInfo. They differ in how they test for absent values and in where the email address
 * comes from.
 */
package com.lorlanix.zimbrasync.service;

import com.lorlanix.common.service.ServiceException;
import com.lorlanix.common.soap.Element;
import com.lorlanix.common.soap.SyncConstants;
import com.lorlanix.common.util.StringUtil;
import com.lorlanix.cs.account.Account;
import com.lorlanix.cs.account.Provisioning;
import com.lorlanix.cs.mailbox.MailboxManager;
import com.lorlanix.soap.DocumentHandler;
import com.lorlanix.soap.LorlanixSoapContext;
import com.lorlanix.soap.admin.type.DeviceStatusInfo;
import com.lorlanix.zimbrasync.Device;
import com.lorlanix.zimbrasync.util.SyncUtil;

import java.util.List;
import java.util.Map;

public class GetDeviceStatus extends DocumentHandler {

    @Override
    public Element handle(Element request, Map<String, Object> context) throws ServiceException {

        LorlanixSoapContext zsc = getLorlanixSoapContext(context);
        // The account comes from the auth token, not getRequestedAccount, and no canAccessAccount
        // check is made, so the list is for the caller's own authenticated account.
        Account account = zsc.getAuthToken().getAccount();
        // Defaults to false when the attribute is absent, so removed devices are left out unless
        // the request asks for them.
        Boolean includeRemovedDevices = request.getAttributeBool("includeRemovedDevices", false);

        Element response = zsc.createElement(SyncConstants.GET_DEVICE_STATUS_RESPONSE);
        List<Device> devices = Device.getDevices(MailboxManager.getInstance().getMailboxByAccount(account).getId(), null, null, includeRemovedDevices);
        // Devices are encoded in the order Device.getDevices returns them; an empty list yields a
        // response with no device children.
        for (Device device : devices) {
            encodeDeviceStatus(response, device);
        }
        return response;
    }

    /**
     * Appends one device child to parent; id and type are written every time, while each optional
     * string is written only when non-null and non-empty, so a missing attribute means the value
     * is unset.
     */
    public static void encodeDeviceStatus(Element parent, Device device) throws ServiceException {
        Element dev = parent.addElement("device");
        dev.addAttribute("id", device.getDeviceId());
        dev.addAttribute("type", device.getDeviceType());
        if (device.getUserAgent() != null && device.getUserAgent().length() > 0) {
            dev.addAttribute("ua", device.getUserAgent());
        }
        if (device.getProtocolVersion() != null && device.getProtocolVersion().length() > 0) {
            dev.addAttribute("protocol", device.getProtocolVersion());
        }

        if (device.getModel() != null && device.getModel().length() > 0) {
            dev.addAttribute("model", device.getModel());
        }
        if (device.getImei() != null && device.getImei().length() > 0) {
            dev.addAttribute("imei", device.getImei());
        }
        if (device.getFriendlyName() != null && device.getFriendlyName().length() > 0) {
            dev.addAttribute("friendly_name", device.getFriendlyName());
        }
        if (device.getOs() != null && device.getOs().length() > 0) {
            dev.addAttribute("os", device.getOs());
        }
        if (device.getOsLanguage() != null && device.getOsLanguage().length() > 0) {
            dev.addAttribute("os_language", device.getOsLanguage());
        }
        if (device.getPhoneNumber() != null && device.getPhoneNumber().length() > 0) {
            dev.addAttribute("phone_number", device.getPhoneNumber());
        }

        dev.addAttribute("provisionable", device.isProvisionable(), Element.Disposition.CONTENT);
        // Outlook devices still waiting for policy provisioning are reported with status 1
        if (SyncUtil.isOutlook(device.getDeviceType()) && device.isStatusPolicyNeedProv()) {
            // The status is set on the device object before the next line reads it, so the encoded
            // status is 1 for these devices whatever was stored.
            device.setStatus((byte) 1);
        }
        dev.addAttribute("status", device.getStatus(), Element.Disposition.CONTENT);
        dev.addAttribute("firstReqReceived", device.getFirstReqReceived(), Element.Disposition.CONTENT);
        // Timestamps of zero or below count as unset and are omitted.
        if (device.getLastPolicyUpdate() > 0) {
            dev.addAttribute("lastPolicyUpdate", device.getLastPolicyUpdate(), Element.Disposition.CONTENT);
        }
        if (device.getRemoteWipeReq() > 0) {
            dev.addAttribute("remoteWipeReqTime", device.getRemoteWipeReq(), Element.Disposition.CONTENT);
            // The acknowledgement time is only considered when a request time is set; a device
            // with an ack of 0 or no request gets neither attribute.
            if (device.getRemoteWipeAck() > 0) {
                dev.addAttribute("remoteWipeAckTime", device.getRemoteWipeAck(), Element.Disposition.CONTENT);
            }
        }
        if (device.getRecoveryPassword() != null && device.getRecoveryPassword().length() > 0) {
            dev.addAttribute("recoveryPassword", device.getRecoveryPassword(), Element.Disposition.CONTENT);
        }
        if (device.getLastUsedDate() != null && device.getLastUsedDate().length() > 0) {
            dev.addAttribute("lastUsedDate", device.getLastUsedDate(), Element.Disposition.CONTENT);
        }
        if (device.getLastUpdatedBy() != null && device.getLastUpdatedBy().length() > 0) {
            dev.addAttribute("lastUpdatedBy", device.getLastUpdatedBy(), Element.Disposition.CONTENT);
        }
        // For a positive mailbox id, the account id from getAccountByMailboxId is resolved through
        // Provisioning, and emailAddress is skipped when no account is found.
        if (device.getMailboxId() > 0) {
            dev.addAttribute("mailbox", device.getMailboxId(), Element.Disposition.CONTENT);
            Account account = Provisioning.getInstance().getAccountById(device.getAccountByMailboxId());
            if (account != null) {
                dev.addAttribute("emailAddress", account.getName(), Element.Disposition.CONTENT);
            }
        }
        if (device.getUpdateTime() != null) {
            dev.addAttribute("updateTime", device.getUpdateTime().toString(), Element.Disposition.CONTENT);
        }
        // The friendly name is written a second time under this name; only null is tested here, so
        // an empty name gives friendlyName="" but no friendly_name.
        if (device.getFriendlyName() != null) {
            dev.addAttribute("friendlyName", device.getFriendlyName(), Element.Disposition.CONTENT);
        }

    }

    /**
     * Builds the same element from a DeviceStatusInfo, whose values are boxed: timestamps are
     * written when non-null rather than when positive, strings use StringUtil.isNullOrEmpty, the
     * email address is taken from the info as given, and no mailbox attribute is written.
     */
    public static void encodeDeviceStatus(Element parent, DeviceStatusInfo device) throws ServiceException {
        Element dev = parent.addElement("device");
        dev.addAttribute("id", device.getId());
        dev.addAttribute("type", device.getType());
        if (!StringUtil.isNullOrEmpty(device.getUserAgent())) {
            dev.addAttribute("ua", device.getUserAgent());
        }
        if (!StringUtil.isNullOrEmpty(device.getProtocol())) {
            dev.addAttribute("protocol", device.getProtocol());
        }

        if (!StringUtil.isNullOrEmpty(device.getModel())) {
            dev.addAttribute("model", device.getModel());
        }
        if (!StringUtil.isNullOrEmpty(device.getIMEI())) {
            dev.addAttribute("imei", device.getIMEI());
        }
        if (!StringUtil.isNullOrEmpty(device.getFriendlyName())) {
            dev.addAttribute("friendly_name", device.getFriendlyName());
        }
        if (!StringUtil.isNullOrEmpty(device.getOs())) {
            dev.addAttribute("os", device.getOs());
        }
        if (!StringUtil.isNullOrEmpty(device.getOsLanguage())) {
            dev.addAttribute("os_language", device.getOsLanguage());
        }
        if (!StringUtil.isNullOrEmpty(device.getPhoneNumber())) {
            dev.addAttribute("phone_number", device.getPhoneNumber());
        }

        dev.addAttribute("provisionable", device.getProvisionable(), Element.Disposition.CONTENT);
        // Outlook devices with status 0 are reported with status 1
        if (SyncUtil.isOutlook(device.getType()) && device.getStatus().equals((byte) 0)) {
            device.setStatus((byte) 1);
        }
        dev.addAttribute("status", device.getStatus(), Element.Disposition.CONTENT);
        dev.addAttribute("firstReqReceived", device.getFirstReqReceived(), Element.Disposition.CONTENT);
        if (device.getLastPolicyUpdate() != null) {
            dev.addAttribute("lastPolicyUpdate", device.getLastPolicyUpdate(), Element.Disposition.CONTENT);
        }
        if (device.getRemoteWipeReqTime() != null) {
            dev.addAttribute("remoteWipeReqTime", device.getRemoteWipeReqTime(), Element.Disposition.CONTENT);
            // The ack time must be non-null and above zero, so an ack of 0 is left out even when a
            // request time is present.
            if (device.getRemoteWipeAckTime() != null && device.getRemoteWipeAckTime().intValue() > 0) {
                dev.addAttribute("remoteWipeAckTime", device.getRemoteWipeAckTime(), Element.Disposition.CONTENT);
            }
        }
        if (!StringUtil.isNullOrEmpty(device.getRecoveryPassword())) {
            dev.addAttribute("recoveryPassword", device.getRecoveryPassword(), Element.Disposition.CONTENT);
        }
        if (!StringUtil.isNullOrEmpty(device.getLastUsedDate())) {
            dev.addAttribute("lastUsedDate", device.getLastUsedDate(), Element.Disposition.CONTENT);
        }
        if (!StringUtil.isNullOrEmpty(device.getEmailAddress())) {
            dev.addAttribute("emailAddress", device.getEmailAddress(), Element.Disposition.CONTENT);
        }
        if (!StringUtil.isNullOrEmpty(device.getUpdateTime())) {
            dev.addAttribute("updateTime", device.getUpdateTime().toString(), Element.Disposition.CONTENT);
        }
        // As in the Device overload, the name is emitted under both friendly_name and
        // friendlyName, but here both need a non-empty value.
        if (!StringUtil.isNullOrEmpty(device.getFriendlyName())) {
            dev.addAttribute("friendlyName", device.getFriendlyName(), Element.Disposition.CONTENT);
        }

    }

}
