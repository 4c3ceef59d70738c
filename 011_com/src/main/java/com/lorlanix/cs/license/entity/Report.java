/*
 * Top-level usage report that gathers edition usage, per-COS details, per-domain details and
 * per-feature details, along with total and system account counts and a last-updated date. The
 * lists start empty; the add methods append to them and the setters replace a whole list. The
 * getters return the stored lists themselves, so changes made through them show up in the report.
 */
package com.lorlanix.cs.license.entity;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

public class Report {

  private List<Edition> editionUsage = new ArrayList<>();
  private List<CosDetails> cosDetails = new ArrayList<>();
  private List<DomainDetails> domainDetails = new ArrayList<>();
  private List<FeatureDetails> featureDetails = new ArrayList<>();
  private long totalAccountCount;
  private long totalSystemAccountCount;
  /**
   * Holds a date only; no time of day is stored.
   */
  private LocalDate lastUpdatedTime;

  public Report() { }
  public List<FeatureDetails> getFeatureDetails() { return featureDetails; }
  public void setFeatureDetails(List<FeatureDetails> featureDetails) { this.featureDetails = featureDetails; }

  public List<Edition> getEditionUsage() { return editionUsage; }
  public List<CosDetails> getCosDetails() { return cosDetails; }

  public void setEditionUsage(List<Edition> editionUsage) { this.editionUsage = editionUsage; }
  public void setCosDetails(List<CosDetails> cosDetails) { this.cosDetails = cosDetails; }

  /**
   * Each call wraps the pair in a new Edition, so a repeated name produces a separate entry rather
   * than a summed one.
   */
  public void addEditionUsage(String name, long value) {
    editionUsage.add(new Edition(name, value));
  }

  public List<DomainDetails> getDomainDetails() { return domainDetails; }

  public void setDomainDetails(List<DomainDetails> domainDetails) { this.domainDetails = domainDetails; }

  public long getTotalAccountCount() { return totalAccountCount; }

  public void setTotalAccountCount(long totalAccountCount) { this.totalAccountCount = totalAccountCount; }

  public void addCosDetails(CosDetails cosDetails) { this.cosDetails.add(cosDetails); }

  public void addDomainDetails(DomainDetails domainDetails) { this.domainDetails.add(domainDetails); }

  public long getTotalSystemAccountCount() { return totalSystemAccountCount; }

  public void setTotalSystemAccountCount(long totalSystemAccountCount) { this.totalSystemAccountCount = totalSystemAccountCount; }

  public LocalDate getLastUpdatedTime() { return lastUpdatedTime; }

  public void setLastUpdatedTime(LocalDate lastUpdatedTime) { this.lastUpdatedTime = lastUpdatedTime; }

}
