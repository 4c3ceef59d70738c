package com.lorlanix.zimbrasync.commands;

import com.lorlanix.common.service.ServiceException;
import com.lorlanix.common.util.LorlanixLog;
import com.lorlanix.cs.mailbox.Mailbox;
import com.lorlanix.cs.mailbox.OperationContext;
import com.lorlanix.zimbrasync.Device;
import com.lorlanix.zimbrasync.LorlanixSyncCommand;
import com.lorlanix.zimbrasync.LorlanixSyncException;
import com.lorlanix.zimbrasync.SyncRequest;
import com.lorlanix.zimbrasync.data.ProtocolVersion;
import com.lorlanix.zimbrasync.wbxml.BinaryCodecException;
import com.lorlanix.zimbrasync.wbxml.BinaryParser;
import com.lorlanix.zimbrasync.wbxml.BinarySerializer;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * Handles a Provision request (MS-ASPROV). A device asks for its policy and gets it with a
 * temporary policy key; it acknowledges the policy with that key and gets the policy key that it
 * sends from then on (see ProvisionManager). The server keeps no policy settings, so the policy
 * requires nothing of the device. The device keeps the key as the time of its last policy update.
 * A device with a pending remote wipe gets the wipe directive instead of a policy, and its
 * confirmation marks the wipe done. Status 2 is a protocol error; a policy's status 3 names an
 * unknown policy type, 5 an acknowledgement of a key that is not the one handed out.
 */
public class Provision extends LorlanixSyncCommand {
    private static final String EAS_POLICY = "MS-EAS-Provisioning-WBXML";
    private static final String WAP_POLICY = "MS-WAP-Provisioning-XML";
    /** The policy in the form of protocol 2.5: no device password. */
    private static final String WAP_POLICY_DATA = "<wap-provisioningdoc><characteristic type=\"SecurityPolicy\">"
            + "<parm name=\"4131\" value=\"1\"/></characteristic></wap-provisioningdoc>";

    /** What the device tells of itself, by element name; null when it sends no DeviceInformation. */
    private Map<String, String> deviceInformation;
    private String policyType;
    /** The key that the device acknowledges; null in a request for the policy. */
    private String ackPolicyKey;
    /** "RemoteWipe" or "AccountOnlyRemoteWipe" when the device confirms a wipe, with its status. */
    private String wipeAck;
    private int wipeAckStatus;

    private int policyStatus;
    private int policyKey;
    private boolean sendPolicy;
    /** "RemoteWipe" or "AccountOnlyRemoteWipe" when the answer tells the device to wipe. */
    private String wipeDirective;

    public Provision(OperationContext octxt, Mailbox mbox, String deviceId, String deviceType,
            ProtocolVersion protocolVersion) throws ServiceException {
        super(octxt, mbox, deviceId, deviceType, protocolVersion);
    }

    @Override
    public void process(HttpServletRequest req, SyncRequest syncReq) throws LorlanixSyncException, ServiceException {
        Device device = Device.getDevice(mbox.getId(), deviceId);
        if (deviceInformation != null) {
            device.setDeviceInformation(deviceInformation.get("Model"), deviceInformation.get("IMEI"),
                    deviceInformation.get("FriendlyName"), deviceInformation.get("OS"),
                    deviceInformation.get("PhoneNumber"), deviceInformation.get("OSLanguage"),
                    deviceInformation.get("UserAgent"), deviceInformation.get("MobileOperator"));
        }
        String pendingWipe = device.getStatus() == Device.STATUS_REMOTE_WIPE_REQUESTED ? "RemoteWipe"
                : device.getStatus() == Device.STATUS_ACCOUNT_ONLY_REMOTE_WIPE_REQUESTED ? "AccountOnlyRemoteWipe" : null;
        if (wipeAck != null) {
            if (!wipeAck.equals(pendingWipe)) {
                status = 2;
            } else if (wipeAckStatus == 1) {
                device.remoteWipeDone();
            } else {
                // the wipe failed on the device: it is told again
                LorlanixLog.sync.warn("device %s reports that its wipe failed", deviceId);
                status = 2;
                wipeDirective = pendingWipe;
            }
            return;
        }
        if (pendingWipe != null) {
            wipeDirective = pendingWipe;
            return;
        }
        if (policyType == null) {
            status = 2;
        } else if (!policyType.equals(protocolVersion.isAtLeast12dot0() ? EAS_POLICY : WAP_POLICY)) {
            policyStatus = 3;
        } else if (ackPolicyKey == null) {
            policyStatus = 1;
            policyKey = device.policySent();
            sendPolicy = true;
        } else if (!device.isProvisionable() && ackPolicyKey.equals(String.valueOf(device.getLastPolicyUpdate()))) {
            policyStatus = 1;
            policyKey = device.policyAcknowledged();
        } else {
            policyStatus = 5;
        }
    }

