/*
 * Checks whether a bucket on an S3-style service is reachable with given credentials by sending a
 * signed HEAD request to the endpoint plus the bucket name, treating only HTTP 200 as success.
 * connect stores the endpoint, credentials, region and bucket in static fields. verify then builds
 * the request through getVerify and addAuth, which read those same fields to set Host, payload
 * hash and date headers and an Authorization header signed with a key derived from the secret,
 * time, region and service name. Because every caller shares these fields, connect is synchronized
 * so one call's values cannot be replaced during its check.
 */
package com.lorlanix.cs.service.s3;

import com.lorlanix.common.httpclient.HttpClientUtil;
import com.lorlanix.common.localconfig.LC;
import com.lorlanix.common.util.LorlanixHttpConnectionManager;
import com.lorlanix.cs.hsm.util.Log;
import com.lorlanix.storemanagers.backend.s3.utils.AwsUtil;
import com.lorlanix.storemanagers.backend.s3.utils.CanonicalRequest;
import com.lorlanix.storemanagers.backend.s3.utils.Signature;
import com.lorlanix.storemanagers.backend.s3.utils.SigningKey;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.InvalidKeyException;
import java.time.Instant;

import org.apache.http.Header;
import org.apache.http.HttpException;
import org.apache.http.HttpHeaders;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.client.methods.HttpRequestBase;

/**
 * All connection settings are static, so connect is synchronized: each call keeps its settings
 * until its own check is done.
 */
public class S3Connection {
	private static final String HTTP_HEADER_CONTENT_SHA256 = "X-Amz-Content-SHA256";
    private static final String HTTP_HEADER_CONTENT_SHA256_VALUE = "UNSIGNED-PAYLOAD";
    private static final String HTTP_HEADER_AMZ_DATE = "X-Amz-Date";
    private static final String S3_SERVICE = "s3";
    private static final String UNSIGNED_PAYLOAD = "UNSIGNED-PAYLOAD";
    private static final String HTTP_PROTOCOL = "http://";
    private static final String HTTPS_PROTOCOL = "https://";
    /**
     * Read once at class load; the same value bounds connecting, waiting for a pooled connection
     * and socket reads.
     */
    private static final int REQUEST_TIMEOUT_MS = LC.lorlanix_s3_connection_request_timeout_ms.intValue();
    
	protected static String endpoint;

	protected static String region;

	protected static String bucketName;

	protected static String accessKey;

	protected static String secretKey;

	protected static String baseURL;

	/**
	 * Returns false instead of throwing: any exception during setup or verification, such as a
	 * signing failure, is logged and the result stays false.
	 */
	public static synchronized boolean connect(String url, String bucket, String regionName, String awsAccessKey, String awsSecretKey) {
		boolean s3ConnectionStatus = false;
		try {

			endpoint = S3Connection.prepareBaseURL(url);
			secretKey = awsSecretKey;
			accessKey = awsAccessKey;
			region = regionName;
			bucketName = bucket;

			Log.hsm.debug("endpoint: %s", endpoint);
			Log.hsm.debug("region: %s", region);
			Log.hsm.debug("bucketName: %s", bucketName);

			// Must run after every field is assigned, since verify and addAuth read them.
			s3ConnectionStatus = S3Connection.verify();
		} catch (Exception e) {
			Log.hsm.error("Unable to parse service endpoint: ", e);
		}

		return s3ConnectionStatus;
	}

	private static boolean verify() throws IOException {
		HttpRequestBase verify = getVerify(bucketName);
		Log.hsm.debug("verify object: %s", verify.getURI());
		Log.hsm.debug("REQUEST_TIMEOUT_MS: %s", REQUEST_TIMEOUT_MS);
		HttpResponse httpResponse = null;
		int statusCode;
		try {
			final RequestConfig reqConfig = RequestConfig.custom().setConnectTimeout(REQUEST_TIMEOUT_MS)
					.setConnectionRequestTimeout(REQUEST_TIMEOUT_MS).setSocketTimeout(REQUEST_TIMEOUT_MS).build();
			HttpClient defaultClient = LorlanixHttpConnectionManager.getInternalHttpConnMgr().getDefaultHttpClient()
					.setDefaultRequestConfig(reqConfig).build();
			httpResponse = HttpClientUtil.executeMethod(defaultClient, verify);
			statusCode = httpResponse.getStatusLine().getStatusCode();
		} catch (HttpException e) {
			// HttpException is wrapped unchecked, and connect's catch still turns it into a false
			// result.
			throw new RuntimeException(e);
		} finally {
			// The connection is released on every path before the status is examined; afterwards
			// only the already-read status line is used.
			verify.releaseConnection();
		}
		// Any status other than 200, such as 403 or 404, yields false.
		boolean status = statusCode == HttpStatus.SC_OK;

		Log.hsm.info("verify object: %d: %s", statusCode, httpResponse.getStatusLine().getReasonPhrase());
		return status;
	}

