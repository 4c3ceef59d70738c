/*
 * Helpers behind the emailed two-factor code: generating a TOTP code from the account's secret,
 * storing and clearing it on the account, encrypting it with its timestamp, checking eligibility
 * and actions, and sending the message over SOAP. Codes are joined with their timestamp as
 * code::millis and encrypted per account ID, which is the format SendEmailMethod splits when
 * enforcing the resend wait. sendMessage authenticates as the sender account and deregisters the
 * token it created once the call ends, even on failure.
 */
package com.lorlanix.cs.twofactor.service;

import com.lorlanix.common.auth.twofactor.AuthenticatorConfig;
import com.lorlanix.common.auth.twofactor.TOTPAuthenticator;
import com.lorlanix.common.auth.twofactor.TwoFactorOptions;
import com.lorlanix.common.service.ServiceException;
import com.lorlanix.common.soap.SoapHttpTransport;
import com.lorlanix.common.util.StringUtil;
import com.lorlanix.cs.account.Account;
import com.lorlanix.cs.account.AuthToken;
import com.lorlanix.cs.account.DataSource;
import com.lorlanix.cs.httpclient.URLUtil;
import com.lorlanix.cs.service.AuthProvider;
import com.lorlanix.cs.service.mail.ToXML;
import com.lorlanix.cs.twofactor.LorlanixTwoFactorAuth;
import com.lorlanix.cs.twofactor.service.exception.SendTwoFactorAuthCodeException;
import com.lorlanix.cs.util.AccountUtil;
import com.lorlanix.soap.JaxbUtil;
import com.lorlanix.soap.mail.message.SendMsgRequest;
import com.lorlanix.soap.mail.type.EmailAddrInfo;
import com.lorlanix.soap.mail.type.MimePartInfo;
import com.lorlanix.soap.mail.type.MsgToSend;
import com.lorlanix.util.TwoFactorAuthUtil;

import java.io.IOException;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

public class TwoFactorAuthCodeUtil {
    public static final String CONTENT_TYPE_TEXT="text/plain";
    public static final String CONTENT_TYPE_HTML="text/html";
    public static final String CONTENT_TYPE_MULTIPART="multipart/alternative";

    /**
     * Uses the email-method authenticator configuration with the current time in seconds, so the
     * code is time-based; the encoding comes from the account's credential configuration.
     */
    public static String generateCode(Account account) throws ServiceException {
        LorlanixTwoFactorAuth twoFactorAuth = new LorlanixTwoFactorAuth(account);
        AuthenticatorConfig config = twoFactorAuth.getAuthenticatorConfigForEmailMethod();
        TOTPAuthenticator authenticator = new TOTPAuthenticator(config);
        TwoFactorOptions.Encoding encoding = twoFactorAuth.getCredentialConfig().getEncoding();
        Long timestamp = System.currentTimeMillis()/1000;
        String code = authenticator.generateCode(twoFactorAuth.getSecret(), timestamp, encoding);
        return code;
    }

    public static void storeCodeForEmailMethod(Account account, String encoded) throws ServiceException {
        account.setTwoFactorCodeForEmail(encoded);
    }

    public static void resetCodeForEmailMethod(Account account) throws ServiceException {
        account.unsetTwoFactorCodeForEmail();
    }

    /**
     * Example: code 123456 with time 5000 becomes 123456::5000, which is then encrypted keyed by
     * the account ID.
     */
    public static String encryptCode(String acctID, String code, long expiry) throws ServiceException {
        StringBuilder sb = new StringBuilder(code);
        sb.append("::");
        sb.append(expiry);
        return DataSource.encryptData(acctID, sb.toString());
    }

    public static String decryptCode(String acctID, String encoded) throws ServiceException {
        return DataSource.decryptData(acctID, encoded);
    }

