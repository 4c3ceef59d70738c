/*
 * Checks the EWS user operations (out of office, inbox rules, delegates, password expiry and the
 * category list), each test on a fresh account from EwsTestSupport.account. Requests are posted
 * with EwsTestSupport.call and answers are read with xp, which binds m: and t: to the EWS messages
 * and types namespaces. Several tests check the outcome two ways: by reading the setting back with
 * the matching Get operation, and by looking at the mailbox itself (folder ACLs, tags). start()
 * must have run before any account is created.
 */
package com.lorlanix.ews;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lorlanix.cs.account.Account;
import com.lorlanix.cs.account.Provisioning;
import com.lorlanix.cs.mailbox.ACL;
import com.lorlanix.cs.mailbox.Mailbox;
import com.lorlanix.cs.mailbox.MailboxManager;
import com.lorlanix.cs.mailbox.Tag;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.NamespaceContext;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathFactory;

import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Document;

/** The user operations of EWS (out of office, inbox rules, delegates, password, categories). */
public class EwsUserTest {

    @BeforeClass
    public static void start() throws Exception {
        // Registers the domain, handler and time zones once; the flag in EwsTestSupport makes
        // later calls from other classes do nothing more than start the server.
        EwsTestSupport.start();
    }

    /** The text of the first node that the XPath (prefixes m:, t:) selects in the answer. */
    static String xp(String answer, String path) throws Exception {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        dbf.setNamespaceAware(true);
        Document doc = dbf.newDocumentBuilder().parse(new ByteArrayInputStream(answer.getBytes(StandardCharsets.UTF_8)));
        XPath xpath = XPathFactory.newInstance().newXPath();
        xpath.setNamespaceContext(new NamespaceContext() {
            public String getNamespaceURI(String p) {
                // Only "m" maps to the messages namespace; every other prefix, including a
                // mistyped one, maps to the types namespace.
                return "http://schemas.microsoft.com/exchange/services/2006/" + (p.equals("m") ? "messages" : "types");
            }
            // Both reverse lookups return null; evaluating a path only needs prefix-to-URI
            // lookups.
            public String getPrefix(String u) {
                return null;
            }
            public java.util.Iterator<String> getPrefixes(String u) {
                return null;
            }
        });
        // Returns the string value of the first node, or an empty string when nothing matches; a
        // count() path gives "0" or "1" in XPath number formatting, which the rule tests compare
        // directly.
        return xpath.evaluate(path, doc);
    }

