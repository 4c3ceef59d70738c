package com.lorlanix.zimbrasync;

import com.lorlanix.common.service.ServiceException;
import com.lorlanix.common.util.LorlanixLog;
import com.lorlanix.cs.mailbox.Mailbox;
import com.lorlanix.zimbrasync.data.ProtocolVersion;

/**
 * Decides, before a command runs, whether the device may send it. A device is registered when it
 * first sends a command. One that has never acknowledged a policy needs none and is let through,
 * unless its status says otherwise; one that acknowledged a policy with the Provision command sends
 * its policy key with every command, and is asked to provision again when the key is not its own.
 * A pending remote wipe asks the device to provision, which is how a device learns of a wipe; a
 * suspended device, and one that has wiped itself, is refused. A blocked device is let through;
 * the commands keep it to its Inbox.
 */
public class ProvisionManager {

    private ProvisionManager() {
    }

    public static void checkProvisioning(String cmd, Mailbox mbox, String deviceId, String deviceType,
            String userAgent, ProtocolVersion protocolVersion, String policyKey)
    throws ProvisionRequiredException, DeviceForbiddenException, ServiceException {
        Device device = Device.register(mbox.getId(), deviceId, deviceType, userAgent, protocolVersion.getDesc());
        // a device asking to provision needs no provisioning for that
        if ("Provision".equals(cmd)) {
            return;
        }
        switch (device.getStatus()) {
        case Device.STATUS_SUSPENDED:
            throw new DeviceForbiddenException("device " + deviceId + " is suspended");
        case Device.STATUS_REMOTE_WIPE_DONE:
        case Device.STATUS_ACCOUNT_ONLY_REMOTE_WIPE_DONE:
            throw new DeviceForbiddenException("device " + deviceId + " has been wiped");
        case Device.STATUS_REMOTE_WIPE_REQUESTED:
        case Device.STATUS_ACCOUNT_ONLY_REMOTE_WIPE_REQUESTED:
            LorlanixLog.sync.info("remote wipe pending for device %s; policy key %s", deviceId, policyKey);
            throw new ProvisionRequiredException("remote wipe pending for device " + deviceId);
        default:
            break;
        }
        if (device.isProvisionable() && !String.valueOf(device.getLastPolicyUpdate()).equals(policyKey)) {
            throw new ProvisionRequiredException("device " + deviceId + " sent policy key " + policyKey + ", not its own");
        }
    }
}
