package com.lorlanix.storemanagers.backend;

import com.lorlanix.common.service.ServiceException;
import com.lorlanix.storemanagers.backend.s3.AwsS3StoreBackend;
import com.lorlanix.storemanagers.backend.s3.S3StoreBackend;
import com.lorlanix.storemanagers.store.StorageType;

import java.util.Properties;

public class StoreBackendFactory {

	private static final String STORAGE_PROVIDER_AWS_S3 = "AWS_S3";

	/**
	 * Instantiate store backend based on storage type.
	 * 
	 * @param storageType
	 *            - Enum
	 * @param properties
	 *            - store properties
	 * @return the store backend for the storage type
	 * @throws ServiceException
	 *             if the storage type is not supported
	 */
	public static StoreBackend getStoreBackendHandler(StorageType storageType, Properties properties)
			throws ServiceException {
		// A null storage type, or any type other than S3 or OPENIO, ends in UNSUPPORTED_CONFIG.
		if (storageType != null) {
			// For S3, storeProvider is compared ignoring case, so "aws_s3" also selects
			// AwsS3StoreBackend. A missing or different value gives the generic S3StoreBackend.
			if (storageType.equals(StorageType.S3)) {
				// check if we have to load S3 or AWS_S3 backend
				if (STORAGE_PROVIDER_AWS_S3.equalsIgnoreCase(properties.getProperty("storeProvider")))
					return new AwsS3StoreBackend(properties);
				return new S3StoreBackend(properties);
			} else if (storageType.equals(StorageType.OPENIO)) {
				return new OpenIOStoreBackend(properties);
			}
		}
		throw ServiceException.UNSUPPORTED_CONFIG("StorageType:" + storageType + " not supported");
	}
}
