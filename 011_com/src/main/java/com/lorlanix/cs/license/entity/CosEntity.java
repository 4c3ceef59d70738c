/*
 * Wraps a class of service read either from a SOAP CosInfo or from a Cos object. It copies the
 * attributes into the inherited string map and classifies them with determineCosType. It also
 * carries tallies that callers fill in after construction: an account count, a list of exception
 * accounts and a count of exceptions for each edition type.
 */
package com.lorlanix.cs.license.entity;

import com.lorlanix.cs.account.Cos;
import com.lorlanix.cs.license.constants.UsageCollectorConstants.COS_TYPE;
import com.lorlanix.soap.admin.type.Attr;
import com.lorlanix.soap.admin.type.CosInfo;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class CosEntity extends LdapEntity {


  /**
   * Set only by the CosInfo constructor and stays null when the entity is built from a Cos.
   */
  private CosInfo cosInfo;
  private long accountsCount;
  private List<Account> exceptions;
  /**
   * Starts empty, and incrementExceptionCosCount adds each key on first use, so a type that is
   * absent here means zero.
   */
  private Map<COS_TYPE, Long> exceptionCosMap = new HashMap<>();
  private List<String> associatedFeatures;

  public CosEntity(CosInfo cosInfo) {
    this.cosInfo = cosInfo;
    this.name = cosInfo.getName();
    this.id = cosInfo.getId();
    this.attributes = new HashMap<>();

    // A null attribute list leaves the map empty, which determineCosType classes as BE.
    if(null != cosInfo.getAttrList()) {
      Iterator<Attr> attrIterator = cosInfo.getAttrList().iterator();
      while(attrIterator.hasNext()) {
        Attr attr = attrIterator.next();
        attributes.put(attr.getKey(), attr.getValue());
      }
    }
    this.type = determineCosType();
  }

  public CosEntity(Cos cos) {
    this.name = cos.getName();
    this.id = cos.getId();
    this.attributes = new HashMap<>();

    Map<String,Object> defaultCosAttrs = cos.getAttrs();
    if(null != defaultCosAttrs) {
      Iterator<Map.Entry<String, Object>> defaultAttrIterator = defaultCosAttrs.entrySet().iterator();
      while(defaultAttrIterator.hasNext()) {
        Map.Entry<String, Object> e = defaultAttrIterator.next();
        // Only single String values are copied; multi-valued entries are dropped, so flags stored
        // that way do not count toward the type.
        if(e.getValue() instanceof String) {
          attributes.put(e.getKey(), (String)e.getValue());
        }
      }
    }
    this.type = determineCosType();
  }

  public long getAccountsCount() {
    return accountsCount;
  }

  public void setAccountsCount(long accountsCount) {
    this.accountsCount = accountsCount;
  }

  public void incrementExceptionCosCount(COS_TYPE exceptionCOSType) {
     // merge stores 1 for a new type and adds 1 otherwise, so two SE calls leave SE mapped to 2.
     exceptionCosMap.merge(exceptionCOSType, 1L, Long::sum);
  }

  public List<Account> getExceptions() {
    return exceptions;
  }

  public void setExceptions(List<Account> exceptions) {
    this.exceptions = exceptions;
  }

  public Map<COS_TYPE, Long> getExceptionCosMap() {
    return exceptionCosMap;
  }
}
