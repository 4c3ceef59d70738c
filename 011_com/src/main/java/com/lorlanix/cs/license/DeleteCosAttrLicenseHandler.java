/*
 * For one COS, walks each limit feature and calls releaseSeats for those whose attribute is
 * enabled on that COS, passing the number of that COS's accounts for the attribute. The collected
 * actual limits are then written to LDAP in a single update.
 */
package com.lorlanix.cs.license;

import com.lorlanix.common.service.ServiceException;
import com.lorlanix.cs.account.ldap.entry.LdapCos;

import java.util.HashMap;
import java.util.Map;

/**
 *  This class is used to free seats before deleting the cos attr that use license
 *  related features.
 */
public class DeleteCosAttrLicenseHandler extends ModifyAttrBaseLicenseHandler {
    private LdapCos cos = null;

    public DeleteCosAttrLicenseHandler(LdapCos cos) {
        this.cos = cos;
    }

    public void applyLicense(LorlanixLicense lorlanixLicense) throws ServiceException {
        Map<String, Long> featuresToUpdateTheActualLimit = new HashMap<>();
        for (String ldapAttributeName : LIMIT_FEATURES_TO_VALIDATE.keySet()) {
            long noOfCurrentCosAccounts = ldapFilter.getNoOfCosAccounts(cos.getId(), ldapAttributeName);
            // parseBoolean treats a missing value, or anything other than "true" in any case, as
            // disabled, so those features release nothing.
            boolean isAttrEnabled = Boolean.parseBoolean(cos.getAttr(ldapAttributeName));
            Feature feature = LIMIT_FEATURES_TO_VALIDATE.get(ldapAttributeName);
            if (isAttrEnabled) {
                releaseSeats(ldapAttributeName, feature, lorlanixLicense, noOfCurrentCosAccounts, featuresToUpdateTheActualLimit);
            }
        }
        //Finally updating the feature actual limits in LDAP
        if (!featuresToUpdateTheActualLimit.isEmpty()) {
            // The LDAP write happens only when releaseSeats put at least one entry into the map.
            updateFeatureActualLimitsIntoLdap(featuresToUpdateTheActualLimit);
        }
    }
}
