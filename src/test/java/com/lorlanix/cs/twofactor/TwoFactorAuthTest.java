/*
 * Drives two-factor login end to end over SOAP. startServer runs once and sets the static state
 * every test shares: the server, the domain, the registered services, the factory and the
 * password-change listener. Each test then builds its own account, sends Auth, scratch-code,
 * DisableTwoFactorAuth, ChangePassword and SendTwoFactorAuthCode requests, and checks the replies,
 * the fault codes and the account's attributes afterwards. App-method codes are computed locally
 * from SECRET, which twoFactorAccount stores on every such account. Mailed codes are read back
 * from a second account's inbox. Tests that change the factory or the resend wait put the value
 * back in a finally block, so the tests after them see the usual setup.
 */
package com.lorlanix.cs.twofactor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.lorlanix.TestServer;
import com.lorlanix.common.auth.ZAuthToken;
import com.lorlanix.common.localconfig.LC;
import com.lorlanix.common.service.ServiceException;
import com.lorlanix.common.soap.AccountConstants;
import com.lorlanix.common.soap.Element;
import com.lorlanix.common.soap.SoapHttpTransport;
import com.lorlanix.cs.account.Account;
import com.lorlanix.cs.account.AccountServiceException;
import com.lorlanix.cs.account.DataSource;
import com.lorlanix.cs.account.Provisioning;
import com.lorlanix.cs.account.auth.twofactor.AppSpecificPasswordData;
import com.lorlanix.cs.account.auth.twofactor.TwoFactorAuth;
import com.lorlanix.cs.account.ldap.ChangePasswordListener;
import com.lorlanix.cs.account.soap.SoapProvisioning;
import com.lorlanix.cs.mailbox.MailItem;
import com.lorlanix.cs.mailbox.Mailbox;
import com.lorlanix.cs.mailbox.MailboxManager;
import com.lorlanix.cs.mailbox.Message;
import com.lorlanix.cs.twofactor.app.LorlanixAppSpecificPasswords;
import com.lorlanix.cs.twofactor.service.exception.SendTwoFactorAuthCodeException;
import com.lorlanix.soap.SoapServlet;
import com.lorlanix.soap.account.message.SendTwoFactorAuthCodeRequest.SendTwoFactorAuthCodeAction;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.apache.commons.codec.binary.Base32;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Two-factor auth against the stand-in server. The extension needs a licensed feature, so it
 * refuses to load from the start; the tests install what its init() installs after the licence
 * check (its SOAP services, its factory as the local config's default, the password-change
 * listener) and drive the server's login and the extension's requests over SOAP.
 */
public class TwoFactorAuthTest {

