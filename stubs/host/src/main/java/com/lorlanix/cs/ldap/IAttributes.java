// Stand-in for the host server's raw LDAP attributes of a search hit.
package com.lorlanix.cs.ldap;

import com.lorlanix.common.service.ServiceException;

public interface IAttributes {

    String getAttrString(String name) throws ServiceException;
}
