// Stand-in for the host server's account entry: a name, an id and its attributes.
package com.lorlanix.cs.account;

import com.lorlanix.common.service.ServiceException;

import java.util.Map;

public class Account extends NamedEntry {

    public Account(String name, String id, Map<String, ? extends Object> attrs) {
        super(name, id, attrs);
    }

    /** The account's own value, else its class of service's, as the server applies defaults. */
    @Override
    public String getAttr(String name) {
        String value = getOwnAttr(name);
        if (value != null || A_OWN_ONLY.contains(name)) {
            return value;
        }
        try {
            Cos cos = getCOS();
            return cos == null ? null : cos.getAttr(name);
        } catch (ServiceException e) {
            return null;
        }
    }

    private static final java.util.Set<String> A_OWN_ONLY = java.util.Set.of(Provisioning.A_lorlanixId,
            Provisioning.A_lorlanixCOSId, "mail", "objectClass");

    public String getOwnAttr(String name) {
        return super.getAttr(name);
    }

    public String getDomainName() {
        return getName().substring(getName().indexOf('@') + 1);
    }

    public Cos getCOS() throws ServiceException {
        return Provisioning.getInstance().getCOS(this);
    }

    /** The host of the account's mailbox: its lorlanixMailHost, else this server (where every account lives). */
    public String getMailHost() {
        String host = getAttr(Provisioning.A_lorlanixMailHost);
        if (host != null) {
            return host;
        }
        try {
            return getServer().getName();
        } catch (ServiceException e) {
            return null;
        }
    }

    /** The account's locale, such as "en_US", or null. */
    public String getPrefLocale() {
        return getAttr("lorlanixPrefLocale");
    }

    public Server getServer() throws ServiceException {
        return Provisioning.getInstance().getLocalServer();
    }

    public boolean isIsSystemResource() {
        return getBooleanAttr(Provisioning.A_lorlanixIsSystemResource, false);
    }

    public boolean isIsExternalVirtualAccount() {
        return getBooleanAttr(Provisioning.A_lorlanixIsExternalVirtualAccount, false);
    }

    public boolean isIsDelegatedAdminAccount() {
        return getBooleanAttr(Provisioning.A_lorlanixIsDelegatedAdminAccount, false);
    }

    public boolean isCalendarResource() {
        return getAttr(Provisioning.A_lorlanixCalResType) != null;
    }

    public boolean isFeatureSMIMEEnabled() {
        return getBooleanAttr("lorlanixFeatureSMIMEEnabled", false);
    }

    public boolean isFeatureEwsEnabled() {
        return getBooleanAttr("lorlanixFeatureEwsEnabled", false);
    }

    public boolean isFeatureVoiceEnabled() {
        return getBooleanAttr("lorlanixFeatureVoiceEnabled", false);
    }

    public boolean isFeatureViewInHtmlEnabled() {
        return getBooleanAttr("lorlanixFeatureViewInHtmlEnabled", false);
    }

    public boolean isFeatureTouchClientEnabled() {
        return getBooleanAttr("lorlanixFeatureTouchClientEnabled", false);
    }

    public boolean isFeatureTasksEnabled() {
        return getBooleanAttr("lorlanixFeatureTasksEnabled", true);
    }

    public boolean isFeatureTaggingEnabled() {
        return getBooleanAttr("lorlanixFeatureTaggingEnabled", false);
    }

    public boolean isFeatureSharingEnabled() {
        return getBooleanAttr("lorlanixFeatureSharingEnabled", false);
    }

    public boolean isFeatureReadReceiptsEnabled() {
        return getBooleanAttr("lorlanixFeatureReadReceiptsEnabled", true);
    }

    public boolean isFeatureMobileSyncEnabled() {
        return getBooleanAttr("lorlanixFeatureMobileSyncEnabled", false);
    }

    public boolean isFeatureManageZimlets() {
        return getBooleanAttr("lorlanixFeatureManageZimlets", false);
    }

    public boolean isFeatureMAPIConnectorEnabled() {
        return getBooleanAttr("lorlanixFeatureMAPIConnectorEnabled", false);
    }

