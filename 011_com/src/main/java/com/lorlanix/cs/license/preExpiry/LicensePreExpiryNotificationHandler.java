/*
 * Runs one pre-expiry reminder check for the installed license and mails administrators when a
 * reminder is due. handlePreExpiryNotification passes only when alerts are enabled, the license is
 * not a trial and expiry is 0 to 90 days away. It then gets a category from
 * PreExpiryLicenseDetails, syncs the stored record through LicensePreExpiryLdapHelper, and sends
 * either today's reminder or a missed one. The helpers, the day count and the mail-sent flag are
 * static and shared by every instance: the constructor replaces the helpers, and the notifier
 * reads daysUntilExpiry and writes isMailSent.
 */
package com.lorlanix.cs.license.preExpiry;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.lorlanix.common.service.ServiceException;
import com.lorlanix.common.util.LorlanixLog;
import com.lorlanix.cs.account.Provisioning;
import com.lorlanix.cs.license.LicenseAdaptor;
import com.lorlanix.cs.license.LorlanixLicense;
import com.lorlanix.cs.license.common.LicenseExpiryReminderInterval;
import com.lorlanix.cs.license.common.LicenseInfo;
import com.lorlanix.cs.license.common.SingletonObjectMapper;
import com.lorlanix.cs.license.utils.DateUtils;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.HashMap;
import java.util.Map;

public class LicensePreExpiryNotificationHandler {

	private static LicenseAdaptor licenseAdaptor;
	/**
	 * Set by handlePreExpiryNotification before any send, because the notifier builds its subject
	 * from it through getDaysUntilExpiry.
	 */
	private static long daysUntilExpiry;
	private static final long THRESHOLD_DAYS_FOR_REMINDER_CHECK = 90;
	/**
	 * The notifier resets this to false at the start of each send and sets it to true only after
	 * the email goes out.
	 */
	private static boolean isMailSent = false;

	private static LicensePreExpiryLdapHelper preExpiryLdapHelper;
	private static LicensePreExpiryNotificationHelper preExpiryNotificationHelper;

	public LicensePreExpiryNotificationHandler() throws ServiceException {
		init();
	}

	private void init() throws ServiceException {

		licenseAdaptor = LicenseAdaptor.getInstance();
		Provisioning prov = Provisioning.getInstance();
		LicensePreExpiryNotifier notifier = new LicensePreExpiryNotifier();
		ObjectMapper objectMapper = SingletonObjectMapper.getInstance();

		preExpiryLdapHelper = new LicensePreExpiryLdapHelper(prov, objectMapper);
		preExpiryNotificationHelper = new LicensePreExpiryNotificationHelper(notifier);
	}

	public void handlePreExpiryNotification() {
		try {
			if (!preExpiryLdapHelper.isLicensePreExpiryMailAlertEnabled()) {
				LorlanixLog.system.warn(
						"License pre-expiry check is disabled. Pre-expiry notifications will not be sent.");
				return;
			}

			LorlanixLog.system.info("[License pre-expiry check] Started.");

			LorlanixLicense license = licenseAdaptor.getLicense();
			LicenseInfo licenseInfo = license.getLicenseDetails();

			if (licenseInfo == null || licenseInfo.getLicenseActivationDetails() == null
					|| licenseInfo.getLicenseActivationDetails().isEmpty()) {
				LorlanixLog.system.warn("License details are unavailable.");
				return;
			}

			Map<String, String> activationDetails = licenseInfo.getLicenseActivationDetails();

			String licenseId = licenseInfo.getLicenseId();

			PreExpiryLicenseDetails preExpiryLicenseDetails =
					new PreExpiryLicenseDetails(activationDetails, license, preExpiryLdapHelper);

			if (preExpiryLicenseDetails.isTrialLicense()) {
				return;
			}

			String validUntil = preExpiryLicenseDetails.getValidUntil();
			daysUntilExpiry = preExpiryLicenseDetails.getDaysUntilExpiry();

			if (daysUntilExpiry < 0) {
				return;
			}

			// Outside the 90-day window the stored record is cleared, so a later check starts with
			// no sent history.
			if (daysUntilExpiry > THRESHOLD_DAYS_FOR_REMINDER_CHECK) {
				preExpiryLdapHelper.unsetLicensePreExpiryReminderSentDetails();
				LorlanixLog.system
						.trace("Skipping notification. Days until expiry is higher than 90 : " + daysUntilExpiry);
				return;
			}

			long category = preExpiryLicenseDetails.getCategory(daysUntilExpiry, licenseId);

			if (category == -1) {
				return;
			}

			LicensePreExpiryReminderSendDetails licensePreExpiryReminderSendDetails =
					preExpiryLdapHelper.getLicensePreExpiryReminderSendDetails();

			// An existing record is pruned or reset first and then read again, so the checks below
			// see what was written. A new record stays only in memory and is saved only once a
			// mail actually goes out.
			if (licensePreExpiryReminderSendDetails != null) {
				preExpiryLdapHelper.resetReminderSendTime(licenseId, category, daysUntilExpiry);
				licensePreExpiryReminderSendDetails = preExpiryLdapHelper.getLicensePreExpiryReminderSendDetails();
			} else {
				licensePreExpiryReminderSendDetails =
						new LicensePreExpiryReminderSendDetails(licenseId, category, new HashMap<>());
			}

			// On an exact reminder day the mail is sent unless a send for that day is already
			// recorded today. On any other day the missed-reminder path runs.
			if (LicenseExpiryReminderInterval.getAllDays().contains(daysUntilExpiry)) {
				if (!wasReminderAlreadySent(licensePreExpiryReminderSendDetails, daysUntilExpiry)) {
					sendReminderAndUpdateLDAP(licensePreExpiryReminderSendDetails,
							license.getCurrentInstalledLicenseCode(), validUntil, daysUntilExpiry);
				}
			} else {
				handleMissedReminders(licensePreExpiryReminderSendDetails, validUntil,
						license.getCurrentInstalledLicenseCode());
			}

		} catch (ServiceException e) {
			LorlanixLog.system.error("Error during pre-expiry notification handling.", e);
		}
		LorlanixLog.system.info("[License pre-expiry check] Completed.");
	}

