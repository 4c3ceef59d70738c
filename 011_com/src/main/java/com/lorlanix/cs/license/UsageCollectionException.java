package com.lorlanix.cs.license;

import com.lorlanix.common.service.ServiceException;

/**
 * Collecting the usage data failed, so no report was built.
 */
public class UsageCollectionException extends ServiceException {

    private static final long serialVersionUID = 1L;

    public UsageCollectionException(String msg, Throwable cause) {
        super(msg, FAILURE, true, cause);
    }
}
