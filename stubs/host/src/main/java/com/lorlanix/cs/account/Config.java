// Stand-in for the host server's global config entry.
package com.lorlanix.cs.account;

import com.lorlanix.common.service.ServiceException;

import java.util.Collections;
import java.util.Map;

public class Config extends Entry {

    public Config(Map<String, ? extends Object> attrs) {
        super(attrs);
    }

    public String getNetworkLicense() {
        return getAttr(Provisioning.A_lorlanixNetworkLicense);
    }

    public String getNetworkActivation() {
        return getAttr(Provisioning.A_lorlanixNetworkActivation);
    }

    /** The secret that document editing and the document server sign their tokens (JWT) with. */
    public String getDocumentEditingJwtSecret() {
        return getAttr("lorlanixDocumentEditingJwtSecret");
    }

    /** The port on which the document server calls back to this server (HTTPS). */
    public int getDocumentEditingCallbackPort() {
        return getIntAttr("lorlanixDocumentEditingCallbackPort", 7074);
    }

    public String getNetworkRealtimeLicense() {
        return getAttr("lorlanixNetworkRealtimeLicense");
    }

    public void setNetworkRealtimeLicense(String value) throws ServiceException {
        modify(Collections.singletonMap("lorlanixNetworkRealtimeLicense", value));
    }

    public String getNetworkRealtimeActivation() {
        return getAttr("lorlanixNetworkRealtimeActivation");
    }

    public void setNetworkRealtimeActivation(String value) throws ServiceException {
        modify(Collections.singletonMap("lorlanixNetworkRealtimeActivation", value));
    }

    public String getOfflineNetworkRealtimeLicense() {
        return getAttr("lorlanixOfflineNetworkRealtimeLicense");
    }

    public void setOfflineNetworkRealtimeLicense(String value) throws ServiceException {
        modify(Collections.singletonMap("lorlanixOfflineNetworkRealtimeLicense", value));
    }

    public String getFeatureActualUsageCount() {
        return getAttr("lorlanixFeatureActualUsageCount");
    }

    public void setFeatureActualUsageCount(String value) throws ServiceException {
        modify(Collections.singletonMap("lorlanixFeatureActualUsageCount", value));
    }

    public String getLicensePreExpiryReminderSentDetails() {
        return getAttr("lorlanixLicensePreExpiryReminderSentDetails");
    }

    public void setLicensePreExpiryReminderSentDetails(String value) throws ServiceException {
        modify(Collections.singletonMap("lorlanixLicensePreExpiryReminderSentDetails", value));
    }

    public String getPackageUsageReportingLastSuccessfulRunDetails() {
        return getAttr("lorlanixPackageUsageReportingLastSuccessfulRunDetails");
    }

    public void setPackageUsageReportingLastSuccessfulRunDetails(String value) throws ServiceException {
        modify(Collections.singletonMap("lorlanixPackageUsageReportingLastSuccessfulRunDetails", value));
    }

    public void unsetLicensePreExpiryReminderSentDetails() throws ServiceException {
        setLicensePreExpiryReminderSentDetails(null);
    }

    public String getLicenseNotificationEmail() {
        return getAttr("lorlanixLicenseNotificationEmail");
    }

    public String[] getLicenseNotificationEmailForLicensePreExpiry() {
        return getMultiAttr("lorlanixLicenseNotificationEmailForLicensePreExpiry");
    }

    public boolean isLicensePreExpiryMailAlertEnabled() {
        return getBooleanAttr("lorlanixLicensePreExpiryMailAlertEnabled", false);
    }

    public String getLicenseDaemonServerHost() {
        return getAttr("lorlanixLicenseDaemonServerHost");
    }

    /** The global S3 bucket configurations, as JSON. */
    public String getGlobalExternalStoreConfig() {
        return getAttr("lorlanixGlobalExternalStoreConfig");
    }

    public void setGlobalExternalStoreConfig(String value) throws ServiceException {
        modify(Collections.singletonMap("lorlanixGlobalExternalStoreConfig", value));
    }

    /** The HMAC of the TOTP codes: SHA1, SHA256 or SHA512. */
    public String getTwoFactorAuthHashAlgorithmAsString() {
        return getAttr("lorlanixTwoFactorAuthHashAlgorithm", "SHA1");
    }

    public int getTwoFactorCodeLength() {
        return getIntAttr("lorlanixTwoFactorCodeLength", 6);
    }

    /** The time step of the TOTP codes, in milliseconds. */
    public long getTwoFactorTimeWindowLength() {
        return com.lorlanix.common.util.DateUtil.getTimeInterval(getAttr("lorlanixTwoFactorTimeWindowLength", "30s"));
    }

    /** How many time steps before or after the current one a code may come from. */
    public int getTwoFactorTimeWindowOffset() {
        return getIntAttr("lorlanixTwoFactorTimeWindowOffset", 1);
    }

    public int getTwoFactorScratchCodeLength() {
        return getIntAttr("lorlanixTwoFactorScratchCodeLength", 8);
    }

    /** BASE32 or BASE64. */
    public String getTwoFactorAuthSecretEncodingAsString() {
        return getAttr("lorlanixTwoFactorAuthSecretEncoding", "BASE32");
    }

    public String getTwoFactorAuthScratchCodeEncodingAsString() {
        return getAttr("lorlanixTwoFactorAuthScratchCodeEncoding", "BASE32");
    }

    /** How long unused device metadata is kept and how often that is checked: "days:period days:hour". */
    public String getMobileMetadataRetentionPolicy() {
        return getAttr("lorlanixMobileMetadataRetentionPolicy", "90:30:1");
    }
}
