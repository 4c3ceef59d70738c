/*
 * Implements LdapFilter by delegating each call to the Provisioning singleton. The three counts
 * map to CountObjectsType query kinds, with their arguments packed in an Object array, and
 * modifyAttrs forwards to modifyLdapAttrs.
 */
package com.lorlanix.cs.license;

import com.lorlanix.common.service.ServiceException;
import com.lorlanix.cs.account.Entry;
import com.lorlanix.cs.account.Provisioning;
import com.lorlanix.soap.admin.type.CountObjectsType;

import java.util.List;
import java.util.Map;

final class LdapFilterService implements LdapFilter {

    /**
     * Taken once when each service object is created.
     */
    private final Provisioning prov = Provisioning.getInstance();

    public LdapFilterService() {
    }

    @Override
    public long getNoOfCosAccounts(String cosId, String ldapFeature) throws ServiceException {
        return prov.countObjects(CountObjectsType.internalUserAccountsByCosWithLdapFeature,
                new Object [] {cosId, ldapFeature});
    }

    @Override
    public long getNoOfMultiCosAccounts(List<String> cosIds, String ldapFeature) throws ServiceException {
        // The whole list travels as a single array element, not spread into separate arguments.
        return prov.countObjects(CountObjectsType.internalUserAccountsByCosesWithLdapFeature,
                new Object [] {cosIds, ldapFeature});
    }

    @Override
    public long getNoOfAccountsWithLdapFeature(String ldapAttribute, String ldapValue) throws ServiceException {
        return prov.countObjects(CountObjectsType.internalUserAccountsWithLdapFeatureCheck,
                new Object [] {ldapAttribute, ldapValue});
    }

    @Override
    public void modifyAttrs(Entry entry, Map<String, Object> attrs) throws ServiceException {
        prov.modifyLdapAttrs(entry, attrs);
    }
}
