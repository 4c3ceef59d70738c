/*
 * Holds one account's CSV row: the caller fills the fields through the setters, one per column,
 * and then reads the finished line from toString. Only email and domain can be read back one by
 * one; every other value leaves the object only inside that line. Nothing is checked or derived on
 * the way in, so each column prints exactly what its setter was last given.
 */
package com.lorlanix.cs.license.usageCollection;

/**
 * One account's row in the accounts CSV: its email, domain, account type, the COS it resolves to,
 * and whether each counted feature is on. toString gives the row in the order of the header that
 * AccountDumpUtil writes.
 */
public class MailboxVO {

    /**
     * Email and domain are the only fields with getters, so callers can read them back before the
     * row is written.
     */
    private String email;
    private String domain;
    /**
     * Both COS names are kept as plain text and printed as given; a COS never set prints as null.
     */
    private String cos;
    private String actualCos;
    /**
     * Flags start out false, so a flag whose setter is never called still fills its column with
     * false. The flags are declared in the same order as toString prints them, so a new flag needs
     * a field, a setter and a place in toString at its header column.
     */
    private boolean lorlanixFeatureMAPIConnectorEnabled;
    private boolean lorlanixFeatureMobileSyncEnabled;
    private boolean lorlanixArchiveEnabled;
    private boolean lorlanixFeatureConversationsEnabled;
    private boolean lorlanixFeatureTaggingEnabled;
    private boolean lorlanixFeatureAdvancedSearchEnabled;
    private boolean lorlanixAttachmentsIndexingEnabled;
    private boolean lorlanixFeatureViewInHtmlEnabled;
    private boolean lorlanixFeatureGroupCalendarEnabled;
    /**
     * Despite its name, this is stored and printed as a boolean, like the flags around it.
     */
    private boolean lorlanixFreebusyExchangeURL;
    private boolean lorlanixFeatureSharingEnabled;
    private boolean lorlanixFeatureTasksEnabled;
    private boolean lorlanixFeatureBriefcasesEnabled;
    private boolean lorlanixFeatureSMIMEEnabled;
    private boolean lorlanixFeatureVoiceEnabled;
    private boolean lorlanixFeatureManageZimlets;
    private boolean lorlanixFeatureCalendarEnabled;
    private boolean lorlanixFeatureEwsEnabled;

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getDomain() {
        return domain;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    /**
     * The COS has no getter; it reaches the output only through toString, in the third column.
     */
    public void setCos(String cos) {
        this.cos = cos;
    }

    /**
     * The actual COS is printed in the fourth column, right after the COS.
     */
    public void setActualCos(String actualCos) {
        this.actualCos = actualCos;
    }

    /**
     * Each setter overwrites the earlier value, so the last call for a column wins.
     */
    public void setLorlanixFeatureMAPIConnectorEnabled(boolean lorlanixFeatureMAPIConnectorEnabled) {
        this.lorlanixFeatureMAPIConnectorEnabled = lorlanixFeatureMAPIConnectorEnabled;
    }

    public void setLorlanixFeatureMobileSyncEnabled(boolean lorlanixFeatureMobileSyncEnabled) {
        this.lorlanixFeatureMobileSyncEnabled = lorlanixFeatureMobileSyncEnabled;
    }

    public void setLorlanixArchiveEnabled(boolean lorlanixArchiveEnabled) {
        this.lorlanixArchiveEnabled = lorlanixArchiveEnabled;
    }

    public void setLorlanixFeatureConversationsEnabled(boolean lorlanixFeatureConversationsEnabled) {
        this.lorlanixFeatureConversationsEnabled = lorlanixFeatureConversationsEnabled;
    }

    public void setLorlanixFeatureTaggingEnabled(boolean lorlanixFeatureTaggingEnabled) {
        this.lorlanixFeatureTaggingEnabled = lorlanixFeatureTaggingEnabled;
    }

    public void setLorlanixFeatureAdvancedSearchEnabled(boolean lorlanixFeatureAdvancedSearchEnabled) {
        this.lorlanixFeatureAdvancedSearchEnabled = lorlanixFeatureAdvancedSearchEnabled;
    }

    public void setLorlanixAttachmentsIndexingEnabled(boolean lorlanixAttachmentsIndexingEnabled) {
        this.lorlanixAttachmentsIndexingEnabled = lorlanixAttachmentsIndexingEnabled;
    }

    public void setLorlanixFeatureViewInHtmlEnabled(boolean lorlanixFeatureViewInHtmlEnabled) {
        this.lorlanixFeatureViewInHtmlEnabled = lorlanixFeatureViewInHtmlEnabled;
    }

    public void setLorlanixFeatureGroupCalendarEnabled(boolean lorlanixFeatureGroupCalendarEnabled) {
        this.lorlanixFeatureGroupCalendarEnabled = lorlanixFeatureGroupCalendarEnabled;
    }

    public void setLorlanixFreebusyExchangeURL(boolean lorlanixFreebusyExchangeURL) {
        this.lorlanixFreebusyExchangeURL = lorlanixFreebusyExchangeURL;
    }

    public void setLorlanixFeatureSharingEnabled(boolean lorlanixFeatureSharingEnabled) {
        this.lorlanixFeatureSharingEnabled = lorlanixFeatureSharingEnabled;
    }

    public void setLorlanixFeatureTasksEnabled(boolean lorlanixFeatureTasksEnabled) {
        this.lorlanixFeatureTasksEnabled = lorlanixFeatureTasksEnabled;
    }

    public void setLorlanixFeatureBriefcasesEnabled(boolean lorlanixFeatureBriefcasesEnabled) {
        this.lorlanixFeatureBriefcasesEnabled = lorlanixFeatureBriefcasesEnabled;
    }

    public void setLorlanixFeatureSMIMEEnabled(boolean lorlanixFeatureSMIMEEnabled) {
        this.lorlanixFeatureSMIMEEnabled = lorlanixFeatureSMIMEEnabled;
    }

    public void setLorlanixFeatureVoiceEnabled(boolean lorlanixFeatureVoiceEnabled) {
        this.lorlanixFeatureVoiceEnabled = lorlanixFeatureVoiceEnabled;
    }

    public void setLorlanixFeatureManageZimlets(boolean lorlanixFeatureManageZimlets) {
        this.lorlanixFeatureManageZimlets = lorlanixFeatureManageZimlets;
    }

    public void setLorlanixFeatureCalendarEnabled(boolean lorlanixFeatureCalendarEnabled) {
        this.lorlanixFeatureCalendarEnabled = lorlanixFeatureCalendarEnabled;
    }

    public void setLorlanixFeatureEwsEnabled(boolean lorlanixFeatureEwsEnabled) {
        this.lorlanixFeatureEwsEnabled = lorlanixFeatureEwsEnabled;
    }

    /**
     * Values are written as they are, without quoting; an unset text value prints as null.
     */
    @Override
    public String toString() {
        return email + "," + domain + "," + cos + "," + actualCos
                + "," + lorlanixFeatureMAPIConnectorEnabled
                + "," + lorlanixFeatureMobileSyncEnabled
                + "," + lorlanixArchiveEnabled
                + "," + lorlanixFeatureConversationsEnabled
                + "," + lorlanixFeatureTaggingEnabled
                + "," + lorlanixFeatureAdvancedSearchEnabled
                + "," + lorlanixAttachmentsIndexingEnabled
                + "," + lorlanixFeatureViewInHtmlEnabled
                + "," + lorlanixFeatureGroupCalendarEnabled
                + "," + lorlanixFreebusyExchangeURL
                + "," + lorlanixFeatureSharingEnabled
                + "," + lorlanixFeatureTasksEnabled
                + "," + lorlanixFeatureBriefcasesEnabled
                + "," + lorlanixFeatureSMIMEEnabled
                + "," + lorlanixFeatureVoiceEnabled
                + "," + lorlanixFeatureManageZimlets
                + "," + lorlanixFeatureCalendarEnabled
                + "," + lorlanixFeatureEwsEnabled;
    }
}
