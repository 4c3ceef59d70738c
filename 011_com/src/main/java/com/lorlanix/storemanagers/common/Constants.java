/*
 * Shared string keys for store manager configuration: global S3 bucket settings, per-server store
 * volume fields, a binary content type, and the blob compression properties.
 */
package com.lorlanix.storemanagers.common;

public class Constants {

    public static final String GLOBAL_S3_BUCKET_CONFIG_FIELD_NAME = "global/s3BucketConfigurations";
    public static final String GLOBAL_S3_BUCKET_CONFIG_FIELD_BUCKET_ID = "globalBucketUUID";

    public static final String SERVER_VOLUMES_CONFIG_FIELD_NAME = "server/stores";
    public static final String SERVER_VOLUME_ID_FIELD_NAME = "volumeId";
    public static final String SERVER_VOLUME_STORE_PROVIDER = "storeProvider";
    public static final String SERVER_VOLUME_STORAGE_TYPE = "storageType";
    public static final String SERVER_VOLUME_GLOBAL_BUCKET_CONFIG_ID = "globalBucketConfigId";

    public static final String CONTENT_TYPE_APPLICATION_OCTET_STREAM = "application/octet-stream";

    /**
     * S3StoreBackend reads this key from its Properties and parses it with Boolean.parseBoolean,
     * so a missing value or anything but "true" (any case) turns compression off.
     */
    public static final String COMPRESS_BLOBS_PROP_NAME = "compressBlobs";
    public static final String COMPRESS_THRESHOLD_PROP_NAME = "compressionThreshold";
}