    @Test
    public void oofSettings() throws Exception {
        // Sets a Scheduled absence for one week in 2030 with distinct internal and external
        // replies, then reads every field back.
        Account a = EwsTestSupport.account("oof");
        String set = EwsTestSupport.call(a, "<m:SetUserOofSettingsRequest><t:Mailbox><t:Address>" + a.getName()
                + "</t:Address></t:Mailbox><t:UserOofSettings><t:OofState>Scheduled</t:OofState>"
                + "<t:ExternalAudience>Known</t:ExternalAudience><t:Duration><t:StartTime>2030-01-01T00:00:00Z</t:StartTime>"
                + "<t:EndTime>2030-01-08T00:00:00Z</t:EndTime></t:Duration>"
                + "<t:InternalReply><t:Message>Away inside</t:Message></t:InternalReply>"
                + "<t:ExternalReply><t:Message>Away outside</t:Message></t:ExternalReply>"
                + "</t:UserOofSettings></m:SetUserOofSettingsRequest>");
        assertEquals(set, "NoError", xp(set, "//m:ResponseCode"));
        String get = EwsTestSupport.call(a, "<m:GetUserOofSettingsRequest><t:Mailbox><t:Address>" + a.getName()
                + "</t:Address></t:Mailbox></m:GetUserOofSettingsRequest>");
        assertEquals(get, "Scheduled", xp(get, "//t:OofSettings/t:OofState"));
        assertEquals(get, "Known", xp(get, "//t:OofSettings/t:ExternalAudience"));
        // AllowExternalOof is expected to mirror the external audience, Known here.
        assertEquals(get, "Known", xp(get, "//m:AllowExternalOof"));
        // Only the date part is compared, so the time and zone suffix of the answer are not
        // pinned.
        assertTrue(get, xp(get, "//t:OofSettings/t:Duration/t:StartTime").startsWith("2030-01-01"));
        assertTrue(get, xp(get, "//t:OofSettings/t:Duration/t:EndTime").startsWith("2030-01-08"));
        assertTrue(get, xp(get, "//t:OofSettings/t:InternalReply/t:Message").contains("Away inside"));
        assertTrue(get, xp(get, "//t:OofSettings/t:ExternalReply/t:Message").contains("Away outside"));
    }
    @Test
    public void inboxRules() throws Exception {
        Account a = EwsTestSupport.account("rules");
        // Creates one rule with a subject condition, a mark-as-read action and a move to the junk
        // folder, then reads it back, replaces it, and deletes it.
        String update = EwsTestSupport.call(a, "<m:UpdateInboxRules><m:RemoveOutlookRuleBlob>true</m:RemoveOutlookRuleBlob>"
                + "<m:Operations><t:CreateRuleOperation><t:Rule><t:DisplayName>Offers</t:DisplayName><t:Priority>1</t:Priority>"
                + "<t:IsEnabled>true</t:IsEnabled><t:Conditions><t:ContainsSubjectStrings><t:String>offer</t:String>"
                + "</t:ContainsSubjectStrings></t:Conditions><t:Exceptions/><t:Actions><t:MarkAsRead>true</t:MarkAsRead>"
                + "<t:MoveToFolder><t:DistinguishedFolderId Id=\"junkemail\"/></t:MoveToFolder>"
                + "</t:Actions></t:Rule></t:CreateRuleOperation></m:Operations></m:UpdateInboxRules>");
        assertEquals(update, "NoError", xp(update, "//m:ResponseCode"));
        String get = EwsTestSupport.call(a, "<m:GetInboxRules><m:MailboxSmtpAddress>" + a.getName()
                + "</m:MailboxSmtpAddress></m:GetInboxRules>");
        assertEquals(get, "Offers", xp(get, "//t:Rule/t:DisplayName"));
        assertEquals(get, "true", xp(get, "//t:Rule/t:IsEnabled"));
        assertEquals(get, "offer", xp(get, "//t:Rule/t:Conditions/t:ContainsSubjectStrings/t:String"));
        assertEquals(get, "true", xp(get, "//t:Rule/t:Actions/t:MarkAsRead"));
        // The distinguished id "junkemail" comes back as a numeric FolderId equal to
        // Mailbox.ID_FOLDER_SPAM.
        assertEquals(get, String.valueOf(Mailbox.ID_FOLDER_SPAM), xp(get, "//t:Rule/t:Actions/t:MoveToFolder/t:FolderId/@Id"));
        // The rule is addressed by RuleId "Offers", its display name, so the test relies on rule
        // ids being the names.
        String set = EwsTestSupport.call(a, "<m:UpdateInboxRules><m:Operations><t:SetRuleOperation><t:Rule><t:RuleId>Offers</t:RuleId>"
                + "<t:DisplayName>Offers</t:DisplayName><t:Priority>1</t:Priority><t:IsEnabled>false</t:IsEnabled><t:Conditions>"
                + "<t:ContainsSenderStrings><t:String>shop</t:String></t:ContainsSenderStrings></t:Conditions><t:Actions>"
                + "<t:Delete>true</t:Delete></t:Actions></t:Rule></t:SetRuleOperation></m:Operations></m:UpdateInboxRules>");
        assertEquals(set, "NoError", xp(set, "//m:ResponseCode"));
        // Sent without MailboxSmtpAddress, so the caller's own mailbox is read.
        get = EwsTestSupport.call(a, "<m:GetInboxRules/>");
        // Still exactly one rule, which shows the set replaced the rule instead of adding a second
        // one.
        assertEquals(get, "1", xp(get, "count(//t:Rule)"));
        // The flag, the new sender condition and the Delete action all come from the set request.
        assertEquals(get, "false|shop|true", xp(get, "//t:Rule/t:IsEnabled") + "|"
                + xp(get, "//t:Rule/t:Conditions/t:ContainsSenderStrings/t:String") + "|" + xp(get, "//t:Rule/t:Actions/t:Delete"));
        String delete = EwsTestSupport.call(a, "<m:UpdateInboxRules><m:Operations><t:DeleteRuleOperation><t:RuleId>Offers"
                + "</t:RuleId></t:DeleteRuleOperation></m:Operations></m:UpdateInboxRules>");
        assertEquals(delete, "NoError", xp(delete, "//m:ResponseCode"));
        get = EwsTestSupport.call(a, "<m:GetInboxRules/>");
        // After the delete, no rule remains.
        assertEquals(get, "0", xp(get, "count(//t:Rule)"));
    }

