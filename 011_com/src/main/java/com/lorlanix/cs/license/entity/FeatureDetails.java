/*
 * An Edition entry that pairs a feature name with its account count.
 */
package com.lorlanix.cs.license.entity;

public class FeatureDetails extends Edition{

  public FeatureDetails(String featureName, long accounts) {
    super(featureName, accounts);
  }
}
