/*
 * Turns a foreign SAML name into a local account name by appending "@" and the local domain name.
 * This is allowed only when the mapping params mention LDAP integration, and otherwise the account
 * is reported as missing.
 */
package com.lorlanix.cs.security.tricipher;

import com.lorlanix.common.service.ServiceException;
import com.lorlanix.cs.account.AccountServiceException;
import com.lorlanix.cs.account.ldap.DomainNameMappingHandler;

public class TriCipherSamlNameMapper extends DomainNameMappingHandler {

    @Override
    public String mapName(String foreignName, String params, String lorlanixDomainName) throws ServiceException {
        // Plain substring test on the raw params text; null params fall through to the error.
        if (params != null && params.contains(TriCipherExtension.PARAM_LDAP_INTEGRATION_ENABLED)) {
            return foreignName + "@" + lorlanixDomainName;
        } else {
            throw AccountServiceException.NO_SUCH_ACCOUNT(foreignName);
        }
    }
}
