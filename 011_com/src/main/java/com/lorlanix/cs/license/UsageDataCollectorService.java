package com.lorlanix.cs.license;

import com.lorlanix.cs.account.Cos;
import com.lorlanix.cs.license.entity.FeatureDetails;
import com.lorlanix.cs.license.entity.Report;

import java.util.List;

/**
 * Collects the usage of the installation from the directory, for the usage report and the
 * accounts CSV.
 */
public interface UsageDataCollectorService {

    /**
     * Counts accounts per COS, edition and domain, and the usage of the reported features.
     */
    Report collectUsageData() throws UsageCollectionException;

    /**
     * Writes one CSV row per internal account, with its COS and feature flags.
     */
    void generateCSV();

    /**
     * Counts the accounts that use each reported feature, through their own attribute or their
     * COS.
     */
    List<FeatureDetails> collectFeatureUsage(List<Cos> cosList);
}
