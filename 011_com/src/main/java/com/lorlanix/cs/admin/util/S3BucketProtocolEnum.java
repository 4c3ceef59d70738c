/*
 * Names the protocols a bucket configuration may use and turns request strings into constants.
 */
package com.lorlanix.cs.admin.util;

import com.lorlanix.common.service.ServiceException;

import java.util.Arrays;

public enum S3BucketProtocolEnum {
	HTTPS("HTTPS"),
	HTTP("HTTP");

	private String value;
	S3BucketProtocolEnum(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}

	/**
	 * Null maps to null, and valueOf matches exactly and case-sensitively, so "https" throws
	 * INVALID_REQUEST listing [HTTPS, HTTP].
	 */
	public static S3BucketProtocolEnum fromString(String value) throws ServiceException {
		try {
			if (value == null) {
				return null;
			}
			return S3BucketProtocolEnum.valueOf(value);
		} catch (IllegalArgumentException iae) {
			throw ServiceException.INVALID_REQUEST("Invalid value: "+ value +
					", valid values: " + Arrays.asList(S3BucketProtocolEnum.values()), null);
		}
	}

}
