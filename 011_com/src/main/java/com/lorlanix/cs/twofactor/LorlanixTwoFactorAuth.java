/*
 * Checks and manages an account's second login factor. authenticate tries a TOTP code of the
 * decrypted secret, then a stored scratch code, then the mailed code, and throws a two-factor
 * failure if none matches. Scratch codes live in one encrypted, comma-joined attribute: getCodes
 * decrypts and splits it, and generateCodes and a successful scratch-code login write it back
 * through storeCodes. The TOTP and credential settings are rebuilt from the global config and the
 * account on each call. AuthFactory hands out a new instance of this class, or of the app-password
 * or trusted-device class, on every call.
 */
package com.lorlanix.cs.twofactor;

import com.lorlanix.common.auth.twofactor.AuthenticatorConfig;
import com.lorlanix.common.auth.twofactor.TOTPAuthenticator;
import com.lorlanix.common.auth.twofactor.TwoFactorOptions;
import com.lorlanix.common.service.ServiceException;
import com.lorlanix.common.soap.AdminConstants;
import com.lorlanix.common.soap.Element;
import com.lorlanix.common.util.LorlanixLog;
import com.lorlanix.cs.account.Account;
import com.lorlanix.cs.account.AccountServiceException;
import com.lorlanix.cs.account.Config;
import com.lorlanix.cs.account.DataSource;
import com.lorlanix.cs.account.Provisioning;
import com.lorlanix.cs.account.Server;
import com.lorlanix.cs.account.auth.twofactor.AppSpecificPasswords;
import com.lorlanix.cs.account.auth.twofactor.ScratchCodes;
import com.lorlanix.cs.account.auth.twofactor.TrustedDevices;
import com.lorlanix.cs.account.auth.twofactor.TwoFactorAuth;
import com.lorlanix.cs.account.soap.SoapProvisioning;
import com.lorlanix.cs.httpclient.URLUtil;
import com.lorlanix.cs.twofactor.app.LorlanixAppSpecificPasswords;
import com.lorlanix.cs.twofactor.service.TwoFactorAuthCodeUtil;
import com.lorlanix.cs.twofactor.trusteddevices.LorlanixTrustedDevices;
import com.lorlanix.soap.admin.type.CacheEntryType;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.codec.binary.Base32;

/**
 * An account's two-factor auth: the TOTP codes of its shared secret, its scratch codes (each good
 * once) and the code mailed for the email method (good once, for its lifetime). The secret, the
 * scratch codes and the mailed code are the account's attributes, encrypted for the account.
 */
public class LorlanixTwoFactorAuth extends TwoFactorAuth implements ScratchCodes {

    /**
     * Codes are joined and split on this; neither the Base64 nor the Base32 alphabet contains a
     * comma, so a generated code never breaks the split.
     */
    private static final String SCRATCH_CODE_SEPARATOR = ",";
    private static final SecureRandom RANDOM = new SecureRandom();

    private final Account account;
    /**
     * Used only in the failure thrown by authenticate, next to the account's own name; the
     * one-argument constructor sets it to that name.
     */
    private final String acctNamePassedIn;

    public LorlanixTwoFactorAuth(Account account) {
        this(account, account.getName());
    }

    public LorlanixTwoFactorAuth(Account account, String acctNamePassedIn) {
        this.account = account;
        this.acctNamePassedIn = acctNamePassedIn;
    }

    /** Required when the feature is available and the account has it on or must have it on. */
    @Override
    public boolean twoFactorAuthRequired() {
        if (!account.isFeatureTwoFactorAuthAvailable()) {
            return false;
        }
        return account.isFeatureTwoFactorAuthRequired() || account.isTwoFactorAuthEnabled();
    }

    @Override
    public boolean twoFactorAuthEnabled() {
        return account.isFeatureTwoFactorAuthAvailable() && account.isTwoFactorAuthEnabled();
    }

    /** The shared secret of the TOTP codes, or null when the account has none. */
    public String getSecret() throws ServiceException {
        // The attribute holds the secret encrypted with the account's id as context;
        // DataSource.decryptData undoes that.
        String encrypted = account.getTwoFactorAuthSecret();
        return encrypted == null ? null : DataSource.decryptData(account.getId(), encrypted);
    }

    /** The TOTP settings of the server's global config. */
    private AuthenticatorConfig getAuthenticatorConfig() throws ServiceException {
        Config config = Provisioning.getInstance().getConfig();
        // The window length is configured in milliseconds and TOTPAuthenticator takes seconds, so
        // 30000 becomes a 30-second step.
        return new AuthenticatorConfig()
                .setHashAlgorithm(TwoFactorOptions.HashAlgorithm.valueOf(config.getTwoFactorAuthHashAlgorithmAsString()))
                .setNumCodeDigits(TwoFactorOptions.CodeLength.valueOf(config.getTwoFactorCodeLength()))
                .setWindowSize(config.getTwoFactorTimeWindowLength() / 1000)
                .allowedWindowOffset(config.getTwoFactorTimeWindowOffset());
    }