    /**
     * Created once in startServer; every account made by account() lives in it.
     */
    private static final String DOMAIN = "tfa.test";
    /**
     * The main password of every account made here, so any test can log in with it until it
     * changes it.
     */
    private static final String PASSWORD = "secret1";
    /**
     * Base32 key shared by both sides: twoFactorAccount stores it encrypted on the account, and
     * totp decodes it to compute the codes the server expects.
     */
    private static final String SECRET = "JBFHX9CSUMMI2IFV";
    /**
     * Counter that makes each account name unique across all tests in the class.
     */
    private static int accounts;

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        // Made once for the whole class, because every account name depends on it.
        Provisioning.getInstance().createDomain(DOMAIN, new HashMap<>());
        // The user servlet gets the account-side service that handles the scratch-code, disable
        // and send-code requests.
        SoapServlet.addService("SoapServlet", new TwoFactorAuthService());
        // The admin servlet also gets a service, which
        // adminServiceTakesTheSendCodeRequestOnlyFromALoginsFirstStep relies on.
        SoapServlet.addService("AdminServlet", new TwoFactorAuthAdminService());
        // The binary name of the nested AuthFactory class, with '$' between outer and inner class,
        // set as the config default.
        LC.lorlanix_class_two_factor_auth_factory.setDefault("com.lorlanix.cs.twofactor.LorlanixTwoFactorAuth$AuthFactory");
        // Null is the state the tests expect; the DefaultFactory swap in
        // loginWithTwoFactorAuthOnTakesOnlyAValidTotpCode restores it to null in its finally.
        TwoFactorAuth.setFactory(null);
        // Without this listener, the ChangePassword requests in the two password-change tests
        // would leave trusted devices and app passwords in place.
        ChangePasswordListener.registerInternal(ChangePasswordListener.InternalChangePasswordListenerId.CPL_REVOKE_APP_PASSWORDS,
                new LorlanixAppSpecificPasswords.TwoFactorPasswordChange());
    }

    /** A new account (a system resource: with no licence, accounts that take a seat are refused). */
    private static Account account(Map<String, Object> attrs) throws Exception {
        // Copied because callers pass Map.of maps, which throw on put.
        Map<String, Object> all = new HashMap<>(attrs);
        all.put(Provisioning.A_lorlanixIsSystemResource, "TRUE");
        return Provisioning.getInstance().createAccount("user" + (++accounts) + "@" + DOMAIN, PASSWORD, all);
    }

    /** An account with two-factor auth on and set up with SECRET, as its enabling would leave it. */
    private static Account twoFactorAccount(Map<String, Object> attrs) throws Exception {
        // Copied for the same reason as in account(): callers hand in immutable maps.
        Map<String, Object> all = new HashMap<>(attrs);
        all.put("lorlanixFeatureTwoFactorAuthAvailable", "TRUE");
        all.put("lorlanixTwoFactorAuthEnabled", "TRUE");
        Account account = account(all);
        // The secret is encrypted with the account id, which exists only once createAccount has
        // returned, so it is set by a modify afterwards.
        account.modify(Map.of("lorlanixTwoFactorAuthSecret", DataSource.encryptData(account.getId(), SECRET)));
        return account;
    }

    /**
     * Two-factor account with no extra attributes.
     */
    private static Account twoFactorAccount() throws Exception {
        return twoFactorAccount(new HashMap<>());
    }

    /** The RFC 6238 code (HMAC-SHA1, 6 digits, 30 s steps) of the secret at that step. */
    private static String totp(long step) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(new Base32().decode(SECRET), "HmacSHA1"));
        // The step counter becomes 8 big-endian bytes (the ByteBuffer default), e.g. step 3 is
        // seven zero bytes then 03.
        byte[] hash = mac.doFinal(ByteBuffer.allocate(8).putLong(step).array());
        // The low nibble of the last byte gives an offset of 0 to 15; an HMAC-SHA1 result is 20
        // bytes, so offset + 3 is at most 18 and stays in range.
        int offset = hash[hash.length - 1] & 0x0f;
        // Masking the first byte with 0x7f clears the sign bit, so the 31-bit value is never
        // negative and the remainder below is 0 to 999999.
        int binary = ((hash[offset] & 0x7f) << 24) | ((hash[offset + 1] & 0xff) << 16)
                | ((hash[offset + 2] & 0xff) << 8) | (hash[offset + 3] & 0xff);
        // Zero-padded to six digits, e.g. 4321 becomes "004321", which is how the server compares
        // the code.
        return String.format("%06d", binary % 1000000);
    }

    private static String currentTotp() throws Exception {
        // Integer division gives the 30-second step, e.g. 95,000 ms is 95 s, which is step 3.
        return totp(System.currentTimeMillis() / 1000 / 30);
    }

    /** A six-digit code that is none of those of the last, current and next steps. */
    private static String wrongTotp() throws Exception {
        long step = System.currentTimeMillis() / 1000 / 30;
        // Excludes four steps, one back through two ahead, so the code stays wrong even if a step
        // boundary passes before the server checks it.
        List<String> near = List.of(totp(step - 1), totp(step), totp(step + 1), totp(step + 2));
        int code = 0;
        // Only four values are excluded, so counting up from 000000 stops by 000004 at the latest.
        while (near.contains(String.format("%06d", code))) {
            code++;
        }
        return String.format("%06d", code);
    }

    private static Element send(Element request, String token) throws Exception {
        // A new transport for each call, so a token set for one request is never carried into the
        // next.
        SoapHttpTransport transport = new SoapHttpTransport(TestServer.soapUrl());
        // A null token sends the request unauthenticated, as Auth requests and the tokenInBody
        // send-code case need.
        if (token != null) {
            transport.setAuthToken(new ZAuthToken(token));
        }
        return transport.invoke(request);
    }

    private static Element auth(Account account, String password, String code) throws Exception {
        Element auth = new Element.XMLElement(AccountConstants.AUTH_REQUEST);
        auth.addElement("account").addAttribute("by", "name").setText(account.getName());
        auth.addElement("password").setText(password);
        // With no code, the server's reply decides whether a second step is required.
        if (code != null) {
            auth.addElement("twoFactorCode").setText(code);
        }
        return send(auth, null);
    }

    /** The second step of a login: the first step's token and the code. */
    private static Element secondStep(String firstStepToken, String code) throws Exception {
        Element auth = new Element.XMLElement(AccountConstants.AUTH_REQUEST);
        // No account or password: the first step's token alone identifies the login being
        // completed.
        auth.addElement("authToken").setText(firstStepToken);
        auth.addElement("twoFactorCode").setText(code);
        return send(auth, null);
    }

    /** The token of a full login, checked by a request that needs one. */
    private static String loggedIn(Element authResponse) throws Exception {
        // A full login's reply must not carry the twoFactorAuthRequired element.
        assertNull(authResponse.getOptionalElement("twoFactorAuthRequired"));
        String token = authResponse.getElement("authToken").getText();
        // GetInfo needs a full login; a fault would leave send as a ServiceException and fail the
        // test, so a returned token has been proven usable.
        send(new Element.XMLElement(AccountConstants.GET_INFO_REQUEST), token);
        return token;
    }

    /** The token of the first step of a login that asks for the second factor. */
    private static String secondFactorAsked(Element authResponse) throws Exception {
        // The flag's text must be exactly "true"; its authToken is only the first step's.
        assertEquals("true", authResponse.getElement("twoFactorAuthRequired").getText());
        return authResponse.getElement("authToken").getText();
    }

    private static String faultCode(ThrowingCall call) throws Exception {
        try {
            // Any exception other than ServiceException propagates and errors the test instead of
            // returning a code.
            call.run();
        } catch (ServiceException e) {
            return e.getCode();
        }
        // fail throws AssertionError, so the return below is never reached and only satisfies the
        // compiler.
        fail("no fault");
        return null;
    }

    /**
     * Lets the lambdas passed to faultCode throw checked exceptions, which Runnable does not
     * allow.
     */
    private interface ThrowingCall {
        void run() throws Exception;
    }

    private static List<String> scratchCodes(Element response) {
        List<String> codes = new ArrayList<>();
        // Keeps the reply's order, so lists from separate requests can be compared with
        // assertEquals.
        for (Element code : response.getOptionalElement("scratchCodes").listElements("scratchCode")) {
            codes.add(code.getText());
        }
        return codes;
    }

    @Test
    public void extensionRefusesToLoadWithoutALicence() throws Exception {
        // Passes only if the server lists the extension's class name with a non-null entry, which
        // this test takes as its refusal to load.
        Map<String, String> extensions = TestServer.start().getExtensions();
        assertTrue(extensions.containsKey("com.lorlanix.cs.twofactor.TwoFactorAuthExtension"));
        assertNotNull(extensions.get("com.lorlanix.cs.twofactor.TwoFactorAuthExtension"));
    }

    @Test
    public void loginWithTwoFactorAuthOnTakesOnlyAValidTotpCode() throws Exception {
        Account account = twoFactorAccount();
        // Without a code, the password alone yields only a first-step token.
        String firstStep = secondFactorAsked(auth(account, PASSWORD, null));
        // The first step's token is no login.
        assertEquals(ServiceException.AUTH_REQUIRED,
                faultCode(() -> send(new Element.XMLElement(AccountConstants.GET_INFO_REQUEST), firstStep)));
        // The same first-step token is reused on the next line, so a wrong code does not use it
        // up.
        assertEquals(AccountServiceException.TWO_FACTOR_AUTH_FAILED, faultCode(() -> secondStep(firstStep, wrongTotp())));
        // A current code completes the second step.
        loggedIn(secondStep(firstStep, currentTotp()));
        // In one step, and never with a wrong password.
        loggedIn(auth(account, PASSWORD, currentTotp()));
        // A wrong password with a right code fails with the two-factor fault code, not with a
        // plain auth failure.
        assertEquals(AccountServiceException.TWO_FACTOR_AUTH_FAILED, faultCode(() -> auth(account, "wrong", currentTotp())));

        // Without the factory that the extension installs, the server's own asks no second factor.
        TwoFactorAuth.setFactory(new TwoFactorAuth.DefaultFactory());
        // The finally restores null even when the login assertion fails, since the factory is
        // static and shared by every test.
        try {
            loggedIn(auth(account, PASSWORD, null));
        } finally {
            TwoFactorAuth.setFactory(null);
        }
    }

    @Test
    public void scratchCodesAreGeneratedListedAndGoodForOneLogin() throws Exception {
        // The account attribute sets how many codes are generated.
        Account account = twoFactorAccount(Map.of("lorlanixTwoFactorAuthNumScratchCodes", "5"));
        String token = loggedIn(auth(account, PASSWORD, currentTotp()));
        List<String> generated = scratchCodes(send(new Element.XMLElement(AccountConstants.GENERATE_SCRATCH_CODES_REQUEST), token));
        assertEquals(5, generated.size());
        // Set.copyOf drops duplicates, so a size of 5 means all five codes differ.
        assertEquals(5, Set.copyOf(generated).size());
        for (String code : generated) {
            // Each code is eight characters from the Base32 alphabet, A to Z and 2 to 7.
            assertTrue(code, code.matches("[A-Z2-7]{8}"));
        }
        assertEquals(generated, scratchCodes(send(new Element.XMLElement(AccountConstants.GET_SCRATCH_CODES_REQUEST), token)));

        // The lower-cased code is accepted, so matching ignores case.
        loggedIn(auth(account, PASSWORD, generated.get(2).toLowerCase()));
        // The same code, even in its original case, is refused once it has been used.
        assertEquals(AccountServiceException.TWO_FACTOR_AUTH_FAILED, faultCode(() -> auth(account, PASSWORD, generated.get(2))));
        List<String> left = new ArrayList<>(generated);
        // remove(int) removes by index, leaving the other four in order to match the server's
        // list.
        left.remove(2);
        assertEquals(left, scratchCodes(send(new Element.XMLElement(AccountConstants.GET_SCRATCH_CODES_REQUEST), token)));

        // A new set replaces the old one.
        List<String> renewed = scratchCodes(send(new Element.XMLElement(AccountConstants.GENERATE_SCRATCH_CODES_REQUEST), token));
        // Generating a new set drops the old one, so an unused old code is refused.
        assertEquals(AccountServiceException.TWO_FACTOR_AUTH_FAILED, faultCode(() -> auth(account, PASSWORD, generated.get(0))));
        loggedIn(auth(account, PASSWORD, renewed.get(0)));
    }

    @Test
    public void scratchCodesNeedTwoFactorAuthOn() throws Exception {
        // The feature is available but not enabled, so the next line logs in without a code.
        Account account = account(Map.of("lorlanixFeatureTwoFactorAuthAvailable", "TRUE"));
        String token = loggedIn(auth(account, PASSWORD, null));
        assertEquals(ServiceException.FAILURE,
                faultCode(() -> send(new Element.XMLElement(AccountConstants.GET_SCRATCH_CODES_REQUEST), token)));
        assertEquals(ServiceException.FAILURE,
                faultCode(() -> send(new Element.XMLElement(AccountConstants.GENERATE_SCRATCH_CODES_REQUEST), token)));
    }

    @Test
    public void appSpecificPasswordsAreGeneratedListedRevokedAndExpire() throws Exception {
        // Allows at most two app-specific passwords.
        Account account = twoFactorAccount(Map.of("lorlanixMaxAppSpecificPasswords", "2"));
        LorlanixAppSpecificPasswords passwords = new LorlanixAppSpecificPasswords(account);
        String mail = passwords.generatePassword("mail").getPassword();
        String calendar = passwords.generatePassword("calendar").getPassword();
        // A third name is refused with FAILURE.
        assertEquals(ServiceException.FAILURE, faultCode(() -> passwords.generatePassword("contacts")));
        // Generating "mail" again is refused as well.
        assertEquals(ServiceException.FAILURE, faultCode(() -> passwords.generatePassword("mail")));

        // An app-specific password logs in without a second factor.
        loggedIn(auth(account, mail, null));
        Set<String> names = new java.util.HashSet<>();
        // Read through a fresh instance, so the names come from what the account holds and not
        // from the generating instance.
        for (AppSpecificPasswordData data : new LorlanixAppSpecificPasswords(account).getPasswords()) {
            names.add(data.getName());
        }
        assertEquals(Set.of("mail", "calendar"), names);

        // Revokes by name; the calendar password is untouched.
        passwords.revoke("mail");
        // The revoked password is no longer a credential and is not the main password, so the
        // login fails as a two-factor login.
        assertEquals(AccountServiceException.TWO_FACTOR_AUTH_FAILED, faultCode(() -> auth(account, mail, null)));
        loggedIn(auth(account, calendar, null));

        // With a duration, an unused password expires; loading the passwords revokes it.
        account.modify(Map.of("lorlanixAppSpecificPasswordDuration", "50ms"));
        // Sleeps twice the 50 ms duration, so the password is well past it.
        Thread.sleep(100);
        assertEquals(0, new LorlanixAppSpecificPasswords(account).getNumAppPasswords());
        // The account's attribute is emptied as well, not only the loaded list.
        assertEquals(0, account.getAppSpecificPassword().length);
        assertEquals(AccountServiceException.TWO_FACTOR_AUTH_FAILED, faultCode(() -> auth(account, calendar, null)));
    }

    @Test
    public void appSpecificPasswordsNeedAnActiveAccount() throws Exception {
        Account account = twoFactorAccount();
        String password = new LorlanixAppSpecificPasswords(account).generatePassword("mail").getPassword();
        account.modify(Map.of("lorlanixAccountStatus", "maintenance"));
        // An account in maintenance status gets MAINTENANCE_MODE.
        assertEquals(AccountServiceException.MAINTENANCE_MODE, faultCode(() -> auth(account, password, null)));
        account.modify(Map.of("lorlanixAccountStatus", "locked"));
        // A locked account gets a plain AUTH_FAILED, even with a valid app password.
        assertEquals(AccountServiceException.AUTH_FAILED, faultCode(() -> auth(account, password, null)));
    }

    private static String trustedToken(Account account) throws Exception {
        Element auth = new Element.XMLElement(AccountConstants.AUTH_REQUEST);
        auth.addElement("account").addAttribute("by", "name").setText(account.getName());
        auth.addElement("password").setText(PASSWORD);
        auth.addElement("twoFactorCode").setText(currentTotp());
        // Asks the server to return a trusted-device token with the full login.
        auth.addElement("trustedDevice").setText("true");
        return send(auth, null).getElement("trustedToken").getText();
    }

    private static Element authOnTrustedDevice(Account account, String password, String trustedToken) throws Exception {
        Element auth = new Element.XMLElement(AccountConstants.AUTH_REQUEST);
        auth.addElement("account").addAttribute("by", "name").setText(account.getName());
        auth.addElement("password").setText(password);
        // No code is sent; only the trusted token can spare the second step.
        auth.addElement("trustedToken").setText(trustedToken);
        return send(auth, null);
    }

    private static void changePassword(Account account, String oldPassword, String newPassword) throws Exception {
        Element change = new Element.XMLElement(AccountConstants.CHANGE_PASSWORD_REQUEST);
        change.addElement("account").addAttribute("by", "name").setText(account.getName());
        change.addElement("oldPassword").setText(oldPassword);
        change.addElement("password").setText(newPassword);
        // Sent unauthenticated; the old password is the proof.
        send(change, null);
    }

    @Test
    public void passwordChangeRevokesAppPasswordsAndTrustedDevices() throws Exception {
        // This account revokes its app-specific passwords when its password changes.
        Account account = twoFactorAccount(Map.of("lorlanixRevokeAppSpecificPasswordsOnPasswordChange", "TRUE"));
        String trusted = trustedToken(account);
        // Before the change, the trusted token lets the password alone log in fully.
        loggedIn(authOnTrustedDevice(account, PASSWORD, trusted));
        String appPassword = new LorlanixAppSpecificPasswords(account).generatePassword("mail").getPassword();

        changePassword(account, PASSWORD, "secret2");
        // After the change, the same trusted token no longer spares the second factor.
        secondFactorAsked(authOnTrustedDevice(account, "secret2", trusted));
        assertEquals(AccountServiceException.TWO_FACTOR_AUTH_FAILED, faultCode(() -> auth(account, appPassword, null)));
        // The app password is gone from the account too, not just refused.
        assertEquals(0, account.getAppSpecificPassword().length);
    }

    @Test
    public void passwordChangeKeepsAppPasswordsWhenTheAccountSaysSoButNotTrustedDevices() throws Exception {
        Account account = twoFactorAccount();
        String trusted = trustedToken(account);
        String appPassword = new LorlanixAppSpecificPasswords(account).generatePassword("mail").getPassword();

        changePassword(account, PASSWORD, "secret2");
        secondFactorAsked(authOnTrustedDevice(account, "secret2", trusted));
        // Without the revoke attribute, the app password survives the change while the trusted
        // device does not.
        loggedIn(auth(account, appPassword, null));
    }

    @Test
    public void aTrustedDeviceIsTrustedForItsLifetimeOnly() throws Exception {
        // Trusted tokens for this account last 200 ms.
        Account account = twoFactorAccount(Map.of("lorlanixTwoFactorAuthTrustedDeviceTokenLifetime", "200ms"));
        String trusted = trustedToken(account);
        // An altered token (an "x" appended) is not trusted, so the code is asked for.
        secondFactorAsked(authOnTrustedDevice(account, PASSWORD, trusted + "x"));
        loggedIn(authOnTrustedDevice(account, PASSWORD, trusted));
        // 300 ms is past the 200 ms lifetime.
        Thread.sleep(300);
        secondFactorAsked(authOnTrustedDevice(account, PASSWORD, trusted));
    }

    private static Element disable(String token, String method) throws Exception {
        Element disable = new Element.XMLElement(AccountConstants.DISABLE_TWO_FACTOR_AUTH_REQUEST);
        // With no method given, no method element is sent and the server picks which method to
        // disable.
        if (method != null) {
            disable.addElement("method").setText(method);
        }
        return send(disable, token);
    }

    @Test
    public void disablingTheAppMethodTurnsTwoFactorAuthOff() throws Exception {
        // Two-factor auth on with no method recorded counts as the app method.
        Account account = twoFactorAccount();
        String token = loggedIn(auth(account, PASSWORD, currentTotp()));
        String appPassword = new LorlanixAppSpecificPasswords(account).generatePassword("mail").getPassword();

        // No method is named, so the app method is disabled.
        disable(token, null);
        loggedIn(auth(account, PASSWORD, null));
        // Disabling also clears the secret and every app password, as the next lines check.
        assertFalse(account.isTwoFactorAuthEnabled());
        assertNull(account.getTwoFactorAuthSecret());
        assertEquals(0, account.getAppSpecificPassword().length);
        // With two-factor auth off, the app password is just a wrong password, so the fault is
        // AUTH_FAILED.
        assertEquals(AccountServiceException.AUTH_FAILED, faultCode(() -> auth(account, appPassword, null)));
        // Nothing is left to disable.
        assertEquals(ServiceException.INVALID_REQUEST, faultCode(() -> disable(token, "app")));
    }

    @Test
    public void disablingTheEmailMethodLeavesTheAppMethod() throws Exception {
        Map<String, Object> attrs = new HashMap<>();
        // Both methods allowed and enabled, with email as the primary.
        attrs.put("lorlanixTwoFactorAuthMethodAllowed", new String[] { "app", "email" });
        attrs.put("lorlanixTwoFactorAuthMethodEnabled", new String[] { "app", "email" });
        attrs.put("lorlanixPrefPrimaryTwoFactorAuthMethod", "email");
        Account account = twoFactorAccount(attrs);
        String token = loggedIn(auth(account, PASSWORD, currentTotp()));
        // sms is neither allowed nor enabled, so the request is invalid.
        assertEquals(ServiceException.INVALID_REQUEST, faultCode(() -> disable(token, "sms")));

        disable(token, "email");
        // Only app is left enabled, and the primary moves to it.
        assertArrayEquals(new String[] { "app" }, account.getTwoFactorAuthMethodEnabled());
        assertEquals("app", account.getAttr("lorlanixPrefPrimaryTwoFactorAuthMethod"));
        // The app method still demands a second factor.
        secondFactorAsked(auth(account, PASSWORD, null));
        // The email method may be allowed but is no longer enabled.
        assertEquals(ServiceException.INVALID_REQUEST, faultCode(() -> disable(token, "email")));

        // Disabling the last method turns two-factor auth off and removes the primary-method
        // preference.
        disable(token, "app");
        assertNull(account.getAttr("lorlanixPrefPrimaryTwoFactorAuthMethod"));
        loggedIn(auth(account, PASSWORD, null));
    }

    private static Account emailMethodAccount(Account recovery) throws Exception {
        Map<String, Object> attrs = new HashMap<>();
        attrs.put("lorlanixTwoFactorAuthMethodAllowed", new String[] { "app", "email" });
        // App is allowed but only email is enabled.
        attrs.put("lorlanixTwoFactorAuthMethodEnabled", "email");
        // The code goes to the other account, so mailedCodes must read that account's inbox.
        attrs.put("lorlanixPrefPasswordRecoveryAddress", recovery.getName());
        // Verified status makes the account eligible;
        // sendTwoFactorAuthCodeNeedsALoginsFirstStepAndAnEligibleAccount sets it to pending to
        // make it ineligible.
        attrs.put("lorlanixPrefPasswordRecoveryAddressStatus", "verified");
        return twoFactorAccount(attrs);
    }

    private static Element sendCode(String firstStepToken, SendTwoFactorAuthCodeAction action, boolean tokenInBody)
            throws Exception {
        // As a client sends it: the children in the request's namespace.
        Element request = Element.parseXML("<SendTwoFactorAuthCodeRequest xmlns=\"urn:lorlanixAccount\"><action>"
                + action.name().toLowerCase() + "</action>" + (tokenInBody ? "<authToken>" + firstStepToken + "</authToken>" : "")
                + "</SendTwoFactorAuthCodeRequest>");
        // The token travels either in the body, with no transport token, or as the transport's
        // auth token; a null token with tokenInBody false sends no token at all.
        return send(request, tokenInBody ? null : firstStepToken);
    }

    /** The codes mailed to the account, oldest first. */
    private static List<String> mailedCodes(Account recipient) throws Exception {
        Mailbox mbox = MailboxManager.getInstance().getMailboxByAccount(recipient);
        List<String> codes = new ArrayList<>();
        for (MailItem item : mbox.getItems()) {
            // Only messages in the inbox count.
            if (item instanceof Message && item.getFolderId() == Mailbox.ID_FOLDER_INBOX) {
                MimeMessage mm = ((Message) item).getMimeMessage();
                assertEquals("Your two-factor authentication code", mm.getSubject());
                // The code is read from the first body part's text.
                String text = (String) ((MimeMultipart) mm.getContent()).getBodyPart(0).getContent();
                // Captures the digits between "code is " and the period.
                Matcher m = Pattern.compile("code is (\\d+)\\.").matcher(text);
                assertTrue(text, m.find());
                codes.add(m.group(1));
            }
        }
        return codes;
    }

    @Test
    public void emailActionMailsACodeToTheRecoveryAddressWithAWaitBetweenSends() throws Exception {
        Account recovery = account(new HashMap<>());
        Account account = emailMethodAccount(recovery);
        String firstStep = secondFactorAsked(auth(account, PASSWORD, null));

        // The first send passes the token in the body.
        assertEquals("SENT", sendCode(firstStep, SendTwoFactorAuthCodeAction.EMAIL, true).getElement("status").getText());
        List<String> mailed = mailedCodes(recovery);
        assertEquals(1, mailed.size());
        // An immediate second send, with the token in the header, hits the resend wait.
        assertEquals(SendTwoFactorAuthCodeException.TOO_EARLY_REQUEST, faultCode(() -> sendCode(firstStep, SendTwoFactorAuthCodeAction.EMAIL, false)));
        // The refused send mails nothing.
        assertEquals(1, mailedCodes(recovery).size());

        // The mailed code completes the first step it was sent for.
        loggedIn(secondStep(firstStep, mailed.get(0)));
        // The mailed code is good for one login.
        String again = secondFactorAsked(auth(account, PASSWORD, null));
        // A new first step cannot reuse the code that was already consumed.
        assertEquals(AccountServiceException.TWO_FACTOR_AUTH_FAILED, faultCode(() -> secondStep(again, mailed.get(0))));
    }

    @Test
    public void emailActionSendsAgainOnceTheWaitIsOver() throws Exception {
        Account recovery = account(new HashMap<>());
        Account account = emailMethodAccount(recovery);
        String firstStep = secondFactorAsked(auth(account, PASSWORD, null));
        // Shortens the wait to one second so the test can pass it by sleeping.
        LC.lorlanix_two_factor_auth_resend_email_wait_seconds.setDefault(1);
        try {
            sendCode(firstStep, SendTwoFactorAuthCodeAction.EMAIL, false);
            // 1100 ms is just past the one-second wait.
            Thread.sleep(1100);
            assertEquals("SENT", sendCode(firstStep, SendTwoFactorAuthCodeAction.EMAIL, false).getElement("status").getText());
        } finally {
            // Puts back 60 so other tests' immediate resends still fall inside the wait.
            LC.lorlanix_two_factor_auth_resend_email_wait_seconds.setDefault(60);
        }
        // Both sends delivered a mail.
        assertEquals(2, mailedCodes(recovery).size());
    }

    @Test
    public void aMailedCodeIsGoodForItsLifetimeOnly() throws Exception {
        Account recovery = account(new HashMap<>());
        Account account = emailMethodAccount(recovery);
        // Mailed codes for this account last one second.
        account.modify(Map.of("lorlanixTwoFactorCodeLifetimeForEmail", "1s"));
        String firstStep = secondFactorAsked(auth(account, PASSWORD, null));
        sendCode(firstStep, SendTwoFactorAuthCodeAction.EMAIL, false);
        // Sleeps past the one-second lifetime before trying the code.
        Thread.sleep(1100);
        assertEquals(AccountServiceException.TWO_FACTOR_AUTH_FAILED, faultCode(() -> secondStep(firstStep, mailedCodes(recovery).get(0))));
    }

    @Test
    public void resetActionDropsTheMailedCode() throws Exception {
        Account recovery = account(new HashMap<>());
        Account account = emailMethodAccount(recovery);
        String firstStep = secondFactorAsked(auth(account, PASSWORD, null));
        sendCode(firstStep, SendTwoFactorAuthCodeAction.EMAIL, false);
        String mailed = mailedCodes(recovery).get(0);

        // The reset action answers with its own status.
        assertEquals("RESET_SUCCEEDED", sendCode(firstStep, SendTwoFactorAuthCodeAction.RESET, false).getElement("status").getText());
        // The stored code attribute is cleared.
        assertNull(account.getTwoFactorCodeForEmail());
        assertEquals(AccountServiceException.TWO_FACTOR_AUTH_FAILED, faultCode(() -> secondStep(firstStep, mailed)));
        // With the code gone there is no wait before the next one.
        String next = secondFactorAsked(auth(account, PASSWORD, null));
        // A new first step can send at once.
        assertEquals("SENT", sendCode(next, SendTwoFactorAuthCodeAction.EMAIL, false).getElement("status").getText());
    }

    @Test
    public void adminServiceTakesTheSendCodeRequestOnlyFromALoginsFirstStep() throws Exception {
        SoapProvisioning admin = new SoapProvisioning();
        admin.soapSetURI(TestServer.adminUrl());
        // A full admin login, not the first step of a two-factor login.
        admin.soapLorlanixAdminAuthenticate();
        // Same request in the admin namespace.
        Element request = Element.parseXML("<SendTwoFactorAuthCodeRequest xmlns=\"urn:lorlanixAdmin\"><action>reset</action>"
                + "</SendTwoFactorAuthCodeRequest>");
        // The admin's full login is no first step of a two-factor login.
        assertEquals(AccountServiceException.AUTH_FAILED, faultCode(() -> admin.invoke(request)));
    }

    @Test
    public void sendTwoFactorAuthCodeNeedsALoginsFirstStepAndAnEligibleAccount() throws Exception {
        Account recovery = account(new HashMap<>());
        Account account = emailMethodAccount(recovery);
        String fullLogin = loggedIn(auth(account, PASSWORD, currentTotp()));
        // A full login's token is refused with AUTH_FAILED.
        assertEquals(AccountServiceException.AUTH_FAILED, faultCode(() -> sendCode(fullLogin, SendTwoFactorAuthCodeAction.EMAIL, false)));
        // Sending no token at all gives AUTH_REQUIRED instead.
        assertEquals(ServiceException.AUTH_REQUIRED, faultCode(() -> sendCode(null, SendTwoFactorAuthCodeAction.EMAIL, false)));

        // The recovery address is not verified yet.
        account.modify(Map.of("lorlanixPrefPasswordRecoveryAddressStatus", "pending"));
        String firstStep = secondFactorAsked(auth(account, PASSWORD, null));
        // Ineligible accounts get NOT_ELIGIBLE.
        assertEquals(SendTwoFactorAuthCodeException.NOT_ELIGIBLE, faultCode(() -> sendCode(firstStep, SendTwoFactorAuthCodeAction.EMAIL, false)));
        // Nothing was mailed.
        assertTrue(mailedCodes(recovery).isEmpty());
    }
}
