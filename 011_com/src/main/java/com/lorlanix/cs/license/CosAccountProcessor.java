/*
 * Finds the accounts whose licensed features differ from a COS and works out each one's effective
 * COS type. searchCOSAccountExceptions uses LDAP filters to gather two groups: accounts of the COS
 * that hold any feature the COS leaves unset, and, per domain, internal accounts without a COS
 * that hold such a feature. It stores that combined list on the CosEntity. processPendingAccounts
 * must run afterwards, because it reads the stored list: it fills in each account's missing
 * features, recomputes its type, and adds per-type counts to both the entity and the caller's map.
 */
package com.lorlanix.cs.license;

import com.unboundid.ldap.sdk.Filter;
import com.lorlanix.common.util.LorlanixLog;
import com.lorlanix.cs.ldap.ZLdapFilter;
import com.lorlanix.cs.ldap.ZLdapFilterFactory;
import com.lorlanix.cs.license.constants.UsageCollectorConstants;
import com.lorlanix.cs.license.entity.Account;
import com.lorlanix.cs.license.entity.CosEntity;
import com.lorlanix.cs.license.utils.SearchDirectoryUtils;
import com.lorlanix.soap.admin.type.Attr;
import com.lorlanix.soap.admin.type.DomainInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CosAccountProcessor {

  public List<Account> searchCOSAccountExceptions(
      CosEntity cosEntity, Set<String> domainNames) {
    new LdapFilterUtil();
    ZLdapFilterFactory zLdapFilterFactory = ZLdapFilterFactory.getInstance();

    String cosId = cosEntity.getId();
    UsageCollectorConstants.COS_TYPE cosType = cosEntity.getType();
    List<String> attrNameList = CosEntity.getCosUnsetFeatures(cosType);

    // accounts of this COS that have any of the features unset on the COS
    ZLdapFilter zLdapFilter = zLdapFilterFactory.cosAccountAttrPresenceFilter(cosId, attrNameList);
    // LORLANIX_ID and CN are appended to this list, so this relies on getAllFeatures returning a new
    // list on each call.
    List<String> features = CosEntity.getAllFeatures();
    features.add(UsageCollectorConstants.LORLANIX_ID);
    features.add(UsageCollectorConstants.CN);
    // One comma-joined attribute list is built once and reused for the COS-wide search and for
    // every domain search.
    String featuresList = String.join(",", features);
    List<Account> result = new ArrayList<>();

    // Null is passed where the domain searches below pass a domain DN; a null result is skipped
    // rather than treated as an error.
    List<Account> accountInfos = SearchDirectoryUtils.getAccounts(featuresList, null, zLdapFilter);
    if (accountInfos != null) {
      LorlanixLog.store.debug(
          String.format("count of exception for cos %s: %d", cosId, accountInfos.size()));
      result.addAll(accountInfos);
    }

    // per domain: internal accounts without a COS that have any of those features
    ZLdapFilter zLdapFilterAccounts =
        zLdapFilterFactory.internalAccountsWithoutCosAttrPresenceFilter(attrNameList);
    // Each entry is used as the search base for its own query, and results are appended in order;
    // an empty set leaves only the COS-wide results.
    for (String domainDN : domainNames) {
      List<Account> accountInfoList =
          SearchDirectoryUtils.getAccounts(featuresList, domainDN, zLdapFilterAccounts);
      if (accountInfoList != null) {
        LorlanixLog.store.debug(
            String.format(
                "count of exceptions for cos %s through domain %s: %d",
                cosId, domainDN, accountInfoList.size()));
        result.addAll(accountInfoList);
      }
    }
    // Stored on the entity so processPendingAccounts can walk it later; the same list is also
    // returned.
    cosEntity.setExceptions(result);
    return result;
  }

  public void processPendingAccounts(
      CosEntity cosEntity, Map<UsageCollectorConstants.COS_TYPE, Long> cosAccountCountMap) {
    // Relies on searchCOSAccountExceptions having already stored the exceptions on this entity.
    for (Account account : cosEntity.getExceptions()) {
      processAccount(account, cosEntity);
      UsageCollectorConstants.COS_TYPE exceptionFinalType = account.getType();
      // The count is taken after processAccount has replaced the account's type, so it reflects
      // the recomputed type.
      cosEntity.incrementExceptionCosCount(account.getType());

      // check cosAccountCountMap keys, if key is not there, add it as one
      // else increment
      if (cosAccountCountMap.get(exceptionFinalType) == null) {
        cosAccountCountMap.put(exceptionFinalType, 1L);
      } else {
        // For example, three exceptions resolving to one type raise that key by 3 on top of any
        // count the caller already held.
        cosAccountCountMap.put(
            exceptionFinalType, 1 + cosAccountCountMap.get(exceptionFinalType));
      }
    }
  }

  /**
   * Fills each feature the account lacks, then derives the account's type, stores it and returns
   * it. A null cosEntity is allowed, in which case only global config values can be used.
   */
  public UsageCollectorConstants.COS_TYPE processAccount(Account account, CosEntity cosEntity) {
    LorlanixLog.store.debug(
        "type of account {} before processing: {} with cos ID:{}",
        account.getName(),
        account.getType(),
        cosEntity == null ? "COS is null" : cosEntity.getId());

    List<String> allFeatures = CosEntity.getAllFeatures();

    Map<String, String> accountAttrs = account.getAttributes();
    LorlanixLog.store.debug(
        String.format("Account '%s' attributes with value %s", account.getName(), accountAttrs));

    Map<String, String> cosAttrs = cosEntity != null ? cosEntity.getAttributes() : new HashMap<>();

    // Precedence is account value, then COS value, then global value: a feature set on the COS but
    // missing on the account takes the COS value, and global config is never read for it.
    for (String attr : allFeatures) {
      if (accountAttrs.containsKey(attr)) {
        continue;
      }
      if (cosAttrs.containsKey(attr)) {
        accountAttrs.put(attr, cosAttrs.get(attr));
        LorlanixLog.store.debug(
            String.format(
                "Adding attr '%s' from cos attributes with value %s", attr, cosAttrs.get(attr)));
        continue;
      }
      // now get from global instance
      Map<String, String> globalConfigAttrs = SearchDirectoryUtils.getGlobalFeatures(allFeatures);
      if (globalConfigAttrs.containsKey(attr)) {
        accountAttrs.put(attr, globalConfigAttrs.get(attr));
        LorlanixLog.store.debug(
            String.format(
                "Adding attr '%s' from global config attributes with value %s",
                attr, globalConfigAttrs.get(attr)));
      }
    }

    // Set back so that determineCosType works on the filled-in attribute map.
    account.setAttributes(accountAttrs);

    // formulate the type of this account based on the account attributes and
    // the COS type
    UsageCollectorConstants.COS_TYPE type = account.determineCosType();
    account.setType(type);
    return type;
  }

  /**
   * Returns the feature attributes, plus the LORLANIX_ID attribute, of the first domain found by
   * an all-domains search, or an empty map if the search finds none.
   */
  private Map<String, String> getDomainAttrs(String domainName) {

    Map<String, String> domainAttrs = new HashMap<>();
    List<String> allFeatures = CosEntity.getAllFeatures();
    allFeatures.add(UsageCollectorConstants.LORLANIX_ID);
    String featuresStr = String.join(",", allFeatures);

    // search all domains and take the attributes of the first one
    LdapFilterUtil ldapFilterUtil = new LdapFilterUtil();
    Filter filter = ldapFilterUtil.getAllDomainFilter();
    List<DomainInfo> domainInfos =
        SearchDirectoryUtils.getAllDomains(featuresStr, 0, filter.toString());
    if (domainInfos != null && !domainInfos.isEmpty()) {
      for (Attr attr : domainInfos.get(0).getAttrList()) {
        domainAttrs.put(attr.getKey(), attr.getValue());
      }
    }
    return domainAttrs;
  }
}
