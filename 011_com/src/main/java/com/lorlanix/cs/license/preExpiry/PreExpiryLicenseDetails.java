/*
 * Wraps the license activation map to read its dates and types, and picks the reminder category
 * for the current day count. The choice compares the remaining days with the license's full span
 * and checks the stored reminder record through LicensePreExpiryLdapHelper.
 */
package com.lorlanix.cs.license.preExpiry;

import com.lorlanix.common.service.ServiceException;
import com.lorlanix.common.util.StringUtil;
import com.lorlanix.cs.license.LorlanixLicense;
import com.lorlanix.cs.license.common.LicenseExpiryReminderInterval;
import com.lorlanix.cs.license.utils.DateUtils;

import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.Map;
import java.util.Set;

public class PreExpiryLicenseDetails {

	private final Map<String, String> activationDetails;
	private final LorlanixLicense license;
	private final LicensePreExpiryLdapHelper ldapHelper;

	public PreExpiryLicenseDetails(Map<String, String> activationDetails, LorlanixLicense license,
			LicensePreExpiryLdapHelper ldapHelper) {
		this.activationDetails = activationDetails;
		this.license = license;
		this.ldapHelper = ldapHelper;
	}

	public long getDaysUntilExpiry() {
		return this.license.calculateDaysUntilLicenseExpiry(getLicenseType(), getValidUntil(), getInstallType());
	}

	public String extractValidFrom() {
		String validFrom = getValidFrom();
		if (!StringUtil.isNullOrEmpty(validFrom)) {
			return validFrom;
		}

		String issuedOn = getIssuedOn();
		if (!StringUtil.isNullOrEmpty(issuedOn)) {
			return issuedOn;
		}

		return null;
	}

	/**
	 * Returns the number of days from ValidFrom, or from IssuedOn when ValidFrom is empty, to
	 * ValidUntil. Both dates are parsed as yyyy-MM-dd.
	 */
	public long getExactDaysUntilLicenseExpiry() {
		String validFromStr = extractValidFrom();

		// Without a start date, fall back to the days left until expiry
		if (StringUtil.isNullOrEmpty(validFromStr)){
			return getDaysUntilExpiry();
		}

		LocalDate validFrom = DateUtils.parseDate(extractValidFrom(), "yyyy-MM-dd");
		LocalDate validUntil = DateUtils.parseDate(getValidUntil(), "yyyy-MM-dd");

		return ChronoUnit.DAYS.between(validFrom, validUntil);
	}

	/**
	 * Partway through the license term, the stored category is kept only if the license ID
	 * matches, the day count is within that category, and at most one interval between them is
	 * still unsent. Otherwise the category is computed again from the day count. When the
	 * remaining days are not below the full span, the span decides: a license with a 30-day span
	 * and 30 days left is categorised by 30.
	 */
	public long getCategory(long daysUntilExpiry, String newLicenseId) throws ServiceException {
		long exactDaysUntilExpiry = getExactDaysUntilLicenseExpiry();
		Set<Long> reminderIntervals = LicenseExpiryReminderInterval.getAllDays();

		if (daysUntilExpiry < exactDaysUntilExpiry) {
			LicensePreExpiryReminderSendDetails preExpiryReminderSendDetails =
					this.ldapHelper.getLicensePreExpiryReminderSendDetails();
			if (preExpiryReminderSendDetails == null) {
				return getCategory(reminderIntervals, daysUntilExpiry);
			}
			String licenseId = preExpiryReminderSendDetails.getLicenseId();
			long currentCategory = preExpiryReminderSendDetails.getCategory();

			if (daysUntilExpiry <= currentCategory && newLicenseId.equals(licenseId)) {
				Map<Long, String> preExpiryReminderSentDetails =
						preExpiryReminderSendDetails.getPreExpiryMailSentDetails();

				if (preExpiryReminderSentDetails == null || preExpiryReminderSentDetails.isEmpty()) {
					return getCategory(reminderIntervals, daysUntilExpiry);
				}

				// Count reminder intervals in the current category that are still unsent
				int count = 0;
				for (Long interval : reminderIntervals) {
					if (currentCategory >= interval && interval >= daysUntilExpiry
							&& !preExpiryReminderSentDetails.containsKey(interval)) {
						count++;
					}
				}

				// Two or more unsent intervals mean the record no longer fits the current day
				// count, so a fresh category is taken.
				if (count > 1) {
					return getCategory(reminderIntervals, daysUntilExpiry);
				}

				return currentCategory;
			}
			return getCategory(reminderIntervals, daysUntilExpiry);
		}

		return getCategory(reminderIntervals, exactDaysUntilExpiry);
	}

	/**
	 * Anything above 90 maps to 90. Otherwise the smallest interval at or above the value wins, or
	 * -1 if there is none. With intervals 15 and 30, a value of 20 gives 30 and a value of 10
	 * gives 15.
	 */
	private long getCategory(Set<Long> reminderIntervals, long exactDaysUntilExpiry) {
		if (exactDaysUntilExpiry > 90) {
			return 90;
		}
		return reminderIntervals.stream().filter(interval -> interval >= exactDaysUntilExpiry).min(Long::compare)
				.orElse(-1L);
	}

	public String getValidFrom() {
		return activationDetails.get("ValidFrom");
	}

	public String getValidUntil() {
		return activationDetails.get("ValidUntil");
	}

	public String getIssuedOn() {
		return activationDetails.get("IssuedOn");
	}

	public String getLicenseType() {
		return activationDetails.get("LicenseType");
	}

	public String getInstallType() {
		return activationDetails.get("InstallType");
	}

	public boolean isTrialLicense() {
		return getInstallType().equalsIgnoreCase("trial");
	}
}
