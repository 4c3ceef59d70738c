/*
 * Answers each lookup by delegating to one private UsageReportingPackagingInfo, whose table is
 * static and shared by all instances.
 */
package com.lorlanix.cs.license;

import java.util.List;

public class UsageReportingPackingInfoLoaderService implements UsageReportingPackingInfoLoader {
    private final UsageReportingPackagingInfo usageReportingPackagingInfo = new UsageReportingPackagingInfo();

    @Override
    public List<String> getFeaturesList(String packageName) {
        return usageReportingPackagingInfo.getFeaturesMapped(packageName);
    }
}
