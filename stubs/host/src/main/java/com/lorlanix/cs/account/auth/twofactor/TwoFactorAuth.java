// Stand-in for the host server's two-factor auth framework: the factory it uses, and listeners of two-factor changes.
package com.lorlanix.cs.account.auth.twofactor;

import com.lorlanix.common.auth.twofactor.TwoFactorOptions.Encoding;
import com.lorlanix.common.localconfig.LC;
import com.lorlanix.common.service.ServiceException;
import com.lorlanix.cs.account.Account;
import com.lorlanix.cs.account.AccountServiceException;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public abstract class TwoFactorAuth {

    private static Factory factory;

    /** The factory that the server uses, made from the local config's class name when none is set. */
    public static synchronized Factory getFactory() throws ServiceException {
        if (factory == null) {
            String className = LC.lorlanix_class_two_factor_auth_factory.value();
            try {
                factory = (Factory) Class.forName(className).getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException | ClassCastException e) {
                throw ServiceException.FAILURE("cannot make the two-factor auth factory " + className, e);
            }
        }
        return factory;
    }

    /** Sets the factory; null has the next getFactory() make it again from the local config. */
    public static synchronized void setFactory(Factory newFactory) {
        factory = newFactory;
    }

    /** Whether a login of the account must give a second factor (or first set it up). */
    public abstract boolean twoFactorAuthRequired() throws ServiceException;

    /** Whether the account has two-factor auth set up and on. */
    public abstract boolean twoFactorAuthEnabled() throws ServiceException;

    /** Checks the second factor of a login; throws when it is not good. */
    public abstract void authenticate(String code) throws ServiceException;

    /** Turns the account's two-factor auth off; deleteCredentials also drops its secret and scratch codes. */
    public abstract void disable(boolean deleteCredentials) throws ServiceException;

    public abstract CredentialConfig getCredentialConfig() throws ServiceException;

    /** Gives, for an account, its two-factor auth and the credentials that go with it. */
    public interface Factory {

        TwoFactorAuth getTwoFactorAuth(Account account) throws ServiceException;

        /** acctNamePassedIn: the name that the login gave, for its errors. */
        TwoFactorAuth getTwoFactorAuth(Account account, String acctNamePassedIn) throws ServiceException;

        ScratchCodes getScratchCodes(Account account) throws ServiceException;

        AppSpecificPasswords getAppSpecificPasswords(Account account) throws ServiceException;

        AppSpecificPasswords getAppSpecificPasswords(Account account, String acctNamePassedIn) throws ServiceException;

        TrustedDevices getTrustedDevices(Account account) throws ServiceException;
    }

    /** The server's own factory: no login asks for a second factor, and there are no second credentials. */
    public static class DefaultFactory implements Factory {

        @Override
        public TwoFactorAuth getTwoFactorAuth(Account account) {
            return getTwoFactorAuth(account, account.getName());
        }

        @Override
        public TwoFactorAuth getTwoFactorAuth(Account account, String acctNamePassedIn) {
            return new NoSecondFactor(account, acctNamePassedIn);
        }

        @Override
        public ScratchCodes getScratchCodes(Account account) {
            return null;
        }

        @Override
        public AppSpecificPasswords getAppSpecificPasswords(Account account) {
            return null;
        }

        @Override
        public AppSpecificPasswords getAppSpecificPasswords(Account account, String acctNamePassedIn) {
            return null;
        }

        @Override
        public TrustedDevices getTrustedDevices(Account account) {
            return null;
        }
    }

    private static class NoSecondFactor extends TwoFactorAuth {

        private final Account account;
        private final String acctNamePassedIn;

        NoSecondFactor(Account account, String acctNamePassedIn) {
            this.account = account;
            this.acctNamePassedIn = acctNamePassedIn;
        }

        @Override
        public boolean twoFactorAuthRequired() {
            return false;
        }

        @Override
        public boolean twoFactorAuthEnabled() {
            return false;
        }

        @Override
        public void authenticate(String code) throws ServiceException {
            throw AccountServiceException.AuthFailedServiceException.TWO_FACTOR_AUTH_FAILED(account.getName(),
                    acctNamePassedIn, "two-factor auth is not available");
        }

        @Override
        public void disable(boolean deleteCredentials) {
            // it was never on
        }

        @Override
        public CredentialConfig getCredentialConfig() throws ServiceException {
            throw ServiceException.FAILURE("two-factor auth is not available", null);
        }
    }

    /** How an account's credentials are written and made: its secret's encoding, and its scratch codes. */
    public static class CredentialConfig {

        private Encoding encoding = Encoding.BASE32;
        private Encoding scratchCodeEncoding = Encoding.BASE32;
        private int scratchCodeLength = 8;
        private int numScratchCodes = 10;

        public CredentialConfig setEncoding(Encoding encoding) {
            this.encoding = encoding;
            return this;
        }

        public CredentialConfig setScratchCodeEncoding(Encoding scratchCodeEncoding) {
            this.scratchCodeEncoding = scratchCodeEncoding;
            return this;
        }

        public CredentialConfig setScratchCodeLength(int scratchCodeLength) {
            this.scratchCodeLength = scratchCodeLength;
            return this;
        }

        public CredentialConfig setNumScratchCodes(int numScratchCodes) {
            this.numScratchCodes = numScratchCodes;
            return this;
        }

        /** The encoding of the shared secret. */
        public Encoding getEncoding() {
            return encoding;
        }

        public Encoding getScratchCodeEncoding() {
            return scratchCodeEncoding;
        }

        public int getScratchCodeLength() {
            return scratchCodeLength;
        }

        public int getNumScratchCodes() {
            return numScratchCodes;
        }
    }

    /** Told of an account's two-factor changes, for example to drop the passwords it cached for the account. */
    public abstract static class TwoFactorChangeListener {

        private static final Map<String, TwoFactorChangeListener> LISTENERS = new ConcurrentHashMap<>();

        public static void register(String name, TwoFactorChangeListener listener) {
            LISTENERS.put(name, listener);
        }

        /** Tells each listener that the account's two-factor auth was turned off. */
        public static void disableTwoFactorAuth(Account account) {
            for (TwoFactorChangeListener listener : LISTENERS.values()) {
                listener.twoFactorAuthDisabled(account);
            }
        }

        /** Tells each listener that the account's app-specific password of that app was revoked. */
        public static void revokeAppPassword(Account account, String appName) {
            for (TwoFactorChangeListener listener : LISTENERS.values()) {
                listener.appSpecificPasswordRevoked(account, appName);
            }
        }

        public abstract void twoFactorAuthEnabled(Account acct);

        public abstract void twoFactorAuthDisabled(Account acct);

        public abstract void appSpecificPasswordRevoked(Account acct, String appName);
    }
}
