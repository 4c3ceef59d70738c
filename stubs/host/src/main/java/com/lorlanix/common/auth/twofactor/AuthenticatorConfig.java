// Stand-in for the host server's TOTP settings: the HMAC hash, the number of digits, the time step
// in seconds and how many steps before or after the current one a code may come from.
package com.lorlanix.common.auth.twofactor;

import com.lorlanix.common.auth.twofactor.TwoFactorOptions.CodeLength;
import com.lorlanix.common.auth.twofactor.TwoFactorOptions.HashAlgorithm;

public class AuthenticatorConfig {

    private HashAlgorithm hashAlgorithm = HashAlgorithm.SHA1;
    private CodeLength numCodeDigits = CodeLength.SIX;
    private long windowSize = 30;
    private int windowOffset = 1;

    public AuthenticatorConfig setHashAlgorithm(HashAlgorithm hashAlgorithm) {
        this.hashAlgorithm = hashAlgorithm;
        return this;
    }

    public AuthenticatorConfig setNumCodeDigits(CodeLength numCodeDigits) {
        this.numCodeDigits = numCodeDigits;
        return this;
    }

    /** The time step of the codes, in seconds. */
    public AuthenticatorConfig setWindowSize(long windowSize) {
        this.windowSize = windowSize;
        return this;
    }

    public AuthenticatorConfig allowedWindowOffset(int windowOffset) {
        this.windowOffset = windowOffset;
        return this;
    }

    public HashAlgorithm getHashAlgorithm() {
        return hashAlgorithm;
    }

    public int getNumCodeDigits() {
        return numCodeDigits.getValue();
    }

    public long getWindowSize() {
        return windowSize;
    }

    public int getWindowOffset() {
        return windowOffset;
    }
}
