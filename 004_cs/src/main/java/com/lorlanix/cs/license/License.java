/*
 * Wraps a signed license document (root element LorlanixLicense), checks on construction that its
 * required items are present, and derives a Status from the signature, the validity dates, the
 * install type and an optional activation tied to a machine fingerprint. getStatus applies its
 * checks in a fixed order, and the first one that matches decides the result. getLimit and check
 * read per-feature numeric limits from items named after the Limit constants, but only while the
 * status allows use.
 */
package com.lorlanix.cs.license;

import com.google.common.base.Strings;
import com.lorlanix.common.service.ServiceException;
import com.lorlanix.common.util.Version;
import com.lorlanix.cs.util.BuildInfo;
import com.lorlanix.soap.type.LicenseStatus;

import java.io.File;
import java.io.InputStream;
import java.util.Date;

public final class License extends SignedDocument {

    private static final String E_LORLANIX_LICENSE = "LorlanixLicense";

    public static final String LICENSE_ID = "LicenseId";

    public static final String VALID_FROM = "ValidFrom";

    public static final String VALID_UNTIL = "ValidUntil";

    public static final String ISSUED_ON = "IssuedOn";

    public static final String ISSUED_TO_NAME = "IssuedToName";

    public static final String ISSUED_TO_EMAIL = "IssuedToEmail";

    public static final String INSTALL_TYPE = "InstallType";

    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms; the constants below are multiples of it.
     */
    private static final long MILLIS_IN_A_DAY = 24 * 60 * 60 * 1000;

    /**
     * Thirty days past ValidUntil, that is 2,592,000,000 ms, during which a non-perpetual license
     * still works.
     */
    private static final long LICENSE_GRACE_PERIOD = 30 * MILLIS_IN_A_DAY;

    /**
     * Ten days from ValidFrom, during which a license without a valid activation still works.
     */
    private static final long ACTIVATION_GRACE_PERIOD = 10 * MILLIS_IN_A_DAY;

    private Date dateValidFrom;

    private Date dateValidUntil;

    private Date dateIssued;

    private Type installType;

    private LicenseActivation activation;

    private String fingerprint;


    /**
     * The message serves as toString, and each constant maps one to one onto the SOAP
     * LicenseStatus.
     */
    public enum Status {
        NOT_INSTALLED("license not installed", LicenseStatus.NOT_INSTALLED),
        NOT_ACTIVATED("license not activated for " + BuildInfo.VERSION, LicenseStatus.NOT_ACTIVATED),
        IN_FUTURE("license is in future", LicenseStatus.IN_FUTURE),
        EXPIRED("license is expired", LicenseStatus.EXPIRED),
        INVALID("signature is invalid", LicenseStatus.INVALID),
        LICENSE_GRACE_PERIOD("license is in grace period", LicenseStatus.LICENSE_GRACE_PERIOD),
        ACTIVATION_GRACE_PERIOD("license activation is in grace period", LicenseStatus.ACTIVATION_GRACE_PERIOD),
        OK("license is OK", LicenseStatus.OK);

        private final String message;

        private final LicenseStatus jaxbLicenseStatus;

        private Status(String message, LicenseStatus jaxbLicenseStatus) {
            this.message = message;
            this.jaxbLicenseStatus = jaxbLicenseStatus;
        }

        public LicenseStatus toJaxb() {
            return jaxbLicenseStatus;
        }

        /**
         * Linear search over the constants; a value that matches none throws
         * IllegalArgumentException.
         */
        public static Status fromJaxb(LicenseStatus jaxbLicenseStatus) {
            for (Status status: values()) {
                if (status.toJaxb() == jaxbLicenseStatus) {
                    return status;
                }
            }
            throw new IllegalArgumentException("Unrecognised license status" + jaxbLicenseStatus);
        }

        @Override
        public String toString() {
            return message;
        }
    }

    public enum Limit {
        AccountsLimit,
        ArchivingAccountsLimit,
        AttachmentIndexingAccountsLimit,
        MAPIConnectorAccountsLimit,
        MobileSyncAccountsLimit,
        SMIMEAccountsLimit,
        VoiceAccountsLimit,
        EwsAccountsLimit,
        TouchClientsAccountsLimit,
        LorlanixMobileGatewayAccountsLimit,
        TwoFactorAuthAccountsLimit,
        ZXMobileAccountsLimit,
        ZXDesktopAccountsLimit,
    }

    /**
     * Parsed from the InstallType item by exact constant name, so case must match.
     */
    public enum Type {
        // regular trial
        trial,
        
        // extended trial
        trialExtended,

        // regular license
        regular,

        // perpetual license, never expires
        perpetual,
    };
    /**
     * Skips init, so no item is checked and the date and type fields stay null.
     */
    License() {
    }

    /**
     * Only this constructor sets activation and fingerprint; the other constructors leave them
     * null, which makes isActive return false.
     */
    License(String text, LicenseActivation activation, String fingerprint)
        throws LicenseException {
        super(text);
        init();
        this.activation = activation;
        this.fingerprint = fingerprint;
    }

    public License(String text)
        throws LicenseException {
        super(text);
        init();
    }

    public License(InputStream src)
        throws LicenseException {
        super(src);
        init();
    }

    public License(File file)
        throws LicenseException {
        super(file);
        init();
    }

