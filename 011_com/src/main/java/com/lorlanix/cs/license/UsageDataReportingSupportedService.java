/*
 * Declares one operation: adding an account, with its COS entity and domain name, to an accounts
 * CSV collector, possibly throwing ServiceException.
 */
package com.lorlanix.cs.license;

import com.lorlanix.common.service.ServiceException;
import com.lorlanix.cs.license.entity.Account;
import com.lorlanix.cs.license.entity.CosEntity;
import com.lorlanix.cs.license.usageCollection.AccountsCsv;

public interface UsageDataReportingSupportedService {
     void addAccount(AccountsCsv accountsCsv, Account account, CosEntity cosEntity, String domainName) throws ServiceException;
}
