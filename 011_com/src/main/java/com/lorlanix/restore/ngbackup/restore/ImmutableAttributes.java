/*
 * Lists account attribute names as public string constants and gathers their values at runtime by
 * reflection. Any new public static final field added to this class, of any type, is picked up by
 * getAllImmutableAttributes with no other change.
 */
package com.lorlanix.restore.ngbackup.restore;

import com.lorlanix.common.util.LorlanixLog;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

public class ImmutableAttributes {

    /**
     * The upper-case constants and the mixed-case constants below share the same kind of value, an
     * attribute name string, and some of them hold the same string.
     */
    public static final String A_MAIL = "mail";
    public static final String A_LORLANIX_MAIL_TRANSPORT = "lorlanixMailTransport";
    public static final String A_LORLANIX_MAIL_HOST = "lorlanixMailHost";
    public static final String A_LORLANIX_CREATE_TIMESTAMP = "lorlanixCreateTimestamp";
    public static final String A_LORLANIX_MAIL_DELIVERY_ADDRESS = "lorlanixMailDeliveryAddress";
    public static final String A_LORLANIX_MAIL_ALIAS = "lorlanixMailAlias";

    /**
     * Lone constant between the two groups. The reflective scan includes it like every other
     * static final field.
     */
    public static final String A_UID = "uid";

    public static final String A_lorlanixMemberOf = "lorlanixMemberOf";
    public static final String A_lorlanixDomainName = "lorlanixDomainName";
    /**
     * Same value as A_LORLANIX_MAIL_ALIAS, so the reflected list holds "lorlanixMailAlias" twice.
     */
    public static final String A_lorlanixMailAlias = "lorlanixMailAlias";
    public static final String A_lorlanixAliasTargetId = "lorlanixAliasTargetId";
    public static final String A_lorlanixAuthTokenKey = "lorlanixAuthTokenKey";
    public static final String A_lorlanixLastLogonTimestamp = "lorlanixLastLogonTimestamp";
    public static final String A_lorlanixDomainType = "lorlanixDomainType";
    public static final String A_lorlanixMtaAuthURL = "lorlanixMtaAuthURL";
    public static final String A_lorlanixGroupId = "lorlanixGroupId";
    public static final String A_lorlanixNetworkLicense = "lorlanixNetworkLicense";
    public static final String A_lorlanixNetworkActivation = "lorlanixNetworkActivation";
    public static final String A_lorlanixXMPPServerDialbackKey = "lorlanixXMPPServerDialbackKey";
    /**
     * Same value as A_LORLANIX_CREATE_TIMESTAMP, so "lorlanixCreateTimestamp" also appears twice in
     * the list.
     */
    public static final String A_lorlanixCreateTimestamp = "lorlanixCreateTimestamp";
    public static final String A_lorlanixSMIMELdapURL = "lorlanixSMIMELdapURL";
    public static final String A_lorlanixSMIMELdapStartTlsEnabled = "lorlanixSMIMELdapStartTlsEnabled";
    public static final String A_lorlanixSMIMELdapBindDn = "lorlanixSMIMELdapBindDn";
    public static final String A_lorlanixSMIMELdapBindPassword = "lorlanixSMIMELdapBindPassword";
    public static final String A_lorlanixSMIMELdapSearchBase = "lorlanixSMIMELdapSearchBase";
    public static final String A_lorlanixSMIMELdapFilter = "lorlanixSMIMELdapFilter";
    public static final String A_lorlanixSMIMELdapAttribute = "lorlanixSMIMELdapAttribute";
    public static final String A_lorlanixSMIMELdapDiscoverSearchBaseEnabled = "lorlanixSMIMELdapDiscoverSearchBaseEnabled";
    public static final String A_lorlanixIsACLGroup = "lorlanixIsACLGroup";
    public static final String A_lorlanixAdminLocalBind = "lorlanixAdminLocalBind";
    public static final String A_lorlanixMailLocalBind = "lorlanixMailLocalBind";
    public static final String A_lorlanixProduct = "lorlanixProduct";
    public static final String A_lorlanixCsrfTokenKey = "lorlanixCsrfTokenKey";
    public static final String A_lorlanixExternalAccountProvisioningKey = "lorlanixExternalAccountProvisioningKey";
    public static final String A_lorlanixTwoFactorAuthSecret = "lorlanixTwoFactorAuthSecret";
    public static final String A_lorlanixTwoFactorAuthScratchCodes = "lorlanixTwoFactorAuthScratchCodes";
    public static final String A_lorlanixAppSpecificPassword = "lorlanixAppSpecificPassword";
    public static final String A_lorlanixTwoFactorAuthTrustedDevices = "lorlanixTwoFactorAuthTrustedDevices";
    public static final String A_lorlanixTwoFactorAuthTrustedDeviceTokenKey = "lorlanixTwoFactorAuthTrustedDeviceTokenKey";
    public static final String A_lorlanixTwoFactorAuthLastReset = "lorlanixTwoFactorAuthLastReset";
    public static final String A_lorlanixOldMailAddress = "lorlanixOldMailAddress";
    public static final String A_lorlanixPreviousEphemeralBackendURL = "lorlanixPreviousEphemeralBackendURL";
    public static final String A_lorlanixAttributeMigrationInfo = "lorlanixAttributeMigrationInfo";

    // Collects the values of all static final fields declared in this class
    public static List<Object> getAllImmutableAttributes() {
        // The result is a List<Object> of field values, not of field names. Duplicate values are
        // kept because nothing removes them.
        List<Object> list = new ArrayList<>();
        // getDeclaredFields does not promise declaration order, so callers should not depend on
        // the order of the list. Only fields declared in this class are returned, not inherited
        // ones.
        Field[] fields = ImmutableAttributes.class.getDeclaredFields();
        for (Field field : fields) {
            int modifier = field.getModifiers();
            // The check keeps only constants. A static but non-final field, or an instance field,
            // would be skipped.
            if (Modifier.isStatic(modifier) && Modifier.isFinal(modifier)) {
                try {
                    // For a static field the argument to Field.get is ignored, so passing the
                    // field's type here works like passing null.
                    list.add(field.get(field.getType()));
                } catch (IllegalAccessException illegalAccessException) {
                    // On failure the value is left out and the scan goes on, so the list can be
                    // shorter than the number of constants.
                    LorlanixLog.extensions.error("Error fetching list of immutable attributes.");
                }
            }
        }
        return list;
    }
}