    /**
     * Checks run in a fixed order, so the first missing item is the one reported. For the type,
     * valueOf throws on a null or unknown name, and both failures are reported as one
     * LicenseException.
     */
    private void init()
        throws LicenseException {
        if (Strings.isNullOrEmpty(getItemValue(LICENSE_ID))) {
            throw new LicenseException("missing " + LICENSE_ID);
        }
        if (Strings.isNullOrEmpty(getItemValue(ISSUED_TO_NAME))) {
            throw new LicenseException("missing " + ISSUED_TO_NAME);
        }
        if (Strings.isNullOrEmpty(getItemValue(ISSUED_TO_EMAIL))) {
            throw new LicenseException("missing " + ISSUED_TO_EMAIL);
        }
        try {
            installType = Type.valueOf(getItemValue(INSTALL_TYPE));
        } catch (Exception e) {
            throw new LicenseException("missing or invalid " + INSTALL_TYPE);
        }
        dateValidFrom = getItemDate(VALID_FROM);
        if (dateValidFrom == null)
            throw new LicenseException("missing or invalid " + VALID_FROM);
        dateValidUntil = getItemDate(VALID_UNTIL);
        if (dateValidUntil == null)
            throw new LicenseException("missing or invalid " + VALID_UNTIL);
        dateIssued = getItemDate(ISSUED_ON);
        if (dateIssued == null)
            throw new LicenseException("missing or invalid " + ISSUED_ON);
    }

    public LicenseActivation getActivation() {
        return activation;
    }

    @Override
    protected String getRootElementName() {
        return E_LORLANIX_LICENSE;
    }

    public Type getInstallType() {
        return installType;
    }

    /**
     * Only grace-period and OK states read a limit, e.g. an AccountsLimit item of "500" gives 500.
     * A missing or non-numeric item makes parseLong throw NumberFormatException, which is
     * swallowed, and then 0 is returned, as for every other status.
     */
    long getLimit(Limit feature) {
        switch (getStatus()) {
          case LICENSE_GRACE_PERIOD:
          case ACTIVATION_GRACE_PERIOD:
          case OK:
            try {
                return Long.parseLong(getItemValue(feature.name()));
            } catch (NumberFormatException e) {}
        }
        return 0L;
    }

    /**
     * Only a limit of exactly 0 fails; any other value passes, including a negative one.
     */
    public void check(Limit feature)
        throws LicenseException {
        long limit;

        // when no license is installed the limit is always 1
        if (getStatus() == Status.NOT_INSTALLED)
            limit = 1;
        else
            limit = getLimit(feature);
        if (limit == 0)
            throw new LicenseException(feature + " = 0");
    }

    public long getIssuedOn() {
        return dateIssued.getTime();
    }

    public long getValidUntil() {
        return dateValidUntil.getTime();
    }

    public long getValidFrom() {
        return dateValidFrom.getTime();
    }


    /**
     * Negative once ValidUntil has passed. The division in the callers truncates toward zero: 36
     * hours left gives 1 day, and 12 hours past expiry gives 0 days.
     */
    private long millisToExpiry() {
        return dateValidUntil.getTime() - System.currentTimeMillis();
    }

    public long getDaysToExpiry() {
        return millisToExpiry() / MILLIS_IN_A_DAY;
    }

    public long getMinutesToExpiry() {
        return millisToExpiry() / (60 * 1000);
    }

    public boolean isCurrent() {
        return System.currentTimeMillis() >= dateValidFrom.getTime();
    }

    /**
     * @return return grace period status
     */
    public boolean inGracePeriod() {
        // The window is open at both ends: with expiry at T, now = T + 1 day gives true, but
        // exactly T or T + 30 days gives false.
        switch (installType) {
          case perpetual: return false;
          default:
              long now = System.currentTimeMillis();
              long expiration = dateValidUntil.getTime();
              return now > expiration && now < expiration + LICENSE_GRACE_PERIOD;
        }
    }

    /**
     * Expiry begins where the grace window ends, so this and inGracePeriod never both hold.
     * Perpetual licenses never expire or enter grace.
     */
    public boolean hasExpired() {
        switch (installType) {
          case perpetual: return false;
          default:
              return System.currentTimeMillis()
                  >= dateValidUntil.getTime() + LICENSE_GRACE_PERIOD;
        }
    }

    /**
     * All four must hold: the activation is valid, its Fingerprint item equals this instance's
     * fingerprint, its LicenseId matches this license's, and its Version is not older than the
     * running build. A version that cannot be compared counts as inactive.
     */
    public boolean isActive() {
        if (activation == null || !activation.isValid())
            return false;
        if (fingerprint == null || !fingerprint.equals(
                activation.getItemValue("Fingerprint")))
            return false;
        String id = getItemValue(License.LICENSE_ID);
        if (id == null || !id.equals(
                activation.getItemValue(License.LICENSE_ID)))
            return false;
        String ver = activation.getItemValue("Version");
        try {
            return ver != null && Version.compare(ver, BuildInfo.VERSION) >= 0;
        } catch (ServiceException e) {
            return false;
        }
    }

    /**
     * Order matters: a license with a bad signature reports INVALID even if it has also expired,
     * and the activation check is reached only for a current, unexpired license outside the expiry
     * grace.
     */
    public Status getStatus() {
        if (isEmpty())
            return Status.NOT_INSTALLED;

        if (!isValid())
            return Status.INVALID;

        if (!isCurrent())
            return Status.IN_FUTURE;

        if (hasExpired())
            return Status.EXPIRED;

        if (inGracePeriod())
            return Status.LICENSE_GRACE_PERIOD;

        if (!isActive()) {
            // An inactive license three days after ValidFrom is in activation grace; from ten days
            // on it is NOT_ACTIVATED.
            if (System.currentTimeMillis() < dateValidFrom.getTime() + ACTIVATION_GRACE_PERIOD) {
                return Status.ACTIVATION_GRACE_PERIOD;
            }
            return Status.NOT_ACTIVATED;
        }

        return Status.OK;
    }
}
