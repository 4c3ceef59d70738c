/*
 * Builds one volume's Properties from two JSON documents: the local server's external store config
 * and, when the volume's entry names one, a global S3 bucket configuration. The bucket's fields
 * are copied first and its url is replaced by its endpoint; the store entry's own fields are
 * copied last, so any key they share takes the store's value. A missing store entry or a missing
 * named bucket is a ServiceException, not an empty result.
 */
package com.lorlanix.storemanagers.storeprofile;

import com.lorlanix.common.service.ServiceException;
import com.lorlanix.common.util.LorlanixLog;
import com.lorlanix.common.util.StringUtil;
import com.lorlanix.cs.account.Provisioning;
import com.lorlanix.cs.admin.util.S3BucketGlobalConfigUtil;
import com.lorlanix.storemanagers.common.Constants;

import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads a volume's store properties from the directory: the local server's entry for the volume
 * in {"server/stores": [{"volumeId": 3, "storageType": "S3", ...}, ...]}, over the fields of the
 * global S3 bucket configuration that its globalBucketConfigId names, if any. The bucket's url
 * comes with its protocol.
 */
public class LdapBackendPropertiesReader implements StorePropertiesReader {

    private final Provisioning provisioning;

    public LdapBackendPropertiesReader(Provisioning provisioning) {
        this.provisioning = provisioning;
    }

    @Override
    public Properties getProperties(int volumeId) throws ServiceException, JSONException {
        // findStore gives null for an empty config, a config without the stores array, or no entry
        // with this volume id, and each of these fails here.
        JSONObject store = findStore(provisioning.getLocalServer().getServerExternalStoreConfig(), volumeId);
        if (store == null) {
            throw ServiceException.FAILURE("no external store configured for volume " + volumeId, null);
        }
        Properties properties = new Properties();
        // An absent or empty id both mean no bucket, so only the store entry is copied.
        String bucketId = store.optString(Constants.SERVER_VOLUME_GLOBAL_BUCKET_CONFIG_ID, null);
        if (!StringUtil.isNullOrEmpty(bucketId)) {
            JSONObject bucket = S3BucketGlobalConfigUtil
                    .findBucketConfig(provisioning.getConfig().getGlobalExternalStoreConfig(), bucketId);
            if (bucket == null) {
                throw ServiceException.FAILURE("no S3 bucket configuration " + bucketId + " for volume " + volumeId, null);
            }
            copy(bucket, properties);
            // Runs after the copy so the endpoint replaces whatever url field the bucket itself
            // holds.
            properties.setProperty(S3BucketGlobalConfigUtil.URL, S3BucketGlobalConfigUtil.getEndpoint(bucket));
        }
        copy(store, properties);
        LorlanixLog.smLog.debug("store properties of volume %s: %s", volumeId, properties.stringPropertyNames());
        return properties;
    }

    private static JSONObject findStore(String json, int volumeId) {
        if (StringUtil.isNullOrEmpty(json)) {
            return null;
        }
        JSONArray stores = new JSONObject(json).optJSONArray(Constants.SERVER_VOLUMES_CONFIG_FIELD_NAME);
        for (int i = 0; stores != null && i < stores.length(); i++) {
            JSONObject store = stores.getJSONObject(i);
            // An entry without a volume id reads as -1, so it matches only volume -1; the first
            // matching entry wins.
            if (store.optInt(Constants.SERVER_VOLUME_ID_FIELD_NAME, -1) == volumeId) {
                return store;
            }
        }
        return null;
    }

    private static void copy(JSONObject fields, Properties properties) {
        for (String key : fields.keySet()) {
            // Every value becomes text, e.g. the number 3 becomes "3".
            properties.setProperty(key, String.valueOf(fields.get(key)));
        }
    }
}
