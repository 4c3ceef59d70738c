/*
 * Declares one operation that adds per-feature counts for a domain and server into a
 * caller-supplied map.
 */
package com.lorlanix.cs.license;

import com.lorlanix.common.service.ServiceException;
import com.lorlanix.cs.account.Domain;
import com.lorlanix.cs.account.Server;

import java.util.Map;

public interface LicenseUsageCounter {

    void countObjects(Map<Feature, Long> mFeatures, Domain internalDomain, Server localServer) throws ServiceException;
}