	/**
	 * Walks the reminder days in the set's iteration order, skips days above the category, and
	 * stops at the first day with no recorded send. That day is sent only if its target date,
	 * expiry minus the day, is today or earlier. For example, with expiry 40 days away, an unsent
	 * day 45 has a target date five days back, so it goes out.
	 */
	private void handleMissedReminders(LicensePreExpiryReminderSendDetails licensePreExpiryReminderSendDetails,
			String expiryDateStr, String licenseCode) throws ServiceException {
		LocalDate expiryDate = DateUtils.parseDate(expiryDateStr, "yyyy-MM-dd");
		LocalDate today = LocalDate.now();
		long category = licensePreExpiryReminderSendDetails.getCategory();

		Map<Long, String> reminderSendDetails = licensePreExpiryReminderSendDetails.getPreExpiryMailSentDetails();

		// Only the first reminder day within the category that has not been sent yet is considered
		for (Long reminderDay : LicenseExpiryReminderInterval.getAllDays()) {
			if (reminderDay > category) {
				continue;
			}

			LocalDate targetDate = expiryDate.minusDays(reminderDay);

			if (reminderSendDetails == null || reminderSendDetails.isEmpty()
					|| !reminderSendDetails.containsKey(reminderDay)) {
				if (!targetDate.isAfter(today)) {
					sendReminderAndUpdateLDAP(licensePreExpiryReminderSendDetails, licenseCode, expiryDateStr,
							reminderDay);
				}

				break;
			}
		}
	}

	/**
	 * The notification helper swallows send errors, so isMailSent is the only sign of success. The
	 * timestamp is stored under reminderDay, while the mail text uses the static daysUntilExpiry.
	 */
	private void sendReminderAndUpdateLDAP(LicensePreExpiryReminderSendDetails licensePreExpiryReminderSendDetails,
			String licenseCode, String expiryDate, long reminderDay) throws ServiceException {

		preExpiryNotificationHelper.sendReminder(licenseCode, expiryDate, daysUntilExpiry);

		if (isMailSent) {
			licensePreExpiryReminderSendDetails.getPreExpiryMailSentDetails().put(reminderDay,
					DateUtils.getCurrentTimeStamp());
			preExpiryLdapHelper.updateLicensePreExpiryReminderSendDetails(licensePreExpiryReminderSendDetails);
		}
	}

	/**
	 * Returns true only when the recorded timestamp for that day falls on today's date.
	 */
	private boolean wasReminderAlreadySent(LicensePreExpiryReminderSendDetails licensePreExpiryReminderSendDetails,
			Long days) throws ServiceException {
		Map<Long, String> sentDetails = licensePreExpiryReminderSendDetails.getPreExpiryMailSentDetails();

		if (!sentDetails.containsKey(days)) {
			return false;
		}

		LocalDateTime sentTime = DateUtils.parseToLocalDateTime(sentDetails.get(days), "yyyyMMddHHmmss");

		return sentTime.toLocalDate().equals(LocalDate.now());
	}

	public static long getDaysUntilExpiry() {
		return daysUntilExpiry;
	}

	public static void setIsMailSent(boolean isMailSent) {
		LicensePreExpiryNotificationHandler.isMailSent = isMailSent;
	}
}
