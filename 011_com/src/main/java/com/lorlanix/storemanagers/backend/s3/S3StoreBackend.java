package com.lorlanix.storemanagers.backend.s3;

import com.lorlanix.common.util.StringUtil;
import com.lorlanix.common.util.LorlanixHttpConnectionManager;
import com.lorlanix.common.util.LorlanixLog;
import com.lorlanix.storemanagers.backend.s3.utils.AwsUtil;
import com.lorlanix.storemanagers.backend.s3.utils.CanonicalRequest;
import com.lorlanix.storemanagers.backend.s3.utils.Signature;
import com.lorlanix.storemanagers.backend.s3.utils.SigningKey;
import com.lorlanix.storemanagers.common.Constants;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.InvalidKeyException;
import java.time.Instant;
import java.util.Properties;

import org.apache.http.Header;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;

/**
 * S3 implementation of Store backends.
 */
public class S3StoreBackend extends HttpBasedStoreBackend {

    /**
     * Header for setting the content signature
     */
    public static final String HTTP_HEADER_CONTENT_SHA256 = "X-Amz-Content-SHA256";
    /**
     * Must stay equal to UNSIGNED_PAYLOAD, because the header value and the payload signature
     * given to the canonical request are both signed and must agree.
     */
    public static final String HTTP_HEADER_CONTENT_SHA256_VALUE = "UNSIGNED-PAYLOAD";
    public static final String HTTP_HEADER_AMZ_DATE = "X-Amz-Date";
    public static final String S3_SERVICE = "s3";
    public static final String UNSIGNED_PAYLOAD = "UNSIGNED-PAYLOAD";
    public static final String HTTP_PROTOCOL = "http://";
    public static final String HTTPS_PROTOCOL = "https://";

    // Volume properties
    protected final Properties properties;

    // Storage access information
    protected String endpoint;
    protected String region;
    protected String bucketName;
    protected String accessKey;
    protected String secretKey;
    protected String volumePrefix;
    protected String destinationPath;
    protected String baseURL;
    protected boolean compressBlobs;

    /**
     * Builds a client from the internal connection manager; the other constructor takes any
     * preconfigured client.
     */
    public S3StoreBackend(Properties properties) {
        this(LorlanixHttpConnectionManager.getInternalHttpConnMgr().getDefaultHttpClient().build(), properties);
    }

    /**
     * Constructor to simply supply the HTTP client
     *
     * @param defaultClient - an httpclient with preset configurations
     * @param properties - volume properties
     */
    public S3StoreBackend(HttpClient defaultClient, Properties properties) {
        super(defaultClient);
        this.properties = properties;
        this.endpoint = properties.getProperty("url");
        // A missing or empty region becomes "" so the signing key never gets null.
        this.region = !StringUtil.isNullOrEmpty(properties.getProperty("region")) ? properties.getProperty("region") : "";
        this.bucketName = properties.getProperty("bucketName");
        this.accessKey = properties.getProperty("accessKey");
        this.secretKey = properties.getProperty("secretKey");
        this.volumePrefix  = properties.getProperty("volumePrefix");
        this.destinationPath = properties.getProperty("destinationPath");
        // Boolean.parseBoolean treats a missing value, or anything other than "true" in any case,
        // as false.
        this.compressBlobs = Boolean.parseBoolean(properties.getProperty(Constants.COMPRESS_BLOBS_PROP_NAME));
        // Built once here and reused by every request, so "url" must be set: a null endpoint
        // throws NullPointerException in prepareBaseURL.
        this.baseURL = prepareBaseURL(this.endpoint, this.bucketName, this.destinationPath, this.volumePrefix);

        LorlanixLog.smLog.debug("endpoint: %s", this.endpoint);
        LorlanixLog.smLog.debug("region: %s", this.region);
        LorlanixLog.smLog.debug("volumePrefix: %s", this.volumePrefix);
    }

    /**
     * Get delete request using s3 backend
     *
     * @param location - blob location to delete
     * @return signed delete request
     * @throws IOException
     */
    @Override
    public HttpDelete getDelete(String location) throws IOException {
        HttpDelete httpDelete = new HttpDelete(this.getUri(location));
        this.addAuth(httpDelete);
        return httpDelete;
    }

