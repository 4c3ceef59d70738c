// Stand-in for the host server's cache of parsed messages: the decrypted form of each encrypted
// message, which the registered S/MIME handler makes when the message is opened, kept per mailbox
// under the message's digest until purged, with the error code of a decryption that failed.
package com.lorlanix.cs.mailbox;

import com.lorlanix.common.service.ServiceException;
import com.lorlanix.cs.mime.Mime;
import com.lorlanix.cs.smime.SmimeHandler;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.mail.MessagingException;
import javax.mail.internet.MimeMessage;

public final class MessageCache {

    private static final Map<Integer, Map<String, MimeMessage>> DECRYPTED = new ConcurrentHashMap<>();
    private static final Map<Integer, Map<String, String>> DECRYPTION_ERRORS = new ConcurrentHashMap<>();

    private MessageCache() {
    }

    /** Forgets what is cached of the content of this digest, in every mailbox. */
    public static void purge(String digest) {
        if (digest != null) {
            DECRYPTED.values().forEach(byDigest -> byDigest.remove(digest));
            DECRYPTION_ERRORS.values().forEach(byDigest -> byDigest.remove(digest));
        }
    }

    /**
     * The message as its reader sees it: an encrypted one decrypted by the registered S/MIME handler
     * (and kept), else as stored. A decryption that fails leaves it as stored and its error code kept.
     */
    public static MimeMessage getMimeMessage(Message msg) throws ServiceException {
        MimeMessage mm = msg.getMimeMessage();
        SmimeHandler handler = SmimeHandler.getHandler();
        try {
            if (handler == null || !Mime.isEncrypted(mm.getContentType())) {
                return mm;
            }
        } catch (MessagingException e) {
            throw ServiceException.FAILURE("reading the content type of message " + msg.getId(), e);
        }
        int mboxId = msg.getMailboxId();
        String digest = msg.getDigest();
        MimeMessage decrypted = DECRYPTED.getOrDefault(mboxId, Map.of()).get(digest);
        if (decrypted != null) {
            return decrypted;
        }
        try {
            decrypted = handler.decryptMessage(msg.getMailbox(), mm, msg.getId());
        } catch (ServiceException e) {
            DECRYPTION_ERRORS.computeIfAbsent(mboxId, id -> new ConcurrentHashMap<>()).put(digest, e.getCode());
            return mm;
        }
        if (decrypted == null) {
            return mm;
        }
        DECRYPTED.computeIfAbsent(mboxId, id -> new ConcurrentHashMap<>()).put(digest, decrypted);
        DECRYPTION_ERRORS.getOrDefault(mboxId, new ConcurrentHashMap<>()).remove(digest);
        return decrypted;
    }

    /** The code of the last failed decryption of the content of this digest in the mailbox, or null. */
    public static String getDecryptionError(int mboxId, String digest) {
        return digest == null ? null : DECRYPTION_ERRORS.getOrDefault(mboxId, Map.of()).get(digest);
    }

    /** Forgets the decrypted messages of the mailbox, so that they are decrypted again when opened. */
    public static void removeDecryptedMessages(int mboxId) {
        DECRYPTED.remove(mboxId);
    }
}
