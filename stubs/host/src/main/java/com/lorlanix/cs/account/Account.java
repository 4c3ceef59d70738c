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
        return getBooleanAttr("lorlanixFeatureTasksEnabled", false);
    }

    public boolean isFeatureTaggingEnabled() {
        return getBooleanAttr("lorlanixFeatureTaggingEnabled", false);
    }

    public boolean isFeatureSharingEnabled() {
        return getBooleanAttr("lorlanixFeatureSharingEnabled", false);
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
        return getBooleanAttr("lorlanixFeatureCalendarEnabled", false);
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
}
