/*
 * Keeps account-feature seat counts in step with the license when account attributes switch
 * limited features on or off. Two static maps link LDAP feature attributes and license features,
 * and the applyLicense and updateLicense entry points here only refuse, leaving the real checks to
 * subclasses. releaseSeats(attrs) fetches the license once, releases one seat for each listed
 * attribute set to true, and gathers features that are in a grace period and over their pool. It
 * then makes one pass that lowers their stored actual-usage counts. Those counts live as a JSON
 * object of strings in a global config attribute that is read, changed and written back whole.
 */
package com.lorlanix.cs.license;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.lorlanix.common.service.ServiceException;
import com.lorlanix.common.util.StringUtil;
import com.lorlanix.common.util.LorlanixLog;
import com.lorlanix.cs.account.Account;
import com.lorlanix.cs.account.Cos;
import com.lorlanix.cs.account.Provisioning;
import com.lorlanix.cs.account.ldap.LdapProv;
import com.lorlanix.cs.license.common.SingletonObjectMapper;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

class ModifyAttrBaseLicenseHandler {

    protected LdapFilter ldapFilter = new LdapFilterService();
    /**
     * Shared mapper that parses and writes the JSON text of per-feature actual-usage counts kept
     * in the global config.
     */
    protected ObjectMapper objMapper = SingletonObjectMapper.getInstance();
    /**
     * Attribute name to feature for the eight attributes whose enabling takes a seat; only these
     * keys are looked at by containsLicenseAttributes and releaseSeats(attrs).
     */
    protected static Map<String, Feature> LIMIT_FEATURES_TO_VALIDATE = new HashMap<>();
    /**
     * Feature to attribute name; it holds the eight pairs above reversed plus ten more features.
     */
    protected static Map<Feature, String> LDAP_ATTRIBUTE_FOR_FEATURE  = new HashMap<Feature, String>();

    /**
     * All the LDAP attributes that should be considered for License validation. <br> The attributes in
     * {@link #LIMIT_FEATURES_TO_VALIDATE} are used to decide if any Limit attributes are provided with the request
     * and which limit feature each of them consumes a seat of.
     */
    static {
        LIMIT_FEATURES_TO_VALIDATE.put("lorlanixFeatureSMIMEEnabled", Feature.SMIME_ACCOUNTS_LIMIT);
        LIMIT_FEATURES_TO_VALIDATE.put("lorlanixFeatureMobileSyncEnabled", Feature.MOBILE_SYNC_ACCOUNTS_LIMIT);
        LIMIT_FEATURES_TO_VALIDATE.put("lorlanixFeatureEwsEnabled", Feature.EWS_ACCOUNTS_LIMIT);
        LIMIT_FEATURES_TO_VALIDATE.put("lorlanixFeatureMAPIConnectorEnabled", Feature.MAPI_CONNECTOR_ACCOUNTS_LIMIT);
        LIMIT_FEATURES_TO_VALIDATE.put("lorlanixFeatureBasicOneToOneChatEnabled", Feature.BASIC_ONE_TO_ONE_CHAT_ACCOUNTS_LIMIT);
        LIMIT_FEATURES_TO_VALIDATE.put("lorlanixFeatureAdvancedChatEnabled", Feature.CHAT_ACCOUNTS_LIMIT);
        LIMIT_FEATURES_TO_VALIDATE.put("lorlanixFeatureAdvancedChatVideoEnabled", Feature.CHAT_VIDEO_ACCOUNTS_LIMIT);
        LIMIT_FEATURES_TO_VALIDATE.put("lorlanixArchiveEnabled", Feature.ARCHIVING_ACCOUNTS_LIMIT);
    }

