package com.lorlanix.storemanagers.backend.s3;

import com.lorlanix.common.httpclient.HttpClientUtil;
import com.lorlanix.common.httpclient.InputStreamRequestHttpRetryHandler;
import com.lorlanix.common.util.StringUtil;
import com.lorlanix.common.util.LorlanixLog;
import com.lorlanix.storemanagers.backend.s3.utils.AwsUtil;
import com.lorlanix.storemanagers.backend.s3.utils.CanonicalRequest;
import com.lorlanix.storemanagers.backend.s3.utils.Signature;
import com.lorlanix.storemanagers.backend.s3.utils.SigningKey;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.AccessDeniedException;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.NoSuchFileException;
import java.security.InvalidKeyException;
import java.time.Instant;
import java.util.Properties;

import org.apache.commons.lang.math.NumberUtils;
import org.apache.http.HttpException;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * AWS S3 SM/SP backend for Lorlanix. It can be used for only-AWS S3 API
 * compatible storage services.
 */
public class AwsS3StoreBackend extends S3StoreBackend {

	// AWS S3 headers
	public static final String AWS_STORAGE_CLASS_HEADER = "X-Amz-Storage-Class";
	public static final String AWS_STORAGE_CLASS_STANDARD_IA = "STANDARD_IA";
	public static final String AWS_STORAGE_CLASS_INTELLIGENT_TIERING = "INTELLIGENT_TIERING";

	/*
	 * default infrequent access threshold set to 64KB
	 */
	public static final long USE_INFREQUENT_ACCESS_THRESHOLD_DEFAULT = 64 * 1024L;

	// either STANDARD_IA or INTELLIGENT_TIERING, or null if neither is set
	protected String storageClass;

	/**
	 * Minimum object size, in bytes, for the STANDARD_IA class to be sent.
	 */
	protected long useInFrequentAccessThreshold;

	public AwsS3StoreBackend(Properties properties) {
		super(properties);
		this.storageClass = getStorageClassIfSet(properties);
		this.useInFrequentAccessThreshold = getInFrequentAccessThreshold(properties);
	}

	public AwsS3StoreBackend(HttpClient defaultClient, Properties properties) {
		super(defaultClient, properties);
		this.storageClass = getStorageClassIfSet(properties);
		this.useInFrequentAccessThreshold = getInFrequentAccessThreshold(properties);
	}

	/**
	 * Store stream to S3 object. Adds the AWS storage class header in case a
	 * storage class is set.
	 * 
	 * @param inputStream
	 *            Input stream to get data
	 * @param location
	 *            Location to store the data
	 */
	@Override
	public void store(InputStream inputStream, String location, long size, String contentType) throws IOException {
		// Headers are signed here, before the body is attached. Signing does not read the stream,
		// because the payload is declared unsigned.
		HttpEntityEnclosingRequestBase storeMethod = getStore(location, size);
		// Only a DefaultHttpClient gets InputStreamRequestHttpRetryHandler. Other client types
		// keep whatever handler they already have.
		if (defaultClient instanceof DefaultHttpClient) {
			((DefaultHttpClient) defaultClient).setHttpRequestRetryHandler(new InputStreamRequestHttpRetryHandler());
		}
		LorlanixLog.smLog.debug("store object: %s", new Object[] { storeMethod.getURI() });
		storeMethod.setEntity(prepareHttpEntity(inputStream, size));
		int httpStatus;
		HttpResponse httpResponse = null;
		try {
			httpResponse = HttpClientUtil.executeMethod(defaultClient, storeMethod);
			httpStatus = httpResponse.getStatusLine().getStatusCode();
		} catch (HttpException e) {
			// HttpException surfaces unchecked, not as IOException.
			throw new RuntimeException(e);
		} finally {
			// The connection is released even when execution throws. The status line is still read
			// afterwards from the response already received.
			storeMethod.releaseConnection();
		}
		// 200, 201 and 204 count as success. Other statuses map to java.nio file exceptions, so
		// callers can tell a denied, missing or conflicting object apart.
		switch (httpStatus) {
		case 200:
		case 201:
		case 204:
			return;
		case 403:
			throw new AccessDeniedException("Could not create object: " + httpStatus + ": "
					+ httpResponse.getStatusLine().getReasonPhrase());
		case 404:
		case 410:
			throw new NoSuchFileException("Could not create object: " + httpStatus + ": "
					+ httpResponse.getStatusLine().getReasonPhrase());
		case 409:
			throw new FileAlreadyExistsException("Could not create object: " + httpStatus + ": "
					+ httpResponse.getStatusLine().getReasonPhrase());
		default:
			throw new IOException("Could not create object: " + httpStatus + ": "
					+ httpResponse.getStatusLine().getReasonPhrase());
		}
	}

