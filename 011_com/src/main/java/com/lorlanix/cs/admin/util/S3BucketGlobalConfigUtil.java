package com.lorlanix.cs.admin.util;

import com.lorlanix.common.service.ServiceException;
import com.lorlanix.common.util.StringUtil;
import com.lorlanix.cs.account.Provisioning;
import com.lorlanix.cs.service.s3.S3Connection;
import com.lorlanix.soap.admin.message.CreateS3BucketConfigRequest;
import com.lorlanix.soap.admin.message.DeleteS3BucketConfigRequest;
import com.lorlanix.soap.admin.message.EditS3BucketConfigRequest;
import com.lorlanix.soap.admin.message.ValidateS3BucketReachableRequest;
import com.lorlanix.soap.admin.type.Attr;
import com.lorlanix.soap.type.GlobalS3BucketConfiguration;
import com.lorlanix.storemanagers.common.Constants;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The global S3 bucket configurations, kept as one JSON object in the global config:
 * {"global/s3BucketConfigurations": [{"globalBucketUUID": ..., "bucketName": ..., ...}, ...]}.
 * An entry's fields are the store properties of the volumes that use the bucket (bucketName, url,
 * region, accessKey, secretKey, destinationPath, storeProvider, ...), with its protocol and
 * bucketStatus.
 */
public final class S3BucketGlobalConfigUtil {

	public static final String BUCKET_NAME = "bucketName";
	public static final String URL = "url";
	public static final String REGION = "region";
	public static final String ACCESS_KEY = "accessKey";
	public static final String SECRET_KEY = "secretKey";
	public static final String PROTOCOL = "protocol";
	public static final String BUCKET_STATUS = "bucketStatus";

	/** Fields that every configuration must have. */
	private static final String[] REQUIRED_FIELDS = { BUCKET_NAME, URL, ACCESS_KEY, SECRET_KEY };

	private S3BucketGlobalConfigUtil() {
	}

	public static void validateReqBeforeCreate(CreateS3BucketConfigRequest req) throws ServiceException {
		validate(toJson(req.getAttrs()));
	}

	/**
	 * Adds the request's bucket to the global config with a new globalBucketUUID, ACTIVE unless the
	 * request gives a status.
	 *
	 * @return the new entry, as JSON
	 */
	public static String createS3BucketConfig(CreateS3BucketConfigRequest req) throws ServiceException {
		JSONObject bucket = toJson(req.getAttrs());
		bucket.put(Constants.GLOBAL_S3_BUCKET_CONFIG_FIELD_BUCKET_ID, UUID.randomUUID().toString());
		if (!bucket.has(BUCKET_STATUS)) {
			bucket.put(BUCKET_STATUS, S3BucketStatusEnum.ACTIVE.getValue());
		}
		JSONObject global = parseGlobalConfig(Provisioning.getInstance().getConfig().getGlobalExternalStoreConfig());
		global.getJSONArray(Constants.GLOBAL_S3_BUCKET_CONFIG_FIELD_NAME).put(bucket);
		save(global);
		return bucket.toString();
	}

	/**
	 * Sets the request's fields on the entry that its globalBucketUUID names, checks the result as
	 * a create would and stores it.
	 *
	 * @return the edited entry, as JSON
	 */
	public static String validateAndEditS3BucketGlobalConfig(EditS3BucketConfigRequest req, String glbExtStoreConfJson)
			throws ServiceException {
		JSONObject changes = toJson(req.getAttrs());
		JSONObject global = parseGlobalConfig(glbExtStoreConfJson);
		JSONObject bucket = findBucket(global, changes.optString(Constants.GLOBAL_S3_BUCKET_CONFIG_FIELD_BUCKET_ID, null));
		for (String field : changes.keySet()) {
			bucket.put(field, changes.get(field));
		}
		validate(bucket);
		save(global);
		return bucket.toString();
	}

	/**
	 * Marks the entry that the request's globalBucketUUID names as DELETED; the entry stays in the
	 * global config.
	 *
	 * @return the deleted entry, as JSON
	 */
	public static String deleteS3BucketGlobalConfig(DeleteS3BucketConfigRequest req, String glbExtStoreConfJson)
			throws ServiceException {
		JSONObject global = parseGlobalConfig(glbExtStoreConfJson);
		JSONObject bucket = findBucket(global,
				toJson(req.getAttrs()).optString(Constants.GLOBAL_S3_BUCKET_CONFIG_FIELD_BUCKET_ID, null));
		bucket.put(BUCKET_STATUS, S3BucketStatusEnum.DELETED.getValue());
		save(global);
		return bucket.toString();
	}

