/*
 * Passes each usage data request to the daemon service repository supplied at construction and
 * returns that repository's response unchanged.
 */
package com.lorlanix.cs.license;

import com.lorlanix.common.service.ServiceException;
import com.lorlanix.common.util.LorlanixLog;
import com.lorlanix.cs.license.usageReporting.UsageDataRequest;
import com.lorlanix.cs.license.usageReporting.UsageDataResponse;

public class UsageDataReportingServiceImpl implements UsageDataReportingService {
    private final DaemonServiceRepository daemonServiceRepository;

    public UsageDataReportingServiceImpl(final DaemonServiceRepository daemonServiceRepository) {
        this.daemonServiceRepository = daemonServiceRepository;
    }

    @Override
    public UsageDataResponse reportUsage(UsageDataRequest usageDataRequest) throws ServiceException {
        // Any Exception, checked or runtime, is logged and rethrown as a ServiceException failure
        // whose message embeds the request's toString, so callers see one exception type.
        try {
            return daemonServiceRepository.reportUsage(usageDataRequest);
        } catch (Exception e) {
            String msg = String.format("Error while reporting the usage : %s", usageDataRequest.toString());
            LorlanixLog.system.error(msg, e);
            throw ServiceException.FAILURE(msg, e);
        }
    }
}
