/*
 * Sends a browser that wants to sign in through MyOneLogin to that company's MyOneLogin redirect
 * endpoint. It first checks that a local domain is linked to the company named in the "company"
 * query parameter. The redirect asks MyOneLogin to send the user back to this server's SAML
 * receiver path, where TriCipherSamlResponseHandler takes over.
 */
package com.lorlanix.cs.security.tricipher;

import com.lorlanix.common.service.ServiceException;
import com.lorlanix.common.util.StringUtil;
import com.lorlanix.common.util.LorlanixLog;
import com.lorlanix.cs.account.Domain;
import com.lorlanix.cs.account.Provisioning;
import com.lorlanix.cs.extension.ExtensionHttpHandler;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class MyOneLoginRedirectHandler extends ExtensionHttpHandler {

    @Override
    public String getPath() {
        return super.getPath() + "/myonelogin";
    }

    @Override
    public void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException, ServletException {
        String companyName = req.getParameter("company");
        if (StringUtil.isNullOrEmpty(companyName)) {
            throw new ServletException("Request does not contain company parameter");
        }
        Domain domain;
        try {
            // Domains are linked by a foreign name made of a prefix, a colon and the company, e.g.
            // company=acme looks up "tricipherCompanyName:acme".
            domain = Provisioning.getInstance().getDomainByForeignName(TriCipherExtension.DOMAIN_FOREIGN_NAME_PREFIX + ":" + companyName);
        } catch (ServiceException e) {
            LorlanixLog.extensions.warn("Error in getting domain", e);
            throw new ServletException(e.getMessage());
        }
        if (domain == null) {
            throw new ServletException("No domain found corresponding to MyOneLogin company name " + companyName);
        }
        // Swaps the path segment in this request's own URL, so ".../tricipher/myonelogin" becomes
        // ".../tricipher/samlreceiver"; getRequestURL omits the query string, so the company
        // parameter is not carried over.
        String successRedirectUrl = req.getRequestURL().toString().replace("tricipher/myonelogin", "tricipher/samlreceiver");
        LorlanixLog.extensions.debug("successRedirectUrl: %s", successRedirectUrl);
        // The company name becomes the first host label, e.g. acme gives acme.myonelogin.com.
        resp.sendRedirect(String.format("https://%s.myonelogin.com/SAAS/API/1.0/GET/redirect?successRedirect=%s",
                companyName, successRedirectUrl));
    }
}
