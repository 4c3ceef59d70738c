/*
 * Keeps a fixed table, filled once when the class loads, from license feature names to the account
 * attribute names counted under each package, and answers lookups from it. The lists are shared by
 * every instance, so callers of getFeaturesMapped see the same data whichever object they use.
 */
package com.lorlanix.cs.license;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/*
 * Holds static packaging info mapping license features to account attributes
 */
public final class UsageReportingPackagingInfo {
    private static final Map<String, List<String>> FEATURES_LIST = new HashMap<String, List<String>>();
    /**
     * The four usage-count feature names; Arrays.asList gives a fixed-size list, so adding to it
     * fails.
     */
    public static final List<String> HIDDEN_LICENSE_ATTRS = Arrays.asList(
            Feature.PE_USAGE_COUNT.getName(),
            Feature.SE_USAGE_COUNT.getName(),
            Feature.BEP_USAGE_COUNT.getName(),
            Feature.BE_USAGE_COUNT.getName());
    public static final List<String> PE = Arrays.asList("lorlanixFeatureMAPIConnectorEnabled", "lorlanixFeatureMobileSyncEnabled", "lorlanixArchiveEnabled");
    public static final List<String> SE = Arrays.asList("lorlanixFeatureConversationsEnabled", "lorlanixFeatureTaggingEnabled", "lorlanixAttachmentsIndexingEnabled",
            "lorlanixFeatureViewInHtmlEnabled", "lorlanixFeatureGroupCalendarEnabled", "lorlanixFeatureSharingEnabled",
            "lorlanixFeatureTasksEnabled", "lorlanixFeatureBriefcasesEnabled", "lorlanixFeatureSMIMEEnabled", "lorlanixFeatureVoiceEnabled");
    public static final List<String> BEP = Arrays.asList("lorlanixFeatureManageZimlets", "lorlanixFeatureCalendarEnabled");
    /**
     * Empty, so the BE usage count maps to no attributes and looks the same to callers as an
     * unknown name.
     */
    public static final List<String> BE = Arrays.asList();
    public static final List<String> OOE = Arrays.asList("lorlanixFeatureEwsEnabled");
    public static final List<String> BONO = Arrays.asList("lorlanixFeatureBasicOneToOneChatEnabled");
    public static final List<String> ADVC = Arrays.asList("lorlanixFeatureAdvancedChatEnabled");

    static {
        FEATURES_LIST.put(Feature.PE_USAGE_COUNT.getName(), PE);
        FEATURES_LIST.put(Feature.SE_USAGE_COUNT.getName(), SE);
        FEATURES_LIST.put(Feature.BEP_USAGE_COUNT.getName(), BEP);
        FEATURES_LIST.put(Feature.BE_USAGE_COUNT.getName(), BE);
        FEATURES_LIST.put(Feature.EWS_ACCOUNTS_LIMIT.getName(), OOE);
        FEATURES_LIST.put(Feature.BASIC_ONE_TO_ONE_CHAT_ACCOUNTS_LIMIT.getName(), BONO);
        FEATURES_LIST.put(Feature.CHAT_ACCOUNTS_LIMIT.getName(), ADVC);
    }

    /**
     * Unknown or null names give an empty list, and known ones give a read-only view; for example
     * the BEP usage-count name gives lorlanixFeatureManageZimlets and
     * lorlanixFeatureCalendarEnabled.
     */
    public List<String> getFeaturesMapped(String packageName) {
        List<String> features =  FEATURES_LIST.get(packageName);
        if (null == features) {
            return Collections.emptyList();
        }
        return Collections.unmodifiableList(features);
    }
}
