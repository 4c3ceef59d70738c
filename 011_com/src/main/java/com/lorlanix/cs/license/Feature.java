/*
 * Defines the fixed set of licensed features, each holding a short code, a display name, a Type
 * and a legacy code, all set once by the constructor. The three static lookups each match a string
 * against one of those fields, ignoring case, by scanning values() in declaration order, and throw
 * IllegalArgumentException when nothing matches. A null argument never matches, because
 * equalsIgnoreCase(null) is false, so it also ends in the exception. Code and legacy code often
 * agree but not always, so a caller must use the lookup that fits where its string came from.
 */
package com.lorlanix.cs.license;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

public enum Feature {
    /**
     * Arguments are code, display name, type and legacy code; every constant whose name ends in
     * Enabled is NORMAL, and every other constant, including the ones with Enabled inside the
     * name, is ELEMENT_POOL.
     */
    ACCOUNTS_LIMIT("AL", "AccountsLimit",Type.ELEMENT_POOL,"AL"),
    MAPI_CONNECTOR_ACCOUNTS_LIMIT("MCAL", "MAPIConnectorAccountsLimit",Type.ELEMENT_POOL,"MAPI"),
    ZSS_ACCOUNTS_LIMIT("ZSAL", "ZSSAccountsLimit",Type.ELEMENT_POOL,"ZSAL"),
    ARCHIVING_ACCOUNTS_LIMIT("AAL", "ArchivingAccountsLimit",Type.ELEMENT_POOL,"AAL"),
    MOBILE_SYNC_ACCOUNTS_LIMIT("MSAL", "MobileSyncAccountsLimit",Type.ELEMENT_POOL,"MOBILESYNC"),

	SMIME_ACCOUNTS_LIMIT("SMAL", "SMIMEAccountsLimit",Type.ELEMENT_POOL,"SMIME"),
	EWS_ACCOUNTS_LIMIT("EAL", "EwsAccountsLimit",Type.ELEMENT_POOL,"EWS"),
    MULTI_FACTOR_AUTH_ENABLED("MFAE", "MultiFactorAuthEnabled",Type.NORMAL,"MFAE"),
    ATTACHMENT_INDEXING_ENABLED("AIE", "AttachmentIndexingEnabled",Type.NORMAL,"AIE"),

    BACKUP_ENABLED("BE", "BackupEnabled",Type.NORMAL,"BE"),
    CROSS_MAILBOX_SEARCH_ENABLED("CMBSE", "CrossMailboxSearchEnabled",Type.NORMAL,"CMBSE"),
    DOCUMENT_EDITING_ACCOUNTS_LIMIT("DEAL", "DocumentEditingAccountsLimit",Type.ELEMENT_POOL,"DEAL"),
    STORAGE_MANAGEMENT_ENABLED("SME", "StorageManagementEnabled",Type.NORMAL,"SME"),
    OBJECT_STORE_SUPPORT_ENABLED("OSSE", "ObjectStoreSupportEnabled",Type.NORMAL,"OSSE"),
    CHAT_ACCOUNTS_LIMIT("CAL", "ChatAccountsLimit",Type.ELEMENT_POOL,"CAL"),
    CHAT_VIDEO_ACCOUNTS_LIMIT("CVAL", "ChatVideoAccountsLimit",Type.ELEMENT_POOL,"CVAL"),
    BRIEFCASE_ACCOUNTS_LIMIT("BAL", "BriefcaseAccountsLimit",Type.ELEMENT_POOL,"BAL"),
    SHARING_ACCOUNTS_LIMIT("SHAL", "SharingAccountsLimit",Type.ELEMENT_POOL,"SHAL"),
    DELEGATED_ADMIN_ACCOUNTS_LIMIT("DAAL", "DelegatedAdminAccountsLimit",Type.ELEMENT_POOL,"DAAL"),
    MANAGE_ZIMLETS_ENABLED_ACCOUNTS_LIMIT("MZEAL", "ManageZimletsEnabledAccountsLimit",Type.ELEMENT_POOL,"MZEAL"),
    CONVERSATION_ENABLED_ACCOUNTS_LIMIT("CNEAL", "ConversationEnabledAccountsLimit",Type.ELEMENT_POOL,"CNEAL"),
    TAGGING_ENABLED_ACCOUNTS_LIMIT("TEAL", "TaggingEnabledAccountsLimit",Type.ELEMENT_POOL,"TEAL"),
    CALENDAR_ACCOUNTS_LIMIT("CALAL","CalenderAccountsLimit",Type.ELEMENT_POOL,"CALAL"),
    GROUP_CALENDAR_ACCOUNTS_LIMIT("GCAL","GroupCalenderAccountsLimit",Type.ELEMENT_POOL,"GCAL"),
    TASK_ENABLED_ACCOUNTS_LIMIT("TKEAL", "TaskEnabledAccountsLimit",Type.ELEMENT_POOL,"TKEAL"),
    VIEW_IN_HTML_ENABLED_ACCOUNTS_LIMIT("VHEAL", "ViewInHtmlEnabledAccountsLimit",Type.ELEMENT_POOL,"VHEAL"),
    BASIC_ONE_TO_ONE_CHAT_ACCOUNTS_LIMIT("BOCAL","BasicOneToOneChatAccountsLimit",Type.ELEMENT_POOL,"BOCAL"),

