package com.lorlanix.cs.license.usageReporting;

/**
 * One usage report sent to the license daemon: the report as JSON, the LDAP host and version of
 * this installation, and the id of the license it runs under.
 */
public class UsageDataRequest {

    private String data;
    private String ldapHostName;
    private String version;
    private String licenseId;

    public UsageDataRequest(String data, String ldapHostName, String version, String licenseId) {
        this.data = data;
        this.ldapHostName = ldapHostName;
        this.version = version;
        this.licenseId = licenseId;
    }

    public String getData() {
        return data;
    }

    public String getLdapHostName() {
        return ldapHostName;
    }

    public String getVersion() {
        return version;
    }

    public String getLicenseId() {
        return licenseId;
    }

    /**
     * Leaves out the report itself, which can be large.
     */
    @Override
    public String toString() {
        return "UsageDataRequest{" +
                "ldapHostName='" + ldapHostName + '\'' +
                ", version='" + version + '\'' +
                ", licenseId='" + licenseId + '\'' +
                '}';
    }
}