    public boolean isFeatureGroupCalendarEnabled() {
        return getBooleanAttr("lorlanixFeatureGroupCalendarEnabled", false);
    }

    public boolean isFeatureDocumentEditingEnabled() {
        return getBooleanAttr("lorlanixFeatureDocumentEditingEnabled", false);
    }

    public boolean isFeatureConversationsEnabled() {
        return getBooleanAttr("lorlanixFeatureConversationsEnabled", false);
    }

    public boolean isFeatureCalendarEnabled() {
        return getBooleanAttr("lorlanixFeatureCalendarEnabled", true);
    }

    public boolean isFeatureBriefcasesEnabled() {
        return getBooleanAttr("lorlanixFeatureBriefcasesEnabled", false);
    }

    public boolean isFeatureModernDesktopEnabled() {
        return getBooleanAttr("lorlanixFeatureModernDesktopEnabled", false);
    }

    public boolean isFeatureMobileAppEnabled() {
        return getBooleanAttr("lorlanixFeatureMobileAppEnabled", false);
    }

    public boolean isFeatureBasicOneToOneChatEnabled() {
        return getBooleanAttr("lorlanixFeatureBasicOneToOneChatEnabled", false);
    }

    public boolean isFeatureAdvancedChatVideoEnabled() {
        return getBooleanAttr("lorlanixFeatureAdvancedChatVideoEnabled", false);
    }

    public boolean isFeatureAdvancedChatEnabled() {
        return getBooleanAttr("lorlanixFeatureAdvancedChatEnabled", false);
    }

    public boolean isPublicSharingEnabled() {
        return getBooleanAttr("lorlanixPublicSharingEnabled", false);
    }

    public boolean isExternalSharingEnabled() {
        return getBooleanAttr("lorlanixExternalSharingEnabled", false);
    }

    public boolean isArchiveEnabled() {
        return getBooleanAttr("lorlanixArchiveEnabled", false);
    }

    /** lorlanixAccountStatus: active, maintenance, locked, closed, ...; active when unset. */
    public String getAccountStatus(Provisioning prov) {
        return getAttr("lorlanixAccountStatus", Provisioning.ACCOUNT_STATUS_ACTIVE);
    }

    public boolean isFeatureTwoFactorAuthAvailable() {
        return getBooleanAttr("lorlanixFeatureTwoFactorAuthAvailable", false);
    }

    public boolean isFeatureTwoFactorAuthRequired() {
        return getBooleanAttr("lorlanixFeatureTwoFactorAuthRequired", false);
    }

    public boolean isTwoFactorAuthEnabled() {
        return getBooleanAttr("lorlanixTwoFactorAuthEnabled", false);
    }

    public void setTwoFactorAuthEnabled(boolean enabled) throws ServiceException {
        modify(java.util.Collections.singletonMap("lorlanixTwoFactorAuthEnabled", enabled ? "TRUE" : "FALSE"));
    }

    /** The shared secret of the TOTP codes, as the two-factor auth extension stores it. */
    public String getTwoFactorAuthSecret() {
        return getAttr("lorlanixTwoFactorAuthSecret");
    }

    public void setTwoFactorAuthSecret(String secret) throws ServiceException {
        modify(java.util.Collections.singletonMap("lorlanixTwoFactorAuthSecret", secret));
    }

    public String getTwoFactorAuthScratchCodes() {
        return getAttr("lorlanixTwoFactorAuthScratchCodes");
    }

    public void setTwoFactorAuthScratchCodes(String codes) throws ServiceException {
        modify(java.util.Collections.singletonMap("lorlanixTwoFactorAuthScratchCodes", codes));
    }

    public int getTwoFactorAuthNumScratchCodes() {
        return getIntAttr("lorlanixTwoFactorAuthNumScratchCodes", 10);
    }

    /** The two-factor methods (app, email) that the account may use; none set means app. */
    public String[] getTwoFactorAuthMethodAllowed() {
        return getMultiAttr("lorlanixTwoFactorAuthMethodAllowed");
    }

    public String[] getTwoFactorAuthMethodEnabled() {
        return getMultiAttr("lorlanixTwoFactorAuthMethodEnabled");
    }

