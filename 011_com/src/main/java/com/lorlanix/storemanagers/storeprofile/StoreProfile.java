package com.lorlanix.storemanagers.storeprofile;

import com.lorlanix.cs.volume.Volume;
import com.lorlanix.storemanagers.backend.FileStoreBackend;
import com.lorlanix.storemanagers.backend.StoreBackend;
import com.lorlanix.storemanagers.location.DefaultLocationFactory;
import com.lorlanix.storemanagers.location.LocationFactory;

import java.util.Properties;

/**
 * StoreProfile is wrapper of StoreBackend, LocationFactory and associated {@link Volume}
 * Main purpose of creating StoreProfile is to abstract volume, locationFactory and storeBackend.
 * For example, for generating location friendly path (i.e. relative path), storeBackend doesn't have data on
 * associated volume Dynamic loading (based on volumeId) of StoreManager is more simple using StoreProfile,
 * as both, {@link LocationFactory} and associated storeBackend is provided by StoreProfile
 * StoreProfile is associated with Volume
 */
public class StoreProfile {

    private String name;

    private LocationFactory locationFactory;

    /**
     * Properties created according to storeProfileProvider implementation or
     * derived from ldap configuration,
     */
    public Properties storeProperties;

    /**
     * storeBackend is associated with the Volume
     */
    private StoreBackend storeBackend;

    private Volume volume;

    /**
     * Defaults to empty properties, DefaultLocationFactory and FileStoreBackend.
     */
    public StoreProfile(String name, Volume volume) {
        this(name, volume, new Properties(), new DefaultLocationFactory(), new FileStoreBackend());
    }

    public StoreProfile(String name, Volume volume, Properties storeProperties,
                        LocationFactory locationFactory,
                        StoreBackend storeBackend) {
        this.name = name;
        this.volume = volume;
        this.locationFactory = locationFactory;
        this.storeProperties = storeProperties;
        this.storeBackend = storeBackend;
    }

    /**
     * Returns null when the property is absent.
     */
    public String getProperty(String propertyName) {
        return this.storeProperties.getProperty(propertyName);
    }

    public StoreBackend getStoreBackend() {
        return storeBackend;
    }

    public LocationFactory getLocationFactory() {
        return locationFactory;
    }

    public String getName() {
        return name;
    }

    public Volume getVolume() {
        return volume;
    }
}
