/*
 * Checks and accounts license seats when a class of service is modified.
 * filterSamePreviousValueFeatures takes out of the caller's attrs map the feature attributes that
 * are absent or unchanged. validateFeatures rejects a change when any feature being enabled is
 * unlicensed or would overflow its seat pool; in that case it may notify the admin, and it then
 * throws. updateLicense checks out seats for features turned on and releases them for features
 * turned off. The feature set comes from the inherited LIMIT_FEATURES_TO_VALIDATE, and account
 * counts come from the inherited ldapFilter.
 */
package com.lorlanix.cs.license;

import com.lorlanix.common.service.ServiceException;
import com.lorlanix.common.util.StringUtil;
import com.lorlanix.common.util.LorlanixLog;
import com.lorlanix.cs.ModifyCosNotifier;
import com.lorlanix.cs.account.Cos;
import com.lorlanix.cs.account.ldap.entry.LdapCos;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class ModifyCosAttrLicenseHandler extends ModifyAttrBaseLicenseHandler {

    /**
     * Created in the constructor and used only by notifyAdmin to send the failure message.
     */
    private ModifyCosNotifier modifyCosNotifier;

    public ModifyCosAttrLicenseHandler() {
        modifyCosNotifier = new ModifyCosNotifier();
    }

    /**
     * Removes the features whose new value is absent or equal to the current value of the cos and
     * returns them in a separate map.
     */
    public Map<String, Object> filterSamePreviousValueFeatures(Cos cosCurrentState, Map<String, Object> attrs)
            throws ServiceException {
        Map<String, Object> featuresValidationStatus = new HashMap<>();
        // Removing entries here changes the caller's map, so later calls that read the same attrs
        // no longer see these features.
        for (String featureLdapAttributeName : LIMIT_FEATURES_TO_VALIDATE.keySet()) {
            String currentValue = cosCurrentState.getAttr(featureLdapAttributeName);
            String newValue = (String) attrs.get(featureLdapAttributeName);
            // The comparison ignores case, so a new "TRUE" against a current "true" counts as
            // unchanged. A null current value never matches, so any new value is kept. An absent
            // new value is recorded with a null value, because remove returns null.
            if (null == newValue || newValue.equalsIgnoreCase(currentValue)) {
                featuresValidationStatus.put(featureLdapAttributeName, attrs.remove(featureLdapAttributeName));
            }
        }
        return featuresValidationStatus;
    }

    public void validateFeatures(Map<String, Object> attrs, LdapCos cos, LorlanixLicense
            lorlanixLicense) throws ServiceException {
        // Check if feature attribute is present in modcos attribute if not validation not required
        if (!containsLicenseAttributes(attrs)) {
            LorlanixLog.system.debug("attr list does not contains license attributes, skipping license checks");
            LorlanixLog.system.trace("Modify Attribute List for cos: {}, attrs: {}", cos.getId(), attrs.keySet());
            return;
        }
        // With no installed license code, all checks are skipped and the change is allowed.
        if (StringUtil.isNullOrEmpty(lorlanixLicense.getCurrentInstalledLicenseCode())) {
            return;
        }
        // An inactive license fails the whole request before any account is counted.
        if (!isLicenseValid(lorlanixLicense)) {
            throw ServiceException.LICENSE_ERROR("License is not active (either expired or in grace period).", null);
        }
        Map<String, LorlanixLicense.ElementPoolFeatureInfo> featuresValidationStatus = new HashMap<>();
        List<String> notLicensedFeatures = new ArrayList<>();
        List<String> overusedFeatures = new ArrayList<>();
        String cosId = cos.getId();
        LorlanixLicense license = LicenseAdaptor.getInstance().getLicense();
        // Validate all feature before throwing an exception to alter the user for all the errors at once
        for (String featureLdapAttributeName : LIMIT_FEATURES_TO_VALIDATE.keySet()) {
            Object ldapAttributeValue = attrs.get(featureLdapAttributeName);
            // Seat checks are only needed for features that are being enabled
            if (ldapAttributeValue != null && Boolean.parseBoolean(ldapAttributeValue.toString())) {
                Feature feature = LIMIT_FEATURES_TO_VALIDATE.get(featureLdapAttributeName);
                boolean isFeatureAuthorizedToUse = isFeatureAuthorizeToUse(lorlanixLicense, feature);
                // An unlicensed feature is recorded without querying account counts, and the loop
                // goes on so that all failures are collected.
                if (!isFeatureAuthorizedToUse) {
                    notLicensedFeatures.add(getFeatureName(feature.getName(), featureLdapAttributeName));
                    continue;
                }
                // Every account in this cos for the attribute is counted as needing a seat.
                long noOfAccountsInToAffected = ldapFilter.getNoOfCosAccounts(cosId, featureLdapAttributeName);
                LorlanixLicense.ElementPoolFeatureInfo featureInfo = license.getFeatureInfo(LIMIT_FEATURES_TO_VALIDATE.get(featureLdapAttributeName));
                // For example, a pool of 100 with 95 used and 6 affected accounts gives 101, which
                // exceeds 100, so the feature is reported as overused.
                boolean limitAvailable = isLimitAvailable(noOfAccountsInToAffected, featureInfo);
                if (!limitAvailable) {
                    featuresValidationStatus.put(featureLdapAttributeName, featureInfo);
                    overusedFeatures.add(getFeatureName(feature.getName(), featureLdapAttributeName));
                }
            }
        }
        if (!featuresValidationStatus.isEmpty() || !overusedFeatures.isEmpty() || !notLicensedFeatures.isEmpty()) {
            // Mail is sent only when some feature is overused; a failure that is only unlicensed
            // features throws without notifying.
            notifyAdmin(cos, featuresValidationStatus, notLicensedFeatures);
            throwLicenseError("Cos Modification Failed", overusedFeatures, notLicensedFeatures);
        }
    }

    /**
     * Method checks if limit is available or not based on the noOfAccounts.
     *
     * @param noOfAccounts     accounts to whom need to check limits if available
     * @param featureInfo featureInfo object for which limits need to be checked
     * @return true if limit available, otherwise false
     */
    protected boolean isLimitAvailable(long noOfAccounts, LorlanixLicense.ElementPoolFeatureInfo featureInfo) {
        // Reaching the pool exactly still passes: a pool of 10 with 7 used and 3 accounts gives 10
        // >= 10, which is true.
        long totalLimit = featureInfo.getPoolSize();
        long usedCount = featureInfo.getUsedCount();
        long totalUsedCount = noOfAccounts + usedCount;
        return totalLimit >= totalUsedCount;
    }

    public void updateLicense(LdapCos cos, Map<String, Object> attrs, LorlanixLicense lorlanixLicense)
            throws ServiceException {
        Map<String, Long> featuresToUpdateTheActualLimit = new HashMap<>();
        for (String featureLdapAttributeName : LIMIT_FEATURES_TO_VALIDATE.keySet()) {
            Object ldapAttributeValue = attrs.get(featureLdapAttributeName);
            Feature feature = LIMIT_FEATURES_TO_VALIDATE.get(featureLdapAttributeName);
            // Attributes missing from attrs, such as those removed by the filter step, cause no
            // seat change.
            if (ldapAttributeValue != null) {
                // Number of accounts of this cos affected by the change, counted via ldap search
                long noOfAccountsInToAffected = ldapFilter.getNoOfCosAccounts(cos.getId(),
                        featureLdapAttributeName);
                // A true value checks out a seat for each counted account. Any other value
                // releases seats through releaseSeats, which may add to
                // featuresToUpdateTheActualLimit.
                if (Boolean.parseBoolean(ldapAttributeValue.toString())) {
                    lorlanixLicense.checkoutFeatureSeats(feature, noOfAccountsInToAffected);
                } else {
                    releaseSeats(featureLdapAttributeName, feature, lorlanixLicense, noOfAccountsInToAffected,
                            featuresToUpdateTheActualLimit);
                }
            }
        }
        // LDAP is written only when some release recorded a limit to update.
        if (!featuresToUpdateTheActualLimit.isEmpty()) {
            updateFeatureActualLimitsIntoLdap(featuresToUpdateTheActualLimit);
        }
    }

    public void notifyAdmin(LdapCos ldapCos, Map<String, LorlanixLicense.ElementPoolFeatureInfo> featuresValidationStatus, List<String> notLicensedToUse)
            throws ServiceException {
        // A null or empty map sends nothing.
        if (featuresValidationStatus != null && !featuresValidationStatus.isEmpty()) {
            String subject = "COS [" + ldapCos.getName() + "] modification failed";
            // Built twice: a plain-text body with "\n" breaks and an HTML body with "<br>" breaks.
            String textBody = createMessageBody(featuresValidationStatus, notLicensedToUse, true);
            String htmlBody = createMessageBody(featuresValidationStatus, notLicensedToUse, false);
            modifyCosNotifier.notifyAdmin(subject, textBody, htmlBody, null);
        }
    }

    private String createMessageBody(Map<String, LorlanixLicense.ElementPoolFeatureInfo>
                                             featuresValidationStatus, List<String> notLicensedFeatures, boolean isText) throws ServiceException {
        StringBuilder textStringBuilder = new StringBuilder("Cos Modification status: Failed partially"
                + addLineBreak(isText));
        textStringBuilder.append("Reason: ").append(addLineBreak(isText));
        if (!featuresValidationStatus.isEmpty()) {
            textStringBuilder.append("Exceeded limit for following feature(s)" + addLineBreak(isText));
            int index = 1;
            // Numbering starts at 1. The order follows HashMap iteration, so it is not fixed.
            for (String ldaAttribute : featuresValidationStatus.keySet()) {
                LorlanixLicense.ElementPoolFeatureInfo elementPoolFeatureInfo = featuresValidationStatus.get(ldaAttribute);
                Feature feature = LIMIT_FEATURES_TO_VALIDATE.get(ldaAttribute);
                // The remaining seats are pool minus used: a pool of 50 with 48 used prints
                // "available limit:2 Used Seats:48".
                long availableLimit = elementPoolFeatureInfo.getPoolSize() - elementPoolFeatureInfo.getUsedCount();
                textStringBuilder.append(index + ". " + feature.getName() + "(" + ldaAttribute + "), available limit:"
                        + String.valueOf(availableLimit) + " Used Seats:"
                        + String.valueOf(elementPoolFeatureInfo.getUsedCount()) + addLineBreak(isText));
                index++;
            }
        }
        if (!notLicensedFeatures.isEmpty()) {
            textStringBuilder.append("Features are not licensed to use, following feature(s) : ");
            // The list is printed with List.toString, for example "[A, B]", and no line break
            // follows it.
            textStringBuilder.append(notLicensedFeatures.toString());
        }
        return textStringBuilder.toString();
    }

    private String addLineBreak(boolean isText) {
        return isText ? "\n" : "<br>";
    }

}
