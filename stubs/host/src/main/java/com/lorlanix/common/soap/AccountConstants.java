// Stand-in for the host server's account SOAP names.
package com.lorlanix.common.soap;

import org.dom4j.Namespace;
import org.dom4j.QName;

public final class AccountConstants {

    public static final String NAMESPACE_STR = "urn:lorlanixAccount";
    public static final Namespace NAMESPACE = Namespace.get(NAMESPACE_STR);

    public static final QName AUTH_REQUEST = QName.get("AuthRequest", NAMESPACE);
    public static final QName AUTH_RESPONSE = QName.get("AuthResponse", NAMESPACE);
    /** The S/MIME certificates of addresses (the request that SmimeConstants names too). */
    public static final QName GET_SMIME_PUBLIC_CERTS_REQUEST = QName.get("GetSMIMEPublicCertsRequest", NAMESPACE);
    public static final QName GET_INFO_REQUEST = QName.get("GetInfoRequest", NAMESPACE);
    public static final QName GET_INFO_RESPONSE = QName.get("GetInfoResponse", NAMESPACE);
    public static final QName CHECK_LICENSE_REQUEST = QName.get("CheckLicenseRequest", NAMESPACE);
    public static final QName CHECK_LICENSE_RESPONSE = QName.get("CheckLicenseResponse", NAMESPACE);

    public static final QName CHANGE_PASSWORD_REQUEST = QName.get("ChangePasswordRequest", NAMESPACE);
    public static final QName CHANGE_PASSWORD_RESPONSE = QName.get("ChangePasswordResponse", NAMESPACE);
    public static final QName SEND_TWO_FACTOR_AUTH_CODE_REQUEST = QName.get("SendTwoFactorAuthCodeRequest", NAMESPACE);
    public static final QName GET_SCRATCH_CODES_REQUEST = QName.get("GetScratchCodesRequest", NAMESPACE);
    public static final QName GENERATE_SCRATCH_CODES_REQUEST = QName.get("GenerateScratchCodesRequest", NAMESPACE);
    public static final QName DISABLE_TWO_FACTOR_AUTH_REQUEST = QName.get("DisableTwoFactorAuthRequest", NAMESPACE);
    public static final String E_ACCOUNT = "account";
    public static final String E_NAME = "name";
    public static final String E_PASSWORD = "password";
    public static final String E_AUTH_TOKEN = "authToken";
    public static final String E_LIFETIME = "lifetime";
    public static final String E_ATTRS = "attrs";
    public static final String E_ATTR = "attr";
    public static final String E_OLD_PASSWORD = "oldPassword";
    public static final String E_TWO_FACTOR_CODE = "twoFactorCode";
    public static final String E_TWO_FACTOR_AUTH_REQUIRED = "twoFactorAuthRequired";
    public static final String E_TRUSTED_DEVICE = "trustedDevice";
    public static final String E_TRUSTED_TOKEN = "trustedToken";
    public static final String A_BY = "by";
    public static final String A_NAME = "name";
    public static final String A_ID = "id";

    private AccountConstants() {
    }
}
