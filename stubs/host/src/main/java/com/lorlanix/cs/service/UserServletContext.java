// Stand-in for the host server's context of a /service/home request: the request and its response,
// its parameters, who asks, and the account, item (and part or version) that it asks for.
package com.lorlanix.cs.service;

import com.lorlanix.cs.account.Account;
import com.lorlanix.cs.mailbox.MailItem;
import com.lorlanix.cs.mailbox.OperationContext;
import com.lorlanix.cs.service.util.ItemId;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class UserServletContext {

    public final HttpServletRequest req;
    public final HttpServletResponse resp;
    /** The first value of each request parameter: id, fmt, part, body, ver, view, disp, ... */
    public final Map<String, String> params = new HashMap<>();
    public OperationContext opContext;
    /** The account whose item is asked for. */
    public Account targetAccount;
    public ItemId itemId;
    public MailItem target;
    private Account authAccount;

    public UserServletContext(HttpServletRequest req, HttpServletResponse resp) {
        this.req = req;
        this.resp = resp;
        for (Map.Entry<String, String[]> param : req.getParameterMap().entrySet()) {
            params.put(param.getKey(), param.getValue()[0]);
        }
    }

    /** The account that asks. */
    public Account getAuthAccount() {
        return authAccount;
    }

    void setAuthAccount(Account authAccount) {
        this.authAccount = authAccount;
    }

    public boolean isUsingAdminPrivileges() {
        return opContext != null && opContext.isUsingAdminPrivileges();
    }

    /** The MIME part asked for (part=), such as "2" or "1.2", or null. */
    public String getPart() {
        return params.get("part");
    }

    public boolean hasPart() {
        String part = getPart();
        return part != null && !part.isEmpty();
    }

    /** Whether the text body of a message is asked for (body=). */
    public boolean hasBody() {
        return params.containsKey("body");
    }
}
