/*
 * Emails a time-based two-factor code to an account's verified recovery address. doOperation
 * checks eligibility, then doOperationForEmailMethod enforces a resend wait against any stored
 * code. It generates a new code, stores it encrypted with its creation time and only then calls
 * sendEmail. sendEmail chooses the sender, formats the expiry and fills domain or localized
 * templates. Eligibility and wait violations are thrown, while send results come back as Status
 * names.
 */
package com.lorlanix.cs.twofactor.service;

import com.lorlanix.common.calendar.ICalTimeZone;
import com.lorlanix.common.localconfig.LC;
import com.lorlanix.common.service.ServiceException;
import com.lorlanix.common.util.DateUtil;
import com.lorlanix.common.util.L10nUtil;
import com.lorlanix.common.util.StringUtil;
import com.lorlanix.common.util.LorlanixLog;
import com.lorlanix.cs.account.Account;
import com.lorlanix.cs.account.Domain;
import com.lorlanix.cs.account.Provisioning;
import com.lorlanix.cs.mailbox.OperationContext;
import com.lorlanix.cs.mailbox.calendar.Util;
import com.lorlanix.cs.twofactor.service.exception.SendTwoFactorAuthCodeException;

import java.text.DateFormat;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

import org.powermock.core.classloader.annotations.PowerMockIgnore;

@PowerMockIgnore({"javax.management.*"})
public class SendEmailMethod implements TwoFactorAuthMethod {

    @Override
    public String doOperation(OperationContext octxt, Account account) throws ServiceException {
        // Failing the eligibility rules is an error, not a NOT_SENT status.
        if (!TwoFactorAuthCodeUtil.isAccountEligibleToSendEmailCode(account)) {
            LorlanixLog.extensions.error("Account is not eligible to send code on email");
            throw SendTwoFactorAuthCodeException.NOT_ELIGIBLE("Account is not eligible to send code on email");
        }
        return doOperationForEmailMethod(octxt, account);
    }

    public String doOperationForEmailMethod(OperationContext octxt, Account account) throws ServiceException {
        // Holds the encrypted code::millis value built by encryptCode; when it is empty no earlier
        // code exists and the wait check is skipped.
        String encrypted = account.getTwoFactorCodeForEmail();
        if (!StringUtil.isNullOrEmpty(encrypted)) {
            String decoded = TwoFactorAuthCodeUtil.decryptCode(account.getId(), encrypted);
            // The second field is the time the previous code was created, in milliseconds.
            long expiration = Long.parseLong(decoded.split("::")[1]);
            int duration = LC.lorlanix_two_factor_auth_resend_email_wait_seconds.intValue();
            // Example: a 60 second wait and a code made 20 seconds ago give 20000 against 60000
            // ms, so the request is refused with 40.0 seconds left.
            long diffInMillis = System.currentTimeMillis() - expiration;
            long durationInMillis = duration * 1000L;
            if (!StringUtil.isNullOrEmpty(decoded) && diffInMillis <= durationInMillis) {
                double waitTime = (durationInMillis - diffInMillis) / 1000d;
                LorlanixLog.extensions.error("Code can't be generated for so frequent. Please wait for %s seconds",
                                           waitTime);
                throw SendTwoFactorAuthCodeException.TOO_EARLY_REQUEST("Code can't be generated for so frequent.");
            }
        }
        // Storing before sending means the new code replaces the old one even if the email fails.
        String code = TwoFactorAuthCodeUtil.generateCode(account);
        // This creation time feeds the next wait check and is also the base of the expiry shown in
        // the email.
        long codeExpiration = System.currentTimeMillis();
        encrypted = TwoFactorAuthCodeUtil.encryptCode(account.getId(), code, codeExpiration);
        TwoFactorAuthCodeUtil.storeCodeForEmailMethod(account, encrypted);
        try {
            sendEmail(octxt, account, code, codeExpiration);
        } catch (ServiceException e) {
            if ("mail.TRY_AGAIN".equals(e.getCode())) {
                LorlanixLog.extensions.error("Error in sending email, please try again", e);
            }
            return Status.NOT_SENT.name();
        }
        return Status.SENT.name();
    }

    public void sendEmail(OperationContext octxt, Account account, String code, long codeExpiration)
            throws ServiceException {
        String recipient = account.getPrefPasswordRecoveryAddress();
        Domain domain = Provisioning.getInstance().getDomain(account);
        String from = domain.getTwoFactorCodeEmailFrom();
        // A domain-configured sender is used only when it resolves to an existing account;
        // otherwise the account mails itself.
        Account fromAccount = account;
        if (!StringUtil.isNullOrEmpty(from)) {
            fromAccount = Provisioning.getInstance().getAccountByName(from);
            if (fromAccount == null) {
                fromAccount = account;
                LorlanixLog.extensions.warn("fromAccount object was null so auth account is set as fromAccount");
            }
        }
        DateFormat format = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss z");
        ICalTimeZone timeZone = Util.getAccountTimeZone(account);
        format.setTimeZone(timeZone);
        // The shown expiry is the creation time plus the interval DateUtil derives from the
        // account's email code lifetime, rendered in the account's time zone.
        String gmtDate = format.format(codeExpiration + Long.valueOf(DateUtil
                .getTimeInterval(account.getTwoFactorCodeLifetimeForEmailAsString())));
        String subject = domain.getTwoFactorCodeEmailSubject();
        String bodyText = domain.getTwoFactorCodeEmailBodyText();
        String bodyHtml = domain.getTwoFactorCodeEmailBodyHtml();
        // Domain templates are MessageFormat patterns with {0} as the code and {1} as the expiry;
        // empty ones fall back to localized messages given the same values.
        Object[] argsArray = new Object[] {
            code, gmtDate
        };
        Locale locale = account.getLocale();
        if (StringUtil.isNullOrEmpty(subject)) {
            subject = L10nUtil.getMessage(L10nUtil.MsgKey.twoFactorAuthCodeEmailSubject, locale);
        }
        if (StringUtil.isNullOrEmpty(bodyText)) {
            bodyText = L10nUtil.getMessage(L10nUtil.MsgKey.twoFactorAuthCodeEmailBodyText, locale, code, gmtDate);
        } else {
            bodyText = MessageFormat.format(bodyText, argsArray);
        }
        if (StringUtil.isNullOrEmpty(bodyHtml)) {
            bodyHtml = L10nUtil.getMessage(L10nUtil.MsgKey.twoFactorAuthCodeEmailBodyHtml, locale, code, gmtDate);
        } else {
            bodyHtml = MessageFormat.format(bodyHtml, argsArray);
        }
        TwoFactorAuthCodeUtil.sendMessage(fromAccount, recipient, subject, bodyText, bodyHtml,
                octxt.isUsingAdminPrivileges());
    }

}
