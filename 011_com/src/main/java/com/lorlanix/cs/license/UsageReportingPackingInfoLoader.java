/*
 * Resolves a package key to the account attribute names it covers.
 */
package com.lorlanix.cs.license;

import java.util.List;

public interface UsageReportingPackingInfoLoader {

    List<String> getFeaturesList(String key);
}
