/*
 * Keeps the pre-expiry reminder record as a JSON string in the provisioning config, writing and
 * parsing it with the given ObjectMapper. resetReminderSendTime reads the record and replaces it
 * with an empty one when the license ID or category has changed. Otherwise it prunes stale
 * sent-day entries and writes the record back. JSON write and parse failures are logged rather
 * than thrown, so to callers a record that cannot be read looks the same as no record at all.
 */
package com.lorlanix.cs.license.preExpiry;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.lorlanix.common.service.ServiceException;
import com.lorlanix.common.util.StringUtil;
import com.lorlanix.common.util.LorlanixLog;
import com.lorlanix.cs.account.Provisioning;
import com.lorlanix.cs.license.utils.DateUtils;

import java.time.LocalDate;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class LicensePreExpiryLdapHelper {

	private final Provisioning prov;
	private final ObjectMapper objectMapper;

	public LicensePreExpiryLdapHelper(Provisioning prov, ObjectMapper objectMapper) {
		this.prov = prov;
		this.objectMapper = objectMapper;
	}

	/**
	 * Each path ends by writing the record, so afterwards the stored record carries newLicenseId
	 * and newCategory, though its sent map may be empty.
	 */
	public void resetReminderSendTime(String newLicenseId, long newCategory, long daysUntilExpiry)
			throws ServiceException {

		LicensePreExpiryReminderSendDetails preExpiryReminderSendDetails = getLicensePreExpiryReminderSendDetails();

		if (preExpiryReminderSendDetails == null) {

			preExpiryReminderSendDetails =
					new LicensePreExpiryReminderSendDetails(newLicenseId, newCategory, new HashMap<>());

			updateLicensePreExpiryReminderSendDetails(preExpiryReminderSendDetails);
			return;
		}

		String existingLicenseId = preExpiryReminderSendDetails.getLicenseId();
		boolean isNewLicense = !newLicenseId.equals(existingLicenseId);
		long currentCategory = preExpiryReminderSendDetails.getCategory();

		// A different license or a category change discards all sent-day history, so reminders for
		// the new category start from nothing.
		if (isNewLicense || currentCategory != newCategory) {

			preExpiryReminderSendDetails =
					new LicensePreExpiryReminderSendDetails(newLicenseId, newCategory, new HashMap<>());
			updateLicensePreExpiryReminderSendDetails(preExpiryReminderSendDetails);
			return;
		}

		removeOutdatedReminders(preExpiryReminderSendDetails.getPreExpiryMailSentDetails(), daysUntilExpiry);
		updateLicensePreExpiryReminderSendDetails(preExpiryReminderSendDetails);
	}


	/**
	 * Removes entries whose reminder day is below daysUntilExpiry, and also the entry for the
	 * current day count when its timestamp is from an earlier date. For example, with
	 * daysUntilExpiry 30 and entries for days 60, 30 (sent yesterday) and 15, days 30 and 15 are
	 * removed and 60 stays. Keys are collected first and removed afterwards so the map is not
	 * changed while it is being streamed.
	 */
	private void removeOutdatedReminders(Map<Long, String> reminders, long daysUntilExpiry) {
		if (reminders == null || reminders.isEmpty()) {
			return;
		}

		List<Long> toRemove = reminders.entrySet().stream().filter(entry -> {
			Long day = entry.getKey();
			String dateStr = entry.getValue();

			if (daysUntilExpiry > day) {
				return true;
			}
			if (daysUntilExpiry == day) {
				LocalDate sentDate = DateUtils.parseDate(dateStr, "yyyyMMddHHmmss");
				return sentDate.isBefore(LocalDate.now());
			}
			return false;
		}).map(Map.Entry::getKey).collect(Collectors.toList());

		toRemove.forEach(reminders::remove);
	}


	public void updateLicensePreExpiryReminderSendDetails(LicensePreExpiryReminderSendDetails details)
			throws ServiceException {
		try {
			String updatedSentDetails = objectMapper.writeValueAsString(details);
			prov.getConfig().setLicensePreExpiryReminderSentDetails(updatedSentDetails);
		} catch (JsonProcessingException e) {
			LorlanixLog.system.error("Failed to store pre-expiry reminder details.", e);
		}
	}


	/**
	 * Returns null both when nothing is stored and when the stored text cannot be parsed.
	 */
	public LicensePreExpiryReminderSendDetails getLicensePreExpiryReminderSendDetails() throws ServiceException {
		String sentDetails = prov.getConfig().getLicensePreExpiryReminderSentDetails();

		if (StringUtil.isNullOrEmpty(sentDetails)) {
			return null;
		}

		try {
			return objectMapper.readValue(sentDetails, LicensePreExpiryReminderSendDetails.class);
		} catch (JsonProcessingException e) {
			LorlanixLog.system.error("Failed to parse pre-expiry reminder details from LDAP.", e);
		}

		return null;
	}


	public void unsetLicensePreExpiryReminderSentDetails() throws ServiceException {
		prov.getConfig().unsetLicensePreExpiryReminderSentDetails();
	}


	public boolean isLicensePreExpiryMailAlertEnabled() throws ServiceException {
		return prov.getConfig().isLicensePreExpiryMailAlertEnabled();
	}
}
