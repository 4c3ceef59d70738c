package com.lorlanix.storemanagers.backend.s3.utils;

import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.time.Instant;

/**
 * The key that signs a day's requests to one service in one region, derived from the secret key:
 * HMAC("AWS4" + secret, date), then the region, the service and "aws4_request" in turn.
 */
public class SigningKey {

    private final byte[] key;
    private final String scope;

    public SigningKey(String secretKey, Instant date, String region, String service) throws InvalidKeyException {
        String day = AwsUtil.getDate(date);
        byte[] dateKey = AwsUtil.hmacSha256(("AWS4" + secretKey).getBytes(StandardCharsets.UTF_8), day);
        byte[] regionKey = AwsUtil.hmacSha256(dateKey, region);
        byte[] serviceKey = AwsUtil.hmacSha256(regionKey, service);
        this.key = AwsUtil.hmacSha256(serviceKey, AwsUtil.TERMINATOR);
        this.scope = day + "/" + region + "/" + service + "/" + AwsUtil.TERMINATOR;
    }

    /** The credential scope: date/region/service/aws4_request. */
    public String getScope() {
        return scope;
    }

    byte[] sign(String data) throws InvalidKeyException {
        return AwsUtil.hmacSha256(key, data);
    }
}
