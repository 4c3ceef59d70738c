/*
 * Defines the S/MIME error codes and builds exceptions that carry them. Each public String
 * constant is a code prefixed with "smime.". Each static factory of the same name pairs that code
 * with a fixed English message, sometimes extended by caller text, plus a receiver-fault flag and
 * an optional cause. Both protected constructors pass an empty Argument array to ServiceException,
 * so no exception built here carries extra arguments, and callers outside the class hierarchy must
 * go through the factories.
 */
package com.lorlanix.cs.service.smime;

import com.lorlanix.common.service.ServiceException;

public class SmimeServiceException extends ServiceException {

    /**
     * These strings are what gets passed as the code to ServiceException, so changing a value
     * changes the code carried by every exception built from it.
     */
    public static final String INVALID_PASSWORD = "smime.INVALID_PASSWORD"; //$NON-NLS-1$

    public static final String PASSWORD_REQUIRED = "smime.PASSWORD_REQUIRED"; //$NON-NLS-1$

    public static final String INVALID_CERTIFICATE = "smime.INVALID_CERTIFICATE"; //$NON-NLS-1$

    public static final String CERT_VALIDATION_FAILED = "smime.CERT_VALIDATION_FAILED"; //$NON-NLS-1$

    public static final String CERT_ALREADY_EXISTS = "smime.CERT_ALREADY_EXISTS"; //$NON-NLS-1$

    public static final String LOAD_CERTIFICATE_FAILED = "smime.LOAD_CERTIFICATE_FAILED"; //$NON-NLS-1$

    public static final String MULTIPLE_CERTIFICATES_FOUND = "smime.MULTIPLE_CERTIFICATES_FOUND"; //$NON-NLS-1$

    public static final String LOAD_PRIVATE_KEY_FAILED = "smime.LOAD_PRIVATE_KEY_FAILED"; //$NON-NLS-1$

    public static final String CERT_DOES_NOT_EXIST = "smime.CERT_DOES_NOT_EXIST"; //$NON-NLS-1$

    public static final String MSG_SIGNING_FAILED = "smime.MSG_SIGNING_FAILED"; //$NON-NLS-1$

    public static final String MSG_ENCRYPTION_FAILED = "smime.MSG_ENCRYPTION_FAILED"; //$NON-NLS-1$

    public static final String MSG_SIGNATURE_VERIFICATION_FAILED = "smime.MSG_SIGNATURE_VERIFICATION_FAILED"; //$NON-NLS-1$

    public static final String GET_RECIPIENT_SMIME_CERT_FAILED = "smime.GET_RECIPIENT_SMIME_CERT_FAILED"; //$NON-NLS-1$

    public static final String RECIPIENT_SMIME_CERT_NOT_FOUND = "smime.RECIPIENT_SMIME_CERT_NOT_FOUND"; //$NON-NLS-1$

    public static final String DECRYPTION_FAILED = "smime.DECRYPTION_FAILED"; //$NON-NLS-1$

    public static final String DELEGATE_SEND_SECURE_PERM_DENIED = "smime.DELEGATE_SEND_SECURE_PERM_DENIED"; //$NON-NLS-1$

    public static final String USER_CERT_MISMATCH = "smime.USER_CERT_MISMATCH"; //$NON-NLS-1$

    public static final String USER_CERT_EXPIRED = "smime.USER_CERT_EXPIRED"; //$NON-NLS-1$

    public static final String USER_CERT_NOT_YET_VALID = "smime.USER_CERT_NOT_YET_VALID"; //$NON-NLS-1$

    public static final String USER_CERT_REVOKED = "smime.USER_CERT_REVOKED"; //$NON-NLS-1$

    public static final String USER_CERT_NOT_TRUSTED = "smime.USER_CERT_NOT_TRUSTED"; //$NON-NLS-1$

    public static final String USER_CERT_EMAIL_ADDRESS_NOT_MATCHING = "smime.USER_CERT_EMAIL_ADDRESS_NOT_MATCHING"; //$NON-NLS-1$

    public static final String FEATURE_SMIME_DISABLED = "smime.FEATURE_SMIME_DISABLED"; //$NON-NLS-1$

    private static final long serialVersionUID = 1L;

    /**
     * Used when an underlying throwable should be kept as the cause; the boolean is forwarded
     * unchanged as ServiceException's isReceiversFault.
     */
    protected SmimeServiceException(String message, String code, boolean isReceiversFault, Throwable cause) {
        super(message, code, isReceiversFault, cause, new Argument[] { });
    }