    /**
     * The mailed code is the TOTP code of a time step as long as the code's lifetime, so it is none
     * of the app's codes.
     */
    public AuthenticatorConfig getAuthenticatorConfigForEmailMethod() throws ServiceException {
        // Zero offset means only the current step is accepted. With a 600000 ms lifetime the step
        // is 600 seconds, so the code changes at each 600-second boundary rather than every 30
        // seconds.
        return getAuthenticatorConfig()
                .setWindowSize(account.getTwoFactorCodeLifetimeForEmail() / 1000)
                .allowedWindowOffset(0);
    }

    @Override
    public CredentialConfig getCredentialConfig() throws ServiceException {
        Config config = Provisioning.getInstance().getConfig();
        return new CredentialConfig()
                .setEncoding(TwoFactorOptions.Encoding.valueOf(config.getTwoFactorAuthSecretEncodingAsString()))
                .setScratchCodeEncoding(TwoFactorOptions.Encoding.valueOf(config.getTwoFactorAuthScratchCodeEncodingAsString()))
                .setScratchCodeLength(config.getTwoFactorScratchCodeLength())
                .setNumScratchCodes(account.getTwoFactorAuthNumScratchCodes());
    }

    /** A TOTP code of the secret, else a scratch code, else the mailed code; anything else fails. */
    @Override
    public void authenticate(String code) throws ServiceException {
        // The order matters: the || chain stops at the first match, so a scratch code is used up
        // only when the input is not a valid TOTP code, and the email code is reset only when both
        // earlier checks fail. A null code skips all three checks and fails.
        if (code != null && (checkTOTPCode(code) || checkScratchCode(code) || checkEmailCode(code))) {
            return;
        }
        LorlanixLog.security.info("invalid two-factor code provided for account %s", account.getName());
        throw AccountServiceException.AuthFailedServiceException.TWO_FACTOR_AUTH_FAILED(account.getName(),
                acctNamePassedIn, "invalid two-factor code");
    }

    private boolean checkTOTPCode(String code) throws ServiceException {
        String secret = getSecret();
        if (secret == null) {
            return false;
        }
        TOTPAuthenticator authenticator = new TOTPAuthenticator(getAuthenticatorConfig());
        // Current time in whole seconds, in the same unit as the window size set above.
        return authenticator.validateCode(secret, System.currentTimeMillis() / 1000, code,
                getCredentialConfig().getEncoding());
    }

    /** A scratch code is used up by the login. */
    private boolean checkScratchCode(String code) throws ServiceException {
        List<String> codes = getCodes();
        String given = code.trim();
        // Commons-codec Base32 output is upper case, so a code typed in lower case is folded up
        // before the lookup. Base64 codes are case-sensitive and are left as they are.
        if (getCredentialConfig().getScratchCodeEncoding() == TwoFactorOptions.Encoding.BASE32) {
            given = given.toUpperCase();
        }
        // Removes only the first equal entry, then writes the shorter list back, so the same code
        // cannot log in twice.
        if (codes.remove(given)) {
            storeCodes(codes);
            return true;
        }
        return false;
    }

    /** The mailed code is good for one login within its lifetime after it was sent. */
    private boolean checkEmailCode(String code) throws ServiceException {
        if (!TwoFactorAuthCodeUtil.isCodeForEmailMethod(account)) {
            return false;
        }
        // The decrypted value is "code::sent time in milliseconds". With a 600000 ms lifetime, a
        // code sent at t passes until t+600000 inclusive, and a match resets it so it cannot be
        // used again.
        String[] stored = TwoFactorAuthCodeUtil.decryptCode(account.getId(), account.getTwoFactorCodeForEmail()).split("::");
        long sent = Long.parseLong(stored[1]);
        if (System.currentTimeMillis() - sent <= account.getTwoFactorCodeLifetimeForEmail() && stored[0].equals(code.trim())) {
            TwoFactorAuthCodeUtil.resetCodeForEmailMethod(account);
            return true;
        }
        return false;
    }

    @Override
    public List<String> getCodes() throws ServiceException {
        String encrypted = account.getTwoFactorAuthScratchCodes();
        if (encrypted == null) {
            return new ArrayList<String>();
        }
        // Copied into an ArrayList because the list from Arrays.asList has a fixed size, and
        // checkScratchCode calls remove on the returned list.
        return new ArrayList<String>(Arrays.asList(DataSource.decryptData(account.getId(), encrypted).split(SCRATCH_CODE_SEPARATOR)));
    }

