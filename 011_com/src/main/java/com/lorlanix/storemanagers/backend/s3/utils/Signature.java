package com.lorlanix.storemanagers.backend.s3.utils;

/**
 * A request's signature with what the Authorization header names beside it: the credential scope
 * and the signed headers.
 */
public class Signature {

    private final String scope;
    private final String signedHeaders;
    private final String signature;

    Signature(String scope, String signedHeaders, String signature) {
        this.scope = scope;
        this.signedHeaders = signedHeaders;
        this.signature = signature;
    }

    /** The hex signature. */
    public String getSignature() {
        return signature;
    }

    /**
     * The Authorization header's value:
     * AWS4-HMAC-SHA256 Credential=key/scope,SignedHeaders=a;b,Signature=hex.
     */
    public String getAuthorizationString(String accessKey) {
        return AwsUtil.ALGORITHM + " Credential=" + accessKey + "/" + scope + ",SignedHeaders=" + signedHeaders
                + ",Signature=" + signature;
    }
}
