/*
 * Base for directory entities that keep their attributes as a string map and derive an edition
 * type from the feature flags set in it. The feature lists come from UsageReportingPackagingInfo.
 * Subclasses call determineCosType once their attributes are filled. The static helpers turn a
 * type into cumulative tier feature lists, or list every known feature.
 */
package com.lorlanix.cs.license.entity;

import com.lorlanix.cs.license.UsageReportingPackagingInfo;
import com.lorlanix.cs.license.constants.UsageCollectorConstants.COS_TYPE;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class LdapEntity {

  protected Map<String, String> attributes = new HashMap<>();
  protected String name;
  protected String id;
  protected COS_TYPE type;

  public LdapEntity() {
  }

  /**
   * Checks PE, then SE, then BEP, and the first tier with a true flag wins. An entity with both a
   * PE and an SE feature set is therefore PE. With no true flag, or only false or missing values,
   * it falls to BE.
   */
  public COS_TYPE determineCosType() {
    if (hasAnyFeatureEnabled(UsageReportingPackagingInfo.PE)) {
      return COS_TYPE.PE;
    } else if (hasAnyFeatureEnabled(UsageReportingPackagingInfo.SE)) {
      return COS_TYPE.SE;
    } else if (hasAnyFeatureEnabled(UsageReportingPackagingInfo.BEP)) {
      return COS_TYPE.BEP;
    } else {
      return COS_TYPE.BE; //default
    }
  }

  protected boolean hasAnyFeatureEnabled(List<String> features) {
    if (attributes == null) {
      return false;
    }
    for (String feature : features) {
      String value = attributes.get(feature);
      // parseBoolean is true only for "true" in any letter case, so "TRUE" counts but "yes" or "1"
      // do not.
      if (value != null && Boolean.parseBoolean(value)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Lists grow by tier: PE gives the PE features, SE adds the SE features, BE and BEP both add the
   * BEP features, and TBD gives none. Features shared between lists appear more than once.
   */
  public static List<String> getCosUnsetFeatures(COS_TYPE type) {
    switch (type) {
      case PE: {
        return new ArrayList<>(UsageReportingPackagingInfo.PE);
      }
      case SE: {
        List<String> seCombined = new ArrayList<>();
        seCombined.addAll(UsageReportingPackagingInfo.PE);
        seCombined.addAll(UsageReportingPackagingInfo.SE);
        return seCombined;
      }
      case BE: case BEP : {
        List<String> beCombined = new ArrayList<>();
        beCombined.addAll(UsageReportingPackagingInfo.PE);
        beCombined.addAll(UsageReportingPackagingInfo.SE);
        beCombined.addAll(UsageReportingPackagingInfo.BEP);
        return beCombined;
      }

      case TBD : {
        return new ArrayList<>();
      }

      default: {
        return getAllFeatures();
      }
    }
  }

  public static List<String> getAllFeatures() {
    // The set drops features shared between lists. The order of the returned list follows the
    // HashSet and is not fixed.
    Set<String> all = new HashSet<>();
    all.addAll(UsageReportingPackagingInfo.PE);
    all.addAll(UsageReportingPackagingInfo.SE);
    all.addAll(UsageReportingPackagingInfo.BEP);
    all.addAll(UsageReportingPackagingInfo.BE);
    all.addAll(UsageReportingPackagingInfo.OOE);
    all.addAll(UsageReportingPackagingInfo.BONO);
    all.addAll(UsageReportingPackagingInfo.ADVC);
    return new ArrayList<>(all);
  }

  public Map<String, String> getAttributes() { return attributes; }
  public void setAttributes(Map<String, String> attributes) { this.attributes = attributes; }

  public String getName() { return name; }
  public void setName(String name) { this.name = name; }

  public String getId() { return id; }
  public void setId(String id) { this.id = id; }

  public COS_TYPE getType() { return type; }
  public void setType(COS_TYPE type) { this.type = type; }

}
