// Stand-in for the host server's domain foreign-name mapping: a domain names, in its values of
// lorlanixForeignNameHandler ("application:class name[:params]"), the handler that maps an
// application's foreign name to an account name in the domain.
package com.lorlanix.cs.account.ldap;

import com.lorlanix.common.service.ServiceException;
import com.lorlanix.cs.account.Domain;
import com.lorlanix.cs.account.Provisioning;

public abstract class DomainNameMappingHandler {

    /** The account name for the foreign name; params are what the domain's value has after the class name. */
    public abstract String mapName(String foreignName, String params, String lorlanixDomainName) throws ServiceException;

    /** The account name that the domain's handler for the application gives, or null when the domain names none. */
    public static String mapForeignName(Domain domain, String application, String foreignName) throws ServiceException {
        for (String value : domain.getMultiAttr(Provisioning.A_lorlanixForeignNameHandler)) {
            String[] parts = value.split(":", 3);
            if (parts.length < 2 || !parts[0].equals(application)) {
                continue;
            }
            DomainNameMappingHandler handler;
            try {
                handler = (DomainNameMappingHandler) Class.forName(parts[1]).getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException | ClassCastException e) {
                throw ServiceException.FAILURE("cannot load foreign name handler " + parts[1], e);
            }
            return handler.mapName(foreignName, parts.length > 2 ? parts[2] : null, domain.getName());
        }
        return null;
    }
}
