/*
 * Wraps a signed activation document: each public constructor lets SignedDocument load the text,
 * stream or file, then init checks the required items and caches LastUpdate as a Date. Only the
 * package-private no-argument constructor skips these checks.
 */
package com.lorlanix.cs.license;

import com.google.common.base.Strings;

import java.io.File;
import java.io.InputStream;
import java.util.Date;

/**
 * Activation document with root LorlanixLicenseActivation; the public constructors reject it unless
 * every required item is present.
 */
public final class LicenseActivation extends SignedDocument {

    private static final String E_LORLANIX_LICENSE_ACTIVATION = "LorlanixLicenseActivation";

    public static final String LICENSE_ID = "LicenseId";
    public static final String ACTIVATION_ID = "ActivationId";
    public static final String VERSION = "Version";
    public static final String FINGERPRINT = "Fingerprint";
    public static final String LAST_UPDATE = "LastUpdate";

    private Date lastUpdate;

    /**
     * Runs no checks, so lastUpdate stays null and required items may be absent.
     */
    LicenseActivation() {
    }

    public LicenseActivation(String text) throws LicenseException {
        super(text);
        init();
    }

    public LicenseActivation(InputStream src) throws LicenseException {
        super(src);
        init();
    }

    public LicenseActivation(File file) throws LicenseException {
        super(file);
        init();
    }

    /**
     * The checks run in a fixed order and stop at the first failure; an empty value counts as
     * missing, the same as an absent item.
     */
    private void init() throws LicenseException {
        if (Strings.isNullOrEmpty(getItemValue(LICENSE_ID))) {
            throw new LicenseException("missing LicenseId");
        }
        if (Strings.isNullOrEmpty(getItemValue(ACTIVATION_ID))) {
            throw new LicenseException("missing ActivationId");
        }
        if (Strings.isNullOrEmpty(getItemValue(VERSION))) {
            throw new LicenseException("missing Version");
        }
        if (Strings.isNullOrEmpty(getItemValue(FINGERPRINT))) {
            throw new LicenseException("missing Fingerprint");
        }
        // getItemDate yields null both when the item is absent and when it does not parse, which
        // is why one message covers both.
        this.lastUpdate = getItemDate(LAST_UPDATE);
        if (lastUpdate == null) {
            throw new LicenseException("missing or invalid LastUpdate");
        }
    }

    /**
     * Overrides the base class hook with this document's root element name.
     */
    @Override
    protected String getRootElementName() {
        return E_LORLANIX_LICENSE_ACTIVATION;
    }

    /**
     * Null only for instances made with the no-argument constructor.
     */
    public Date getLastUpdate() {
        return lastUpdate;
    }
}
