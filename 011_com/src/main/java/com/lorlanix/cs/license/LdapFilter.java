/*
 * Declares the directory operations the license code uses: counting internal accounts by one COS,
 * by several COS ids or by an attribute value, and writing attributes on an entry;
 * LdapFilterService implements them.
 */
package com.lorlanix.cs.license;

import com.lorlanix.common.service.ServiceException;
import com.lorlanix.cs.account.Entry;

import java.util.List;
import java.util.Map;

public interface LdapFilter {

    long getNoOfCosAccounts(String cosId, String ldapFeature) throws ServiceException;
    long getNoOfMultiCosAccounts(List<String> cosIdList, String ldapFeature) throws ServiceException;
    long getNoOfAccountsWithLdapFeature(String ldapAttribute, String ldapValue) throws ServiceException;

    void modifyAttrs(Entry entry, Map<String, Object> attrs) throws ServiceException;
}
