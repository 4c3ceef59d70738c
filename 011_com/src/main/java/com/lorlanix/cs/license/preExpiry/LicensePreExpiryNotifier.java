/*
 * Sends the pre-expiry mail to administrators through AdminNotificationHandler, puts the day count
 * in the subject and sets HIGH_PRIORITY_FLAG on the message. It reports the outcome to
 * LicensePreExpiryNotificationHandler by clearing its mail-sent flag before sending and setting it
 * after sendEmail returns.
 */
package com.lorlanix.cs.license.preExpiry;

import com.lorlanix.common.service.ServiceException;
import com.lorlanix.common.util.StringUtil;
import com.lorlanix.common.util.LorlanixLog;
import com.lorlanix.cs.account.Account;
import com.lorlanix.cs.account.Provisioning;
import com.lorlanix.cs.license.common.AdminNotificationHandler;
import com.lorlanix.cs.license.common.Attachments;
import com.lorlanix.soap.mail.type.MsgToSend;

import java.util.LinkedHashSet;
import java.util.Set;

import javax.mail.MessagingException;

public class LicensePreExpiryNotifier extends AdminNotificationHandler {
	private static final String HIGH_PRIORITY_FLAG = "d!";

	/**
	 * The day count in the subject is read from the handler's static field, so it matches whatever
	 * handlePreExpiryNotification last computed.
	 */
	public void notifyAdmin(String textBody, String htmlBody, Attachments attachments)
			throws ServiceException, MessagingException {
		LicensePreExpiryNotificationHandler.setIsMailSent(false);
		String subject = String.format("Lorlanix License Expiry Notification \u2013 %d Days Remaining",
				LicensePreExpiryNotificationHandler.getDaysUntilExpiry());
		notifyAdmin(subject, textBody, htmlBody, attachments);
		LorlanixLog.store.debug("Updating admin about license pre expiry");
	}

	@Override
	public void notifyAdmin(String subject, String textBody, String htmlBody, Attachments attachments)
			throws ServiceException {
		String receiver = getReceiver();
		Account senderAccount = getSenderAccount();
		// If there is no receiver or no sender, the method returns early without setting the flag,
		// so the caller records no send.
		if (StringUtil.isNullOrEmpty(receiver)) {
			LorlanixLog.store.error(
					"LorlanixLicenseNotificationEmail is not set, please set it to receive the notification emails");
			return;
		}
		if (null == senderAccount) {
			LorlanixLog.system.error("Sender Account is not available, skipping sending the notification");
			return;
		}
		sendEmail(subject, textBody, htmlBody, receiver, senderAccount, attachments);
		LicensePreExpiryNotificationHandler.setIsMailSent(true);
	}

	@Override
	protected MsgToSend getMsgToSend() {
		MsgToSend msg = new MsgToSend();
		msg.setFlags(HIGH_PRIORITY_FLAG);
		return msg;
	}

	/**
	 * Merges the default notification address with the pre-expiry list, dropping empty and
	 * duplicate entries and keeping first-seen order. For example, default A and list A, B and an
	 * empty entry give "A,B". With no addresses the result is an empty string, which notifyAdmin
	 * treats as having no receiver.
	 */
	@Override
	protected String getReceiver() throws ServiceException {
		Provisioning prov = Provisioning.getInstance();

		String defaultMail = prov.getConfig().getLicenseNotificationEmail();
		String[] preExpiryMails = prov.getConfig().getLicenseNotificationEmailForLicensePreExpiry();

		Set<String> emailSet = new LinkedHashSet<>();

		if (!StringUtil.isNullOrEmpty(defaultMail)) {
			emailSet.add(defaultMail);
		}

		for (String email : preExpiryMails) {
			if (!StringUtil.isNullOrEmpty(email)) {
				emailSet.add(email);
			}
		}

		return String.join(",", emailSet);
	}

}
