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

    public java.util.Locale getLocale() {
        String locale = getAttr("lorlanixPrefLocale");
        return locale == null ? java.util.Locale.getDefault() : java.util.Locale.forLanguageTag(locale.replace('_', '-'));
    }
}
