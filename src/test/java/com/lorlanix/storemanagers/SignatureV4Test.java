package com.lorlanix.storemanagers;

import static org.junit.Assert.assertEquals;

import com.lorlanix.storemanagers.backend.s3.utils.CanonicalRequest;
import com.lorlanix.storemanagers.backend.s3.utils.SigningKey;

import java.time.Instant;

import org.junit.Test;

/**
 * AWS Signature Version 4 against the examples that AWS publishes with the algorithm.
 */
public class SignatureV4Test {

    private static final String EMPTY_SHA256 = "e3b0c44298fc1c149afbf4c8996fb92427ae41e4649b934ca495991b7852b855";

    @Test
    public void anS3GetIsSignedAsInTheAwsExample() throws Exception {
        Instant date = Instant.parse("2013-05-24T00:00:00Z");
        CanonicalRequest request = new CanonicalRequest();
        request.setMethod("GET");
        request.setPath("/test.txt");
        request.setQueryString(null);
        request.addHeader("Host", "examplebucket.s3.amazonaws.com");
        request.addHeader("Range", "bytes=0-9");
        request.addHeader("x-amz-content-sha256", EMPTY_SHA256);
        request.addHeader("x-amz-date", "20130524T000000Z");
        request.setPayloadSignature(EMPTY_SHA256);
        SigningKey key = new SigningKey("wJalrXUtnFEMI/K7MDENG/bPxRfiCYEXAMPLEKEY", date, "us-east-1", "s3");
        assertEquals("AWS4-HMAC-SHA256 Credential=AKIAIOSFODNN7EXAMPLE/20130524/us-east-1/s3/aws4_request,"
                + "SignedHeaders=host;range;x-amz-content-sha256;x-amz-date,"
                + "Signature=f0e8bdb87c964420e857bd35b5d6ed310bd44f0170aba48dd91039c6036bdb41",
                request.sign(key, date).getAuthorizationString("AKIAIOSFODNN7EXAMPLE"));
    }

    @Test
    public void theQueryIsSignedInTheOrderOfItsNames() throws Exception {
        Instant date = Instant.parse("2015-08-30T12:36:00Z");
        CanonicalRequest request = new CanonicalRequest();
        request.setMethod("GET");
        request.setPath("/");
        request.setQueryString("Param2=value2&Param1=value1");
        request.addHeader("Host", "example.amazonaws.com");
        request.addHeader("X-Amz-Date", "20150830T123600Z");
        request.setPayloadSignature(EMPTY_SHA256);
        SigningKey key = new SigningKey("wJalrXUtnFEMI/K7MDENG+bPxRfiCYEXAMPLEKEY", date, "us-east-1", "service");
        assertEquals("GET\n/\nParam1=value1&Param2=value2\nhost:example.amazonaws.com\nx-amz-date:20150830T123600Z\n\n"
                + "host;x-amz-date\n" + EMPTY_SHA256, request.toString());
        assertEquals("b97d918cfa904a5beff61c982a1b6f458b799221646efd99d3219ec94cdf2500",
                request.sign(key, date).getSignature());
    }
}