    public void setTwoFactorAuthMethodEnabled(String[] methods) throws ServiceException {
        modify(java.util.Collections.singletonMap("lorlanixTwoFactorAuthMethodEnabled", methods));
    }

    public void setPrefPrimaryTwoFactorAuthMethod(String method) throws ServiceException {
        modify(java.util.Collections.singletonMap("lorlanixPrefPrimaryTwoFactorAuthMethod", method));
    }

    /** The code last mailed for the email method, as the two-factor auth extension stores it. */
    public String getTwoFactorCodeForEmail() {
        return getAttr("lorlanixTwoFactorCodeForEmail");
    }

    public void setTwoFactorCodeForEmail(String code) throws ServiceException {
        modify(java.util.Collections.singletonMap("lorlanixTwoFactorCodeForEmail", code));
    }

    public void unsetTwoFactorCodeForEmail() throws ServiceException {
        setTwoFactorCodeForEmail(null);
    }

    /** How long a mailed code is good for, such as "10m". */
    public String getTwoFactorCodeLifetimeForEmailAsString() {
        return getAttr("lorlanixTwoFactorCodeLifetimeForEmail", "10m");
    }

    public long getTwoFactorCodeLifetimeForEmail() {
        return com.lorlanix.common.util.DateUtil.getTimeInterval(getTwoFactorCodeLifetimeForEmailAsString());
    }

    public String getPrefPasswordRecoveryAddress() {
        return getAttr("lorlanixPrefPasswordRecoveryAddress");
    }

    /** pending or verified. */
    public String getPrefPasswordRecoveryAddressStatusAsString() {
        return getAttr("lorlanixPrefPasswordRecoveryAddressStatus");
    }

    public boolean isFeatureAppSpecificPasswordsEnabled() {
        return getBooleanAttr("lorlanixFeatureAppSpecificPasswordsEnabled", true);
    }

    public int getMaxAppSpecificPasswords() {
        return getIntAttr("lorlanixMaxAppSpecificPasswords", 20);
    }

    /** How long an app-specific password lasts unused, in milliseconds; 0 is for ever. */
    public long getAppSpecificPasswordDuration() {
        return com.lorlanix.common.util.DateUtil.getTimeInterval(getAttr("lorlanixAppSpecificPasswordDuration", "0"));
    }

    public boolean isRevokeAppSpecificPasswordsOnPasswordChange() {
        return getBooleanAttr("lorlanixRevokeAppSpecificPasswordsOnPasswordChange", false);
    }

    /** The app-specific passwords, as the two-factor auth extension stores them. */
    public String[] getAppSpecificPassword() {
        return getMultiAttr("lorlanixAppSpecificPassword");
    }

    public void addAppSpecificPassword(String value) throws ServiceException {
        modify(java.util.Collections.singletonMap("+lorlanixAppSpecificPassword", value));
    }

    public void removeAppSpecificPassword(String value) throws ServiceException {
        modify(java.util.Collections.singletonMap("-lorlanixAppSpecificPassword", value));
    }

    /** The trusted devices, as the two-factor auth extension stores them. */
    public String[] getTwoFactorAuthTrustedDevices() {
        return getMultiAttr("lorlanixTwoFactorAuthTrustedDevices");
    }

    public void addTwoFactorAuthTrustedDevices(String value) throws ServiceException {
        modify(java.util.Collections.singletonMap("+lorlanixTwoFactorAuthTrustedDevices", value));
    }

    public void removeTwoFactorAuthTrustedDevices(String value) throws ServiceException {
        modify(java.util.Collections.singletonMap("-lorlanixTwoFactorAuthTrustedDevices", value));
    }

    public void unsetTwoFactorAuthTrustedDevices() throws ServiceException {
        modify(java.util.Collections.singletonMap("lorlanixTwoFactorAuthTrustedDevices", null));
    }

    /** How long a device stays trusted, in milliseconds. */
    public long getTwoFactorAuthTrustedDeviceTokenLifetime() {
        return com.lorlanix.common.util.DateUtil.getTimeInterval(getAttr("lorlanixTwoFactorAuthTrustedDeviceTokenLifetime", "30d"));
    }
    public java.util.Locale getLocale() {
        String locale = getAttr("lorlanixPrefLocale");
        return locale == null ? java.util.Locale.getDefault() : java.util.Locale.forLanguageTag(locale.replace('_', '-'));
    }

