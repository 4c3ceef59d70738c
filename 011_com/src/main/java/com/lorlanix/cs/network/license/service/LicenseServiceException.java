/*
 * Builds service faults for license failures through static factories, since the constructor is
 * private. Each factory passes false as isReceiversFault.
 */
package com.lorlanix.cs.network.license.service;

import com.lorlanix.common.service.ServiceException;
import com.lorlanix.cs.license.License;
import com.lorlanix.cs.license.LicenseException;

public class LicenseServiceException extends ServiceException {

    private static final long serialVersionUID = -8598427710068576745L;

    /**
     * Fault code for a missing upload; that fault's message names the attachment id.
     */
    public static final String NO_SUCH_UPLOAD = "license.NO_SUCH_UPLOAD";

    private LicenseServiceException(String message, String code, boolean isReceiversFault, Throwable cause) {
        super(message, code, isReceiversFault, cause);
    }

    public static LicenseServiceException NO_SUCH_UPLOAD(String attachmentId) {
        return new LicenseServiceException("upload not found: " + attachmentId, NO_SUCH_UPLOAD, false, null);
    }

    /**
     * The status name becomes the fault code, so clients can tell statuses apart by code.
     */
    public static LicenseServiceException newExceptionFromStatus(License.Status status) {
        return new LicenseServiceException("could not validate license", status.toString(), false, null);
    }

    /**
     * The LicenseException's message becomes the fault code, and the exception itself is kept as
     * the cause.
     */
    public static LicenseServiceException newExceptionFromLicenseException(LicenseException e) {
        return new LicenseServiceException("could not validate license", e.getMessage(), false, e);
    }
}
