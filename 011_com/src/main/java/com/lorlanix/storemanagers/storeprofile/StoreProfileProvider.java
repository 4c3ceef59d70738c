/*
 * Builds a StoreProfile for a volume, found either by id or as the current message volume, through
 * VolumeManager. INTERNAL volumes are rejected. For other volumes, store properties are read for
 * the volume id and the volume's compressBlobs flag is added. The storageType and unified
 * properties then pick the StoreBackend and the LocationFactory. Failures propagate as exceptions
 * to the caller.
 */
package com.lorlanix.storemanagers.storeprofile;

import com.lorlanix.common.service.ServiceException;
import com.lorlanix.common.util.LorlanixLog;
import com.lorlanix.cs.account.Provisioning;
import com.lorlanix.cs.volume.Volume;
import com.lorlanix.cs.volume.VolumeManager;
import com.lorlanix.storemanagers.backend.StoreBackend;
import com.lorlanix.storemanagers.backend.StoreBackendFactory;
import com.lorlanix.storemanagers.location.LocationFactoryCreator;
import com.lorlanix.storemanagers.store.StorageType;

import java.util.Properties;

import org.json.JSONException;

/**
 * To load StoreProfile from  a properly formatted attribute file input stream or Ldap configuration (or other configuration backends)
 */
public class StoreProfileProvider {

    private VolumeManager volumeManager;
    private StorePropertiesReader storePropertiesReader;

    /**
     * Default wiring uses the VolumeManager singleton and an LDAP-backed properties reader over
     * the Provisioning instance.
     */
    public StoreProfileProvider() {
        this.volumeManager = VolumeManager.getInstance();
        this.storePropertiesReader = new LdapBackendPropertiesReader(Provisioning.getInstance());
    }


    /**
     * Lets callers supply their own volume lookup and properties source.
     */
    public StoreProfileProvider(VolumeManager volumeManager, StorePropertiesReader storePropertiesReader) {
        this.volumeManager = volumeManager;
        this.storePropertiesReader = storePropertiesReader;
    }

    public StoreProfile getStoreProfile(short volumeId) throws Exception {
        Volume volume = volumeManager.getVolume(volumeId);
        return getStoreProfile(volume);
    }

    public StoreProfile getStoreProfileForCurrentMessageVolume() throws Exception {
        Volume volume = volumeManager.getCurrentMessageVolume();
        LorlanixLog.smLog.debug("Current Volume Id: %s", volume.getId());
        return getStoreProfile(volume);
    }

    /**
     * Any store type other than INTERNAL falls through to the external loading path.
     */
    public StoreProfile getStoreProfile(Volume volume) throws ServiceException, JSONException {

        //Internal Storetype is not supported with GenericStoreManager
        Volume.StoreType storeType = volume.getStoreType();
        LorlanixLog.smLog.debug("Current Volume storeType  :" + storeType.getStoreType());
        if (storeType.equals(Volume.StoreType.INTERNAL)) {
            throw ServiceException.UNSUPPORTED_CONFIG("Store profile will not work with INTERNAL storage");
        }
        return loadExternalStoreProfile(volume);
    }

    /**
     * Builds a profile from the volume alone, with StoreProfile's defaults: empty properties,
     * DefaultLocationFactory and FileStoreBackend.
     */
    protected StoreProfile loadOnStoreProfile(Volume volume) {
        StoreProfile storeProfile = new StoreProfile(volume.getName(), volume);
        return storeProfile;
    }

    protected StoreProfile loadExternalStoreProfile(Volume volume) throws ServiceException, JSONException {
        LorlanixLog.smLog.debug("Loading external store profile for volumeId: %s", volume.getId());
        // The short volume id widens to the reader's int parameter.
        Properties properties = this.storePropertiesReader.getProperties(volume.getId());
        addVolumeBaseProperties(properties, volume);
        // Enum valueOf throws NullPointerException when storageType is missing and
        // IllegalArgumentException when it names no StorageType constant.
        StorageType storeType = StorageType.valueOf(properties.getProperty("storageType"));
        StoreBackend storeBackendHandler = StoreBackendFactory.getStoreBackendHandler(storeType, properties);
        // parseBoolean gives true only for "true" in any case, so a missing or other value means
        // not unified.
        boolean unified = Boolean.parseBoolean(properties.getProperty("unified"));
        LorlanixLog.smLog.debug("Checking volume is unified: %s", unified);
        return new StoreProfile(volume.getName(), volume, properties, LocationFactoryCreator.create(storeType, unified), storeBackendHandler);
    }

    /**
     * to add alternative properties pickup from volume object, if required
     * for ex- storeProperties will not have compressBlobs
     */
    protected void addVolumeBaseProperties(Properties properties, Volume volume) {
        // Runs after the properties are read, so the volume's flag overwrites any compressBlobs
        // value the reader returned.
        properties.setProperty("compressBlobs", String.valueOf(volume.isCompressBlobs()));
    }

}
