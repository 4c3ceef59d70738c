// Stand-in for the host server's SOAP handler: handles one request with the context of the call.
package com.lorlanix.soap;

import com.lorlanix.common.account.Key;
import com.lorlanix.common.service.ServiceException;
import com.lorlanix.common.soap.Element;
import com.lorlanix.cs.account.Account;
import com.lorlanix.cs.account.AccountServiceException;
import com.lorlanix.cs.account.Provisioning;
import com.lorlanix.cs.account.Server;

import java.util.Map;

public abstract class DocumentHandler {

    /** Where the SOAP servlet puts the LorlanixSoapContext in the handler's context. */
    public static final String LORLANIX_CONTEXT = "lorlanix.soapContext";
    /** Where it puts the name of the servlet (SoapServlet or AdminServlet) that took the request. */
    public static final String SERVLET_NAME = "lorlanix.servletName";

    public abstract Element handle(Element request, Map<String, Object> context) throws ServiceException;

    public boolean needsAuth(Map<String, Object> context) {
        return true;
    }

    public boolean needsAdminAuth(Map<String, Object> context) {
        return false;
    }

    public static LorlanixSoapContext getLorlanixSoapContext(Map<String, Object> context) {
        return (LorlanixSoapContext) context.get(LORLANIX_CONTEXT);
    }

    /** The account that the request is for: the one its context names, else the caller's. */
    protected Account getRequestedAccount(LorlanixSoapContext zsc) throws ServiceException {
        String id = zsc.getRequestedAccountId();
        Account account = Provisioning.getInstance().get(Key.AccountBy.id, id);
        if (account == null) {
            throw AccountServiceException.NO_SUCH_ACCOUNT(id);
        }
        return account;
    }

    /** The mailbox of the requested account. */
    protected com.lorlanix.cs.mailbox.Mailbox getRequestedMailbox(LorlanixSoapContext zsc) throws ServiceException {
        return com.lorlanix.cs.mailbox.MailboxManager.getInstance().getMailboxByAccount(getRequestedAccount(zsc));
    }

    /** The context of mailbox operations for the caller. */
    protected com.lorlanix.cs.mailbox.OperationContext getOperationContext(LorlanixSoapContext zsc,
            Map<String, Object> context) throws ServiceException {
        return new com.lorlanix.cs.mailbox.OperationContext(getRequestedAccount(zsc));
    }

    /** Runs the request on the server; this stand-in is the only server, so it runs here. */
    protected Element proxyRequest(Element request, Map<String, Object> context, Server server)
            throws ServiceException {
        return SoapServlet.dispatch((String) context.get(SERVLET_NAME), request, context);
    }

    /** Whether the caller may act on the account: its own, or any for an admin. */
    protected boolean canAccessAccount(LorlanixSoapContext zsc, Account account) throws ServiceException {
        return zsc.getAuthToken() != null
                && (zsc.getAuthToken().isAdmin() || account.getId().equals(zsc.getAuthtokenAccountId()));
    }
}