    /**
     * Same as the four-argument form but with no cause attached.
     */
    protected SmimeServiceException(String message, String code, boolean isReceiversFault) {
        super(message, code, isReceiversFault, new Argument[] { });
    }

    /**
     * A factory shares its name with the code constant it uses; Java keeps field and method names
     * apart, so INVALID_PASSWORD inside the body resolves to the String field. Password and
     * certificate-input problems pass false for the receiver-fault flag.
     */
    public static SmimeServiceException INVALID_PASSWORD(Throwable cause) {
        return new SmimeServiceException("Incorrect certificate password.", INVALID_PASSWORD, false, cause);
    }

    public static SmimeServiceException PASSWORD_REQUIRED(Throwable cause) {
        return new SmimeServiceException("Password required for the certificate.", PASSWORD_REQUIRED, false, cause);
    }

    public static SmimeServiceException INVALID_CERTIFICATE(Throwable cause) {
        return new SmimeServiceException("Invalid certificate.", INVALID_CERTIFICATE, false, cause);
    }

    public static SmimeServiceException CERT_ALREADY_EXISTS(Throwable cause) {
        return new SmimeServiceException("Certificate already exists.", CERT_ALREADY_EXISTS, false, cause);
    }

    /**
     * The subject DN and the caller's text follow a fixed prefix: subjectDN "CN=a" with message
     * "expired" gives "Certificate validation failed for [CN=a] expired". A null argument is
     * rendered as the text "null" by string concatenation.
     */
    public static SmimeServiceException CERT_VALIDATION_FAILED(String subjectDN, String message, Throwable cause) {
        return new SmimeServiceException("Certificate validation failed for [" + subjectDN + "] " + message, CERT_VALIDATION_FAILED, false, cause);
    }

    public static SmimeServiceException CERT_VALIDATION_FAILED(String subjectDN, String message) {
        return new SmimeServiceException("Certificate validation failed for [" + subjectDN + "] " + message, CERT_VALIDATION_FAILED, false);
    }

    /**
     * Certificate loading passes true for the receiver-fault flag, as do the private-key loading,
     * signature verification and USER_CERT_* validity factories below; every other factory passes
     * false.
     */
    public static SmimeServiceException LOAD_CERTIFICATE_FAILED(String message, Throwable cause) {
        return new SmimeServiceException("Failed to load smime certificate. " + message, LOAD_CERTIFICATE_FAILED, true, cause);
    }

    /**
     * Takes no arguments and no cause; the fixed message tells the caller to supply a certId to
     * choose among the stored certificates.
     */
    public static SmimeServiceException MULTIPLE_CERTIFICATES_FOUND() {
        return new SmimeServiceException("Multiple smime certificates found.Please provide certId in input.", MULTIPLE_CERTIFICATES_FOUND, false);
    }

    public static SmimeServiceException LOAD_CERTIFICATE_FAILED(String message) {
        return new SmimeServiceException("Failed to load smime certificate. " + message, LOAD_CERTIFICATE_FAILED, true);
    }

    public static SmimeServiceException LOAD_PRIVATE_KEY_FAILED(String message, Throwable cause) {
        return new SmimeServiceException("Failed to load smime private key. " + message, LOAD_PRIVATE_KEY_FAILED, true, cause);
    }

    public static SmimeServiceException LOAD_PRIVATE_KEY_FAILED(String message) {
        return new SmimeServiceException("Failed to load smime private key. " + message, LOAD_PRIVATE_KEY_FAILED, true);
    }

    public static SmimeServiceException CERT_DOES_NOT_EXIST(String message, Throwable cause) {
        return new SmimeServiceException("Smime certificate does not exist. " + message, CERT_DOES_NOT_EXIST, false, cause);
    }

    public static SmimeServiceException CERT_DOES_NOT_EXIST(String message) {
        return new SmimeServiceException("Smime certificate does not exist. " + message, CERT_DOES_NOT_EXIST, false);
    }

    /**
     * Signing and encryption failures pass false for the receiver-fault flag, unlike the signature
     * verification factories that follow.
     */
    public static SmimeServiceException MSG_SIGNING_FAILED(String message, Throwable cause) {
        return new SmimeServiceException("Message signing failed. " + message, MSG_SIGNING_FAILED, false, cause);
    }

    public static SmimeServiceException MSG_SIGNING_FAILED(Throwable cause) {
        return new SmimeServiceException("Message signing failed.", MSG_SIGNING_FAILED, false, cause);
    }

