/*
 * Answers a feature-status query from the feature map of the current license. It asks
 * LicenseService for the license info, finds the entry whose key equals the name of the feature
 * for the given code, and turns that entry into a ServiceResponse. Unknown codes and non-numeric
 * pool values end as a LicenseException.
 */
package com.lorlanix.cs.license;

import com.lorlanix.common.service.ServiceException;
import com.lorlanix.common.util.LorlanixLog;
import com.lorlanix.cs.license.common.LicenseInfo;
import com.lorlanix.cs.license.common.ServiceResponse;

import java.util.Iterator;
import java.util.Map;

/**
 * Reports the status of a feature based on the feature details of the current license.
 */
class LDAPFeatureService extends FeatureServiceImpl {

    private LicenseService licenseService;

    public LDAPFeatureService(DaemonServiceRepository daemonServiceRepository, LicenseService licenseService) {
        super(daemonServiceRepository);
        this.licenseService = licenseService;
    }

    @Override
    public ServiceResponse getFeatureStatus(String featureCode) throws ServiceException {
        try {

            LicenseInfo licenseInfo = licenseService.getLicenseInfo(true);
            if (null != licenseInfo && null != licenseInfo.getLicenseFeatureDetails() &&
                    !licenseInfo.getLicenseFeatureDetails().isEmpty()) {

                Map<String, LicenseInfo.FeatureStatus> features = licenseInfo.getLicenseFeatureDetails();

                for (Map.Entry<String, LicenseInfo.FeatureStatus> entry : features.entrySet()) {
                    // Feature.fromCode runs only when the map is non-empty, so with no license
                    // details an unknown code returns null instead of failing. Its
                    // IllegalArgumentException is caught below.
                    if (Feature.fromCode(featureCode).getName().equals(entry.getKey())) {
                        LicenseInfo.FeatureStatus featureStatus = entry.getValue();
                        // An authorized feature yields status 1. Pool figures are added unless the
                        // limit holds the fixed "no pool size" text. Long.valueOf throws
                        // NumberFormatException, a subclass of IllegalArgumentException, so a
                        // non-numeric limit is also reported as "Invalid feature".
                        if ("Authorized for use".equalsIgnoreCase(featureStatus.getStatusMsg())) {
                            ServiceResponse response = new ServiceResponse(1,
                                    featureStatus.getStatusMsg());
                            if (!"This feature has no pool size".equals(featureStatus.getTotalLimit())) {
                                response.addItem(new ServiceResponse.Item("elementPoolSize",
                                        Long.valueOf(featureStatus.getTotalLimit())));
                                response.addItem(new ServiceResponse.Item("usedElementPoolCount",
                                        Long.valueOf(featureStatus.getUsedLimit())));
                            }
                            return response;
                        } else {
                            // Any other status passes the license's own code and message through.
                            return new ServiceResponse(featureStatus.getStatusCode(), featureStatus.getStatusMsg());
                        }
                    }
                }
            } else {
                return null;
            }
            // Reached when no map key matches the feature's name.
            return null;
        } catch (IllegalArgumentException e) {
            LorlanixLog.system.error("Invalid feature");
            throw new LicenseException("Invalid feature");
        }

    }
}
