// Stand-in for the host server's user servlet, /service/home/<account>/?id=<item>&fmt=<format>
// ("~" for the requester's own account): finds the item, checks that the requester (by the auth
// cookie) may read it, and hands it to the formatter that fmt= names.
package com.lorlanix.cs.service;

import com.lorlanix.common.account.Key;
import com.lorlanix.common.service.ServiceException;
import com.lorlanix.cs.account.Account;
import com.lorlanix.cs.account.AuthToken;
import com.lorlanix.cs.account.AuthTokenException;
import com.lorlanix.cs.account.Provisioning;
import com.lorlanix.cs.mailbox.ACL;
import com.lorlanix.cs.mailbox.MailItem;
import com.lorlanix.cs.mailbox.Mailbox;
import com.lorlanix.cs.mailbox.MailboxManager;
import com.lorlanix.cs.mailbox.OperationContext;
import com.lorlanix.cs.service.formatter.Formatter;
import com.lorlanix.cs.service.formatter.FormatterFactory;
import com.lorlanix.cs.service.util.ItemId;
import com.lorlanix.cs.servlet.LorlanixServlet;
import com.lorlanix.cs.util.http.RangeException;

import java.io.IOException;

import javax.mail.MessagingException;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class UserServlet extends LorlanixServlet {

    private static final long serialVersionUID = 1L;

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException, ServletException {
        AuthToken token;
        try {
            token = AuthProvider.getAuthToken(req, false);
        } catch (AuthTokenException e) {
            token = null;
        }
        if (token == null) {
            resp.sendError(HttpServletResponse.SC_UNAUTHORIZED, "no valid auth token");
            return;
        }
        String path = req.getPathInfo() == null ? "/" : req.getPathInfo();
        String owner = path.substring(1).split("/", 2)[0];
        UserServletContext context = new UserServletContext(req, resp);
        try {
            Provisioning prov = Provisioning.getInstance();
            Account authAccount = prov.get(Key.AccountBy.id, token.getAccountId());
            context.setAuthAccount(authAccount);
            context.targetAccount = owner.isEmpty() || owner.equals("~") ? authAccount
                    : prov.get(Key.AccountBy.name, owner);
            if (context.targetAccount == null) {
                resp.sendError(HttpServletResponse.SC_NOT_FOUND, "no such account: " + owner);
                return;
            }
            if (context.params.get("id") == null) {
                resp.sendError(HttpServletResponse.SC_BAD_REQUEST, "missing id");
                return;
            }
            context.opContext = new OperationContext(token);
            context.itemId = new ItemId(context.params.get("id"));
            Mailbox mbox = MailboxManager.getInstance().getMailboxByAccount(context.targetAccount);
            MailItem item = mbox.getItemById(context.opContext, context.itemId.getId(), MailItem.Type.UNKNOWN, false);
            if (item == null || (mbox.getEffectivePermissions(authAccount, context.isUsingAdminPrivileges(),
                    item.getId(), item.getType()) & ACL.RIGHT_READ) == 0) {
                resp.sendError(HttpServletResponse.SC_NOT_FOUND, "no such item: " + context.params.get("id"));
                return;
            }
            context.target = item;
            Formatter formatter = FormatterFactory.getFormatter(context.params.get("fmt"));
            if (formatter == null) {
                resp.sendError(HttpServletResponse.SC_BAD_REQUEST, "unsupported format: " + context.params.get("fmt"));
                return;
            }
            formatter.formatCallback(context);
        } catch (ServiceException | MessagingException e) {
            if (!resp.isCommitted()) {
                resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e.getMessage());
            }
        } catch (RangeException e) {
            resp.sendError(HttpServletResponse.SC_REQUESTED_RANGE_NOT_SATISFIABLE, e.getMessage());
        }
    }
}
