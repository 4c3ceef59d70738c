/*
 * Plain holder for one class of service in the report: its name, type label, account and exception
 * counts, and lists of exception editions and enabled features. The lists start empty, but the
 * setters can replace them with any list, and the getters return the stored list itself, so
 * callers can add to it.
 */
package com.lorlanix.cs.license.entity;

import java.util.ArrayList;
import java.util.List;

public class CosDetails {

  private String name;
  private String type;
  private long accountCount;
  private long exceptionCount;
  private List<Edition> exceptionEditions = new ArrayList<>();
  private List<String> featuresEnabled = new ArrayList<>();


  public String getName() { return name; }
  public String getType() { return type; }
  public long getAccountCount() { return accountCount; }
  public long getExceptionCount() { return exceptionCount; }
  public List<Edition> getExceptionEditions() { return exceptionEditions; }
  public List<String> getFeaturesEnabled() { return featuresEnabled; }

  public void setName(String name) { this.name = name; }
  public void setType(String type) { this.type = type; }
  public void setAccountCount(long accountCount) { this.accountCount = accountCount; }
  public void setExceptionCount(long exceptionCount) { this.exceptionCount = exceptionCount; }
  public void setExceptionEditions(List<Edition> exceptionEditions) { this.exceptionEditions = exceptionEditions; }
  public void setFeaturesEnabled(List<String> featuresEnabled) { this.featuresEnabled = featuresEnabled; }

}