	private static String getUri(String location) {
		String format = endpoint + "/" + location;
		Log.hsm.debug("Formatted location: %s", format);
		return format;
	}

	private static HttpHead getVerify(String bucket) throws IOException {

		HttpHead httpHead = new HttpHead(getUri(bucket));
		addAuth(httpHead);
		return httpHead;
	}

	private static void addAuth(HttpRequestBase method) throws IOException {
		addAuth(method, Instant.now());
	}

	private static void addAuth(HttpRequestBase method, Instant instant) throws IOException {
		// These headers must be added before the canonical request is built, because
		// getCanonicalRequest copies every header present into what gets signed; Authorization is
		// added afterwards and so is not part of it.
		method.addHeader(HttpHeaders.HOST, getHost(endpoint));
		method.addHeader(HTTP_HEADER_CONTENT_SHA256, HTTP_HEADER_CONTENT_SHA256_VALUE);
		method.addHeader(HTTP_HEADER_AMZ_DATE, AwsUtil.getTimestamp(instant));

		CanonicalRequest canonicalRequest = getCanonicalRequest(method);

		try {
			// The same instant feeds the X-Amz-Date header and the signing key, so the signed date
			// matches the header.
			SigningKey signingKey = new SigningKey(secretKey, instant, region, S3_SERVICE);
			Signature signature = canonicalRequest.sign(signingKey, instant);
			String authorization = signature.getAuthorizationString(accessKey);
			method.addHeader(HttpHeaders.AUTHORIZATION, authorization);
		} catch (InvalidKeyException e) {
			throw new IOException("Could not sign HttpMethod: " + e.getMessage());
		}
	}

	private static String getHost(String endpoint) {
		String host = endpoint;
		// Applies the same protocol rule as prepareBaseURL so a bare host still parses as a URL;
		// on a malformed URL the unparsed text is returned as the host.
		if (!host.contains(HTTPS_PROTOCOL) && !host.contains(HTTP_PROTOCOL)) {
			host = HTTPS_PROTOCOL + endpoint;
		}
		try {
			URL url = new URL(host);
			host = url.getHost();
		} catch (MalformedURLException e) {
			Log.hsm.error("Error while parsing endpoint for host", e);
		}
		Log.hsm.info( "host from endpoint: %s", host);
		return host;
	}

	private static CanonicalRequest getCanonicalRequest(HttpRequestBase method) {
		return getCanonicalRequest(method, UNSIGNED_PAYLOAD);
	}

	private static String prepareBaseURL(String endpoint) {
		StringBuilder baseUrlStrBuilder = new StringBuilder();

		if (!endpoint.contains(HTTPS_PROTOCOL) && !endpoint.contains(HTTP_PROTOCOL)) {
			baseUrlStrBuilder.append(HTTPS_PROTOCOL).append(endpoint);
		} else {
			baseUrlStrBuilder.append(endpoint);
		}
		Log.hsm.trace("Formatted baseURL: %s", baseUrlStrBuilder.toString());
		return baseUrlStrBuilder.toString();
	}

	private static CanonicalRequest getCanonicalRequest(HttpRequestBase method, String payloadSignature) {
        CanonicalRequest canonicalRequest = new CanonicalRequest();
        canonicalRequest.setMethod(method.getMethod());
        // Path and query come from the request URI, and the payload is marked unsigned instead of
        // being hashed.
        canonicalRequest.setPath(method.getURI().getPath());
        canonicalRequest.setQueryString(method.getURI().getQuery());
        for (Header header : method.getAllHeaders()) {
            canonicalRequest.addHeader(header.getName(), header.getValue());
        }
        canonicalRequest.setPayloadSignature(payloadSignature);
        return canonicalRequest;
    }

}