    @Override
    public void parseRequest(BinaryParser parser) throws LorlanixSyncException, BinaryCodecException, ServiceException, IOException {
        parser.openTag("Provision", "Provision");
        // parser event 2 is a start tag
        while (parser.next() == 2) {
            String name = parser.getName();
            if ("DeviceInformation".equals(name) && "Settings".equals(parser.getNamespace())) {
                deviceInformation = new HashMap<String, String>();
                while (parser.next() == 2) {
                    if ("Set".equals(parser.getName())) {
                        while (parser.next() == 2) {
                            deviceInformation.put(parser.getName(), parser.nextText());
                        }
                    } else {
                        parser.skipUnknownElement();
                    }
                }
            } else if ("Policies".equals(name)) {
                while (parser.next() == 2) {
                    parser.require(2, "Provision", "Policy");
                    while (parser.next() == 2) {
                        if ("PolicyType".equals(parser.getName())) {
                            policyType = parser.nextText();
                        } else if ("PolicyKey".equals(parser.getName())) {
                            ackPolicyKey = parser.nextText();
                        } else {
                            // the device's status of the policy: whatever it applied, the policy asks for nothing
                            parser.skipUnknownElement();
                        }
                    }
                }
            } else if ("RemoteWipe".equals(name) || "AccountOnlyRemoteWipe".equals(name)) {
                wipeAck = name;
                while (parser.next() == 2) {
                    if ("Status".equals(parser.getName())) {
                        wipeAckStatus = parser.nextIntegerContent();
                    } else {
                        parser.skipUnknownElement();
                    }
                }
            } else {
                parser.skipUnknownElement();
            }
        }
        parser.require(3, "Provision", "Provision");
    }

    @Override
    public void encodeResponse(BinarySerializer serializer) throws LorlanixSyncException, BinaryCodecException, ServiceException, IOException {
        serializer.openTag("Provision", "Provision");
        if (deviceInformation != null) {
            serializer.openTag("Settings", "DeviceInformation");
            serializer.integerElement("Settings", "Status", 1);
            serializer.closeTag();
        }
        serializer.integerElement("Provision", "Status", status);
        if (policyStatus != 0) {
            serializer.openTag("Provision", "Policies");
            serializer.openTag("Provision", "Policy");
            serializer.textElement("Provision", "PolicyType", policyType);
            serializer.integerElement("Provision", "Status", policyStatus);
            if (policyKey != 0) {
                serializer.textElement("Provision", "PolicyKey", String.valueOf(policyKey));
            }
            if (sendPolicy) {
                if (EAS_POLICY.equals(policyType)) {
                    serializer.openTag("Provision", "Data");
                    serializer.openTag("Provision", "EASProvisionDoc");
                    serializer.integerElement("Provision", "DevicePasswordEnabled", 0);
                    serializer.closeTag();
                    serializer.closeTag();
                } else {
                    serializer.textElement("Provision", "Data", WAP_POLICY_DATA);
                }
            }
            serializer.closeTag();
            serializer.closeTag();
        }
        if (wipeDirective != null) {
            serializer.emptyElement("Provision", wipeDirective);
        }
        serializer.closeTag();
    }
}