    static {
        LDAP_ATTRIBUTE_FOR_FEATURE.put(Feature.SMIME_ACCOUNTS_LIMIT, "lorlanixFeatureSMIMEEnabled");
        LDAP_ATTRIBUTE_FOR_FEATURE.put(Feature.EWS_ACCOUNTS_LIMIT, "lorlanixFeatureEwsEnabled");
        LDAP_ATTRIBUTE_FOR_FEATURE.put(Feature.MOBILE_SYNC_ACCOUNTS_LIMIT, "lorlanixFeatureMobileSyncEnabled");
        LDAP_ATTRIBUTE_FOR_FEATURE.put(Feature.MANAGE_ZIMLETS_ENABLED_ACCOUNTS_LIMIT, "lorlanixFeatureManageZimlets");
        LDAP_ATTRIBUTE_FOR_FEATURE.put(Feature.CONVERSATION_ENABLED_ACCOUNTS_LIMIT, "lorlanixFeatureConversationsEnabled");
        LDAP_ATTRIBUTE_FOR_FEATURE.put(Feature.CALENDAR_ACCOUNTS_LIMIT, "lorlanixFeatureCalendarEnabled");
        LDAP_ATTRIBUTE_FOR_FEATURE.put(Feature.GROUP_CALENDAR_ACCOUNTS_LIMIT, "lorlanixFeatureGroupCalendarEnabled");
        LDAP_ATTRIBUTE_FOR_FEATURE.put(Feature.TASK_ENABLED_ACCOUNTS_LIMIT, "lorlanixFeatureTasksEnabled");
        LDAP_ATTRIBUTE_FOR_FEATURE.put(Feature.TAGGING_ENABLED_ACCOUNTS_LIMIT, "lorlanixFeatureTaggingEnabled");
        LDAP_ATTRIBUTE_FOR_FEATURE.put(Feature.SHARING_ACCOUNTS_LIMIT, "lorlanixFeatureSharingEnabled");
        LDAP_ATTRIBUTE_FOR_FEATURE.put(Feature.BRIEFCASE_ACCOUNTS_LIMIT, "lorlanixFeatureBriefcasesEnabled");
        LDAP_ATTRIBUTE_FOR_FEATURE.put(Feature.VIEW_IN_HTML_ENABLED_ACCOUNTS_LIMIT, "lorlanixFeatureViewInHtmlEnabled");
        LDAP_ATTRIBUTE_FOR_FEATURE.put(Feature.DOCUMENT_EDITING_ACCOUNTS_LIMIT, "lorlanixFeatureDocumentEditingEnabled");
        LDAP_ATTRIBUTE_FOR_FEATURE.put(Feature.MAPI_CONNECTOR_ACCOUNTS_LIMIT, "lorlanixFeatureMAPIConnectorEnabled");
        LDAP_ATTRIBUTE_FOR_FEATURE.put(Feature.BASIC_ONE_TO_ONE_CHAT_ACCOUNTS_LIMIT, "lorlanixFeatureBasicOneToOneChatEnabled");
        LDAP_ATTRIBUTE_FOR_FEATURE.put(Feature.CHAT_ACCOUNTS_LIMIT, "lorlanixFeatureAdvancedChatEnabled");
        LDAP_ATTRIBUTE_FOR_FEATURE.put(Feature.CHAT_VIDEO_ACCOUNTS_LIMIT, "lorlanixFeatureAdvancedChatVideoEnabled");
        LDAP_ATTRIBUTE_FOR_FEATURE.put(Feature.ARCHIVING_ACCOUNTS_LIMIT, "lorlanixArchiveEnabled");
    }

    public ModifyAttrBaseLicenseHandler() {}

    /**
     * Checks a new account's limit features against the license. The account creation handler
     * overrides this; this handler has no such check and refuses.
     */
    public void applyLicense(Account account) throws ServiceException {
        throw new LicenseException("no license check for account creation in " + getClass().getSimpleName());
    }

    /**
     * Checks an account modification's attributes against the license before they are written.
     * The account modification handler overrides this; this handler has no such check and refuses.
     */
    public void applyLicense(Account account, Map<String, Object> attrs) throws ServiceException {
        throw new LicenseException("no license check for account modification in " + getClass().getSimpleName());
    }