    /**
     * All four conditions must hold: email is listed in both the allowed and the enabled method
     * lists, the recovery address status is exactly verified, and the recovery address is
     * non-empty. A null list fails the check.
     */
    public static boolean isAccountEligibleToSendEmailCode(Account acct) {
        String[] twoFactorAuthMethodAllowedArray = acct.getTwoFactorAuthMethodAllowed();
        String[] twoFactorAuthMethodEnabledArray = acct.getTwoFactorAuthMethodEnabled();
        String prefPwdRecoveryAddressStatus = acct.getPrefPasswordRecoveryAddressStatusAsString();
        String recoveryAddress =  acct.getPrefPasswordRecoveryAddress();
        if (twoFactorAuthMethodAllowedArray != null && Arrays.asList(twoFactorAuthMethodAllowedArray).contains("email") &&
            twoFactorAuthMethodEnabledArray != null && Arrays.asList(twoFactorAuthMethodEnabledArray).contains("email") &&
            !StringUtil.isNullOrEmpty(prefPwdRecoveryAddressStatus) && prefPwdRecoveryAddressStatus.equals("verified") &&
            !StringUtil.isNullOrEmpty(recoveryAddress)) {
            return true;
        }
        return false;
    }


    /**
     * Null, or anything other than email or reset (ignoring case), is rejected.
     */
    public static boolean isActionValid(String action) {
        if(null != action && ("email".equalsIgnoreCase(action) || "reset".equalsIgnoreCase(action))) {
            return true;
        }
        return false;
    }

    /**
     * True only when a code is stored and email is both allowed and enabled on the account.
     */
    public static boolean isCodeForEmailMethod(Account account) {
        if(!StringUtil.isNullOrEmpty(account.getTwoFactorCodeForEmail()) &&
                Arrays.asList(account.getTwoFactorAuthMethodAllowed()).contains("email") &&
                Arrays.asList(account.getTwoFactorAuthMethodEnabled()).contains("email")) {
            return true;
        }
        return false;
    }

    public static void sendMessage(Account fromAccount, String toAccount, String subject, String bodyText,
            String bodyHtml, boolean isAdmin) throws ServiceException {
        // Both ends are checked before any network work, failing with INVALID_DATA.
        if (fromAccount == null) {
            throw SendTwoFactorAuthCodeException.INVALID_DATA("fromAccount is null so 2FA email code can't be sent");
        }
        if (toAccount == null) {
            throw SendTwoFactorAuthCodeException.INVALID_DATA("toAccount is null so 2FA email code can't be sent");
        }
        String url;
        // Admin callers go to the admin SOAP endpoint on the sender's server, and others go to its
        // regular SOAP URL.
        if (isAdmin) {
            url = URLUtil.getAdminURL(fromAccount.getServer(), "/service/admin/soap/", true);
        } else {
            url = URLUtil.getSoapURL(fromAccount.getServer(), true);
        }
        SoapHttpTransport transport = new SoapHttpTransport(url);
        // The SOAP call runs as the sender account with an ordinary auth token, which the finally
        // block deregisters.
        AuthToken token = AuthProvider.getAuthToken(fromAccount, AuthToken.Usage.AUTH);
        transport.setAuthToken(token.toZAuthToken());
        MsgToSend msg = new MsgToSend();
        EmailAddrInfo toAddress = new EmailAddrInfo(toAccount);
        toAddress.setAddressType(ToXML.EmailType.TO.toString());
        msg.addEmailAddress(toAddress);
        EmailAddrInfo fromAddress = new EmailAddrInfo(AccountUtil.getFriendlyEmailAddress(fromAccount).getAddress());
        fromAddress.setAddressType(ToXML.EmailType.FROM.toString());
        msg.addEmailAddress(fromAddress);
        msg.setSubject(subject);
        // The body is multipart/alternative, with plain text first and HTML second, so a client
        // can show either.
        MimePartInfo mpi = new MimePartInfo();
        mpi.setContentType(CONTENT_TYPE_MULTIPART);
        List<MimePartInfo> mimeParts = new LinkedList<MimePartInfo>();
        mimeParts.add(MimePartInfo.createForContentTypeAndContent(CONTENT_TYPE_TEXT, bodyText));
        mimeParts.add(MimePartInfo.createForContentTypeAndContent(CONTENT_TYPE_HTML, bodyHtml));
        mpi.setMimeParts(mimeParts);
        msg.setMimePart(mpi);
        SendMsgRequest req = new SendMsgRequest();
        req.setMsg(msg);
        // The sent message is not saved to the sender's Sent folder.
        req.setNoSaveToSent(true);
        try {
            transport.invoke(JaxbUtil.jaxbToElement(req));
        } catch (IOException e) {
            // Transport I/O errors are wrapped as a service failure.
            throw ServiceException.FAILURE("Error while sending email via soap", e);
        }finally {
            TwoFactorAuthUtil.deRegisterToken(token);
        }
    }
}
