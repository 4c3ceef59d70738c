/*
 * Maps each account attribute name to the license Feature it is paired with, so a caller holding
 * an attribute name can get the matching Feature through findLicenseFeature. The table is fixed at
 * compile time, and each constant pairs one attribute string with one Feature.
 */
package com.lorlanix.cs.license.common;

import com.lorlanix.cs.license.Feature;

import java.util.Arrays;
import java.util.Optional;

public enum LicenseCountAttributeMapping {
    /**
     * Each attribute string has to be unique across the constants, because findLicenseFeature
     * keeps only the first match and a later duplicate could never be found.
     */
    SMIME_ACCOUNTS("lorlanixFeatureSMIMEEnabled", Feature.SMIME_ACCOUNTS_LIMIT),
    EWS_ACCOUNTS("lorlanixFeatureEwsEnabled", Feature.EWS_ACCOUNTS_LIMIT),
    MOBILE_SYNC_ACCOUNTS("lorlanixFeatureMobileSyncEnabled", Feature.MOBILE_SYNC_ACCOUNTS_LIMIT),
    MANAGE_ZIMLETS("lorlanixFeatureManageZimlets", Feature.MANAGE_ZIMLETS_ENABLED_ACCOUNTS_LIMIT),
    CONVERSATION_ACCOUNTS("lorlanixFeatureConversationsEnabled", Feature.CONVERSATION_ENABLED_ACCOUNTS_LIMIT),
    CALENDAR_ACCOUNTS("lorlanixFeatureCalendarEnabled", Feature.CALENDAR_ACCOUNTS_LIMIT),
    GROUP_CALENDAR_ACCOUNTS("lorlanixFeatureGroupCalendarEnabled", Feature.GROUP_CALENDAR_ACCOUNTS_LIMIT),
    TASK_ACCOUNTS("lorlanixFeatureTasksEnabled", Feature.TASK_ENABLED_ACCOUNTS_LIMIT),
    TAGGING_ACCOUNTS("lorlanixFeatureTaggingEnabled", Feature.TAGGING_ENABLED_ACCOUNTS_LIMIT),
    SHARING_ACCOUNTS("lorlanixFeatureSharingEnabled", Feature.SHARING_ACCOUNTS_LIMIT),
    BRIEFCASE_ACCOUNTS("lorlanixFeatureBriefcasesEnabled", Feature.BRIEFCASE_ACCOUNTS_LIMIT),
    VIEW_IN_HTML_ACCOUNTS("lorlanixFeatureViewInHtmlEnabled", Feature.VIEW_IN_HTML_ENABLED_ACCOUNTS_LIMIT),
    DOCUMENT_EDITING_ACCOUNTS("lorlanixFeatureDocumentEditingEnabled",Feature.DOCUMENT_EDITING_ACCOUNTS_LIMIT),
    MAPI_CONNECTOR_ACCOUNTS("lorlanixFeatureMAPIConnectorEnabled", Feature.MAPI_CONNECTOR_ACCOUNTS_LIMIT),
    BASIC_CHAT_ACCOUNTS("lorlanixFeatureBasicOneToOneChatEnabled", Feature.BASIC_ONE_TO_ONE_CHAT_ACCOUNTS_LIMIT),
    ADVANCED_CHAT_ACCOUNTS("lorlanixFeatureAdvancedChatEnabled", Feature.CHAT_ACCOUNTS_LIMIT),
    ADVANCED_CHAT_VIDEO_ACCOUNTS("lorlanixFeatureAdvancedChatVideoEnabled", Feature.CHAT_VIDEO_ACCOUNTS_LIMIT);

    /**
     * Exact, case-sensitive key that findLicenseFeature compares against.
     */
    private final String lorlanixAttribute;
    private final Feature licenseFeature;

    LicenseCountAttributeMapping(String lorlanixAttribute, Feature licenseFeature) {
        this.lorlanixAttribute = lorlanixAttribute;
        this.licenseFeature = licenseFeature;
    }

    public String getLorlanixAttribute() {
        return lorlanixAttribute;
    }

    public Feature getLicenseFeature() {
        return licenseFeature;
    }

    /**
     * Scans the constants in declaration order and returns the Feature of the first one whose
     * attribute equals the argument. If none match, it returns an empty Optional. A null argument
     * also gives empty rather than an exception, since equals is called on the stored string.
     * Example: "lorlanixFeatureTasksEnabled" yields TASK_ENABLED_ACCOUNTS_LIMIT, while
     * "lorlanixfeaturetasksenabled" gives empty.
     */
    public static Optional<Feature> findLicenseFeature(String lorlanixAttribute) {
        return Arrays.stream(values())
                .filter(mapping -> mapping.getLorlanixAttribute().equals(lorlanixAttribute))
                .map(LicenseCountAttributeMapping::getLicenseFeature)
                .findFirst();
    }
}
