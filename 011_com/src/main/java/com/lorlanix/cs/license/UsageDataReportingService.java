package com.lorlanix.cs.license;

import com.lorlanix.common.service.ServiceException;
import com.lorlanix.cs.license.usageReporting.UsageDataRequest;
import com.lorlanix.cs.license.usageReporting.UsageDataResponse;

/**
 * Interface to report the usage data.
 */
public interface UsageDataReportingService {

    /**
     * Report the usage data.
     *
     * @param usageDataRequest the usage data
     * @return UsageDataResponse
     */
    UsageDataResponse reportUsage(UsageDataRequest usageDataRequest) throws ServiceException;
}
