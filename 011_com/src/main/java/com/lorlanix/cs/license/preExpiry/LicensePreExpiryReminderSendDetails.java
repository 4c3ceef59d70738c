/*
 * Holds the stored reminder record: the license ID, the category it was computed for, and a map
 * from reminder day to send timestamp. The no-argument constructor and the setters let Jackson
 * build it from the stored JSON.
 */
package com.lorlanix.cs.license.preExpiry;

import java.util.Map;

public class LicensePreExpiryReminderSendDetails {

	private String licenseId;
	private long category;
	/**
	 * Timestamps are parsed with the pattern yyyyMMddHHmmss. The handler changes this map in place
	 * when it records a send.
	 */
	private Map<Long, String> preExpiryMailSentDetails;

	public LicensePreExpiryReminderSendDetails() {
	}

	public LicensePreExpiryReminderSendDetails(String licenseId, long category,
			Map<Long, String> preExpiryMailSentDetails) {
		this.licenseId = licenseId;
		this.category = category;
		this.preExpiryMailSentDetails = preExpiryMailSentDetails;
	}

	public String getLicenseId() {
		return licenseId;
	}

	public void setLicenseId(String licenseId) {
		this.licenseId = licenseId;
	}

	public long getCategory() {
		return category;
	}

	public void setCategory(long category) {
		this.category = category;
	}

	public Map<Long, String> getPreExpiryMailSentDetails() {
		return preExpiryMailSentDetails;
	}

	public void setPreExpiryMailSentDetails(Map<Long, String> preExpiryMailSentDetails) {
		this.preExpiryMailSentDetails = preExpiryMailSentDetails;
	}

	@Override
	public String toString() {
		return "LicensePreExpiryReminderSendDetails{" + "licenseId='" + licenseId + '\'' + ", category=" + category
				+ ", preExpiryMailSentDetails=" + preExpiryMailSentDetails + '}';
	}
}