    /**
     * Get request for a file with location using s3 backend
     *
     * @param location - blob location to retrieve
     * @return signed get request
     * @throws IOException
     */
    @Override
    public HttpGet getGet(String location) throws IOException {
        LorlanixLog.smLog.debug("reading data from location: %s", location);
        LorlanixLog.smLog.debug("prepared location: %s", this.getUri(location));
        HttpGet httpGet = new HttpGet(this.getUri(location));
        this.addAuth(httpGet);
        return httpGet;
    }

    /**
     * Store request for a file with location using s3 backend
     *
     * @param location - blob location to store
     * @return signed put request
     * @throws IOException
     */
    @Override
    public HttpPut getStore(String location) throws IOException {
        HttpPut httpPut = new HttpPut(this.getUri(location));
        this.addAuth(httpPut);
        return httpPut;
    }

    /**
     * Metadata request with location using s3 backend
     *
     * @param location - blob locator
     * @return signed head request
     * @throws IOException
     */
    @Override
    public HttpHead getVerify(String location) throws IOException {
        HttpHead httpHead = new HttpHead(this.getUri(location));
        this.addAuth(httpHead);
        return httpHead;
    }

    /**
     * Add the correct Authorization header to a request.
     *
     * @param method method to add the header to
     * @throws IOException if the request could not be signed
     */
    protected void addAuth(HttpRequestBase method) throws IOException {
        // The same instant is used for the date header and the signing key, so they cannot differ.
        addAuth(method, Instant.now());
    }

    /**
     * Add the correct Authorization header to a request.
     *
     * @param method      method to add the header to
     * @param requestTime time to be added to request
     * @throws IOException if the request could not be signed
     */
    protected void addAuth(HttpRequestBase method, Instant requestTime) throws IOException {
        // These headers must be added before getCanonicalRequest, which copies every header
        // present at that moment. Authorization is added last, so it is not part of what gets
        // signed.
        method.addHeader("Host", this.getHost(this.endpoint));

        //CanonicalRequest set-header this should be same as canonicalRequest.setPayloadSignature
        method.addHeader(HTTP_HEADER_CONTENT_SHA256, HTTP_HEADER_CONTENT_SHA256_VALUE);
        // The X-Amz-Date value and the SigningKey both come from requestTime; a different time in
        // either makes the signature invalid.
        method.addHeader(HTTP_HEADER_AMZ_DATE, AwsUtil.getTimestamp(requestTime));

        // canonical request and its sign
        CanonicalRequest canonicalRequest = this.getCanonicalRequest(method);

        try {
            // generate SigningKey
            SigningKey signingKey = new SigningKey(secretKey, requestTime, this.region, S3_SERVICE);
            // generate Signature
            Signature signature = canonicalRequest.sign(signingKey, requestTime);
            // generate authorization String
            String authorization = signature.getAuthorizationString(this.accessKey);

            // add the authorization header
            method.addHeader("Authorization", authorization);
        } catch (InvalidKeyException e) {
            // Only the message of InvalidKeyException is kept; the exception itself is not
            // attached as the cause.
            throw new IOException("Could not sign HttpMethod: " + e.getMessage());
        }
    }

    /**
     * pull host name from endpoint
     *
     * @return host name
     */
    protected String getHost(String endpoint) {
        String host = endpoint;
        //add https if not presents
        if (!host.contains(HTTPS_PROTOCOL) && !host.contains(HTTP_PROTOCOL)) {
            host = HTTPS_PROTOCOL + host;
        }
        //strip path from url
        try {
            URL url = new URL(host);
            host = url.getHost();
        } catch (MalformedURLException e) {
            LorlanixLog.smLog.error("Error while parsing endpoint for host", e);
        }

        LorlanixLog.smLog.debug("host from endpoint: %s", host);
        return host;
    }

    /**
     * create a canonical request from an httpMethod
     *
     * @param method httpMethod to sign
     * @return canonical request
     */
    protected CanonicalRequest getCanonicalRequest(HttpRequestBase method) {
        // Matches the X-Amz-Content-SHA256 header set in addAuth.
        return this.getCanonicalRequest(method, UNSIGNED_PAYLOAD);
    }

