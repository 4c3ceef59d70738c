/*
 * Registers both TriCipher HTTP handlers with the extension dispatcher on init and removes them on
 * destroy. It also holds the constant keys that the handlers and the name mapper share.
 */
package com.lorlanix.cs.security.tricipher;

import com.lorlanix.common.service.ServiceException;
import com.lorlanix.cs.extension.ExtensionDispatcherServlet;
import com.lorlanix.cs.extension.LorlanixExtension;

public class TriCipherExtension implements LorlanixExtension {

    /**
     * Text searched for in a domain's name-mapping params to allow foreign names to map to local
     * accounts.
     */
    final static String PARAM_LDAP_INTEGRATION_ENABLED = "ldapIntegrationEnabled";
    final static String ACCOUNT_FOREIGN_NAME_PREFIX = "tricipherSaml";
    /**
     * Domain foreign names are this prefix, a colon and the MyOneLogin company name.
     */
    final static String DOMAIN_FOREIGN_NAME_PREFIX = "tricipherCompanyName";

    @Override
    public String getName() {
        return "tricipher";
    }

    @Override
    public void init() throws ServiceException {
        ExtensionDispatcherServlet.register(this, new MyOneLoginRedirectHandler());
        ExtensionDispatcherServlet.register(this, new TriCipherSamlResponseHandler());
    }

    @Override
    public void destroy() {
        // Handlers are registered against this extension, so one unregister call removes both.
        ExtensionDispatcherServlet.unregister(this);
    }
}