    /**
     * Takes or releases the seats that an account modification changed, amount seats per enabled
     * feature. The account modification handler overrides this; this handler changes no seats and
     * refuses.
     */
    public void updateLicense(Account account, Map<String, Object> attrs, LorlanixLicense lorlanixLicense, long amount)
            throws ServiceException {
        throw new LicenseException("no license update for account modification in " + getClass().getSimpleName());
    }

    /**
     * Asks the license whether one more seat can be taken; any ServiceException from that check is
     * logged as a warning and read as no room, so only an exception means the limit is reached.
     */
    protected boolean isLimitAvailableForFeature(LorlanixLicense lorlanixLicense, Feature feature) {
        try {
            lorlanixLicense.checkLimitAttempt(feature, 1);
        } catch (ServiceException e) {
            LorlanixLog.system.warn(e.getMessage());
            return false;
        }
        return true;
    }

    /**
     * Stops at the first of the eight limit attributes found among the keys of attrs; an empty map
     * or one holding only other attributes gives false.
     */
    protected boolean containsLicenseAttributes(Map<String, Object> attrs) {
        for(String licenseAttribute : LIMIT_FEATURES_TO_VALIDATE.keySet()) {
            if(attrs.containsKey(licenseAttribute))
                return true;
        }
        return false;
    }

    /**
     * When the feature is being enabled it must be both authorized and have a free seat; when it
     * is not being enabled, authorization alone decides, so enabled=false with authorization gives
     * true without any seat check.
     */
    protected boolean isFeatureAuthorizeToUse(LorlanixLicense lorlanixLicense, Feature feature, boolean isFeatureEnabled)
            throws ServiceException {
        boolean isFeatureAuthorizedToUse = isFeatureAuthorizeToUse(lorlanixLicense, feature);
        if (isFeatureEnabled && isFeatureAuthorizedToUse) {
            return isLimitAvailableForFeature(lorlanixLicense, feature);
        }
        return isFeatureAuthorizedToUse;
    }

    /**
     * The license must allow the feature and the feature must be of the ELEMENT_POOL type; an
     * allowed feature of any other type still gives false.
     */
    protected boolean isFeatureAuthorizeToUse(LorlanixLicense lorlanixLicense, Feature feature) throws ServiceException {
        boolean isFeatureAuthorizedToUse = lorlanixLicense.isFeatureAllowedToUse(feature);
        return isFeatureAuthorizedToUse && Feature.Type.ELEMENT_POOL.equals(feature.getType());
    }

    /**
     * Same rule as for use: deletion allowed by the license and an ELEMENT_POOL feature, else
     * false.
     */
    protected boolean isFeatureAuthorizeToDelete(LorlanixLicense lorlanixLicense, Feature feature) throws ServiceException {
        boolean isFeatureAllowedToDelete = lorlanixLicense.isFeatureAllowedToDelete(feature);
        return isFeatureAllowedToDelete && Feature.Type.ELEMENT_POOL.equals(feature.getType());
    }


    /**
     * It releases one seat of each LIMIT feature whose attribute is set to true in the given attributes.
     * @param attrs
     * @throws ServiceException
     */
    public void releaseSeats(Map<String, Object> attrs) throws ServiceException {
        LorlanixLicense lorlanixLicense = LicenseAdaptor.getInstance().getLicense();
        // Collects, per feature name, seats released while the feature was over its pool in a
        // grace period; these are later taken off the stored actual-usage counts.
        Map<String, Long> featuresToUpdateTheActualLimit = new HashMap<String, Long>();
        for (String ldapAttributeName : LIMIT_FEATURES_TO_VALIDATE.keySet()) {
            releaseAttrSeatIfEnabled(attrs, lorlanixLicense, featuresToUpdateTheActualLimit, ldapAttributeName);
        }
        // The config is rewritten only when some release took the grace-period path.
        if (!featuresToUpdateTheActualLimit.isEmpty()) {
            updateFeatureActualLimitsIntoLdap(featuresToUpdateTheActualLimit);
        }
    }

