/*
 * Checks which features an account has turned on against what the license allows, and reports
 * every unlicensed one in a single license error. The per-feature checks append entries of the
 * form feature name, slash, attribute to a list the caller supplies. handleErrorList then turns a
 * non-empty list into ServiceException.LICENSE_ERROR. Features can be read from an Account's
 * getters or from a raw attribute map, and the convenience validateAccount runs the account checks
 * and then the error handling.
 */
package com.lorlanix.cs.license;

import com.lorlanix.common.service.ServiceException;
import com.lorlanix.common.util.StringUtil;
import com.lorlanix.cs.account.Account;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

final class ValidationChecker {

    /**
     * Collecting first and throwing once means the message names all failing features, not just
     * the first.
     */
    protected static void validateAccount(Account account, String subject) throws ServiceException {
        List<String> errorList = new ArrayList<String>();
        ValidationChecker.validateAccount(account, errorList);
        ValidationChecker.handleErrorList(errorList, subject);
    }

    protected static void handleErrorList(List<String> errorList, String subject) throws ServiceException {
        if(!errorList.isEmpty()) {
            // A non-empty subject gains a suffix, so Modify account becomes Modify account Failed
            // : followed by a newline; an empty subject is left as it is.
            subject = StringUtil.isNullOrEmpty(subject) ? subject : String.format("%s Failed : \n", subject);
            // Entries are joined with commas, so errors a/x and b/y appear as a/x, b/y.
            final String message = String.format("%s  Following feature(s) are not licensed to use: %s.", subject, String.join(", ", errorList));
            throw ServiceException.LICENSE_ERROR(message, null);
        }
    }

    /**
     * Runs twelve checks, and the sharing limit backs three of the attributes, so one unlicensed
     * sharing feature can add up to three entries.
     */
    protected static void validateAccount(Account account, List<String> errorList) throws ServiceException {
        validateFeature("lorlanixFeatureManageZimlets", Feature.MANAGE_ZIMLETS_ENABLED_ACCOUNTS_LIMIT, account.isFeatureManageZimlets(), errorList);
        validateFeature("lorlanixFeatureConversationsEnabled", Feature.CONVERSATION_ENABLED_ACCOUNTS_LIMIT, account.isFeatureConversationsEnabled(), errorList);
        validateFeature("lorlanixFeatureCalendarEnabled", Feature.CALENDAR_ACCOUNTS_LIMIT, account.isFeatureCalendarEnabled(), errorList);
        validateFeature("lorlanixFeatureGroupCalendarEnabled", Feature.GROUP_CALENDAR_ACCOUNTS_LIMIT, account.isFeatureGroupCalendarEnabled(), errorList);
        validateFeature("lorlanixFeatureTaggingEnabled", Feature.TAGGING_ENABLED_ACCOUNTS_LIMIT, account.isFeatureTaggingEnabled(), errorList);
        validateFeature("lorlanixFeatureTasksEnabled", Feature.TASK_ENABLED_ACCOUNTS_LIMIT, account.isFeatureTasksEnabled(), errorList);
        validateFeature("lorlanixFeatureSharingEnabled", Feature.SHARING_ACCOUNTS_LIMIT, account.isFeatureSharingEnabled(), errorList);
        validateFeature("lorlanixExternalSharingEnabled", Feature.SHARING_ACCOUNTS_LIMIT, account.isExternalSharingEnabled(), errorList);
        validateFeature("lorlanixPublicSharingEnabled", Feature.SHARING_ACCOUNTS_LIMIT, account.isPublicSharingEnabled(), errorList);
        validateFeature("lorlanixFeatureBriefcasesEnabled", Feature.BRIEFCASE_ACCOUNTS_LIMIT, account.isFeatureBriefcasesEnabled(), errorList);
        validateFeature("lorlanixFeatureViewInHtmlEnabled", Feature.VIEW_IN_HTML_ENABLED_ACCOUNTS_LIMIT, account.isFeatureViewInHtmlEnabled(), errorList);
        validateFeature("lorlanixFeatureDocumentEditingEnabled", Feature.DOCUMENT_EDITING_ACCOUNTS_LIMIT, account.isFeatureDocumentEditingEnabled(), errorList);
    }

    /**
     * Disabled features never fail, and the license is consulted only for enabled ones. For
     * example, tasks enabled but not allowed adds the task feature name followed by
     * /lorlanixFeatureTasksEnabled.
     */
    protected static void validateFeature(String ldapAttribute, Feature feature, boolean isFeatureEnabled, List<String> errorList) throws ServiceException {
        LicenseAdaptor licenseAdaptor = LicenseAdaptor.getInstance();
        if(isFeatureEnabled && !licenseAdaptor.isFeatureAllowedToEnable(feature)) {
            errorList.add(feature.getName() + "/" + ldapAttribute);
        }
    }

    /**
     * A missing attribute is skipped; a present one is read through toString and parseBoolean, so
     * TRUE counts as enabled and 1 does not.
     */
    protected static void validateFeature(Map<String, Object> attrs, String ldapAttribute, Feature feature, List<String> errorList) throws ServiceException {
        Object o = attrs.get(ldapAttribute);
        if (o != null) {
            validateFeature(ldapAttribute, feature, Boolean.parseBoolean(o.toString()), errorList);
        }
    }

    /**
     * Covers the same twelve attributes as the Account version but in another order, which sets
     * the order of names in the message.
     */
    protected static void validateFeatures(Map<String, Object> attrs, List<String> errorList) throws ServiceException {
        validateFeature(attrs, "lorlanixFeatureSharingEnabled", Feature.SHARING_ACCOUNTS_LIMIT, errorList);
        validateFeature(attrs, "lorlanixFeatureBriefcasesEnabled", Feature.BRIEFCASE_ACCOUNTS_LIMIT, errorList);
        validateFeature(attrs, "lorlanixFeatureDocumentEditingEnabled", Feature.DOCUMENT_EDITING_ACCOUNTS_LIMIT, errorList);
        validateFeature(attrs, "lorlanixExternalSharingEnabled", Feature.SHARING_ACCOUNTS_LIMIT, errorList);
        validateFeature(attrs, "lorlanixPublicSharingEnabled", Feature.SHARING_ACCOUNTS_LIMIT, errorList);
        validateFeature(attrs, "lorlanixFeatureManageZimlets", Feature.MANAGE_ZIMLETS_ENABLED_ACCOUNTS_LIMIT, errorList);
        validateFeature(attrs, "lorlanixFeatureConversationsEnabled", Feature.CONVERSATION_ENABLED_ACCOUNTS_LIMIT, errorList);
        validateFeature(attrs, "lorlanixFeatureTaggingEnabled", Feature.TAGGING_ENABLED_ACCOUNTS_LIMIT, errorList);
        validateFeature(attrs, "lorlanixFeatureCalendarEnabled", Feature.CALENDAR_ACCOUNTS_LIMIT, errorList);
        validateFeature(attrs, "lorlanixFeatureGroupCalendarEnabled", Feature.GROUP_CALENDAR_ACCOUNTS_LIMIT, errorList);
        validateFeature(attrs, "lorlanixFeatureTasksEnabled", Feature.TASK_ENABLED_ACCOUNTS_LIMIT, errorList);
        validateFeature(attrs, "lorlanixFeatureViewInHtmlEnabled", Feature.VIEW_IN_HTML_ENABLED_ACCOUNTS_LIMIT, errorList);
    }
}
