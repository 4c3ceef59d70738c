/*
 * Stores and reads message blobs through volume-bound StoreProfiles, which pair a backend, a
 * location factory and a volume. startup() checks the license and loads the profile for the
 * current message volume. The write, read and delete paths turn a mailbox or locator into a
 * backend location and hand it to that profile's StoreBackend. Locators take the form
 * "volumeId@@location", so reads and deletes can find the profile of the volume that wrote the
 * blob, and profiles for volumes other than the current one are loaded on demand and cached.
 * shutdown() clears the current profile so the next startup() loads it again.
 */
package com.lorlanix.storemanagers.store;

import com.lorlanix.common.service.ServiceException;
import com.lorlanix.common.util.LorlanixLog;
import com.lorlanix.cs.license.LicenseAdaptor;
import com.lorlanix.cs.license.LorlanixLicense;
import com.lorlanix.cs.mailbox.Mailbox;
import com.lorlanix.cs.mailbox.util.MailItemHelper;
import com.lorlanix.cs.store.external.ExternalStoreManager;
import com.lorlanix.cs.volume.VolumeManager;
import com.lorlanix.storemanagers.store.cache.GenericStoreCacheManager;
import com.lorlanix.storemanagers.storeprofile.StoreProfile;
import com.lorlanix.storemanagers.storeprofile.StoreProfileProvider;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

public class GenericStoreManager extends ExternalStoreManager {

    /**
     * Cache of volume-specific profiles, keyed by volume id and filled lazily by
     * getStoreProfileForVolume; only loads that succeed are stored, and a concurrent map lets
     * readers fill it from several threads.
     */
    private final Map<Short, StoreProfile> readerVolumeProfileMap;
    private final StoreProfileProvider storeProfileProvider;
    private StoreProfile currentStoreProfile;
    /**
     * Starts true and is only set false by startup() when the license is not activated or is
     * expired; the destVolumeId write path and the read path refuse to work while it is false.
     */
    private boolean startUpLicenseCheckStatus = Boolean.TRUE;

    public GenericStoreManager() {
        this(new StoreProfileProvider());
    }

    public GenericStoreManager(StoreProfileProvider storeProfileProvider) {
        this.readerVolumeProfileMap = new ConcurrentHashMap<>();
        this.storeProfileProvider = storeProfileProvider;
    }

    /**
     * On a failed license check this returns before localCache is assigned, leaving the manager
     * without a current profile.
     */
    public void startup() throws IOException, ServiceException {
        // Check License is valid or not
        LorlanixLicense.Status licenseStatus = LicenseAdaptor.getInstance()
                .getLicense()
                .getStatus();
        if (LorlanixLicense.Status.NOT_ACTIVATED.equals(licenseStatus) ||
                LorlanixLicense.Status.EXPIRED.equals(licenseStatus)) {
            startUpLicenseCheckStatus = Boolean.FALSE;
            currentStoreProfile = null;
            return;
        }

        // A profile already injected through setCurrentStoreProfile is kept, and loading is
        // skipped.
        if (currentStoreProfile == null) {
            try {
                LorlanixLog.smLog.trace("current volumeId: %s", VolumeManager.getInstance().getCurrentMessageVolume().getId());
                currentStoreProfile = storeProfileProvider.getStoreProfileForCurrentMessageVolume();
                LorlanixLog.smLog.trace("Loaded store Profile: %s, store backend: %s", currentStoreProfile.getName(), currentStoreProfile.getStoreBackend().getClass().getName());
            } catch (Exception e) {
                // Load errors are only logged, so startup still succeeds; if the error came from
                // the provider, currentStoreProfile stays null and the no-destination write is
                // denied.
                LorlanixLog.smLog.warn("error while loading store profile for current volume");
            }
        } else {
            LorlanixLog.smLog.debug("store Profile already set: %s, store backend: %s", currentStoreProfile.getName(), currentStoreProfile.getStoreBackend().getClass().getName());
        }
        this.localCache = GenericStoreCacheManager.getInstance().getLocalCache();
    }

    /**
     * Writes always target the current message volume's profile; a null profile, either from a
     * failed license check or a failed load, is reported as an operation-denied error.
     */
    public String writeStreamToStore(InputStream in, long actualSize, Mailbox mbox) throws IOException, ServiceException {
        if (currentStoreProfile == null) {
            throw ServiceException.OPERATION_DENIED("Write operation can not performed using this StoreManager, license is expired or not activated");
        }

        String location = currentStoreProfile.getLocationFactory().generateLocation(mbox);
        LorlanixLog.smLog.debug("generated location: %s", location);
        currentStoreProfile.getStoreBackend().store(in, location, actualSize);

        short volumeId = currentStoreProfile.getVolume().getId();
        // The locator embeds the profile volume's id, e.g. volume 3 and location "a/b" give
        // "3@@a/b", which later lets reads pick the matching profile.
        String locator = prepareLocator(volumeId, location);
        LorlanixLog.smLog.debug("final locator: %s", locator);
        return locator;
    }

