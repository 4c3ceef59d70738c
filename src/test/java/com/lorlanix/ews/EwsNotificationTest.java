/*
 * Checks EWS change notifications end to end. A pull subscription on the inbox is polled with
 * GetEvents after each change made directly through the Mailbox API, and then a streaming
 * subscription is opened and read once. Requests go through EwsTestSupport.call and answers are
 * read with xpath. Order matters: each GetEvents sends a watermark taken from an earlier answer,
 * so only events after that point are expected back.
 */
package com.lorlanix.ews;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lorlanix.cs.account.Account;
import com.lorlanix.cs.mailbox.DeliveryOptions;
import com.lorlanix.cs.mailbox.Mailbox;
import com.lorlanix.cs.mailbox.MailboxManager;
import com.lorlanix.cs.mailbox.Message;
import com.lorlanix.cs.mime.ParsedMessage;
import com.lorlanix.cs.util.JMSession;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import javax.mail.internet.MimeMessage;

import org.junit.Test;

public class EwsNotificationTest {

    /**
     * Matches by local-name() only, so no prefixes need binding; evaluate returns the string value
     * of the first match, or an empty string when nothing matches, so a missing element fails the
     * assertEquals below instead of throwing.
     */
    private static String xpath(String xml, String path) throws Exception {
        javax.xml.parsers.DocumentBuilderFactory f = javax.xml.parsers.DocumentBuilderFactory.newInstance();
        f.setNamespaceAware(true);
        org.w3c.dom.Document doc = f.newDocumentBuilder().parse(new org.xml.sax.InputSource(new java.io.StringReader(xml)));
        return javax.xml.xpath.XPathFactory.newInstance().newXPath().evaluate(path, doc);
    }

    /**
     * Delivers a minimal CRLF-separated message with body "hello"; the test later expects its old
     * parent folder to be the inbox, so it relies on the default DeliveryOptions filing it there.
     */
    private static Message deliver(Mailbox mbox, String subject) throws Exception {
        String mime = "From: a@ews.test\r\nTo: b@ews.test\r\nSubject: " + subject + "\r\n\r\nhello\r\n";
        // Encoded as US-ASCII, so the subject must be ASCII; any other character would become '?'.
        MimeMessage mm = new MimeMessage(JMSession.getSession(), new ByteArrayInputStream(mime.getBytes(StandardCharsets.US_ASCII)));
        return mbox.addMessage(null, new ParsedMessage(mm, true), new DeliveryOptions(), null);
    }

    @Test
    public void pullThenStreaming() throws Exception {
        EwsTestSupport.start();
        Account account = EwsTestSupport.account("notify");
        Mailbox mbox = MailboxManager.getInstance().getMailboxByAccount(account);
        String answer = EwsTestSupport.call(account, "<m:Subscribe><m:PullSubscriptionRequest><t:FolderIds>"
                + "<t:DistinguishedFolderId Id=\"inbox\"/></t:FolderIds><t:EventTypes><t:EventType>NewMailEvent</t:EventType>"
                + "<t:EventType>CreatedEvent</t:EventType><t:EventType>ModifiedEvent</t:EventType></t:EventTypes>"
                + "<t:Timeout>10</t:Timeout></m:PullSubscriptionRequest></m:Subscribe>");
        // Both values come from the Subscribe answer; the watermark marks the point after which
        // later GetEvents calls report events.
        String subscription = xpath(answer, "//*[local-name()='SubscriptionId']");
        String watermark = xpath(answer, "//*[local-name()='Watermark']");
        // nothing changed yet: a status event
        answer = EwsTestSupport.call(account, "<m:GetEvents><m:SubscriptionId>" + subscription + "</m:SubscriptionId>"
                + "<m:Watermark>" + watermark + "</m:Watermark></m:GetEvents>");
        // With no change since the watermark, only a StatusEvent is expected.
        assertTrue(answer, answer.contains("<t:StatusEvent>") && !answer.contains("CreatedEvent"));
        Message msg = deliver(mbox, "news");
        answer = EwsTestSupport.call(account, "<m:GetEvents><m:SubscriptionId>" + subscription + "</m:SubscriptionId>"
                + "<m:Watermark>" + watermark + "</m:Watermark></m:GetEvents>");
        // The first watermark is sent again, so the delivery shows up, and the CreatedEvent's
        // ItemId Id must equal the mailbox item id written in decimal.
        assertEquals(answer, String.valueOf(msg.getId()), xpath(answer, "//*[local-name()='CreatedEvent']/*[local-name()='ItemId']/@Id"));
        // from the created event's watermark on: the message moved to the junk folder, then deleted
        watermark = xpath(answer, "//*[local-name()='CreatedEvent']/*[local-name()='Watermark']");
        // Waits 5 ms so the move happens strictly after the created event whose watermark is sent
        // next.
        Thread.sleep(5);
        mbox.move(null, msg.getId(), com.lorlanix.cs.mailbox.MailItem.Type.MESSAGE, Mailbox.ID_FOLDER_SPAM);
        answer = EwsTestSupport.call(account, "<m:GetEvents><m:SubscriptionId>" + subscription + "</m:SubscriptionId>"
                + "<m:Watermark>" + watermark + "</m:Watermark></m:GetEvents>");
        assertEquals(answer, String.valueOf(Mailbox.ID_FOLDER_INBOX),
                xpath(answer, "//*[local-name()='MovedEvent']/*[local-name()='OldParentFolderId']/@Id"));
        mbox.delete(null, msg.getId(), com.lorlanix.cs.mailbox.MailItem.Type.MESSAGE);
        answer = EwsTestSupport.call(account, "<m:GetEvents><m:SubscriptionId>" + subscription + "</m:SubscriptionId>"
                + "<m:Watermark>" + watermark + "</m:Watermark></m:GetEvents>");
        // The same watermark also returns the earlier MovedEvent, so the predicate picks only the
        // DeletedEvent whose parent is the junk folder.
        assertEquals(answer, String.valueOf(msg.getId()), xpath(answer, "//*[local-name()='DeletedEvent']"
                + "[*[local-name()='ParentFolderId']/@Id='" + Mailbox.ID_FOLDER_SPAM + "']/*[local-name()='ItemId']/@Id"));

        answer = EwsTestSupport.call(account, "<m:Subscribe><m:StreamingSubscriptionRequest SubscribeToAllFolders=\"true\">"
                + "<t:EventTypes><t:EventType>NewMailEvent</t:EventType></t:EventTypes></m:StreamingSubscriptionRequest></m:Subscribe>");
        subscription = xpath(answer, "//*[local-name()='SubscriptionId']");
        // ConnectionTimeout 1 lets the streaming call end; the answer must report ConnectionStatus
        // OK.
        answer = EwsTestSupport.call(account, "<m:GetStreamingEvents><m:SubscriptionIds><t:SubscriptionId>" + subscription
                + "</t:SubscriptionId></m:SubscriptionIds><m:ConnectionTimeout>1</m:ConnectionTimeout></m:GetStreamingEvents>");
        assertTrue(answer, answer.contains("<m:ConnectionStatus>OK</m:ConnectionStatus>"));
    }
}