	@Override
	public HttpPut getStore(String location) throws IOException {
		HttpPut put = new HttpPut(getUri(location));
		super.addAuth(put);
		return put;
	}

	private HttpPut getStore(String location, long size) throws IOException {
		HttpPut put = new HttpPut(getUri(location));
		addAuthWithStorageClass(put, Instant.now(), size);
		return put;
	}

	/**
	 * Adds the AWS S3 auth headers, plus the storage class header for PUT
	 * requests when a storage class applies to the object size.
	 */
	protected void addAuthWithStorageClass(HttpRequestBase method, Instant date, long size) throws IOException {
		// Add required headers for AWS S3 auth
		method.addHeader("Host", getHost(endpoint));
		// The body is not hashed into the signature.
		method.addHeader("X-Amz-Content-SHA256", "UNSIGNED-PAYLOAD");
		method.addHeader("X-Amz-Date", AwsUtil.getTimestamp(date));
		// add STORAGE_CLASS header to store object in either
		// STANDARD_IA OR INTELLIGENT_TIERING
		LorlanixLog.smLog.trace("AwsS3StoreBackend adding Auth, storageClass: %s", new Object[] { this.storageClass });
		// Order matters: the storage class header must be on the request before the canonical
		// request is built from it.
		if (method instanceof HttpPut && !StringUtil.isNullOrEmpty(storageClass)
				&& isStorageClassApplicable(storageClass, size)) {
			method.addHeader(AWS_STORAGE_CLASS_HEADER, storageClass);
		}
		CanonicalRequest request = getCanonicalRequest(method);
		try {
			// The key is scoped to secret, date, region and service "s3". The same instant feeds
			// both X-Amz-Date and the signature.
			SigningKey signingKey = new SigningKey(secretKey, date, region, "s3");
			Signature signature = request.sign(signingKey, date);

			String auth = signature.getAuthorizationString(accessKey);
			method.addHeader("Authorization", auth);
		} catch (InvalidKeyException e) {
			throw new IOException("Could not sign HttpMethod: " + e.getMessage());
		}
	}

	/**
	 * Object is stored as S3 Infrequent access object if object size is at
	 * least the threshold which by default is 64kb
	 */
	protected boolean isStorageClassApplicable(String storageClass, long size) {
		if (AWS_STORAGE_CLASS_STANDARD_IA.equalsIgnoreCase(storageClass)) {
			// With the default threshold of 65536 bytes, a 65536-byte object gets STANDARD_IA,
			// while a 65535-byte object is sent with no class header. INTELLIGENT_TIERING applies
			// at any size.
			return size >= useInFrequentAccessThreshold;
		} else {
			return true;
		}
	}

	/**
	 * Returns the storage class from the properties; intelligent tiering takes
	 * precedence over infrequent access.
	 */
	protected String getStorageClassIfSet(Properties properties) {
		boolean useIntelligentTiering = Boolean.parseBoolean(properties.getProperty("useIntelligentTiering"));
		boolean useInFrequentAccess = Boolean.parseBoolean(properties.getProperty("useInFrequentAccess"));
		// If both flags are true, intelligent tiering wins. parseBoolean treats a missing value,
		// or anything other than "true" in any case, as false.
		if (useIntelligentTiering) {
			LorlanixLog.smLog.debug("useIntelligentTiering set to true");
			return AWS_STORAGE_CLASS_INTELLIGENT_TIERING;
		} else if (useInFrequentAccess) {
			LorlanixLog.smLog.debug("useInfrequentAccess set to true");
			return AWS_STORAGE_CLASS_STANDARD_IA;
		} else
			return null;
	}

	/**
	 * Returns the configured infrequent access threshold, or the default if
	 * it is missing or not positive.
	 */
	protected long getInFrequentAccessThreshold(Properties properties) {
		long threshold = USE_INFREQUENT_ACCESS_THRESHOLD_DEFAULT;
		try {
			// toLong returns 0 for null or unparsable text. So a missing, bad, zero or negative
			// value all fall back to 64 * 1024 = 65536.
			threshold = NumberUtils.toLong(properties.getProperty("useInFrequentAccessThreshold"));
			threshold = (threshold > 0 ? threshold : USE_INFREQUENT_ACCESS_THRESHOLD_DEFAULT);
		} catch (Exception e) {
			LorlanixLog.smLog.warn("error while converting %s string to long",
					new Object[] { "useInFrequentAccessThreshold" });
			threshold = USE_INFREQUENT_ACCESS_THRESHOLD_DEFAULT;
		}
		return threshold;
	}
}
