/*
 * Covers the Provision command and how it gates other commands. A device gets a policy with a
 * temporary key and acknowledges it for a final key; from then on FolderSync answers 449 until
 * that key is sent in the X-MS-PolicyKey header. Remote wipes are requested through a SOAP call
 * made as the account itself, handed to the device in a Provision answer, and confirmed by it.
 * Device state is read back through another SOAP call. The helpers build the policy request or
 * acknowledgment and the wipe acknowledgment.
 */
package com.lorlanix.zimbrasync.commands;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.lorlanix.TestServer;
import com.lorlanix.common.soap.Element;
import com.lorlanix.common.soap.SoapHttpTransport;
import com.lorlanix.common.soap.SyncConstants;
import com.lorlanix.cs.account.Account;
import com.lorlanix.cs.service.AuthProvider;
import com.lorlanix.zimbrasync.SyncTestSupport;
import com.lorlanix.zimbrasync.SyncTestSupport.Client;
import com.lorlanix.zimbrasync.wbxml.Node;

import org.dom4j.QName;
import org.junit.BeforeClass;
import org.junit.Test;

/** The Provision command: the policy with its key, and remote wipes reaching the device. */
public class ProvisionTest {

    @BeforeClass
    public static void start() throws Exception {
        SyncTestSupport.start();
    }

    @Test
    public void policyIsAcknowledgedAndItsKeyIsRequiredFromThen() throws Exception {
        Client client = new Client(SyncTestSupport.account("prov"), "provdev1");
        // a device that never provisioned needs no policy
        assertEquals(200, client.send("POST", "FolderSync", FolderSyncTest.folderSync("0")).status);

        // The first Provision sends the device model in DeviceInformation together with a policy
        // request that carries no key yet.
        Node policy = client.post("Provision", SyncTestSupport.wbxml(out -> {
            out.openTag("Provision", "Provision");
            out.openTag("Settings", "DeviceInformation");
            out.openTag("Settings", "Set");
            out.textElement("Settings", "Model", "Phone X");
            out.closeTag();
            out.closeTag();
            policies(out, "MS-EAS-Provisioning-WBXML", null);
            out.closeTag();
        }));
        assertEquals("1", policy.text("DeviceInformation/Status"));
        assertEquals("1", policy.text("Status"));
        assertEquals("1", policy.text("Policies/Policy/Status"));
        // The policy returned does not demand a device password.
        assertEquals("0", policy.text("Policies/Policy/Data/EASProvisionDoc/DevicePasswordEnabled"));
        String temporary = policy.text("Policies/Policy/PolicyKey");

        // Acknowledging with the temporary key and status 1 yields a different, final key.
        Node acknowledged = client.post("Provision", provision("MS-EAS-Provisioning-WBXML", temporary));
        assertEquals("1", acknowledged.text("Policies/Policy/Status"));
        String key = acknowledged.text("Policies/Policy/PolicyKey");
        assertNotEquals(temporary, key);

        // Once provisioned, FolderSync without the key gets 449, and the same request passes once
        // the client sends the key header.
        assertEquals(449, client.send("POST", "FolderSync", FolderSyncTest.folderSync("0")).status);
        client.headers.put("X-MS-PolicyKey", key);
        assertEquals(200, client.send("POST", "FolderSync", FolderSyncTest.folderSync("0")).status);
        // The SOAP device status reflects the provisioning: provisionable, the last policy key,
        // and the model sent in DeviceInformation.
        Element device = deviceStatus(client.account);
        assertEquals("true", device.getElement("provisionable").getText());
        assertEquals(key, device.getElement("lastPolicyUpdate").getText());
        assertEquals("Phone X", device.getAttribute("model"));
    }

    @Test
    public void remoteWipeReachesTheDeviceAndIsConfirmed() throws Exception {
        Client client = new Client(SyncTestSupport.account("wipe"), "wipedev1");
        assertEquals(200, client.send("POST", "FolderSync", FolderSyncTest.folderSync("0")).status);
        // Requests a full wipe of this device through SOAP; from then on FolderSync gets 449.
        user(client.account, SyncConstants.REMOTE_WIPE_REQUEST, "wipedev1");
        assertEquals(449, client.send("POST", "FolderSync", FolderSyncTest.folderSync("0")).status);

        // An empty Provision collects the pending wipe directive.
        Node directive = client.post("Provision", SyncTestSupport.wbxml(out -> {
            out.openTag("Provision", "Provision");
            out.closeTag();
        }));
        assertEquals("1", directive.text("Status"));
        assertNotNull(directive.find("RemoteWipe"));
        assertEquals("1", client.post("Provision", wipeAck("RemoteWipe", 1)).text("Status"));

        Element device = deviceStatus(client.account);
        // After a confirmed full wipe the device status is 4 with an acknowledgment time, and the
        // device is then refused with 403.
        assertEquals("4", device.getElement("status").getText());
        assertNotNull(device.getElement("remoteWipeAckTime"));
        assertEquals(403, client.send("POST", "FolderSync", FolderSyncTest.folderSync("0")).status);
    }

