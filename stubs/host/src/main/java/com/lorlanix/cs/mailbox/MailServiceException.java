// Stand-in for the host server's mailbox errors.
package com.lorlanix.cs.mailbox;

import com.lorlanix.common.service.ServiceException;

public class MailServiceException extends ServiceException {

    private static final long serialVersionUID = 1L;

    public static final String NO_SUCH_ITEM = "mail.NO_SUCH_ITEM";
    public static final String NO_SUCH_FOLDER = "mail.NO_SUCH_FOLDER";
    public static final String ALREADY_EXISTS = "mail.ALREADY_EXISTS";

    protected MailServiceException(String message, String code, boolean isReceiversFault) {
        super(message, code, isReceiversFault);
    }

    public static MailServiceException NO_SUCH_ITEM(int id) {
        return new MailServiceException("no such item: " + id, NO_SUCH_ITEM, false);
    }

    public static MailServiceException NO_SUCH_FOLDER(int id) {
        return new MailServiceException("no such folder id: " + id, NO_SUCH_FOLDER, false);
    }

    public static MailServiceException NO_SUCH_FOLDER(String path) {
        return new MailServiceException("no such folder path: " + path, NO_SUCH_FOLDER, false);
    }

    public static MailServiceException ALREADY_EXISTS(String name) {
        return new MailServiceException("object with that name already exists: " + name, ALREADY_EXISTS, false);
    }
}
