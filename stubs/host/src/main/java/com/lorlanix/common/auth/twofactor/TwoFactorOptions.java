// Stand-in for the host server's two-factor options: how secrets are written, which HMAC hashes the
// one-time codes and how many digits they have.
package com.lorlanix.common.auth.twofactor;

public final class TwoFactorOptions {

    private TwoFactorOptions() {
    }

    public enum Encoding {
        BASE32, BASE64
    }

    public enum HashAlgorithm {
        SHA1("HmacSHA1"), SHA256("HmacSHA256"), SHA512("HmacSHA512");

        private final String macName;

        HashAlgorithm(String macName) {
            this.macName = macName;
        }

        public String getMacName() {
            return macName;
        }
    }

    public enum CodeLength {
        SIX(6), SEVEN(7), EIGHT(8);

        private final int digits;

        CodeLength(int digits) {
            this.digits = digits;
        }

        public int getValue() {
            return digits;
        }

        public static CodeLength valueOf(int digits) {
            for (CodeLength length : values()) {
                if (length.digits == digits) {
                    return length;
                }
            }
            throw new IllegalArgumentException("no code length of " + digits + " digits");
        }
    }
}
