// Stand-in for the host server's SOAP encoding helpers: the address types of a message, and a
// message as the reader opens it, where the server calls the registered S/MIME handler.
package com.lorlanix.cs.service.mail;

import com.lorlanix.common.service.ServiceException;
import com.lorlanix.common.soap.Element;
import com.lorlanix.cs.mailbox.Message;
import com.lorlanix.cs.mailbox.MessageCache;
import com.lorlanix.cs.mailbox.OperationContext;
import com.lorlanix.cs.mime.MPartInfo;
import com.lorlanix.cs.mime.Mime;
import com.lorlanix.cs.smime.SmimeHandler;

import java.io.IOException;

import javax.mail.MessagingException;
import javax.mail.internet.MimeMessage;

public final class ToXML {

    private ToXML() {
    }

    public enum EmailType {
        FROM("f"), TO("t"), CC("c"), BCC("b"), REPLY_TO("r"), SENDER("s");

        private final String rep;

        EmailType(String rep) {
            this.rep = rep;
        }

        @Override
        public String toString() {
            return rep;
        }
    }

    /**
     * Adds the message as its reader opens it: <m id="" l=""><su/><mp ct=""><content/></mp></m>, an
     * encrypted message decrypted through MessageCache, with the S/MIME handler's flags (isEncrypted,
     * isSigned, decryptionErrorCode) and signer certificates.
     */
    public static Element encodeMessageAsMP(Element parent, OperationContext octxt, Message msg) throws ServiceException {
        Element m = parent.addElement("m").addAttribute("id", msg.getId()).addAttribute("l", msg.getFolderId());
        MimeMessage original = msg.getMimeMessage();
        MimeMessage mm = MessageCache.getMimeMessage(msg);
        SmimeHandler handler = SmimeHandler.getHandler();
        if (handler != null) {
            handler.updateCryptoFlags(msg, m, original, mm);
            handler.verifyMessageSignature(msg, m, mm, octxt);
        }
        try {
            if (mm.getSubject() != null) {
                m.addElement("su").setText(mm.getSubject());
            }
            MPartInfo body = Mime.getTextBody(Mime.getParts(mm), false);
            if (body != null) {
                m.addElement("mp").addAttribute("ct", body.getContentType()).addElement("content")
                        .setText(String.valueOf(body.getMimePart().getContent()));
            }
        } catch (MessagingException | IOException e) {
            throw ServiceException.FAILURE("encoding message " + msg.getId(), e);
        }
        return m;
    }
}