    @Test
    public void oofAudienceNoneThenAll() throws Exception {
        Account a = EwsTestSupport.account("oofnone");
        // Runs the same set-then-get twice, once with audience None and once with All, keeping
        // both answers for the checks after the loop.
        String[] answers = new String[2];
        String[] audiences = {"None", "All"};
        for (int i = 0; i < 2; i++) {
            // The internal reply is sent as escaped HTML, and the first answer is expected to give
            // the text Out without the tags.
            EwsTestSupport.call(a, "<m:SetUserOofSettingsRequest><t:Mailbox><t:Address>" + a.getName() + "</t:Address></t:Mailbox>"
                    + "<t:UserOofSettings><t:OofState>Enabled</t:OofState><t:ExternalAudience>" + audiences[i]
                    + "</t:ExternalAudience><t:InternalReply><t:Message>&lt;p&gt;Out&lt;/p&gt;</t:Message></t:InternalReply>"
                    + "<t:ExternalReply><t:Message>Out</t:Message></t:ExternalReply></t:UserOofSettings></m:SetUserOofSettingsRequest>");
            answers[i] = EwsTestSupport.call(a, "<m:GetUserOofSettingsRequest><t:Mailbox><t:Address>" + a.getName()
                    + "</t:Address></t:Mailbox></m:GetUserOofSettingsRequest>");
        }
        // With audience None, AllowExternalOof reads as empty, either absent or with no text.
        assertEquals(answers[0], "Enabled|None||Out", xp(answers[0], "//t:OofState") + "|" + xp(answers[0], "//t:OofSettings/t:ExternalAudience")
                + "|" + xp(answers[0], "//m:AllowExternalOof") + "|" + xp(answers[0], "//t:InternalReply/t:Message"));
        // With All, both the audience and AllowExternalOof read All.
        assertEquals(answers[1], "All|All", xp(answers[1], "//t:OofSettings/t:ExternalAudience") + "|" + xp(answers[1], "//m:AllowExternalOof"));
    }

    @Test
    public void inboxRuleWithUnsupportedActionIsRefused() throws Exception {
        Account a = EwsTestSupport.account("rulesbad");
        // ForwardToRecipients is the only action, and the server is expected to refuse it.
        String update = EwsTestSupport.call(a, "<m:UpdateInboxRules><m:Operations><t:CreateRuleOperation><t:Rule>"
                + "<t:DisplayName>Fwd</t:DisplayName><t:Priority>1</t:Priority><t:IsEnabled>true</t:IsEnabled><t:Conditions/>"
                + "<t:Actions><t:ForwardToRecipients><t:Address><t:EmailAddress>x@ews.test</t:EmailAddress></t:Address>"
                + "</t:ForwardToRecipients></t:Actions></t:Rule></t:CreateRuleOperation></m:Operations></m:UpdateInboxRules>");
        // The refusal comes back as ErrorInboxRulesValidationError in the response code, not as an
        // HTTP error (call throws on any status but 200).
        assertEquals(update, "ErrorInboxRulesValidationError", xp(update, "//m:ResponseCode"));
        String get = EwsTestSupport.call(a, "<m:GetInboxRules/>");
        // The refused create stores nothing: no rule exists afterwards.
        assertEquals(get, "0", xp(get, "count(//t:Rule)"));
    }

