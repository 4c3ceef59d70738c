package com.lorlanix.cs.license;

import java.util.Map;

/**
 * The text that the signature of the license details covers: each signed field as name=value and
 * a newline, in the map's order. The validator passes a TreeMap, so the fields come sorted by
 * name. This is the same form as the items of a SignedDocument.
 */
class SignedLicenseDetails {

    private Map<String, String> signedLicenseFields;

    SignedLicenseDetails(Map<String, String> signedLicenseFields) {
        this.signedLicenseFields = signedLicenseFields;
    }

    @Override
    public String toString() {
        StringBuilder data = new StringBuilder();
        for (Map.Entry<String, String> field : signedLicenseFields.entrySet()) {
            data.append(field.getKey()).append('=').append(field.getValue()).append('\n');
        }
        return data.toString();
    }
}
