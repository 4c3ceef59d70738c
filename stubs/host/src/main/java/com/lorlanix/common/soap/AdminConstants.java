// Stand-in for the host server's admin SOAP names.
package com.lorlanix.common.soap;

import org.dom4j.Namespace;
import org.dom4j.QName;

public final class AdminConstants {

    public static final String NAMESPACE_STR = "urn:lorlanixAdmin";
    public static final Namespace NAMESPACE = Namespace.get(NAMESPACE_STR);

    public static final QName AUTH_REQUEST = QName.get("AuthRequest", NAMESPACE);
    public static final QName AUTH_RESPONSE = QName.get("AuthResponse", NAMESPACE);
    public static final QName INSTALL_LICENSE_REQUEST = QName.get("InstallLicenseRequest", NAMESPACE);
    public static final QName INSTALL_LICENSE_RESPONSE = QName.get("InstallLicenseResponse", NAMESPACE);
    public static final QName ACTIVATE_LICENSE_REQUEST = QName.get("ActivateLicenseRequest", NAMESPACE);
    public static final QName ACTIVATE_LICENSE_RESPONSE = QName.get("ActivateLicenseResponse", NAMESPACE);
    public static final QName GET_LICENSE_REQUEST = QName.get("GetLicenseRequest", NAMESPACE);
    public static final QName GET_LICENSE_RESPONSE = QName.get("GetLicenseResponse", NAMESPACE);
    public static final QName GET_OFFLINE_LICENSE_FINGERPRINT_REQUEST = QName.get("GetOfflineLicenseFingerprintRequest", NAMESPACE);
    public static final QName GET_OFFLINE_LICENSE_FINGERPRINT_RESPONSE = QName.get("GetOfflineLicenseFingerprintResponse", NAMESPACE);
    public static final QName LICENSE_CACHE_SOAP_SERVICE_REQUEST = QName.get("LicenseCacheSoapServiceRequest", NAMESPACE);
    public static final QName LICENSE_CACHE_SOAP_SERVICE_RESPONSE = QName.get("LicenseCacheSoapServiceResponse", NAMESPACE);
    public static final QName LICENSE_USAGE_REPORTING_REQUEST = QName.get("LicenseUsageReportingRequest", NAMESPACE);
    public static final QName LICENSE_USAGE_REPORTING_RESPONSE = QName.get("LicenseUsageReportingResponse", NAMESPACE);
    public static final QName SEND_TWO_FACTOR_AUTH_CODE_REQUEST = QName.get("SendTwoFactorAuthCodeRequest", NAMESPACE);
    public static final QName FLUSH_CACHE_REQUEST = QName.get("FlushCacheRequest", NAMESPACE);
    public static final QName FLUSH_CACHE_RESPONSE = QName.get("FlushCacheResponse", NAMESPACE);
    public static final QName CREATE_ACCOUNT_REQUEST = QName.get("CreateAccountRequest", NAMESPACE);
    public static final QName CREATE_ACCOUNT_RESPONSE = QName.get("CreateAccountResponse", NAMESPACE);
    public static final QName GET_ACCOUNT_REQUEST = QName.get("GetAccountRequest", NAMESPACE);
    public static final QName GET_ACCOUNT_RESPONSE = QName.get("GetAccountResponse", NAMESPACE);
    public static final QName GET_ACCOUNT_INFO_REQUEST = QName.get("GetAccountInfoRequest", NAMESPACE);
    public static final QName GET_ACCOUNT_INFO_RESPONSE = QName.get("GetAccountInfoResponse", NAMESPACE);
    public static final QName CREATE_DOMAIN_REQUEST = QName.get("CreateDomainRequest", NAMESPACE);
    public static final QName CREATE_DOMAIN_RESPONSE = QName.get("CreateDomainResponse", NAMESPACE);
    public static final QName GET_S3_BUCKET_CONFIG_REQUEST = QName.get("GetS3BucketConfigRequest", NAMESPACE);
    public static final QName CREATE_S3_BUCKET_CONFIG_REQUEST = QName.get("CreateS3BucketConfigRequest", NAMESPACE);
    public static final QName EDIT_S3_BUCKET_CONFIG_REQUEST = QName.get("EditS3BucketConfigRequest", NAMESPACE);
    public static final QName DELETE_S3_BUCKET_CONFIG_REQUEST = QName.get("DeleteS3BucketConfigRequest", NAMESPACE);
    public static final QName VALIDATE_S3_BUCKET_REACHABLE_REQUEST = QName.get("ValidateS3BucketReachableRequest", NAMESPACE);

    public static final String E_NAME = "name";
    public static final String E_PASSWORD = "password";
    public static final String E_AUTH_TOKEN = "authToken";
    public static final String E_ACCOUNT = "account";
    public static final String E_DOMAIN = "domain";
    public static final String E_A = "a";
    public static final String A_N = "n";
    public static final String A_NAME = "name";
    public static final String A_ID = "id";
    public static final String A_BY = "by";

    private AdminConstants() {
    }
}