    /** The account's other addresses. */
    public String[] getAliases() {
        return getMultiAttr("lorlanixMailAlias");
    }

    /** The account's status (lorlanixAccountStatus), active when unset. */
    public com.lorlanix.common.account.ZAttrProvisioning.AccountStatus getAccountStatus() {
        return com.lorlanix.common.account.ZAttrProvisioning.AccountStatus.valueOf(getAccountStatusAsString());
    }

    public String getAccountStatusAsString() {
        return getAttr("lorlanixAccountStatus", Provisioning.ACCOUNT_STATUS_ACTIVE);
    }

    /** How long (milliseconds) a lockout lasts; lorlanixPasswordLockoutDuration, 1h by default. */
    public long getPasswordLockoutDuration() {
        return com.lorlanix.common.util.DateUtil.getTimeInterval(getAttr("lorlanixPasswordLockoutDuration", "1h"));
    }

    /** When the account was locked out (lorlanixPasswordLockoutLockedTime), or null. */
    public java.util.Date getPasswordLockoutLockedTime() {
        return generalizedTime("lorlanixPasswordLockoutLockedTime");
    }

    /** The ActiveSync protocol versions that the account's devices may use (lorlanixActiveSyncVersion). */
    public String[] getActiveSyncVersion() {
        return getMultiAttr("lorlanixActiveSyncVersion");
    }

    public String getUid() {
        String uid = getAttr("uid");
        return uid != null ? uid : getName().substring(0, getName().indexOf('@') < 0 ? getName().length() : getName().indexOf('@'));
    }

    public String getCn() {
        return getAttr("cn");
    }

    public String getDisplayName() {
        return getAttr("displayName");
    }

    /** The account's primary address: its mail attribute, else its name. */
    public String getMail() {
        return getAttr("mail", getName());
    }

    public String getDomainId() throws ServiceException {
        Domain domain = Provisioning.getInstance().getDomain(this);
        return domain == null ? null : domain.getId();
    }

    public String[] getAllowFromAddress() {
        return getMultiAttr("lorlanixAllowFromAddress");
    }

    /** The values of the attribute, as a set that the caller may change. */
    public java.util.Set<String> getMultiAttrSet(String name) {
        return new java.util.LinkedHashSet<>(java.util.Arrays.asList(getMultiAttr(name)));
    }

    public String getPrefFromAddress() {
        return getAttr("lorlanixPrefFromAddress");
    }

    public String getPrefFromDisplay() {
        return getAttr("lorlanixPrefFromDisplay");
    }

    /** The identity that the account's own attributes make: its from address and display name. */
    public Identity getDefaultIdentity() {
        java.util.Map<String, Object> attrs = new java.util.HashMap<>();
        attrs.put("lorlanixPrefFromAddress", getAttr("lorlanixPrefFromAddress", getName()));
        String display = getAttr("lorlanixPrefFromDisplay", getDisplayName());
        if (display != null) {
            attrs.put("lorlanixPrefFromDisplay", display);
        }
        return new Identity("DEFAULT", getId(), attrs);
    }

    /** The account's identities: this stand-in keeps no others than the default one. */
    public java.util.List<Identity> getAllIdentities() {
        return java.util.Collections.singletonList(getDefaultIdentity());
    }

    public void setFeatureMobileSyncEnabled(boolean enabled) throws ServiceException {
        modify(java.util.Collections.singletonMap("lorlanixFeatureMobileSyncEnabled", enabled ? "TRUE" : "FALSE"));
    }

    public boolean isMobileForceProtocol25() {
        return getBooleanAttr("lorlanixMobileForceProtocol25", false);
    }

    public boolean isMobileForceSamsungProtocol25() {
        return getBooleanAttr("lorlanixMobileForceSamsungProtocol25", false);
    }

    public boolean isMobileOutlookSyncEnabled() {
        return getBooleanAttr("lorlanixMobileOutlookSyncEnabled", true);
    }