    @Test
    public void delegateThatIsNoAccountIsRefused() throws Exception {
        Account a = EwsTestSupport.account("owner");
        String add = EwsTestSupport.call(a, "<m:AddDelegate><m:Mailbox><t:EmailAddress>" + a.getName() + "</t:EmailAddress></m:Mailbox>"
                + "<m:DelegateUsers><t:DelegateUser><t:UserId><t:PrimarySmtpAddress>nobody@ews.test</t:PrimarySmtpAddress></t:UserId>"
                + "<t:DelegatePermissions><t:InboxFolderPermissionLevel>Author</t:InboxFolderPermissionLevel></t:DelegatePermissions>"
                + "</t:DelegateUser></m:DelegateUsers></m:AddDelegate>");
        // Response class and code are joined with "|" so a single assertion shows both.
        assertEquals(add, "Error|ErrorInternalServerTransientError", xp(add, "//m:DelegateUserResponseMessageType/@ResponseClass")
                + "|" + xp(add, "//m:DelegateUserResponseMessageType/m:ResponseCode"));
        // The inbox still has no ACL, so the failed add left no partial grant behind.
        assertNull(MailboxManager.getInstance().getMailboxByAccountId(a.getId()).getFolderById(null, Mailbox.ID_FOLDER_INBOX).getACL());
    }