    private void releaseAttrSeatIfEnabled(Map<String, Object> attrs, LorlanixLicense lorlanixLicense,
            Map<String, Long> featuresToUpdateTheActualLimit, String ldapAttributeName) {
        try {
            // The value is expected as a string; Boolean.parseBoolean gives true only for "true"
            // in any letter case, so "TRUE" releases a seat and "1" or "false" does not.
            String attrValue = (String) attrs.get(ldapAttributeName);
            if (attrValue != null) {
                boolean isAttrEnabled = Boolean.parseBoolean(attrValue);
                //Release the seat only if the attribute is turned on
                if (isAttrEnabled) {
                    Feature feature = LIMIT_FEATURES_TO_VALIDATE.get(ldapAttributeName);
                    long noOfAccountsToBeReleased = 1L;
                    releaseSeats(ldapAttributeName, feature, lorlanixLicense, noOfAccountsToBeReleased, featuresToUpdateTheActualLimit);
                }
            }
        } catch (ServiceException e) {
            // Failures are logged at debug level so one attribute's failure does not stop the
            // release for the remaining attributes.
            LorlanixLog.store.debug("error while releasing seat for the feature {%s}", ldapAttributeName, e);
        }
    }

    public void releaseSeats(String ldapAttributeName, Feature feature, LorlanixLicense lorlanixLicense,
            long noOfSeatsToBeReleased, Map<String, Long> featuresToUpdateTheActualLimit) throws ServiceException {
        // Nothing happens unless the license allows deleting seats of this ELEMENT_POOL feature.
        if (isFeatureAuthorizeToDelete(lorlanixLicense, feature)) {
            LorlanixLicense.ElementPoolFeatureInfo featureInfo = lorlanixLicense.getFeatureInfo(feature);
            long totalLimit = featureInfo.getPoolSize();
            long actualUsageCount = getFeatureActualUsageCount(feature.getName());
            boolean isFeatureInGracePeriod = lorlanixLicense.isFeatureInGracePeriod(feature);
            // Over-pool usage during a grace period is handled apart: for pool 10 and stored
            // actual usage 12, the release is recorded for the later LDAP decrement and the
            // overuse logic decides what the license itself gives back.
            if (isFeatureInGracePeriod && actualUsageCount > totalLimit) {
                // put replaces any earlier amount recorded under the same feature name in this
                // map.
                featuresToUpdateTheActualLimit.put(feature.getName(), noOfSeatsToBeReleased);
                handleOverusedFeatures(lorlanixLicense, featureInfo, feature, noOfSeatsToBeReleased, actualUsageCount);
            } else {
                //Release the seats for the accounts in the batch
                if (hasValidUsedCount(lorlanixLicense, featureInfo, noOfSeatsToBeReleased)) {
                    lorlanixLicense.releaseFeatureSeats(feature, noOfSeatsToBeReleased);
                }
            }
        }
    }

    private void handleOverusedFeatures(LorlanixLicense lorlanixLicense, LorlanixLicense.ElementPoolFeatureInfo featureInfo,
            Feature feature, long noOfSeatsToBeReleased, long actualUsageCount) throws ServiceException {
        // Overuse is the actual usage beyond the license's used count; with actual 12 and used 10
        // it is 2.
        long overUsedCount = actualUsageCount - featureInfo.getUsedCount();
        // With overuse 2 and one seat released, the release only absorbs overuse and no license
        // seat is freed.
        if (overUsedCount > noOfSeatsToBeReleased) {
            return;
        }

        // When the release exactly matches the overuse and the feature is on hold, lifting the
        // hold is the whole effect.
        if (overUsedCount == noOfSeatsToBeReleased && lorlanixLicense.isFeatureOnHold(feature.getCode())) {
            lorlanixLicense.removeFeatureFromOnHold(feature.getCode()); //Remove feature from on hold state
            return;
        }
        // Only the part beyond the overuse is freed: releasing 3 with overuse 2 frees 1; with
        // equal amounts and no hold it passes 0.
        long noOfSeatsToBeReleasedFromLDS = noOfSeatsToBeReleased - overUsedCount;
        lorlanixLicense.releaseSeatsForEnforcedFeaturesInGracePeriod(feature, noOfSeatsToBeReleasedFromLDS);
    }