    public boolean isMobileSmartForwardRFC822Enabled() {
        return getBooleanAttr("lorlanixMobileSmartForwardRFC822Enabled", false);
    }

    public boolean isMobileShareMailEnabled() {
        return getBooleanAttr("lorlanixMobileShareMailEnabled", false);
    }

    public boolean isMobileShareCalendarEnabled() {
        return getBooleanAttr("lorlanixMobileShareCalendarEnabled", false);
    }

    public boolean isMobileShareContactEnabled() {
        return getBooleanAttr("lorlanixMobileShareContactEnabled", false);
    }

    /** Whether deletions reach mobile devices through the mailbox's tombstones (on by default). */
    public boolean isMobileTombstoneEnabled() {
        return getBooleanAttr("lorlanixMobileTombstoneEnabled", true);
    }

    public boolean isDumpsterEnabled() {
        return getBooleanAttr("lorlanixDumpsterEnabled", false);
    }

    /** The folders whose sync keys were converted to the newer format, each "device:folder". */
    public String[] getMobileSyncKeyFormatConvertedFolders() {
        return getMultiAttr("lorlanixMobileSyncKeyFormatConvertedFolders");
    }

    public void setMobileSyncKeyFormatConvertedFolders(String[] folders) throws ServiceException {
        modify(java.util.Collections.singletonMap("lorlanixMobileSyncKeyFormatConvertedFolders", folders));
    }

    /** How often a sync is redone, each "device type:attempts" (lorlanixMobileSyncRedoMaxAttempts). */
    public String[] getMobileSyncRedoMaxAttempts() {
        return getMultiAttr("lorlanixMobileSyncRedoMaxAttempts");
    }

    /** The pattern of the devices whose calendar deletes are not soft deletes, or null. */
    public String getDeviceCalendarSoftDeleteExcludePattern() {
        return getAttr("lorlanixDeviceCalendarSoftDeleteExcludePattern");
    }

    public String[] getPrefTimeZoneId() {
        return getMultiAttr("lorlanixPrefTimeZoneId");
    }

    public boolean isPrefSaveToSent() {
        return getBooleanAttr("lorlanixPrefSaveToSent", true);
    }

    public boolean isPrefDeleteInviteOnReply() {
        return getBooleanAttr("lorlanixPrefDeleteInviteOnReply", true);
    }

    public com.lorlanix.common.account.ZAttrProvisioning.PrefMailSendReadReceipts getPrefMailSendReadReceipts() {
        return com.lorlanix.common.account.ZAttrProvisioning.PrefMailSendReadReceipts.valueOf(
                getAttr("lorlanixPrefMailSendReadReceipts", "never"));
    }

    public boolean isPrefOutOfOfficeReplyEnabled() {
        return getBooleanAttr("lorlanixPrefOutOfOfficeReplyEnabled", false);
    }

    public void setPrefOutOfOfficeReplyEnabled(boolean enabled) throws ServiceException {
        modify(java.util.Collections.singletonMap("lorlanixPrefOutOfOfficeReplyEnabled", enabled ? "TRUE" : "FALSE"));
    }

    public boolean isPrefOutOfOfficeExternalReplyEnabled() {
        return getBooleanAttr("lorlanixPrefOutOfOfficeExternalReplyEnabled", false);
    }

    public String getPrefOutOfOfficeReply() {
        return getAttr("lorlanixPrefOutOfOfficeReply");
    }

    public void setPrefOutOfOfficeReply(String reply) throws ServiceException {
        modify(java.util.Collections.singletonMap("lorlanixPrefOutOfOfficeReply", reply));
    }

    public String getPrefOutOfOfficeExternalReply() {
        return getAttr("lorlanixPrefOutOfOfficeExternalReply");
    }

    public void setPrefOutOfOfficeExternalReply(String reply) throws ServiceException {
        modify(java.util.Collections.singletonMap("lorlanixPrefOutOfOfficeExternalReply", reply));
    }

    public java.util.Date getPrefOutOfOfficeFromDate() {
        return generalizedTime("lorlanixPrefOutOfOfficeFromDate");
    }

