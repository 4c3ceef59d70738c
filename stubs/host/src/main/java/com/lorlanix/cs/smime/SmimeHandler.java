// Stand-in for the host server's S/MIME hook: the handler that an extension registers, which the
// server calls when it opens a message (MessageCache decrypts it, ToXML verifies and flags it).
package com.lorlanix.cs.smime;

import com.lorlanix.common.service.ServiceException;
import com.lorlanix.common.soap.Element;
import com.lorlanix.common.soap.SoapProtocol;
import com.lorlanix.cs.account.Account;
import com.lorlanix.cs.mailbox.Mailbox;
import com.lorlanix.cs.mailbox.Message;
import com.lorlanix.cs.mailbox.OperationContext;

import java.util.List;

import javax.mail.internet.MimeMessage;

public abstract class SmimeHandler {

    private static volatile SmimeHandler handler;

    public static void registerHandler(SmimeHandler smimeHandler) {
        handler = smimeHandler;
    }

    /** The registered handler, or null when no extension registered one. */
    public static SmimeHandler getHandler() {
        return handler;
    }

    /** Adds the signers' certificates and isSigned to the message's element; false when it could not. */
    public abstract boolean verifyMessageSignature(Message msg, Element m, MimeMessage mm, OperationContext octxt);

    /** The decrypted message, or null when it is not encrypted. */
    public abstract MimeMessage decryptMessage(Mailbox mbox, MimeMessage mm, int itemId) throws ServiceException;

    /** Adds isEncrypted and isSigned to the message's element. */
    public abstract void updateCryptoFlags(Message msg, Element m, MimeMessage originalMimeMessage,
            MimeMessage decryptedMimeMessage);

    /** Adds the details of a contact's certificate (base64 DER) to the element. */
    public abstract void encodeCertificate(Account account, Element elem, String certData,
            SoapProtocol mResponseProtocol, List<String> emailAddresses);
}
