// Stand-in for the host server's domain.
package com.lorlanix.cs.account;

import java.util.Map;

public class Domain extends NamedEntry {

    public Domain(String name, String id, Map<String, ? extends Object> attrs) {
        super(name, id, attrs);
    }

    /** The MyOneLogin certificate (PEM) whose key signs the SAML responses for this domain, or null. */
    public String getMyoneloginSamlSigningCert() {
        return getAttr("lorlanixMyoneloginSamlSigningCert");
    }

    /** The sender of mailed two-factor codes; the account itself when unset. */
    public String getTwoFactorCodeEmailFrom() {
        return getAttr("lorlanixTwoFactorCodeEmailFrom");
    }

    /** The subject, text and HTML of the mailed two-factor code, with {0} the code and {1} its expiry. */
    public String getTwoFactorCodeEmailSubject() {
        return getAttr("lorlanixTwoFactorCodeEmailSubject");
    }

    public String getTwoFactorCodeEmailBodyText() {
        return getAttr("lorlanixTwoFactorCodeEmailBodyText");
    }

    public String getTwoFactorCodeEmailBodyHtml() {
        return getAttr("lorlanixTwoFactorCodeEmailBodyHtml");
    }

    public String getDomainName() {
        return getName();
    }

    /** The patterns of the device ids that may sync (lorlanixMobileAllowedDevices). */
    public String[] getMobileAllowedDevices() {
        return getMultiAttr(Provisioning.A_lorlanixMobileAllowedDevices);
    }

    /** The patterns of the device ids that may not sync (lorlanixMobileBlockedDevices). */
    public String[] getMobileBlockedDevices() {
        return getMultiAttr(Provisioning.A_lorlanixMobileBlockedDevices);
    }
}