	/**
	 * Checks the request's bucket as a create would, then reaches it with a signed HEAD; an
	 * unreachable bucket is a failure.
	 *
	 * @return the checked configuration, as JSON
	 */
	public static String validateS3BucketConfig(ValidateS3BucketReachableRequest req)
			throws ServiceException, JSONException {
		JSONObject bucket = toJson(req.getAttrs());
		validate(bucket);
		String bucketName = bucket.getString(BUCKET_NAME);
		if (!S3Connection.connect(getEndpoint(bucket), bucketName, bucket.optString(REGION, ""),
				bucket.getString(ACCESS_KEY), bucket.getString(SECRET_KEY))) {
			throw ServiceException.FAILURE("S3 bucket " + bucketName + " is not reachable", null);
		}
		return bucket.toString();
	}

	/** The fields of a JSON object as attributes, by name. */
	public static List<Attr> getAttrs(String json) {
		JSONObject object = new JSONObject(json);
		List<Attr> attrs = new ArrayList<>();
		for (String key : new TreeSet<>(object.keySet())) {
			attrs.add(new Attr(key, String.valueOf(object.get(key))));
		}
		return attrs;
	}

	/** Every entry of the global config, deleted ones too; none when it holds no JSON. */
	public static List<GlobalS3BucketConfiguration> parseJsonToGlobS3BucketConfs(String json) throws ServiceException {
		List<GlobalS3BucketConfiguration> confs = new ArrayList<>();
		JSONArray buckets = parseGlobalConfig(json).getJSONArray(Constants.GLOBAL_S3_BUCKET_CONFIG_FIELD_NAME);
		for (int i = 0; i < buckets.length(); i++) {
			GlobalS3BucketConfiguration conf = new GlobalS3BucketConfiguration();
			conf.setAttrs(getAttrs(buckets.getJSONObject(i).toString()));
			confs.add(conf);
		}
		return confs;
	}

	/** The entry of the global config JSON with the given globalBucketUUID, or null. */
	public static JSONObject findBucketConfig(String json, String globalBucketUUID) throws ServiceException {
		return find(parseGlobalConfig(json), globalBucketUUID);
	}

	/**
	 * The bucket's url, after its protocol when the url names none: "HTTP" and "localhost:9000"
	 * give "http://localhost:9000".
	 */
	public static String getEndpoint(JSONObject bucket) {
		String url = bucket.getString(URL);
		String protocol = bucket.optString(PROTOCOL, null);
		if (!StringUtil.isNullOrEmpty(protocol) && !url.contains("://")) {
			return protocol.toLowerCase() + "://" + url;
		}
		return url;
	}

	private static void validate(JSONObject bucket) throws ServiceException {
		for (String field : REQUIRED_FIELDS) {
			if (StringUtil.isNullOrEmpty(bucket.optString(field, null))) {
				throw ServiceException.INVALID_REQUEST("missing required field: " + field, null);
			}
		}
		S3BucketProtocolEnum.fromString(bucket.optString(PROTOCOL, null));
		S3BucketStatusEnum.fromString(bucket.optString(BUCKET_STATUS, null));
	}

	private static JSONObject findBucket(JSONObject global, String globalBucketUUID) throws ServiceException {
		if (StringUtil.isNullOrEmpty(globalBucketUUID)) {
			throw ServiceException.INVALID_REQUEST(
					"missing required field: " + Constants.GLOBAL_S3_BUCKET_CONFIG_FIELD_BUCKET_ID, null);
		}
		JSONObject bucket = find(global, globalBucketUUID);
		if (bucket != null) {
			return bucket;
		}
		throw ServiceException.INVALID_REQUEST("no S3 bucket configuration with "
				+ Constants.GLOBAL_S3_BUCKET_CONFIG_FIELD_BUCKET_ID + " " + globalBucketUUID, null);
	}

	private static JSONObject find(JSONObject global, String globalBucketUUID) {
		JSONArray buckets = global.getJSONArray(Constants.GLOBAL_S3_BUCKET_CONFIG_FIELD_NAME);
		for (int i = 0; i < buckets.length(); i++) {
			JSONObject bucket = buckets.getJSONObject(i);
			if (bucket.optString(Constants.GLOBAL_S3_BUCKET_CONFIG_FIELD_BUCKET_ID).equals(globalBucketUUID)) {
				return bucket;
			}
		}
		return null;
	}

	private static JSONObject toJson(List<Attr> attrs) {
		JSONObject object = new JSONObject();
		for (Attr attr : attrs) {
			object.put(attr.getKey(), attr.getValue() == null ? "" : attr.getValue());
		}
		return object;
	}

	private static JSONObject parseGlobalConfig(String json) throws ServiceException {
		try {
			JSONObject global = StringUtil.isNullOrEmpty(json) ? new JSONObject() : new JSONObject(json);
			if (!global.has(Constants.GLOBAL_S3_BUCKET_CONFIG_FIELD_NAME)) {
				global.put(Constants.GLOBAL_S3_BUCKET_CONFIG_FIELD_NAME, new JSONArray());
			}
			return global;
		} catch (JSONException e) {
			throw ServiceException.FAILURE("cannot parse the global S3 bucket configurations", e);
		}
	}

	private static void save(JSONObject global) throws ServiceException {
		Provisioning.getInstance().getConfig().setGlobalExternalStoreConfig(global.toString());
	}
}
