package com.lorlanix.cs.license;

/**
 * Entries of the license feature details that the product keeps for itself rather than features
 * an account can use. The name is the key in the feature details.
 */
public enum InternalFeature {
    FEATURES_ON_HOLD("FeaturesOnHold");

    private String name;

    InternalFeature(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
