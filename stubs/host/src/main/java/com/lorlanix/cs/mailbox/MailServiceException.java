// Stand-in for the host server's mailbox errors.
package com.lorlanix.cs.mailbox;

import com.lorlanix.common.service.ServiceException;

public class MailServiceException extends ServiceException {

    private static final long serialVersionUID = 1L;

    public static final String NO_SUCH_ITEM = "mail.NO_SUCH_ITEM";
    public static final String NO_SUCH_FOLDER = "mail.NO_SUCH_FOLDER";
    public static final String ALREADY_EXISTS = "mail.ALREADY_EXISTS";
    public static final String INVALID_METADATA = "mail.INVALID_METADATA";
    public static final String MAINTENANCE = "mail.MAINTENANCE";
    public static final String MESSAGE_TOO_BIG = "mail.MESSAGE_TOO_BIG";
    public static final String QUOTA_EXCEEDED = "mail.QUOTA_EXCEEDED";
    public static final String DOMAIN_QUOTA_EXCEEDED = "mail.DOMAIN_QUOTA_EXCEEDED";
    public static final String MUST_RESYNC = "mail.MUST_RESYNC";
    public static final String NO_SUCH_CALITEM = "mail.NO_SUCH_CALITEM";
    public static final String NO_SUCH_APPT = "mail.NO_SUCH_APPT";
    public static final String NO_SUCH_TASK = "mail.NO_SUCH_TASK";
    public static final String SEND_PARTIAL_ADDRESS_FAILURE = "mail.SEND_PARTIAL_ADDRESS_FAILURE";

    /** The error of an item (or folder) that the mailbox does not have. */
    public static class NoSuchItemException extends MailServiceException {
        private static final long serialVersionUID = 1L;

        NoSuchItemException(String message, String code) {
            super(message, code, false);
        }
    }

    protected MailServiceException(String message, String code, boolean isReceiversFault) {
        super(message, code, isReceiversFault);
    }

    public static MailServiceException MESSAGE_TOO_BIG(long maxSize, long actualSize) {
        return new MailServiceException("message of " + actualSize + " bytes exceeds the limit of " + maxSize,
                "mail.MESSAGE_TOO_BIG", false);
    }

    public static MailServiceException NO_SUCH_ITEM(int id) {
        return new NoSuchItemException("no such item: " + id, NO_SUCH_ITEM);
    }

    public static MailServiceException NO_SUCH_FOLDER(int id) {
        return new NoSuchItemException("no such folder id: " + id, NO_SUCH_FOLDER);
    }

    public static MailServiceException NO_SUCH_FOLDER(String path) {
        return new NoSuchItemException("no such folder path: " + path, NO_SUCH_FOLDER);
    }

    public static MailServiceException ALREADY_EXISTS(String name) {
        return new MailServiceException("object with that name already exists: " + name, ALREADY_EXISTS, false);
    }

    /** A document whose name its folder holds already. */
    public static MailServiceException DOCUMENT_ALREADY_EXISTS(String name) {
        return new MailServiceException("document already exists: " + name, ALREADY_EXISTS, false);
    }

    /** A sync from a change older than the changes that the mailbox keeps track of. */
    public static MailServiceException MUST_RESYNC(int lastSync) {
        return new MailServiceException("change " + lastSync + " is too old; the client must sync again", MUST_RESYNC, false);
    }

    /** A mailbox that is over its quota (bytes). */
    public static MailServiceException QUOTA_EXCEEDED(long quota) {
        return new MailServiceException("mailbox exceeded quota: " + quota, QUOTA_EXCEEDED, false);
    }

    /** Metadata that cannot be read. */
    public static MailServiceException INVALID_METADATA(String metadata, Throwable cause) {
        return new MailServiceException("invalid metadata: " + metadata, INVALID_METADATA, true, cause);
    }

    protected MailServiceException(String message, String code, boolean isReceiversFault, Throwable cause) {
        super(message, code, isReceiversFault, cause);
    }

    /** The error of a calendar item (by UID) that the mailbox does not have. */
    public static MailServiceException NO_SUCH_CALITEM(String uid, String message) {
        return new NoSuchItemException(message + ": " + uid, NO_SUCH_CALITEM);
    }
}