    PE_USAGE_COUNT("PEUC","PEUsageCount",Type.ELEMENT_POOL,"PEUC"),
    SE_USAGE_COUNT("SEUC","SEUsageCount",Type.ELEMENT_POOL,"SEUC"),

    BEP_USAGE_COUNT("BEPUC", "BEPUsageCount", Type.ELEMENT_POOL,"BEPUC"),
    BE_USAGE_COUNT("BEUC", "BEUsageCount", Type.ELEMENT_POOL,"BEUC"),
	;
    /**
     * These have no setters, so each constant keeps the values its constructor got.
     */
    private String code;
    private String name;
    private Type type;
    private String legacyCode;

    Feature(String code, String name , Type type,String legacyCode){
        this.code = code;
        this.name = name;
        this.type =  type;
        this.legacyCode = legacyCode;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }

    public Type getType() {
        return type;
    }

    public String getLegacyCode() {
        return legacyCode;
    }

    /**
     * getType returns the label ("ElementPool" or "Normal"), not the constant name;
     * Feature.toString prints the constant name (ELEMENT_POOL), not this label.
     */
    public enum Type{

        ELEMENT_POOL("ElementPool"),
        NORMAL("Normal");
      private String type;
        Type(String type){
            this.type = type;
        }

        public String getType() {
            return type;
        }
    }



    /**
     * Matches the short code only: "msal" returns MOBILE_SYNC_ACCOUNTS_LIMIT, but "MOBILESYNC",
     * its legacy code, reaches the throw here and resolves only through fromLegacyCode.
     */
    public static Feature fromCode(String value) {
        for (Feature feature : values()) {
            if (feature.code.equalsIgnoreCase(value)) {
                return feature;
            }
        }
        // The message lists every code in declaration order, so a caller can see what was
        // accepted.
        List<String> allowedValues = Arrays.stream(values()).map(Feature::getCode).collect(Collectors.toList());
        throw new IllegalArgumentException("Unknown enum type "  + value + ", Allowed values are " + Arrays.toString(allowedValues.toArray()));
    }

    /**
     * Matches the display name, so "chatvideoaccountslimit" returns CHAT_VIDEO_ACCOUNTS_LIMIT.
     */
    public static Feature fromName(String name) {
        for (Feature feature : values()) {
            if (feature.name.equalsIgnoreCase(name)) {
                return feature;
            }
        }
        List<String> allowedValues = Arrays.stream(values()).map(Feature::getName).collect(Collectors.toList());
        throw new IllegalArgumentException("Unknown enum type "  + name + ", Allowed values are " + Arrays.toString(allowedValues.toArray()));
    }

    public static Feature fromLegacyCode(String value) {
        for (Feature feature : values()) {
            if (feature.legacyCode.equalsIgnoreCase(value)) {
                return feature;
            }
        }
        // Unlike the other two lookups, this message does not list the allowed values.
        throw new IllegalArgumentException("Unknown enum type "  + value);
    }


    /**
     * Because toString is overridden, code that needs the constant identifier must call name(),
     * not toString().
     */
    @Override
    public String toString() {
        return "Feature{" +
                "code='" + code + '\'' +
                ", name='" + name + '\'' +
                ", type=" + type +
                ", legacyCode='" + legacyCode + '\'' +
                '}';
    }
}