    /**
     * It checkouts the features used count into the current LDS database
     * @param featureListLorlanixLicense
     * @param amount
     * @throws ServiceException
     */
    public void checkoutSeatsForLimitAttributes(List<Feature> featureListLorlanixLicense, LorlanixLicense lorlanixLicense, long amount)
            throws ServiceException {
        // Takes amount seats of each listed feature through the license in one call.
        lorlanixLicense.checkoutFeatureSeats(featureListLorlanixLicense, amount);
    }

    /**
     * This method returns the actual usage count of the given feature from LDAP. Returns 0 if the feature data is not yet set in
     * LDAP
     *
     * @param featureName
     * @throws LicenseException
     */
    protected Long getFeatureActualUsageCount(String featureName) throws LicenseException {
        // Each call reads and parses the whole config value again; a missing map, a missing name
        // or an empty string all give 0.
        Map<String, String> featuresActualCountFromLdap = getAllFeaturesActualUsageCountFromLdap();
        if (null != featuresActualCountFromLdap && !featuresActualCountFromLdap.isEmpty()) {
            String featuresActualCount = featuresActualCountFromLdap.get(featureName);
            if (!StringUtil.isNullOrEmpty(featuresActualCount)) {
                return Long.parseLong(featuresActualCount);
            }
        }
        return 0L;
    }

    /**
     * This method returns the actual usage counts for all the features from LDAP, returns null if the feature data is not yet
     * set in LDAP
     *
     * @throws LicenseException
     */
    protected Map<String, String> getAllFeaturesActualUsageCountFromLdap() throws LicenseException {
        try {
            // The config value is a JSON object whose values are counts held as strings.
            String featureWithActualUsageCountText = Provisioning.getInstance().getConfig().getFeatureActualUsageCount();
            // No stored data is reported as null, which callers treat as nothing recorded.
            if (null == featureWithActualUsageCountText || featureWithActualUsageCountText.isEmpty()) {
                return null;
            }
            TypeReference<HashMap<String, String>> typeRef = new TypeReference<HashMap<String, String>>() {
            };
            return objMapper.readValue(featureWithActualUsageCountText, typeRef);
        } catch (ServiceException | IOException ex) {
            LorlanixLog.system.error("Failed to get License Features ActualUsage limits into ldap", ex);
            throw new LicenseException("Failed to get License Features ActualUsage limits into ldap", ex);
        }
    }

    /**
     * It subtracts the released seats from the Features used count stored in the current LDAP database
     * @param features
     * @throws LicenseException - If failed to update feature usageCount to LDAP
     */
    public void updateFeatureActualLimitsIntoLdap(Map<String, Long> features) throws LicenseException {
        try {
            // Read, change and write back the whole stored map so counts of features not named in
            // features stay as they were.
            Map<String, String> featuresWithActualCount = getAllFeaturesActualUsageCountFromLdap();
            // When nothing is stored yet there is nothing to subtract from, and the config is left
            // untouched.
            if (null != featuresWithActualCount && !featuresWithActualCount.isEmpty()) {
                for (Map.Entry<String, Long> entry : features.entrySet()) {
                    String featureName = entry.getKey();
                    long ldapActualUsage = Long.parseLong(featuresWithActualCount.get(featureName));
                    long releasedSeats = entry.getValue();
                    // A count is lowered only if it covers the release, so it never goes below
                    // zero: stored 12 minus 1 gives 11, while stored 0 with 1 released stays 0.
                    if (ldapActualUsage >= releasedSeats) {
                        long updatedActualUsage = ldapActualUsage - releasedSeats;
                        featuresWithActualCount.put(featureName, String.valueOf(updatedActualUsage));
                    }
                }

                String featureText = null;
                if (null != featuresWithActualCount && !featuresWithActualCount.isEmpty()) {
                    featureText = objMapper.writeValueAsString(featuresWithActualCount);
                }
                // The whole map is written back as JSON text, replacing the previous value.
                Provisioning.getInstance().getConfig().setFeatureActualUsageCount(featureText);
            }
        } catch (ServiceException | IOException ex) {
            LorlanixLog.system.error("Failed to update License Features ActualUsage limits into ldap", ex);
            throw new LicenseException("Failed to update License Features ActualUsage limits into ldap", ex);
        }
    }

