/*
 * Declares an extension that reports its name and an entitlement code.
 */
package com.lorlanix.cs.license;

public interface LicensedExtension {
    public String getName();
    public String getEntitlementCode();
}
