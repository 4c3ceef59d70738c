/*
 * Enforces the installed license when an account is created with limit features turned on. If no
 * license code is installed, nothing is checked; if the license is not active, creation is
 * rejected outright. Each enabled limit feature either gets one seat reserved, or is turned off on
 * the account and reported as unlicensed or over its limit in a single license error.
 */
package com.lorlanix.cs.license;

import com.lorlanix.common.service.ServiceException;
import com.lorlanix.common.util.StringUtil;
import com.lorlanix.cs.account.Account;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CreateAccountAttrLicenseHandler extends ModifyAttrBaseLicenseHandler {

  public CreateAccountAttrLicenseHandler() {
    super();
  }

  @Override
  public void applyLicense(Account account) throws ServiceException {

    LorlanixLicense lorlanixLicense = LicenseAdaptor.getInstance().getLicense();

    String currentLicenseCode = lorlanixLicense.getCurrentInstalledLicenseCode();

    if (StringUtil.isNullOrEmpty(currentLicenseCode)) {
      // no license code installed: allow the operation
      return;
    }

    if (!isLicenseValid(lorlanixLicense)) {
      throw ServiceException.LICENSE_ERROR(
          "License is not active (either expired or in grace period).", null);
    }

    Map<String, Object> licenseFailedFeature = new HashMap<>();
    List<String> overUsedFeatures = new ArrayList<>(); // add track of over-used limit features
    List<String> notLicensedFeatures = new ArrayList<>(); // add track for not-licensed features

    List<Feature> licenseFeatureCodesEnabledForAccount = new ArrayList<>();
    // Only attributes whose value parses as true are checked; Boolean.parseBoolean returns false
    // for anything other than "true" in any case, so "yes" or "1" count as disabled.
    for (String ldapAttributeName : LIMIT_FEATURES_TO_VALIDATE.keySet()) {

      Feature feature = LIMIT_FEATURES_TO_VALIDATE.get(ldapAttributeName);
      String attrValue = account.getAttr(ldapAttributeName);

      if (attrValue != null) {
        boolean isLdapAttrEnabled = Boolean.parseBoolean(attrValue);
        if (isLdapAttrEnabled) { // and if ldap attr enabled,
          boolean isFeatureAuthorizeToUse = isFeatureAuthorizeToUse(lorlanixLicense, feature);
          // if feature not licensed , fail the operation
          if (!isFeatureAuthorizeToUse) {
            licenseFailedFeature.put(ldapAttributeName, "FALSE");
            notLicensedFeatures.add(getFeatureName(feature.getName(), ldapAttributeName));
          } else if (isLimitOverUsed(lorlanixLicense, feature)) {
            licenseFailedFeature.put(ldapAttributeName, "FALSE");
            overUsedFeatures.add(getFeatureName(feature.getName(), ldapAttributeName));
          } else {
            // license is available, add the feature code for checkout
            licenseFeatureCodesEnabledForAccount.add(feature);
          }
        }
      }
    }
    // Seats are checked out for the features that passed even when others failed, and before the
    // failed ones are switched off.
    if (!licenseFeatureCodesEnabledForAccount.isEmpty()) {
      long noOfSeatsCheckout = 1;
      checkoutSeatsForLimitAttributes(
          licenseFeatureCodesEnabledForAccount, lorlanixLicense, noOfSeatsCheckout);
    }

    // Failed features are written back as "FALSE" on the account before the error is thrown, so
    // they stay disabled on it.
    if (!licenseFailedFeature.isEmpty()) {
      ldapFilter.modifyAttrs(account, licenseFailedFeature);
      if (!overUsedFeatures.isEmpty() || !notLicensedFeatures.isEmpty()) {
        String subject = new String("Account Creation Failed");
        throwLicenseError(subject, overUsedFeatures, notLicensedFeatures);
      }
    }
  }
}