    @Override
    public List<String> generateCodes(CredentialConfig config) throws ServiceException {
        // The set drops a random duplicate, so the loop keeps drawing until it holds the requested
        // number of distinct codes; insertion order is kept for the returned list. A count of zero
        // or less yields an empty list, which storeCodes saves as no attribute.
        Set<String> codes = new LinkedHashSet<String>();
        while (codes.size() < config.getNumScratchCodes()) {
            codes.add(randomCode(config.getScratchCodeLength(), config.getScratchCodeEncoding()));
        }
        List<String> codeList = new ArrayList<String>(codes);
        storeCodes(codeList);
        return codeList;
    }

    private static String randomCode(int length, TwoFactorOptions.Encoding encoding) {
        // Drawing as many bytes as characters always yields enough encoded text: Base64 gives 4
        // characters per 3 bytes and Base32 gives 8 per 5. For example, 8 bytes give 12 Base64 or
        // 16 Base32 characters, which are cut to 8.
        byte[] bytes = new byte[length];
        RANDOM.nextBytes(bytes);
        String encoded = encoding == TwoFactorOptions.Encoding.BASE64 ? Base64.getEncoder().encodeToString(bytes)
                : new Base32().encodeAsString(bytes);
        return encoded.substring(0, length);
    }

    private void storeCodes(List<String> codes) throws ServiceException {
        // An empty list clears the attribute instead of storing an encrypted empty string, so
        // getCodes then returns a fresh empty list.
        account.setTwoFactorAuthScratchCodes(codes.isEmpty() ? null
                : DataSource.encryptData(account.getId(), String.join(SCRATCH_CODE_SEPARATOR, codes)));
    }

    @Override
    public void disable(boolean deleteCredentials) throws ServiceException {
        account.setTwoFactorAuthEnabled(false);
        // Without deleteCredentials the secret and scratch codes stay on the account, so turning
        // the flag back on restores the same authenticator and codes.
        if (deleteCredentials) {
            account.setTwoFactorAuthSecret(null);
            account.setTwoFactorAuthScratchCodes(null);
        }
        // Runs after the attributes are written, so TwoFactorChangeListener sees the account
        // already disabled.
        TwoFactorChangeListener.disableTwoFactorAuth(account);
    }

    /**
     * Has every other server drop the account from its cache, so that logins there see its new
     * two-factor state. This server reads the account's entry itself.
     */
    public static void clearAccountCacheOnLoginServers(Account account) throws ServiceException {
        Provisioning prov = Provisioning.getInstance();
        String localServerId = prov.getLocalServer().getId();
        for (Server server : prov.getAllServers()) {
            // Compared by server id; the local server is skipped.
            if (server.getId().equals(localServerId)) {
                continue;
            }
            // A FlushCache admin request for one account-cache entry, looked up by the account's
            // id.
            Element request = new Element.XMLElement(AdminConstants.FLUSH_CACHE_REQUEST);
            Element cache = request.addElement("cache").addAttribute("type", CacheEntryType.account.toString());
            cache.addElement("entry").addAttribute("by", "id").setText(account.getId());
            try {
                // Each server gets its own SoapProvisioning, pointed at that server's admin SOAP
                // URL and authenticated as admin before the request is sent.
                SoapProvisioning soapProv = new SoapProvisioning();
                soapProv.soapSetURI(URLUtil.getAdminURL(server, "/service/admin/soap/", true));
                soapProv.soapLorlanixAdminAuthenticate();
                soapProv.invoke(request);
            } catch (ServiceException e) {
                LorlanixLog.account.warn("could not clear the account cache of server " + server.getName(), e);
            }
        }
    }

    /** The factory that TwoFactorAuthExtension installs as the server's. */
    public static class AuthFactory implements TwoFactorAuth.Factory {

        @Override
        public TwoFactorAuth getTwoFactorAuth(Account account) {
            return new LorlanixTwoFactorAuth(account);
        }

        @Override
        public TwoFactorAuth getTwoFactorAuth(Account account, String acctNamePassedIn) {
            return new LorlanixTwoFactorAuth(account, acctNamePassedIn);
        }

        @Override
        public ScratchCodes getScratchCodes(Account account) {
            // Scratch codes are served by the same class, so the codes it manages are the ones
            // authenticate checks.
            return new LorlanixTwoFactorAuth(account);
        }

        @Override
        public AppSpecificPasswords getAppSpecificPasswords(Account account) throws ServiceException {
            return new LorlanixAppSpecificPasswords(account);
        }

        @Override
        public AppSpecificPasswords getAppSpecificPasswords(Account account, String acctNamePassedIn)
                throws ServiceException {
            return new LorlanixAppSpecificPasswords(account, acctNamePassedIn);
        }

        @Override
        public TrustedDevices getTrustedDevices(Account account) {
            return new LorlanixTrustedDevices(account);
        }
    }
}
