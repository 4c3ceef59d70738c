/*
 * Plain holder for one domain's row in the report: its name, its total account count and how many
 * of those accounts are billable.
 */
package com.lorlanix.cs.license.entity;

public class DomainDetails {

  private String name;
  private long totalAccountCount;
  private long billableAccountCount;


  public String getName() { return name; }
  public long getTotalAccountCount() { return totalAccountCount; }
  public long getBillableAccountCount() { return billableAccountCount; }

  public void setName(String name) { this.name = name; }
  public void setTotalAccountCount(long totalAccountCount) { this.totalAccountCount = totalAccountCount; }
  public void setBillableAccountCount(long billableAccountCount) { this.billableAccountCount = billableAccountCount; }

}
