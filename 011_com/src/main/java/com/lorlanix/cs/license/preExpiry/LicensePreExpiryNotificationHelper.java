/*
 * Builds plain-text and HTML versions of the same pre-expiry message and passes both to
 * LicensePreExpiryNotifier, with no attachments.
 */
package com.lorlanix.cs.license.preExpiry;

import com.lorlanix.common.service.ServiceException;
import com.lorlanix.common.util.LorlanixLog;

import javax.mail.MessagingException;

public class LicensePreExpiryNotificationHelper {

	private final LicensePreExpiryNotifier notifier;

	public LicensePreExpiryNotificationHelper(LicensePreExpiryNotifier notifier) {
		this.notifier = notifier;
	}

	/**
	 * Messaging and service errors are logged and not rethrown, so callers can tell whether the
	 * mail went out only from the flag the notifier sets.
	 */
	public void sendReminder(String licenseCode, String expiryDate, long daysUntilExpiry) {
		try {
			String textBody = buildNotificationMessage(licenseCode, expiryDate, daysUntilExpiry, false);
			String htmlBody = buildNotificationMessage(licenseCode, expiryDate, daysUntilExpiry, true);

			notifier.notifyAdmin(textBody, htmlBody, null);
		} catch (MessagingException | ServiceException e) {
			LorlanixLog.system.error("Error sending pre-expiry notification email.", e);
		}
	}

	/**
	 * The html switch only turns line breaks into <br> and wraps the text in a div. The wording
	 * stays the same, so a code ABC with 30 days left gives the same sentence in both bodies.
	 */
	private String buildNotificationMessage(String licenseCode, String expiryDate, long daysUntilExpiry, boolean html) {
		String NEWLINE = html ? "<br>" : "\n";

		StringBuilder message = new StringBuilder();

		if (html) {
			message.append("<div>");
		}

		message.append("Dear Administrator,").append(NEWLINE).append(NEWLINE);
		message.append(
				String.format("Your Lorlanix license (ID: %s) expires in %d days on %s.", licenseCode, daysUntilExpiry,
						expiryDate)).append(NEWLINE);
		message.append("Please ensure timely renewal to avoid service disruptions.").append(NEWLINE);
		message.append("For renewal assistance contact the sales team.").append(NEWLINE).append(NEWLINE);
		message.append("Regards,").append(NEWLINE);
		message.append("Lorlanix Licensing System");

		if (html) {
			message.append("</div>");
		}

		return message.toString();
	}
}
