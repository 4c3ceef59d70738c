package com.lorlanix.storemanagers.location;

import com.lorlanix.storemanagers.store.StorageType;

public class LocationFactoryCreator {

    /**
     *
     * Creates LocationFactory according to provided parameters
     *
     * @param storageType Current storage type
     * @param unified is unified store used
     * @return storage type related LocationFactory
     */
    public static LocationFactory create(StorageType storageType, boolean unified) {
        // OPENIO ignores the unified flag, and unified matters only for S3. Any other type,
        // including null, gets DefaultLocationFactory.
        if (StorageType.OPENIO.equals(storageType)) {
            return new OpenIOLocationFactory();
        } else if (StorageType.S3.equals(storageType) && unified) {
            return new UnifiedLocationFactory();
        }

        return new DefaultLocationFactory();
    }
}