    @Test
    public void delegates() throws Exception {
        Account a = EwsTestSupport.account("owner");
        Account d = EwsTestSupport.account("delegate");
        // Grants the delegate Editor on the calendar, along with the meeting-copy, private-item
        // and DeliverMeetingRequests options.
        String add = EwsTestSupport.call(a, "<m:AddDelegate><m:Mailbox><t:EmailAddress>" + a.getName() + "</t:EmailAddress></m:Mailbox>"
                + "<m:DelegateUsers><t:DelegateUser><t:UserId><t:PrimarySmtpAddress>" + d.getName() + "</t:PrimarySmtpAddress></t:UserId>"
                + "<t:DelegatePermissions><t:CalendarFolderPermissionLevel>Editor</t:CalendarFolderPermissionLevel>"
                + "</t:DelegatePermissions><t:ReceiveCopiesOfMeetingMessages>false</t:ReceiveCopiesOfMeetingMessages>"
                + "<t:ViewPrivateItems>true</t:ViewPrivateItems></t:DelegateUser></m:DelegateUsers>"
                + "<m:DeliverMeetingRequests>DelegatesAndMe</m:DeliverMeetingRequests></m:AddDelegate>");
        assertEquals(add, "NoError", xp(add, "//m:DelegateUserResponseMessageType/m:ResponseCode"));
        assertEquals(add, "true", xp(add, "//m:DelegateUser/t:ViewPrivateItems"));
        Mailbox box = MailboxManager.getInstance().getMailboxByAccountId(a.getId());
        // Checked on the folder itself: Editor must become the rights string rwidxp for the
        // delegate.
        assertEquals("rwidxp", ACL.rightsToString(box.getFolderById(null, Mailbox.ID_FOLDER_CALENDAR).getACL().getGrantedRights(d)));
        String update = EwsTestSupport.call(a, "<m:UpdateDelegate><m:Mailbox><t:EmailAddress>" + a.getName() + "</t:EmailAddress></m:Mailbox>"
                + "<m:DelegateUsers><t:DelegateUser><t:UserId><t:PrimarySmtpAddress>" + d.getName() + "</t:PrimarySmtpAddress></t:UserId>"
                + "<t:DelegatePermissions><t:CalendarFolderPermissionLevel>Reviewer</t:CalendarFolderPermissionLevel>"
                + "</t:DelegatePermissions></t:DelegateUser></m:DelegateUsers></m:UpdateDelegate>");
        assertEquals(update, "NoError", xp(update, "//m:DelegateUserResponseMessageType/m:ResponseCode"));
        // After the update to Reviewer, the same ACL reads r.
        assertEquals("r", ACL.rightsToString(box.getFolderById(null, Mailbox.ID_FOLDER_CALENDAR).getACL().getGrantedRights(d)));
        // Adds a sendOnBehalfOf grant for the delegate directly on the account through
        // provisioning, outside EWS, before GetDelegate reads the delegates.
        Provisioning.getInstance().modifyAttrs(a, Collections.singletonMap("+lorlanixACE", d.getId() + " usr sendOnBehalfOf"));
        String get = EwsTestSupport.call(a, "<m:GetDelegate IncludePermissions=\"true\"><m:Mailbox><t:EmailAddress>" + a.getName()
                + "</t:EmailAddress></m:Mailbox></m:GetDelegate>");
        // The delegate is listed by its primary SMTP address, the account name.
        assertEquals(get, d.getName(), xp(get, "//m:DelegateUser/t:UserId/t:PrimarySmtpAddress"));
        assertEquals(get, "Editor", xp(get, "//m:DelegateUser/t:DelegatePermissions/t:CalendarFolderPermissionLevel"));
        String remove = EwsTestSupport.call(a, "<m:RemoveDelegate><m:Mailbox><t:EmailAddress>" + a.getName() + "</t:EmailAddress></m:Mailbox>"
                + "<m:UserIds><t:UserId><t:PrimarySmtpAddress>" + d.getName() + "</t:PrimarySmtpAddress></t:UserId></m:UserIds></m:RemoveDelegate>");
        assertEquals(remove, "NoError", xp(remove, "//m:DelegateUserResponseMessageType/m:ResponseCode"));
        get = EwsTestSupport.call(a, "<m:GetDelegate IncludePermissions=\"true\"><m:Mailbox><t:EmailAddress>" + a.getName()
                + "</t:EmailAddress></m:Mailbox></m:GetDelegate>");
        // After RemoveDelegate, GetDelegate lists no DelegateUser at all.
        assertEquals(get, "0", xp(get, "count(//m:DelegateUser)"));
    }

    @Test
    public void passwordExpirationDate() throws Exception {
        Account a = EwsTestSupport.account("pw");
        Map<String, Object> attrs = new HashMap<>();
        // The maximum age is 10 and the last change is midnight on 2030-01-01, written as an LDAP
        // generalized time.
        attrs.put("lorlanixPasswordMaxAge", "10");
        attrs.put("lorlanixPasswordModifiedTime", "20300101000000Z");
        Provisioning.getInstance().modifyAttrs(a, attrs);
        String get = EwsTestSupport.call(a, "<m:GetPasswordExpirationDate><m:MailboxSmtpAddress>" + a.getName()
                + "</m:MailboxSmtpAddress></m:GetPasswordExpirationDate>");
        // 2030-01-01 plus 10 days gives 2030-01-11, so the expiry date must start with that day.
        assertTrue(get, xp(get, "//m:PasswordExpirationDate").startsWith("2030-01-11"));
    }

