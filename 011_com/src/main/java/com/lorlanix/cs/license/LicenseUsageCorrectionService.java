/*
 * Switches feature attributes from TRUE to FALSE on accounts until, for every requested feature,
 * the number of accounts changed reaches that feature's over-used count. usageCorrection pages
 * through domains and, within each domain, through accounts found for the comma-joined feature
 * attribute names, handing each page to processAccounts. processAccounts writes the changes
 * through the static LDAP provisioning object, records each changed account name in the feature's
 * data and bumps a per-feature counter that isFeaturesReachedOverUsageCount compares with the
 * targets to stop the paging. init must run first so that object is set.
 */
package com.lorlanix.cs.license;

import com.lorlanix.common.service.ServiceException;
import com.lorlanix.common.util.LorlanixLog;
import com.lorlanix.cs.account.Account;
import com.lorlanix.cs.account.Provisioning;
import com.lorlanix.cs.account.ldap.LdapProv;
import com.lorlanix.cs.license.common.UsageCorrectionFeatureData;
import com.lorlanix.cs.license.utils.SearchDirectoryUtils;
import com.lorlanix.soap.admin.type.AccountInfo;
import com.lorlanix.soap.admin.type.Attr;
import com.lorlanix.soap.admin.type.DomainInfo;
import com.lorlanix.soap.type.AccountBy;
import com.lorlanix.soap.type.AccountSelector;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LicenseUsageCorrectionService {

	private static LdapProv ldapProv;

	public static void init() throws ServiceException {
		ldapProv = LdapProv.getInst();
	}

	public static void usageCorrection(Map<String, UsageCorrectionFeatureData> featureOverUsageCounts) {
        LorlanixLog.store.info( "[UsageCorrection] started. . ." );

		long startTime = System.currentTimeMillis();
		Map<String, Long> disabledAccountsCountMap = initializeDisabledAccountsCountMap(featureOverUsageCounts);
		// One page size serves both domain and account queries; offsets advance by the count
		// actually returned, so an empty page ends each loop.
		int domainOffset = 0, limit = 1000;
		String featureNames = String.join(",", featureOverUsageCounts.keySet());
		try {
			do {
				List<DomainInfo> domains = SearchDirectoryUtils.getDomains(limit, domainOffset);
				if (domains == null || domains.isEmpty()) {
					break;
				}
				for (DomainInfo domain : domains) {
					int accountsOffset = 0;
					do {
						List<AccountInfo> accounts = SearchDirectoryUtils.getAccounts(domain.getName(), featureNames, limit, accountsOffset);
						if (accounts == null || accounts.isEmpty()) {
							break;
						}
						// True means every target is met, so paging of this domain stops and the
						// check below then ends the domain loop too.
						if (processAccounts(accounts, featureOverUsageCounts, disabledAccountsCountMap)) {
							break;
						}
						accountsOffset += accounts.size();
					} while (true);
                    if (isFeaturesReachedOverUsageCount(disabledAccountsCountMap, featureOverUsageCounts)) {
						break;
					}
				}
				domainOffset += domains.size();
			} while (!isFeaturesReachedOverUsageCount(disabledAccountsCountMap, featureOverUsageCounts));
			long endTime = System.currentTimeMillis();
			LorlanixLog.store.info("[UsageCorrection] completed. . .");
            LorlanixLog.store.info("Time taken for the usage correction: " + (endTime - startTime) + " ms");
		} catch (ServiceException e) {
			LorlanixLog.store.error("Error occurred while performing usage correction", e);
		}
	}

	/**
	 * Seeds every feature at zero so processAccounts can unbox the count without a null check.
	 */
	private static Map<String, Long> initializeDisabledAccountsCountMap(Map<String,UsageCorrectionFeatureData> featureOverUsageCounts) {
		Map<String, Long> disabledAccountsCountMap = new HashMap<>();
		featureOverUsageCounts.keySet().forEach(feature -> {
			Long l = disabledAccountsCountMap.put(feature, 0L);
		});
		return disabledAccountsCountMap;
	}

	/**
	 * Targets are checked before each account, not per feature, so a feature already at its target
	 * is still turned off on later accounts while another feature falls short. All changes for one
	 * account go out in a single modifyAttrs call.
	 */
	private static boolean processAccounts(List<AccountInfo> accounts, Map<String, UsageCorrectionFeatureData> featureOverUsageCounts, Map<String, Long> disabledAccountsCountMap) throws ServiceException {
		for (AccountInfo account : accounts) {
			if(isFeaturesReachedOverUsageCount(disabledAccountsCountMap, featureOverUsageCounts)){
                return true; // break out of loop
            }
			List<Attr> attrs = account.getAttrList();
			Map<String, Object> attrsToBeUpdated = new HashMap<>();
			for (Attr attr : attrs) {
				for (Map.Entry<String, UsageCorrectionFeatureData> usageCorrectionFeatureData : featureOverUsageCounts.entrySet()) {
					String ldapFeatureAttribute = usageCorrectionFeatureData.getKey();
					if (isFeatureEnabled(attr, ldapFeatureAttribute)) {
						attrsToBeUpdated.put(ldapFeatureAttribute, "FALSE");
						long count = disabledAccountsCountMap.get(ldapFeatureAttribute);
						disabledAccountsCountMap.put(ldapFeatureAttribute, count + 1);
						usageCorrectionFeatureData.getValue().getDisabledAccounts().add(account.getName());
					}
				}
			}
			if (!attrsToBeUpdated.isEmpty()) {
				ldapProv.modifyAttrs(convertToAccount(account),attrsToBeUpdated);
			}
		}
		return false;
	}

	/**
	 * The key must match the feature name exactly while the value is compared case-insensitively,
	 * so "true" and "TRUE" both count.
	 */
	private static boolean isFeatureEnabled(Attr attr, String ldapFeatureAttribute) {
		return attr.getKey().equals(ldapFeatureAttribute) && attr.getValue().equalsIgnoreCase("TRUE");
	}

	/**
	 * True only when each feature's counter is at least its over-used count; e.g. targets A=2, B=1
	 * with counts A=2, B=0 gives false. An empty feature map gives true at once.
	 */
	private static boolean isFeaturesReachedOverUsageCount(Map<String,Long> disabledAccountsCountMap, Map<String, UsageCorrectionFeatureData> featureOverUsageCounts) {

		for (Map.Entry<String, UsageCorrectionFeatureData> entry : featureOverUsageCounts.entrySet()) {
            String feature = entry.getKey();
            UsageCorrectionFeatureData featureData = entry.getValue();
            Long disabledCount = disabledAccountsCountMap.get(feature);
            if (disabledCount == null || disabledCount < featureData.getOverUsedCount()) {
                return false;
            }
        }

		return true;
	}

	/**
	 * Looks the account up again by id because modifyAttrs takes an Account, not the search
	 * result.
	 */
	private static Account convertToAccount(AccountInfo accountInfo) throws ServiceException {
		AccountSelector as = new AccountSelector(AccountBy.id, accountInfo.getId());
		return Provisioning.getInstance().get(as);
	}
}