    @Test
    public void refusalsOfThePolicyAndTheWipe() throws Exception {
        Client client = new Client(SyncTestSupport.account("provno"), "provno1");
        client.version = "16.1";
        // Under 16.1, an unknown policy type gets policy status 3.
        assertEquals("3", client.post("Provision", provision("MS-WAP-Provisioning-XML", null)).text("Policies/Policy/Status"));
        String temporary = client.post("Provision", provision("MS-EAS-Provisioning-WBXML", null)).text("Policies/Policy/PolicyKey");
        // Appending 1 to the temporary key gives a key that was never issued: status 5, and no key
        // comes back.
        Node wrongKey = client.post("Provision", provision("MS-EAS-Provisioning-WBXML", temporary + "1"));
        assertEquals("5", wrongKey.text("Policies/Policy/Status"));
        assertNull(wrongKey.find("Policies/Policy/PolicyKey"));
        // a wipe that nobody asked for, and a failed wipe, which the device is told again
        assertEquals("2", client.post("Provision", wipeAck("RemoteWipe", 1)).text("Status"));
        user(client.account, SyncConstants.ACCOUNT_ONLY_REMOTE_WIPE_REQUEST, "provno1");
        // Acknowledging the account-only wipe with status 2 reports a failure: the answer has
        // status 2 and repeats the AccountOnlyRemoteWipe directive.
        Node failed = client.post("Provision", wipeAck("AccountOnlyRemoteWipe", 2));
        assertEquals("2", failed.text("Status"));
        assertNotNull(failed.find("AccountOnlyRemoteWipe"));
        assertEquals("1", client.post("Provision", wipeAck("AccountOnlyRemoteWipe", 1)).text("Status"));
        // After a successful account-only wipe the device status is 7, not the 4 that follows a
        // full wipe.
        assertEquals("7", deviceStatus(client.account).getElement("status").getText());
    }

    private static byte[] provision(String type, String key) throws Exception {
        return SyncTestSupport.wbxml(out -> {
            out.openTag("Provision", "Provision");
            policies(out, type, key);
            out.closeTag();
        });
    }

    /**
     * With a key, the Policy also carries Status 1, the form a device uses to acknowledge a key;
     * with a null key it is a plain request for the policy of that type.
     */
    private static void policies(com.lorlanix.zimbrasync.wbxml.BinarySerializer out, String type, String key)
            throws Exception {
        out.openTag("Provision", "Policies");
        out.openTag("Provision", "Policy");
        out.textElement("Provision", "PolicyType", type);
        if (key != null) {
            out.textElement("Provision", "PolicyKey", key);
            out.textElement("Provision", "Status", "1");
        }
        out.closeTag();
        out.closeTag();
    }

    /**
     * element names which wipe is acknowledged, RemoteWipe or AccountOnlyRemoteWipe, and status is
     * the device's result for it.
     */
    private static byte[] wipeAck(String element, int status) throws Exception {
        return SyncTestSupport.wbxml(out -> {
            out.openTag("Provision", "Provision");
            out.openTag("Provision", element);
            out.integerElement("Provision", "Status", status);
            out.closeTag();
            out.closeTag();
        });
    }

    /**
     * Invokes a SOAP request as the account itself, authenticated with its own token against the
     * test server; deviceId, when given, names the device the request is about.
     */
    private static Element user(Account account, QName name, String deviceId) throws Exception {
        Element request = new Element.XMLElement(name);
        if (deviceId != null) {
            request.addElement("device").addAttribute("id", deviceId);
        }
        SoapHttpTransport transport = new SoapHttpTransport(TestServer.soapUrl());
        transport.setAuthToken(AuthProvider.getAuthToken(account).toZAuthToken());
        return transport.invoke(request);
    }

    private static Element deviceStatus(Account account) throws Exception {
        // No device id is given, so the first device element of the answer is returned.
        return user(account, SyncConstants.GET_DEVICE_STATUS_REQUEST, null).getElement("device");
    }
}