    /**
     * Writes to an explicit volume, resolving its profile through the cache and loading it when it
     * is absent; a volume whose profile cannot be loaded is denied.
     */
    public String writeStreamToStore(InputStream in, long actualSize, Mailbox mbox, short destVolumeId) throws IOException, ServiceException {
        if (!startUpLicenseCheckStatus) {
            LorlanixLog.smLog.error("Write operation can not performed using this StoreManager, license is expired or not activated");
            throw ServiceException.OPERATION_DENIED("Write operation can not performed using this StoreManager, license is expired or not activated");
        }

        StoreProfile storeProfileForVolume = getStoreProfileForVolume(destVolumeId);

        if (storeProfileForVolume == null) {
            throw ServiceException.OPERATION_DENIED("Write operation can not performed using this StoreManager, for volumeId: " + destVolumeId);
        }

        String location = storeProfileForVolume.getLocationFactory().generateLocation(mbox);
        LorlanixLog.smLog.trace("generated location: %s", location);

        storeProfileForVolume.getStoreBackend().store(in, location, actualSize);
        short volumeId = storeProfileForVolume.getVolume().getId();
        String locator = prepareLocator(volumeId, location);
        LorlanixLog.smLog.trace("final locator: %s", locator);

        return locator;
    }

    /**
     * Returns null instead of throwing when the license check failed or no profile matches the
     * locator.
     */
    public InputStream readStreamFromStore(String locator, Mailbox mbox) throws IOException {
        if (!startUpLicenseCheckStatus) {
            LorlanixLog.smLog.error("Read operation can not performed using this StoreManager, license is expired or not activated");
            return null;
        }

        LorlanixLog.smLog.debug("Reading msg from locator: %s", locator);

        String location = getLocation(locator);

        StoreProfile storeProfile = getStoreProfileForLocator(locator);
        if(null == storeProfile){
            LorlanixLog.smLog.warn("StoreProfile is null for locator: %s. Skipping read operation.", locator);
            return null;
        }
        return storeProfile.getStoreBackend().get(location);
    }

    /**
     * When the locator yields a volume id that differs from the current profile's volume, or there
     * is no current profile, the per-volume profile is used; otherwise the current profile is
     * returned, which may be null.
     */
    protected StoreProfile getStoreProfileForLocator(String locator) {
        Optional<Short> mailItemVolumeId = MailItemHelper.findMyVolumeId(locator);
        if (mailItemVolumeId.isPresent() && (currentStoreProfile == null || currentStoreProfile.getVolume().getId() != mailItemVolumeId.get())) {
            return getStoreProfileForVolume(mailItemVolumeId.get());
        }
        return currentStoreProfile;
    }

    protected StoreProfile getStoreProfileForVolume(short volumeId) {
        LorlanixLog.smLog.trace("mailItem volume and storeProfile volume does not match: %s", volumeId);
        if (readerVolumeProfileMap.containsKey(volumeId)) {
            return readerVolumeProfileMap.get(volumeId);
        }

        //Load on demand volumeStoreManager
        try {
            LorlanixLog.smLog.debug("loading storeProfile  for volume : %s", volumeId);
            StoreProfile storeProfileForVolume = storeProfileProvider.getStoreProfile(volumeId);
            // If two threads load the same volume at once, the first stored profile stays in the
            // map, but each caller returns the instance it loaded itself.
            readerVolumeProfileMap.putIfAbsent(volumeId, storeProfileForVolume);
            return storeProfileForVolume;
        } catch (Exception e) {
            LorlanixLog.smLog.warn("Error while loading store profile for volumeId: %s, fallback to default", volumeId);
            // Failures are not cached, so the next call for this volume tries to load again.
            return null;
        }

    }

    /**
     * Create a separate function for preparing locator, so that same locator format can be used across implementations
     */
    protected String prepareLocator(short volumeId, String location) {
        // Short ids convert through string concatenation, so volume 3 yields "3@@..." with no
        // padding.
        return volumeId + "@@" + location;
    }

    /**
     * Returns true even when no profile is found and nothing is deleted.
     */
    public boolean deleteFromStore(String locator, Mailbox mbox) throws IOException {
        StoreProfile storeProfile = getStoreProfileForLocator(locator);
        if(null != storeProfile){
            storeProfile.getStoreBackend().delete(getLocation(locator));
        }

        return true;
    }

    public String getLocation(String locator) {
        // Default volume locator should be of format <locationBlobName> or <volumeId@@locationBlobName>
        // This is for back compatibility
        String[] parts = locator.split("@@", 2);
        // The split limit of 2 keeps any later "@@" inside the location: "3@@a@@b" gives "a@@b",
        // while a bare "blob" gives "blob".
        String location = parts.length == 2 ? parts[1] : parts[0];
        return location;
    }

    public void setCurrentStoreProfile(StoreProfile currentStoreProfile) {
        this.currentStoreProfile = currentStoreProfile;
    }

    @Override
    public void shutdown() {
        super.shutdown();
        // Clearing the profile makes the next startup() load the current volume's profile again
        // instead of keeping the old one.
        this.currentStoreProfile = null;
    }
}