    @Test
    public void categoryList() throws Exception {
        Account a = EwsTestSupport.account("catg");
        Mailbox box = MailboxManager.getInstance().getMailboxByAccountId(a.getId());
        // A tag made before the update; it is not in the uploaded list and must be gone
        // afterwards.
        box.createTag(null, "Old", (byte) 0);
        String xml = "<?xml version=\"1.0\"?><categories default=\"Red\" lastSavedSession=\"0\" xmlns=\"CategoryList.xsd\">"
                + "<category name=\"Red\" color=\"0\" keyboardShortcut=\"0\" renameOnFirstUse=\"0\" guid=\"{1}\"/>"
                + "<category name=\"Project X\" color=\"7\" keyboardShortcut=\"0\" renameOnFirstUse=\"0\" guid=\"{2}\"/></categories>";
        // The category XML is sent base64-encoded in XmlData under the name CategoryList on the
        // calendar folder.
        String update = EwsTestSupport.call(a, "<m:UpdateUserConfiguration><m:UserConfiguration>"
                + "<t:UserConfigurationName Name=\"CategoryList\"><t:DistinguishedFolderId Id=\"calendar\"/></t:UserConfigurationName>"
                + "<t:XmlData>" + Base64.getEncoder().encodeToString(xml.getBytes(StandardCharsets.UTF_8)) + "</t:XmlData>"
                + "</m:UserConfiguration></m:UpdateUserConfiguration>");
        assertEquals(update, "NoError", xp(update, "//m:ResponseCode"));
        List<String> tags = new ArrayList<>();
        for (Tag tag : box.getTagList(null)) {
            tags.add(tag.getName());
        }
        // Sorted so the comparison does not depend on the order getTagList returns.
        Collections.sort(tags);
        // Exactly the two uploaded categories remain, which shows the update replaced the tag set
        // and removed "Old".
        assertEquals(Arrays.asList("Project X", "Red"), tags);
        String get = EwsTestSupport.call(a, "<m:GetUserConfiguration><m:UserConfigurationName Name=\"CategoryList\">"
                + "<t:DistinguishedFolderId Id=\"calendar\"/></m:UserConfigurationName>"
                + "<m:UserConfigurationProperties>All</m:UserConfigurationProperties></m:GetUserConfiguration>");
        String data = new String(Base64.getDecoder().decode(xp(get, "//t:XmlData")), StandardCharsets.UTF_8);
        // The trailing space in name="Red" followed by a space matches only an attribute whose
        // value is exactly Red.
        assertTrue(data, data.contains("name=\"Project X\"") && data.contains("name=\"Red\" ") && !data.contains("Old"));
    }

    /** A rule that marks importance is taken, and a rule on sender and recipients keeps both. */
    @Test
    public void inboxRuleMarkImportanceFromAndTo() throws Exception {
        Account a = EwsTestSupport.account("rulesimp");
        // Creates a rule with both a FromAddresses and a SentToAddresses condition and a
        // MarkImportance action.
        String update = EwsTestSupport.call(a, "<m:UpdateInboxRules><m:Operations><t:CreateRuleOperation><t:Rule>"
                + "<t:DisplayName>Boss</t:DisplayName><t:Priority>1</t:Priority><t:IsEnabled>true</t:IsEnabled><t:Conditions>"
                + "<t:FromAddresses><t:Address><t:EmailAddress>boss@ews.test</t:EmailAddress></t:Address></t:FromAddresses>"
                + "<t:SentToAddresses><t:Address><t:EmailAddress>team@ews.test</t:EmailAddress></t:Address></t:SentToAddresses>"
                + "</t:Conditions><t:Actions><t:MarkImportance>High</t:MarkImportance></t:Actions></t:Rule></t:CreateRuleOperation>"
                + "</m:Operations></m:UpdateInboxRules>");
        // NoError shows that the MarkImportance action is accepted.
        assertEquals(update, "NoError", xp(update, "//m:ResponseCode"));
        String get = EwsTestSupport.call(a, "<m:GetInboxRules/>");
        // Both addresses are read back, so neither condition was dropped when the rule was stored.
        assertEquals(get, "boss@ews.test|team@ews.test", xp(get, "//t:Rule/t:Conditions/t:FromAddresses/t:Address/t:EmailAddress")
                + "|" + xp(get, "//t:Rule/t:Conditions/t:SentToAddresses/t:Address/t:EmailAddress"));
    }
}