    /**
     * create a canonical request from an httpMethod
     *
     * @param method           httpMethod to sign
     * @param payloadSignature payload signature to be populated header X-Amz-Content-SHA256.
     * @return canonical request
     */
    private CanonicalRequest getCanonicalRequest(HttpRequestBase method, String payloadSignature) {
        // canonical request and its sign
        CanonicalRequest canonicalRequest = new CanonicalRequest();
        canonicalRequest.setMethod(method.getMethod());
        // Uses the URI path and query as stored. The query is null when the URI has none.
        canonicalRequest.setPath(method.getURI().getPath());
        canonicalRequest.setQueryString(method.getURI().getQuery());

        for (Header header : method.getAllHeaders()) {
            canonicalRequest.addHeader(header.getName(), header.getValue());
        }

        canonicalRequest.setPayloadSignature(payloadSignature);

        return canonicalRequest;
    }

    /**
     * Formats the url path and gets the full URL/URI to a Store
     *
     * @param location - the object to access
     * @return The full URI for the specific object
     */
    protected String getUri(String location) {
        String formatted = this.baseURL + location;
        LorlanixLog.smLog.trace("Formatted location: %s", formatted);
        return formatted;
    }

    /**
     * Builds the base URL from endpoint, bucket name, destination path and volume prefix
     *
     */
    protected String prepareBaseURL(String endpoint, String bucketName, String destinationPath, String volumePrefix) {
        StringBuilder baseUrlStrBuilder = new StringBuilder();
        if (!endpoint.contains(HTTPS_PROTOCOL) && !endpoint.contains(HTTP_PROTOCOL)) {
            baseUrlStrBuilder.append(HTTPS_PROTOCOL).append(endpoint);
        } else {
            baseUrlStrBuilder.append(endpoint);
        }
        appendIfMissing(baseUrlStrBuilder, "/");

        // Add the bucket name
        baseUrlStrBuilder.append(bucketName);
        // A bucket name that already ends in "/" gets no second slash.
        appendIfMissing(baseUrlStrBuilder, "/");

        // Add destination path if set.
        if(!StringUtil.isNullOrEmpty(destinationPath)) {
            // remove leading and trailing slashes
            destinationPath = sanitizeSlashes(destinationPath);
            baseUrlStrBuilder.append(destinationPath);
            // If the path was only slashes, it is now empty and the builder already ends with "/",
            // so nothing is appended.
            appendIfMissing(baseUrlStrBuilder, "/");
        }
        // Add volume prefix if set.
        if(!StringUtil.isNullOrEmpty(volumePrefix)) {
            // remove leading and trailing slashes
            volumePrefix = sanitizeSlashes(volumePrefix);
            baseUrlStrBuilder.append(volumePrefix);
            appendIfMissing(baseUrlStrBuilder, "/");
        }
        LorlanixLog.smLog.trace("Formatted baseURL: %s", baseUrlStrBuilder.toString());
        return baseUrlStrBuilder.toString();
    }

    /**
     * Add specific suffix to StringBuilder if it does not already end with it
     *
     * @param stringBuilder builder to append to
     * @param endWith suffix to ensure
     */
    protected void appendIfMissing(StringBuilder stringBuilder, String endWith) {
        if(!stringBuilder.toString().endsWith(endWith)) {
            stringBuilder.append(endWith);
        }
    }

    /**
     * Remove leading and trailing slashes from given string.
     *
     * @param inputString input string to be sanitized.
     * @return string without leading and trailing slashes.
     */
    protected String sanitizeSlashes(String inputString){
       // Only outer slashes go: "//a//b/" becomes "a//b", and "///" becomes "".
       if ( StringUtil.isNullOrEmpty(inputString) || inputString.equals("/")) {
           return "";
       }

       // remove leading slashes;
       int i=0;
       while (i<inputString.length() && inputString.charAt(i) == '/') {
           i++;
       }
       inputString = inputString.substring(i);

       // remove trailing slashes;
       i=inputString.length() - 1;

       while (i >= 0 && inputString.charAt(i) == '/') {
           i--;
       }
       // When every character was a slash, i ends at -1 and substring(0, 0) returns "".
       inputString = inputString.substring(0, i + 1);

       return inputString;
   }

    @Override
    public boolean compressBlobs() {
        return this.compressBlobs;
    }
}