    public void setPrefOutOfOfficeFromDate(java.util.Date date) throws ServiceException {
        modify(java.util.Collections.singletonMap("lorlanixPrefOutOfOfficeFromDate", generalizedTime(date)));
    }

    public void unsetPrefOutOfOfficeFromDate() throws ServiceException {
        modify(java.util.Collections.singletonMap("lorlanixPrefOutOfOfficeFromDate", null));
    }

    public java.util.Date getPrefOutOfOfficeUntilDate() {
        return generalizedTime("lorlanixPrefOutOfOfficeUntilDate");
    }

    public void setPrefOutOfOfficeUntilDate(java.util.Date date) throws ServiceException {
        modify(java.util.Collections.singletonMap("lorlanixPrefOutOfOfficeUntilDate", generalizedTime(date)));
    }

    public void unsetPrefOutOfOfficeUntilDate() throws ServiceException {
        modify(java.util.Collections.singletonMap("lorlanixPrefOutOfOfficeUntilDate", null));
    }

    /** A date attribute in generalized time (yyyyMMddHHmmss'Z', UTC), or null when unset or unreadable. */
    private java.util.Date generalizedTime(String name) {
        String value = getAttr(name);
        if (value == null) {
            return null;
        }
        try {
            return generalizedTimeFormat().parse(value);
        } catch (java.text.ParseException e) {
            return null;
        }
    }

    private static String generalizedTime(java.util.Date date) {
        return generalizedTimeFormat().format(date);
    }

    private static java.text.SimpleDateFormat generalizedTimeFormat() {
        java.text.SimpleDateFormat format = new java.text.SimpleDateFormat("yyyyMMddHHmmss'Z'");
        format.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
        return format;
    }

    public int getContactAutoCompleteMaxResults() {
        return getIntAttr("lorlanixContactAutoCompleteMaxResults", 20);
    }

    /** Whether the mobile sync metadata of a folder is kept to at most a number of items. */
    public boolean isMobileMetadataMaxSizeEnabled() {
        return getBooleanAttr("lorlanixMobileMetadataMaxSizeEnabled", false);
    }

    /** The most items to track per folder, each "type:size". */
    public String[] getMobileItemsToTrackPerFolderMaxSize() {
        return getMultiAttr("lorlanixMobileItemsToTrackPerFolderMaxSize");
    }

    /** The days a password lasts, 0 for no limit. */
    public int getPasswordMaxAge() {
        return getIntAttr("lorlanixPasswordMaxAge", 0);
    }

    /** When the password was last set, or null. */
    public java.util.Date getPasswordModifiedTime() {
        return generalizedTime("lorlanixPasswordModifiedTime");
    }

    public com.lorlanix.common.account.ZAttrProvisioning.PrefExternalSendersType getPrefExternalSendersType() {
        return com.lorlanix.common.account.ZAttrProvisioning.PrefExternalSendersType.valueOf(
                getAttr(com.lorlanix.common.account.ZAttrProvisioning.A_lorlanixPrefExternalSendersType, "ALL"));
    }

    public boolean isPrefOutOfOfficeSuppressExternalReply() {
        return getBooleanAttr(com.lorlanix.common.account.ZAttrProvisioning.A_lorlanixPrefOutOfOfficeSuppressExternalReply, false);
    }

    /** The free/busy status shown while out of office: BUSY or OUTOFOFFICE. */
    public String getPrefOutOfOfficeFreeBusyStatusAsString() {
        return getAttr("lorlanixPrefOutOfOfficeFreeBusyStatus", "BUSY");
    }

    /** The account's user name in unified communications, or null. */
    public String getUCUsername() {
        return getAttr("lorlanixUCUsername");
    }

    public boolean isFeatureAntispamEnabled() {
        return getBooleanAttr("lorlanixFeatureAntispamEnabled", false);
    }

    public boolean isFeatureMailEnabled() {
        return getBooleanAttr("lorlanixFeatureMailEnabled", true);
    }

    public boolean isFeatureContactsEnabled() {
        return getBooleanAttr("lorlanixFeatureContactsEnabled", true);
    }
}
