/*
 * Posts Settings requests as a device and checks both the per-section Status values and the state
 * saved on the Account and the Device. One test sets out-of-office replies and reads them back.
 * Another sends device information, a recovery password and a UserInformation Get in one request.
 * A third covers two requests refused with Status 2. Each test uses its own account and device.
 */
package com.lorlanix.zimbrasync.commands;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lorlanix.cs.account.Account;
import com.lorlanix.zimbrasync.Device;
import com.lorlanix.zimbrasync.SyncTestSupport;
import com.lorlanix.zimbrasync.SyncTestSupport.Client;
import com.lorlanix.zimbrasync.wbxml.Node;

import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

/** The Settings command: out of office, device and user information, device password. */
public class SettingsTest {

    /**
     * Every element of a Settings request and response is in this namespace.
     */
    private static final String NS = "Settings";

    @BeforeClass
    public static void start() throws Exception {
        // Starts the shared test environment once for the class, before any account is created.
        SyncTestSupport.start();
    }

    @Test
    public void oofSetThenGet() throws Exception {
        Account account = SyncTestSupport.account("oof");
        Client client = new Client(account, "oofdev1");
        Node set = client.post("Settings", SyncTestSupport.wbxml(out -> {
            out.openTag(NS, "Settings");
            out.openTag(NS, "Oof");
            out.openTag(NS, "Set");
            // OofState 2 is used with both StartTime and EndTime, so the reply runs for the given
            // window.
            out.integerElement(NS, "OofState", 2);
            out.textElement(NS, "StartTime", "2030-01-02T03:04:05.000Z");
            out.textElement(NS, "EndTime", "2030-01-09T03:04:05.000Z");
            out.openTag(NS, "OofMessage");
            out.emptyElement(NS, "AppliesToInternal");
            out.integerElement(NS, "Enabled", 1);
            // The reply text uses a bare \n line ending, which Get returns as \r\n.
            out.textElement(NS, "ReplyMessage", "Away\nback soon");
            out.textElement(NS, "BodyType", "Text");
            out.closeTag();
            out.openTag(NS, "OofMessage");
            out.emptyElement(NS, "AppliesToExternalKnown");
            out.integerElement(NS, "Enabled", 1);
            // The HTML reply for known external senders is stored as text: after trimming, the
            // account keeps just "Out".
            out.textElement(NS, "ReplyMessage", "<html><body><p>Out</p></body></html>");
            out.textElement(NS, "BodyType", "HTML");
            out.closeTag();
            out.closeTag();
            out.closeTag();
            out.closeTag();
        }));
        // The top-level Status and the Oof section's own Status must both be 1.
        assertEquals("1", set.text("Status"));
        assertEquals("1", set.text("Oof/Status"));
        assertTrue(account.isPrefOutOfOfficeReplyEnabled());
        assertEquals("Out", account.getPrefOutOfOfficeExternalReply().trim());

        Node get = client.post("Settings", SyncTestSupport.wbxml(out -> {
            out.openTag(NS, "Settings");
            out.openTag(NS, "Oof");
            out.openTag(NS, "Get");
            out.textElement(NS, "BodyType", "Text");
            out.closeTag();
            out.closeTag();
            out.closeTag();
        }));
        // Get returns the state and the exact start and end times that were set, in the same
        // format.
        assertEquals("2", get.text("Oof/Get/OofState"));
        assertEquals("2030-01-02T03:04:05.000Z", get.text("Oof/Get/StartTime"));
        assertEquals("2030-01-09T03:04:05.000Z", get.text("Oof/Get/EndTime"));
        List<Node> messages = get.all("OofMessage");
        // Two messages were set, but Get returns three: the internal one first, and a third for
        // unknown external senders.
        assertEquals(3, messages.size());
        assertEquals("Away\r\nback soon", messages.get(0).text("ReplyMessage"));
        assertEquals("1", messages.get(0).text("Enabled"));
        assertTrue(messages.get(2).find("AppliesToExternalUnknown") != null);
    }

    @Test
    public void deviceInformationPasswordAndUserInformation() throws Exception {
        Account account = SyncTestSupport.account("dev");
        Client client = new Client(account, "setdev1");
        // One request carries three sections, and each gets its own Status in the answer.
        Node answer = client.post("Settings", SyncTestSupport.wbxml(out -> {
            out.openTag(NS, "Settings");
            out.openTag(NS, "DeviceInformation");
            out.openTag(NS, "Set");
            out.textElement(NS, "Model", "Phone X");
            out.textElement(NS, "IMEI", "356938035643809");
            out.textElement(NS, "OS", "TestOS 4");
            out.textElement(NS, "MobileOperator", "Carrier");
            out.closeTag();
            out.closeTag();
            out.openTag(NS, "DevicePassword");
            out.openTag(NS, "Set");
            out.textElement(NS, "Password", "recover-me");
            out.closeTag();
            out.closeTag();
            out.openTag(NS, "UserInformation");
            out.emptyElement(NS, "Get");
            out.closeTag();
            out.closeTag();
        }));
        // Each section answers with Status 1. UserInformation reports the account's primary SMTP
        // address and account id.
        assertEquals("1", answer.text("Status"));
        assertEquals("1", answer.text("DeviceInformation/Status"));
        assertEquals("1", answer.text("DevicePassword/Status"));
        assertEquals(account.getName(),
                answer.text("UserInformation/Get/Accounts/Account/EmailAddresses/PrimarySmtpAddress"));
        assertEquals(account.getId(), answer.text("UserInformation/Get/Accounts/Account/AccountId"));

        // The device is found by the mailbox id and the device id the client sent, "setdev1".
        Device device = Device.getDevice(SyncTestSupport.mailbox(account).getId(), "setdev1");
        assertEquals("Phone X", device.getModel());
        assertEquals("356938035643809", device.getImei());
        assertEquals("TestOS 4", device.getOs());
        // No FriendlyName was sent, so none is stored.
        assertNull(device.getFriendlyName());
        // The DevicePassword Set is stored as the device's recovery password.
        assertEquals("recover-me", device.getRecoveryPassword());
    }

    /** Protocol errors: a start time without an end time, and a UserInformation Set. */
    @Test
    public void protocolErrors() throws Exception {
        Account account = SyncTestSupport.account("oofbad");
        Client client = new Client(account, "oofdev2");
        // A Set with StartTime but no EndTime is refused: the Status is 2 and no Oof section comes
        // back.
        Node half = client.post("Settings", SyncTestSupport.wbxml(out -> {
            out.openTag(NS, "Settings");
            out.openTag(NS, "Oof");
            out.openTag(NS, "Set");
            out.integerElement(NS, "OofState", 2);
            out.textElement(NS, "StartTime", "2030-01-02T03:04:05.000Z");
            out.closeTag();
            out.closeTag();
            out.closeTag();
        }));
        assertEquals("2", half.text("Status"));
        assertNull(half.find("Oof"));
        // Nothing is saved when the request is refused, so the account still has no out-of-office
        // start date.
        assertNull(account.getPrefOutOfOfficeFromDate());

        // UserInformation only supports Get, so a Set is refused with Status 2 and no
        // UserInformation section.
        Node userSet = client.post("Settings", SyncTestSupport.wbxml(out -> {
            out.openTag(NS, "Settings");
            out.openTag(NS, "UserInformation");
            out.openTag(NS, "Set");
            out.textElement(NS, "Model", "x");
            out.closeTag();
            out.closeTag();
            out.closeTag();
        }));
        assertEquals("2", userSet.text("Status"));
        assertNull(userSet.find("UserInformation"));
    }
}
