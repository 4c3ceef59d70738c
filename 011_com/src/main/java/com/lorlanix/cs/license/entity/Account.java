/*
 * Builds an account entity either from a SOAP AccountInfo or from a raw attribute map, copying the
 * attributes as strings and then classifying its edition with determineCosType. Both constructors
 * must fill attributes before that call, because the classification reads only that map.
 */
package com.lorlanix.cs.license.entity;

import com.lorlanix.cs.license.constants.UsageCollectorConstants;
import com.lorlanix.soap.admin.type.AccountInfo;
import com.lorlanix.soap.admin.type.Attr;

import java.util.HashMap;
import java.util.Map;

public class Account extends LdapEntity {


  public Account(AccountInfo accountInfo) {
    this.name = accountInfo.getName();
    this.id = accountInfo.getId();
    this.attributes = new HashMap<>();
    // A repeated key overwrites the earlier entry, so a multi-valued attribute keeps its last
    // value here.
    for (Attr attr : accountInfo.getAttrList()) {
       attributes.put(attr.getKey(), attr.getValue());
    }
    this.type = determineCosType();
  }

  /**
   * Matching on lorlanixId and mail ignores case. If neither key is present, id and name stay null.
   */
  public Account(Map<String, Object> attrs) {
    this.attributes = new HashMap<>();
    for (Map.Entry<String, Object> entry : attrs.entrySet()) {
      String key = entry.getKey();
      Object val = entry.getValue();
      // Values that are neither String nor String[] are stored as null, and so is an empty array.
      String stringValue = extractStringValue(val);

      attributes.put(key, stringValue);

      if (UsageCollectorConstants.LORLANIX_ID.equalsIgnoreCase(key)) {
        this.id = stringValue;
      }
      if (UsageCollectorConstants.A_MAIL.equalsIgnoreCase(key)) {
        this.name = stringValue;
      }
    }
    this.type = determineCosType();
  }

  // Multi-valued attributes are reduced to their first value
  private String extractStringValue(Object val) {
    if (val instanceof String) {
      return (String)val;
    } else if (val instanceof String[]) {
      String[] arr = (String[])val;
      return arr.length > 0 ? arr[0] : null;
    }
    return null;
  }
}