    /**
     * Three overloads cover message with cause, cause alone, and message alone; all use the same
     * code and flag and differ only in message text and whether a cause is kept.
     */
    public static SmimeServiceException MSG_SIGNATURE_VERIFICATION_FAILED(String message, Throwable cause) {
        return new SmimeServiceException("Message signature verification failed. " + message, MSG_SIGNATURE_VERIFICATION_FAILED, true, cause);
    }

    public static SmimeServiceException MSG_SIGNATURE_VERIFICATION_FAILED(Throwable cause) {
        return new SmimeServiceException("Message signature verification failed.", MSG_SIGNATURE_VERIFICATION_FAILED, true, cause);
    }

    public static SmimeServiceException MSG_SIGNATURE_VERIFICATION_FAILED(String message) {
        return new SmimeServiceException("Message signature verification failed. " + message, MSG_SIGNATURE_VERIFICATION_FAILED, true);
    }

    public static SmimeServiceException MSG_ENCRYPTION_FAILED(String message, Throwable cause) {
        return new SmimeServiceException("Message encryption failed. " + message, MSG_ENCRYPTION_FAILED, false, cause);
    }

    public static SmimeServiceException MSG_ENCRYPTION_FAILED(Throwable cause) {
        return new SmimeServiceException("Message encryption failed. ", MSG_ENCRYPTION_FAILED, false, cause);
    }

    /**
     * The recipient string is appended directly after the fixed text, so its format is whatever
     * the caller passes.
     */
    public static SmimeServiceException GET_RECIPIENT_SMIME_CERT_FAILED(String recipientString, Throwable cause) {
        return new SmimeServiceException("Failed to get certificate for " + recipientString, GET_RECIPIENT_SMIME_CERT_FAILED, false, cause);
    }

    /**
     * The email IDs string becomes the whole message with no fixed prefix, so the exception text
     * is only that list.
     */
    public static SmimeServiceException RECIPIENT_SMIME_CERT_NOT_FOUND(String emailIDs) {
        return new SmimeServiceException(emailIDs, RECIPIENT_SMIME_CERT_NOT_FOUND, false);
    }

    /**
     * Takes only a cause; the message is fixed and carries no detail about which part failed.
     */
    public static SmimeServiceException DECRYPTION_FAILED(Throwable cause) {
        return new SmimeServiceException("Message decryption failed", DECRYPTION_FAILED, false, cause);
    }

    public static SmimeServiceException DELEGATE_SEND_SECURE_PERM_DENIED() {
        return new SmimeServiceException("Delegate can not send secure mail on behalf of owner.", DELEGATE_SEND_SECURE_PERM_DENIED, false);
    }

    /**
     * From here on, the USER_CERT_* factories use the caller's message verbatim, with no prefix
     * added.
     */
    public static SmimeServiceException USER_CERT_MISMATCH(String message) {
        return new SmimeServiceException(message, USER_CERT_MISMATCH, false);
    }

    /**
     * Each validity outcome (expired, not yet valid, revoked, not trusted, address mismatch) maps
     * to its own code. All five pass true for the receiver-fault flag and keep the cause.
     */
    public static SmimeServiceException USER_CERT_EXPIRED(String message, Throwable cause) {
        return new SmimeServiceException(message, USER_CERT_EXPIRED, true, cause);
    }

    public static SmimeServiceException USER_CERT_NOT_YET_VALID(String message, Throwable cause) {
        return new SmimeServiceException(message, USER_CERT_NOT_YET_VALID, true, cause);
    }

    public static SmimeServiceException USER_CERT_REVOKED(String message, Throwable cause) {
        return new SmimeServiceException(message, USER_CERT_REVOKED, true, cause);
    }

    public static SmimeServiceException USER_CERT_NOT_TRUSTED(String message, Throwable cause) {
        return new SmimeServiceException(message, USER_CERT_NOT_TRUSTED, true, cause);
    }

    public static SmimeServiceException USER_CERT_EMAIL_ADDRESS_NOT_MATCHING(String message, Throwable cause) {
        return new SmimeServiceException(message, USER_CERT_EMAIL_ADDRESS_NOT_MATCHING, true, cause);
    }

    /**
     * Takes no cause or message and returns a fixed text with the receiver-fault flag false.
     */
    public static SmimeServiceException FEATURE_SMIME_DISABLED() {
        return new SmimeServiceException("Smime feature is disabled", FEATURE_SMIME_DISABLED, false);
    }
}
