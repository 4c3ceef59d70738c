/*
 * Service exception that always carries the code service.LICENSE_ERROR; its constructors are
 * package-private, so only classes in this package can create it.
 */
package com.lorlanix.cs.license;

import com.lorlanix.common.service.ServiceException;

public class LicenseException extends ServiceException {

    private static final long serialVersionUID = 4733022446479168051L;
    public static final String LICENSE_ERROR = "service.LICENSE_ERROR";

    LicenseException(String msg) {
        super(msg, LICENSE_ERROR, true);
    }

    LicenseException(String msg, Throwable cause) {
        super(msg, LICENSE_ERROR, true, cause);
    }
}
