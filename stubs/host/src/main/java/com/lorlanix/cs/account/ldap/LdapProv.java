// Stand-in for the host server's LDAP provisioning, the members that the program calls on it.
package com.lorlanix.cs.account.ldap;

import com.lorlanix.common.service.ServiceException;
import com.lorlanix.cs.account.Provisioning;
import com.lorlanix.cs.ldap.SearchLdapOptions;
import com.lorlanix.soap.admin.type.CountObjectsType;

public abstract class LdapProv extends Provisioning {

    public abstract long countObjects(CountObjectsType type, Object domain, Object ucService) throws ServiceException;

    public abstract LdapDIT getDIT();

    public abstract void searchLdapOnMaster(String base, String filter, String[] returnAttrs,
            SearchLdapOptions.SearchLdapVisitor visitor) throws ServiceException;
}
