/*
 * Stores, reads and deletes blobs in an OpenIO SDS object store, addressing each as
 * "container/object" under the configured account. The constructor reads connection settings from
 * the properties and builds one client through loadClient, which every later call reuses. get,
 * store and delete each split the location into container and object name and skip the call, only
 * logging, when either part is missing. Writes and deletes carry a request context whose timeout
 * comes from local config.
 */
package com.lorlanix.storemanagers.backend;

import com.lorlanix.common.localconfig.LC;
import com.lorlanix.common.util.StringUtil;
import com.lorlanix.common.util.LorlanixLog;

import io.openio.sds.AdvancedClient;
import io.openio.sds.Client;
import io.openio.sds.ClientBuilder;
import io.openio.sds.RequestContext;
import io.openio.sds.exceptions.ObjectNotFoundException;
import io.openio.sds.exceptions.OioException;
import io.openio.sds.models.ContainerInfo;
import io.openio.sds.models.ObjectInfo;
import io.openio.sds.models.OioUrl;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

public class OpenIOStoreBackend extends StoreBackend {
	private static final int DEFAULT_TIMEOUT_MS = 20000;
	private final Properties properties;
	private int connectTimeout;
	protected String url;
	protected String account;
	protected String nameSpace;
	protected String proxyPort;
	protected String accountPort;

	/**
	 * Stays null if client creation fails, because loadClient logs the OioException instead of
	 * rethrowing it.
	 */
	AdvancedClient client = null;
	ContainerInfo container = null;

	public OpenIOStoreBackend(Properties properties) {
		this.properties = properties;
		this.url = properties.getProperty("url");
		this.account = properties.getProperty("account");
		this.nameSpace = properties.getProperty("nameSpace");
		this.proxyPort = properties.getProperty("proxyPort");
		this.accountPort = properties.getProperty("accountPort");
		// The timeout is read once here, so later config changes reach only new instances through
		// getRequestContext.
		this.connectTimeout = defaultConnectTimeout();
		loadClient();
	}

	@Override
	public InputStream get(String location) throws IOException, ObjectNotFoundException {
		String containerName = getContainerName(location);
		String absoluteLocation = getAbsoluteLocationName(location);
		InputStream data = null;
		// When either part is missing, the method returns null instead of throwing, so callers
		// must handle a null stream.
		if (!StringUtil.isNullOrEmpty(containerName) && !StringUtil.isNullOrEmpty(absoluteLocation)) {
			LorlanixLog.smLog.trace("reading data from location: %s", new Object[] { location });
			// For example, location "mail/blob1" maps to container "mail" and object "blob1" under
			// this.account.
			OioUrl url = OioUrl.url(this.account, containerName, absoluteLocation);
			// Reads take two calls: object metadata first, then a download driven by that
			// metadata. Neither call gets the timeout request context.
			ObjectInfo object = this.client.getObjectInfo(url);
			data = this.client.downloadObject(object);
		} else {
			LorlanixLog.smLog.debug("reading failed from location as container name or location is null %s %s",
					new Object[] { containerName, absoluteLocation });
		}
		return data;
	}

	@Override
	public void delete(String location) throws IOException, ObjectNotFoundException {
		String containerName = getContainerName(location);
		String absoluteLocation = getAbsoluteLocationName(location);
		if (!StringUtil.isNullOrEmpty(containerName) && !StringUtil.isNullOrEmpty(absoluteLocation)) {
			OioUrl url = OioUrl.url(this.account, containerName, absoluteLocation);
			this.client.deleteObject(url, getRequestContext());
			LorlanixLog.smLog.debug("Deleted data from location : " + location);
		} else {
			LorlanixLog.smLog.warn("Deleting failed from location as container name or location is null %s %s",
					new Object[] { containerName, absoluteLocation });
		}
	}

	@Override
	public void store(Path path, String location, String contentType) throws IOException {
		// try-with-resources closes the file stream once the upload returns or throws. The size
		// comes from the file itself.
		try (InputStream inputStream = Files.newInputStream(path)) {
			store(inputStream, location, Files.size(path), contentType);
		}
	}

	@Override
	public void store(InputStream inputStream, String location, long size, String contentType) throws IOException {
		String containerName = getContainerName(location);
		String absoluteLocation = getAbsoluteLocationName(location);
		if (!StringUtil.isNullOrEmpty(containerName) && !StringUtil.isNullOrEmpty(absoluteLocation)) {
			OioUrl url = OioUrl.url(this.account, containerName, absoluteLocation);
			// contentType is not passed on; only the size, the stream and the timeout context
			// reach putObject.
			ObjectInfo object = this.client.putObject(url, size, inputStream, null,
					getRequestContext());
			LorlanixLog.smLog.debug("Stored data: " + object);
		} else {
			LorlanixLog.smLog.debug("Storing failed from location as container name or location is null %s %s",
					new Object[] { containerName, absoluteLocation });
		}
	}

	public String getContainerName(String location) {
		String containerName = null;
		if (!StringUtil.isNullOrEmpty(location)) {
			String[] locationName = location.split("/");
			// Only the first segment is the container. A leading "/" gives an empty name, which
			// the callers' empty check rejects.
			containerName = locationName[0];
		}
		return containerName;
	}

	public String getAbsoluteLocationName(String location) {
		String locationPath = null;
		if (!StringUtil.isNullOrEmpty(location)) {
			String[] locationPathName = location.split("/");
			// Only the second segment is kept. "c/a/b" yields "a", dropping "b", and "c" alone
			// yields null.
			locationPath = locationPathName.length > 1 ? locationPathName[1] : null;
		}
		return locationPath;
	}

	@Override
	public boolean verify(String location, String opaque) throws IOException {
		// Always reports success without contacting the store or using opaque.
		return true;
	}

	protected int defaultConnectTimeout() {
		// A missing or non-positive config value falls back to 20000 ms.
		return LC.lorlanix_sm_openio_connection_request_timeout_ms.intValue() > 0
				? LC.lorlanix_sm_openio_connection_request_timeout_ms.intValue() : 20000;
	}

	protected RequestContext getRequestContext() {
		RequestContext requestContext = new RequestContext();
		requestContext.withTimeout(this.connectTimeout);
		return requestContext;
	}

	protected Client loadClient() {
		// Builds the client only once per instance, so repeat calls return the existing one.
		if (this.client == null) {
			try {
				// The endpoint is url and proxyPort joined by a colon. The cast assumes the
				// builder returns an AdvancedClient.
				this.client = (AdvancedClient) ClientBuilder.newClient(this.nameSpace, this.url + ":" + this.proxyPort);
				LorlanixLog.smLog.debug("Initialized OpenIO Client: " + this.client);
			} catch (OioException e) {
				LorlanixLog.smLog.error("Exception while Client creation in OpenIO : " + e);
			}
		}
		return this.client;

	}
}
