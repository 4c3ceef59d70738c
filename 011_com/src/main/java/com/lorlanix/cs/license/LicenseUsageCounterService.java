/*
 * Tallies licensed feature usage: for each non-system account the LDAP provider lists for a domain
 * and server, it adds one to the caller's map for every one of eighteen feature flags the account
 * has enabled. The map is added to and never reset, so calls for several domains sum into one
 * total.
 */
package com.lorlanix.cs.license;

import com.lorlanix.common.service.ServiceException;
import com.lorlanix.cs.account.Account;
import com.lorlanix.cs.account.Domain;
import com.lorlanix.cs.account.Server;
import com.lorlanix.cs.account.ldap.LdapProv;

import java.util.List;
import java.util.Map;

public class LicenseUsageCounterService implements LicenseUsageCounter {
    /**
     * Used only to list the accounts; supplied by the caller at construction.
     */
    private LdapProv ldapProv;

    public LicenseUsageCounterService(LdapProv ldapProv) {
        this.ldapProv = ldapProv;
    }

    /**
     * Mutates the given map in place; an empty account list leaves it unchanged.
     */
    @Override
    public void countObjects(Map<Feature, Long> features, Domain domain, Server server) throws ServiceException {
        List<Account> internalAccounts = ldapProv.getAllNonSystemAccounts(domain, server);
        for (Account account : internalAccounts) {
            countObjects(features, account);
        }
    }

    /**
     * Each call adds at most one per feature, e.g. an account with EWS and calendar enabled raises
     * both of those entries by one and nothing else.
     */
    private static void countObjects(Map<Feature, Long> features, Account account) {
        countIfFeatureIsEnabled(features, Feature.SMIME_ACCOUNTS_LIMIT, account.isFeatureSMIMEEnabled());
        countIfFeatureIsEnabled(features, Feature.EWS_ACCOUNTS_LIMIT, account.isFeatureEwsEnabled());
        countIfFeatureIsEnabled(features, Feature.MOBILE_SYNC_ACCOUNTS_LIMIT, account.isFeatureMobileSyncEnabled());
        countIfFeatureIsEnabled(features, Feature.MANAGE_ZIMLETS_ENABLED_ACCOUNTS_LIMIT, account.isFeatureManageZimlets());
        countIfFeatureIsEnabled(features, Feature.CONVERSATION_ENABLED_ACCOUNTS_LIMIT, account.isFeatureConversationsEnabled());
        countIfFeatureIsEnabled(features, Feature.CALENDAR_ACCOUNTS_LIMIT, account.isFeatureCalendarEnabled());
        countIfFeatureIsEnabled(features, Feature.GROUP_CALENDAR_ACCOUNTS_LIMIT, account.isFeatureGroupCalendarEnabled());
        countIfFeatureIsEnabled(features, Feature.TAGGING_ENABLED_ACCOUNTS_LIMIT, account.isFeatureTaggingEnabled());
        countIfFeatureIsEnabled(features, Feature.TASK_ENABLED_ACCOUNTS_LIMIT, account.isFeatureTasksEnabled());
        countIfFeatureIsEnabled(features, Feature.SHARING_ACCOUNTS_LIMIT, account.isFeatureSharingEnabled());
        countIfFeatureIsEnabled(features, Feature.BRIEFCASE_ACCOUNTS_LIMIT, account.isFeatureBriefcasesEnabled());
        countIfFeatureIsEnabled(features, Feature.VIEW_IN_HTML_ENABLED_ACCOUNTS_LIMIT, account.isFeatureViewInHtmlEnabled());
        countIfFeatureIsEnabled(features, Feature.CHAT_ACCOUNTS_LIMIT, account.isFeatureAdvancedChatEnabled());
        countIfFeatureIsEnabled(features, Feature.CHAT_VIDEO_ACCOUNTS_LIMIT, account.isFeatureAdvancedChatVideoEnabled());
        countIfFeatureIsEnabled(features, Feature.BASIC_ONE_TO_ONE_CHAT_ACCOUNTS_LIMIT, account.isFeatureBasicOneToOneChatEnabled());
        countIfFeatureIsEnabled(features, Feature.DOCUMENT_EDITING_ACCOUNTS_LIMIT, account.isFeatureDocumentEditingEnabled());
        countIfFeatureIsEnabled(features, Feature.MAPI_CONNECTOR_ACCOUNTS_LIMIT, account.isFeatureMAPIConnectorEnabled());
        // Archiving is read from isArchiveEnabled rather than from a feature-flag getter like the
        // others.
        countIfFeatureIsEnabled(features, Feature.ARCHIVING_ACCOUNTS_LIMIT, account.isArchiveEnabled());
    }

    /**
     * getOrDefault treats a missing key as zero, so the map needs no seeding: absent becomes 1,
     * then 2 on the next enabled account.
     */
    private static void countIfFeatureIsEnabled(Map<Feature, Long> features
            , Feature feature, boolean isFeatureEnabledInAccount) {

        if (isFeatureEnabledInAccount) {
            features.put(feature, features.getOrDefault(feature, 0L) + 1);
        }
    }
}
