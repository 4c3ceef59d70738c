/*
 * Verifies the signature on license details. validate reads the comma-separated SignatureFields
 * list and the Signature value from the activation details. It then collects the listed activation
 * entries and authorized features, renders them through SignedLicenseDetails, and checks those
 * bytes against the certificate stored under a fixed alias using TLSAuthUtil. A TLSException is
 * rethrown as the unchecked SigningException.
 */
package com.lorlanix.cs.license;

import com.lorlanix.common.util.LorlanixLog;
import com.lorlanix.cs.license.common.LicenseInfo;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

class SignedLicenseDetailsValidator {

    private static final String PROXY_ALAIS = "zk1";
    private TLSAuthUtil signatureHandler;

    public SignedLicenseDetailsValidator(TLSAuthUtil signatureHandler) {
        this.signatureHandler = signatureHandler;
    }

    public boolean validate(LicenseInfo licenseInfo) throws SigningException {
        try {
            List<String> signatureFields = Arrays.asList(licenseInfo.getLicenseActivationDetails().get
                    ("SignatureFields").split(","));
            String signature = licenseInfo.getLicenseActivationDetails().get("Signature");
            // A TreeMap keeps the keys sorted, so the rendered text has the same order whatever
            // order the source maps return.
            Map<String, String> signedLicenseFields = new TreeMap<>();
            filterSignedLicenseFields(signatureFields, signedLicenseFields, licenseInfo);
            String signedLicenseDetails = new SignedLicenseDetails(signedLicenseFields).toString();
            // Returns false when the signature does not match; lookup or parsing failures surface
            // as the TLSException caught below.
            return signatureHandler.verify(signature, signedLicenseDetails.getBytes(), PROXY_ALAIS);
        } catch (TLSException e) {
            String errorMsg = "Signature validation failed";
            LorlanixLog.system.debug(errorMsg, e);
            throw new SigningException(errorMsg, e);
        }
    }

    private void filterSignedLicenseFields(List<String> signatureFields, Map<String, String> signedLicenseFields,
                                           LicenseInfo licenseInfo) {
        Map<String, String> agilities = licenseInfo.getLicenseActivationDetails();
        Map<String, LicenseInfo.FeatureStatus> features = licenseInfo.getLicenseFeatureDetails();
        // With no listed fields, nothing is collected and verification runs over an empty set of
        // details.
        if (null == signatureFields || signatureFields.isEmpty()) return;
        filterApplicationAgilities(signatureFields, signedLicenseFields, agilities);
        filterFeatures(signatureFields, signedLicenseFields, features);

    }

    private void filterApplicationAgilities(List<String> signatureFields, Map<String, String> signedLicenseFields,
                                            Map<String, String> agilities) {
        if (null == agilities || agilities.isEmpty()) return;
        for (Map.Entry agility : agilities.entrySet()) {
            if (null != signatureFields && signatureFields.contains(agility.getKey())) {
                signedLicenseFields.put((String) agility.getKey(), String.valueOf(agility.getValue()));
            }
        }
    }

    private void filterFeatures(List<String> signatureFields, Map<String, String> signedLicenseFields, Map<String, LicenseInfo.FeatureStatus> features) {
        if (null == features || features.isEmpty()) return;
        for (Map.Entry feature : features.entrySet()) {
            LicenseInfo.FeatureStatus featureStatus = (LicenseInfo.FeatureStatus) feature.getValue();
            // Only features named in SignatureFields whose status message is exactly "Authorized
            // for use" are included; all others are left out of the signed text.
            if (null != signatureFields && signatureFields.contains(feature.getKey()) &&
                   "Authorized for use".equals(featureStatus.getStatusMsg())) {
                    // A feature without a pool size is signed as "ON"; any other feature is signed
                    // with its total limit string.
                    if ("This feature has no pool size".equals(featureStatus.getTotalLimit())) {
                            signedLicenseFields.put((String) feature.getKey(), "ON");
                    } else
                            signedLicenseFields.put((String) feature.getKey(), featureStatus.getTotalLimit());
            }
        }
    }

}
