/*
 * Checks account attribute changes against the installed license and adjusts seat usage.
 * applyLicense drops unchanged values, then for a direct account change tests each enabled limited
 * feature, or for a class-of-service change works out which value will take effect per feature;
 * features the license does not grant or whose limit is used up are collected and reported
 * together in one license error. updateLicense checks out seats for features turned on and
 * releases seats for features turned off, writing changed limits back to LDAP.
 */
package com.lorlanix.cs.license;

import com.lorlanix.common.account.Key;
import com.lorlanix.common.service.ServiceException;
import com.lorlanix.common.util.StringUtil;
import com.lorlanix.common.util.LorlanixLog;
import com.lorlanix.cs.account.Account;
import com.lorlanix.cs.account.Cos;
import com.lorlanix.cs.account.Provisioning;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ModifyAccountAttrLicenseHandler extends ModifyAttrBaseLicenseHandler {
    private LdapFilter ldapFilter;

    /**
     * Skips all checks when the request touches neither the class of service nor a license
     * attribute, or when no license is installed; an inactive license rejects any such change
     * outright.
     */
    @Override
    public void applyLicense(Account account, Map<String, Object> attrs) throws ServiceException {
        LorlanixLicense lorlanixLicense = LicenseAdaptor.getInstance().getLicense();
        if (!attrs.containsKey(Provisioning.A_lorlanixCOSId) && !containsLicenseAttributes(attrs)) {
            LorlanixLog.system.debug("attr list does not contains license attributes, skipping license checks");
            LorlanixLog.system.trace("Modify Attribute List for Account: {}, attrs: {}", account.getId(), attrs.keySet());
            return;
        }
        if (StringUtil.isNullOrEmpty(lorlanixLicense.getCurrentInstalledLicenseCode())) {
            return;
        }
        if (!isLicenseValid(lorlanixLicense)) {
            throw ServiceException.LICENSE_ERROR("License is not active (either expired or in grace period).", null);
        }
        List<String> overUsedFeatures = new ArrayList<>();
        List<String> notLicensedFeatures = new ArrayList<>();
        // Runs before any lookup so values equal to the account's current ones are removed from
        // attrs and are neither checked nor counted.
        filterSamePreviousValueFeatures(attrs, account);
        String cosId = (String) attrs.get(Provisioning.A_lorlanixCOSId);
        if (null == cosId) { // account level features modification
            if (!attrs.isEmpty()) {
                    for (String ldapAttributeName : LIMIT_FEATURES_TO_VALIDATE.keySet()) {
                        String attrValue = (String) attrs.get(ldapAttributeName);
                        if (attrValue != null) {
                            // Only a case-insensitive "true" counts as enabled, so turning a
                            // feature off or sending any other text never fails the check.
                            boolean isLdapAttrEnabled = Boolean.parseBoolean(attrValue);
                            Feature feature = LIMIT_FEATURES_TO_VALIDATE.get(ldapAttributeName);
                            if (isLdapAttrEnabled) {
                                boolean isFeatureAuthorizedToUse = isFeatureAuthorizeToUse(lorlanixLicense, feature);
                                if (!isFeatureAuthorizedToUse) {
                                    notLicensedFeatures.add(getFeatureName(feature.getName(), ldapAttributeName));
                                } else if (isLimitOverUsed(lorlanixLicense, feature)) {
                                    overUsedFeatures.add(getFeatureName(feature.getName(), ldapAttributeName));
                                }
                            }
                        }
                    }
                }
        } else { // cos level features modification
            Map<String, Feature> featuresToBeReleased = new HashMap<>();
            Map<String, Long> featuresToUpdateTheActualLimit = new HashMap<>();
            Map<String, Object> accountLevelOverridenAttrs = account.getUnicodeAttrs(false);
            Cos currentCos = account.getCOS();
            Cos newCos = null;
            // An empty id means the account returns to the default class of service.
            if (cosId.isEmpty()) {
                newCos = getDefaultCos();
            } else {
                newCos = Provisioning.getInstance().get(Key.CosBy.id, cosId);
            }
            for (String ldapAttributeName : LIMIT_FEATURES_TO_VALIDATE.keySet()) {
                String newCosAttrValue = newCos.getAttr(ldapAttributeName);
                String currentCosAttrValue = currentCos.getAttr(ldapAttributeName);
                String currentAccountAttrValue = account.getAttr(ldapAttributeName);
                String attrValue = (String) attrs.get(ldapAttributeName);
                Feature feature = LIMIT_FEATURES_TO_VALIDATE.get(ldapAttributeName);
                boolean isCurrentCosValueEnabled = Boolean.parseBoolean(currentCosAttrValue);
                // Every feature on in the current class of service is queued for release, whatever
                // the new one holds.
                if (isCurrentCosValueEnabled) {
                    featuresToBeReleased.put(ldapAttributeName, feature);
                }
                // An account value equal to its current class-of-service value is treated as
                // inherited, so the new class decides; e.g. current class TRUE, account TRUE, new
                // class TRUE means the feature is checked against the license.
                if (newCosAttrValue != null && isValuesAreSame(currentAccountAttrValue, currentCosAttrValue)) {
                    boolean isNewCosAttrEnabled = Boolean.parseBoolean(newCosAttrValue);
                    if (isNewCosAttrEnabled) {
                        boolean featureAuthorizeToUse = isFeatureAuthorizeToUse(lorlanixLicense, feature);
                        if (!featureAuthorizeToUse) {
                            notLicensedFeatures.add(getFeatureName(feature.getName(), ldapAttributeName));
                        } else if (isLimitOverUsed(lorlanixLicense, feature)) {
                            overUsedFeatures.add(getFeatureName(feature.getName(), ldapAttributeName));
                        }
                    }
                } else {
                    // Otherwise only a value this request sends that also appears in the account's
                    // getUnicodeAttrs(false) map is checked, and over-use only counts when that
                    // value differs from the current one.
                    if (attrValue != null && !attrValue.isEmpty() && accountLevelOverridenAttrs.containsKey(ldapAttributeName)) {
                        boolean isLdapAttrEnabled = Boolean.parseBoolean(attrValue);
                        if (isLdapAttrEnabled) {
                            boolean featureAuthorizeToUse = isFeatureAuthorizeToUse(lorlanixLicense, feature);
                            if (!featureAuthorizeToUse) {
                                notLicensedFeatures.add(getFeatureName(feature.getName(), ldapAttributeName));
                            } else if (!isValuesAreSame(currentAccountAttrValue, attrValue) && isLimitOverUsed(lorlanixLicense, feature)) {
                                overUsedFeatures.add(getFeatureName(feature.getName(), ldapAttributeName));
                            }
                        }
                    }
                }
            }
            // Seats are released, one per queued feature, only when no feature is over-used; this
            // runs before the final error check.
            if (overUsedFeatures.isEmpty() && !featuresToBeReleased.isEmpty()) {
                for (Map.Entry<String, Feature> featureToBeReleased : featuresToBeReleased.entrySet()) {
                    String ldapAttributeName = featureToBeReleased.getKey();
                    Feature feature = featureToBeReleased.getValue();
                    long noOfAccountsToBeReleased = 1;
                    releaseSeats(ldapAttributeName, feature, lorlanixLicense, noOfAccountsToBeReleased, featuresToUpdateTheActualLimit);
                }
            }
            if (!featuresToUpdateTheActualLimit.isEmpty()) {
                updateFeatureActualLimitsIntoLdap(featuresToUpdateTheActualLimit);
            }
        }
        if (!overUsedFeatures.isEmpty() || !notLicensedFeatures.isEmpty()) {
            String subject = new String("Account Modification Failed");
            throwLicenseError(subject, overUsedFeatures, notLicensedFeatures);
        }
    }

    /**
     * Removes from the caller's map every limited feature whose new value equals the current one
     * and returns those entries; e.g. current TRUE and new TRUE is dropped, current FALSE and new
     * TRUE stays.
     */
    public Map<String, Object> filterSamePreviousValueFeatures(Map<String, Object> attrs, Account currentAccount) throws ServiceException {
        Map<String, Object> featuresValidationStatus = new HashMap<>();
        if (!attrs.isEmpty()) {
            for (String featureLdapAttributeName : LIMIT_FEATURES_TO_VALIDATE.keySet()) {
                String currentValue = currentAccount.getAttr(featureLdapAttributeName);
                String newValue = (String) attrs.get(featureLdapAttributeName);
                if (isValuesAreSame(currentValue, newValue)) {
                    featuresValidationStatus.put(featureLdapAttributeName, attrs.remove(featureLdapAttributeName));
                }
            }
        }
        return featuresValidationStatus;
    }

    /**
     * With no class-of-service id, each limited feature in attrs checks out amount seats when
     * enabled and granted, or releases one seat when disabled; an enabled but ungranted feature
     * changes nothing. With an id present, amount seats are checked out for each feature whose
     * account value matches the account's class-of-service value and is enabled.
     */
    @Override
    public void updateLicense(Account account, Map<String, Object> attrs, LorlanixLicense lorlanixLicense, long amount) throws ServiceException {
        if (!attrs.isEmpty()) {
            Map<String, Long> featuresToUpdateTheActualLimit = new HashMap<>();
            String cosId = (String) attrs.get(Provisioning.A_lorlanixCOSId);
            for (String ldapAttributeName : LIMIT_FEATURES_TO_VALIDATE.keySet()) {
                Cos cos = account.getCOS();
                Feature feature = LIMIT_FEATURES_TO_VALIDATE.get(ldapAttributeName);
                if (cosId == null) {
                        String attrValue = (String) attrs.get(ldapAttributeName);
                        boolean isLdapAttrEnabled = Boolean.parseBoolean(attrValue);
                        if (attrValue != null) {
                            if (isLdapAttrEnabled && isFeatureAuthorizeToUse(lorlanixLicense, feature)) {
                                lorlanixLicense.checkoutFeatureSeats(feature, amount);
                            } else if(!isLdapAttrEnabled){
                                long noOfAccountsToBeReleased = 1;
                                releaseSeats(ldapAttributeName, feature, lorlanixLicense, noOfAccountsToBeReleased, featuresToUpdateTheActualLimit);
                            }
                        }
                } else {
                    account.getUnicodeAttrs(false);
                    String cosAttrValue = cos.getAttr(ldapAttributeName);
                    String accountAttrVallue = account.getAttr(ldapAttributeName);
                    if (cosAttrValue != null && isValuesAreSame(accountAttrVallue, cosAttrValue)) {
                        boolean isCosAttrEnabled = Boolean.parseBoolean(cosAttrValue);
                        if (isCosAttrEnabled) {
                            lorlanixLicense.checkoutFeatureSeats(feature, amount);
                        }
                    }
                }
            }
            if (!featuresToUpdateTheActualLimit.isEmpty()) {
                updateFeatureActualLimitsIntoLdap(featuresToUpdateTheActualLimit);
            }
        }
    }

    /**
     * A null current value never matches, so an attribute the account does not yet hold is always
     * kept as a change.
     */
    private boolean isValuesAreSame(String currentValue, String newValue) {
        return currentValue != null && currentValue.equals(newValue);
    }
}