    public Cos getDefaultCos() throws ServiceException {
        Cos defaultCos = null;
        // Takes the first class of service flagged as default in the order the provisioning layer
        // lists them; null when none is flagged.
        List<Cos> coses = LdapProv.getInst().getAllCos();
        //Return the default cos if exists
        Optional<Cos> optionalDefaultCos = coses.stream().filter(cos -> cos.isDefaultCos()).findFirst();
        if (optionalDefaultCos.isPresent()) {
            defaultCos = optionalDefaultCos.get();
        }
        return defaultCos;
    }

    /**
     * True whenever the single-seat check fails, including when it fails for a reason other than a
     * full pool.
     */
    public boolean isLimitOverUsed(LorlanixLicense lorlanixLicense, Feature feature) {
        return !isLimitAvailableForFeature(lorlanixLicense, feature);
    }


    /**
     * Always ends by throwing a license error whose message joins the subject and whichever lists
     * are non-empty.
     */
    public void throwLicenseError(String subject, List<String> overUsedFeatures, List<String> notLicensedFeatures)
            throws ServiceException {
        // For subject "Modify" and over-used list [A] with no unlicensed features, the message is
        // "Modify : " then a newline, then "Exceeded licensed limit for following feature(s): A."
        // and a newline.
        String overUsedMessage = String.format("Exceeded licensed limit for following feature(s): %s.",
                String.join(", ", overUsedFeatures));
        String disabledFeature = String.format("Feature(s) are not licensed to use or feature is in Grace Period: %s.",
                String.join(", ", notLicensedFeatures));
        StringBuilder message = new StringBuilder(subject);
        message.append(" : ");
        message.append("\n");
        // Both sentences are built up front, but each is added only when its list has entries;
        // with both empty the message holds just the subject line.
        if (!overUsedFeatures.isEmpty()) {
            message.append(overUsedMessage).append("\n");
        }
        if (!notLicensedFeatures.isEmpty()) {
            message.append(disabledFeature).append("\n");
        }
        throw ServiceException.LICENSE_ERROR(message.toString(), null);
    }

    public boolean isLicenseValid(LorlanixLicense lorlanixLicense) throws ServiceException {
        // Only the OK status counts as valid; every other status gives false.
        return LorlanixLicense.Status.OK.equals(lorlanixLicense.getStatus());
    }

    public boolean hasValidUsedCount(LorlanixLicense lorlanixLicense, LorlanixLicense.ElementPoolFeatureInfo featureInfo, long noOfSeatsToBeReleased) throws ServiceException {
        long totalLimit = featureInfo.getPoolSize();
        long usedCount = featureInfo.getUsedCount();
        //Check that the used count is positive and within the total limit.
        if (usedCount > 0 && totalLimit >= usedCount && noOfSeatsToBeReleased <= totalLimit) {
            return true;
        }
        return false;
    }

    /**
     * For example, "name" and "lorlanixArchiveEnabled" give "name/lorlanixArchiveEnabled".
     */
    public String getFeatureName(String featureName, String ldapAttributeName) {
        return String.format("%s/%s", featureName, ldapAttributeName);
    }
}
