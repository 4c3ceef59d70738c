// Stand-in for the host server's share notices: the body of the mail that tells a grantee about a
// share, as text, as HTML and as XML that a client reads.
package com.lorlanix.cs.account;

import java.util.Locale;

import javax.mail.MessagingException;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMultipart;

import com.lorlanix.soap.mail.message.SendShareNotificationRequest;

public class ShareInfo {

    private ShareInfo() {
    }

    public static class NotificationSender {

        private NotificationSender() {
        }

        /**
         * multipart/alternative of the notice's text, its HTML and its XML description: the item,
         * its owner, the grantee, the rights (the ACL's bits) and the action (new, edit, revoke or
         * expire), with the sender's notes.
         */
        public static MimeMultipart genNotifBody(ShareInfoData sid, String notes, Locale locale,
                SendShareNotificationRequest.Action action, String externalRecipient) throws MessagingException {
            // This stub ignores locale (and externalRecipient) and always writes fixed English
            // text, unlike the host server, whose notice text is taken from localized messages for
            // the given locale.
            String owner = sid.getOwnerAcctDisplayName() != null ? sid.getOwnerAcctDisplayName() : sid.getOwnerAcctEmail();
            String grantee = sid.getGranteeDisplayName() != null ? sid.getGranteeDisplayName() : sid.getGranteeName();
            String verb = action == null ? "shared" : action == SendShareNotificationRequest.Action.edit
                    ? "changed the share of" : action == SendShareNotificationRequest.Action.revoke
                    ? "revoked the share of" : "ended the share of";
            String text = owner + " has " + verb + " \"" + sid.getName() + "\" with " + grantee + ".\n"
                    + (notes == null || notes.isEmpty() ? "" : "\n" + notes + "\n");

            MimeMultipart mmp = new MimeMultipart("alternative");
            MimeBodyPart textPart = new MimeBodyPart();
            textPart.setText(text, "utf-8");
            mmp.addBodyPart(textPart);

            MimeBodyPart htmlPart = new MimeBodyPart();
            htmlPart.setContent("<html><body><p>" + escape(text).replace("\n", "<br>") + "</p></body></html>",
                    "text/html; charset=utf-8");
            mmp.addBodyPart(htmlPart);

            String xml = "<share xmlns=\"urn:lorlanixShare\" version=\"0.2\" action=\""
                    + (action == null ? "new" : action.name()) + "\">"
                    + "<grantee id=\"" + escape(sid.getGranteeId()) + "\" email=\"" + escape(sid.getGranteeName())
                    + "\" name=\"" + escape(grantee) + "\"/>"
                    + "<grantor id=\"" + escape(sid.getOwnerAcctId()) + "\" email=\"" + escape(sid.getOwnerAcctEmail())
                    + "\" name=\"" + escape(owner) + "\"/>"
                    + "<link id=\"" + sid.getItemId() + "\" uuid=\"" + escape(sid.getItemUuid()) + "\" name=\""
                    + escape(sid.getName()) + "\" view=\"" + (sid.getFolderDefaultView() == null ? ""
                            : sid.getFolderDefaultView().name().toLowerCase()) + "\" perm=\"" + sid.getRights() + "\"/>"
                    + (notes == null ? "" : "<notes>" + escape(notes) + "</notes>") + "</share>";
            MimeBodyPart xmlPart = new MimeBodyPart();
            xmlPart.setDataHandler(new javax.activation.DataHandler(new javax.mail.util.ByteArrayDataSource(
                    xml.getBytes(java.nio.charset.StandardCharsets.UTF_8), "application/xml; charset=utf-8")));
            mmp.addBodyPart(xmlPart);
            return mmp;
        }

        private static String escape(String s) {
            if (s == null) {
                return "";
            }
            return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
        }
    }
}
