/*
 * Handles the admin request that creates an S3 bucket configuration. The request is unmarshalled
 * and rejected unless the license enables object store support. It is then validated and created,
 * and the attributes parsed from the resulting JSON are returned. Validation runs before creation,
 * and the cache flush call comes only after creation has returned, so a request that fails either
 * step throws before reaching it.
 */
package com.lorlanix.cs.admin.soap;

import com.lorlanix.common.service.ServiceException;
import com.lorlanix.common.soap.Element;
import com.lorlanix.cs.admin.util.S3BucketGlobalConfigUtil;
import com.lorlanix.cs.license.Feature;
import com.lorlanix.cs.license.LicenseAdaptor;
import com.lorlanix.cs.service.admin.AdminDocumentHandler;
import com.lorlanix.soap.LorlanixSoapContext;
import com.lorlanix.soap.admin.message.CreateS3BucketConfigRequest;
import com.lorlanix.soap.admin.message.CreateS3BucketConfigResponse;
import com.lorlanix.util.ExternalVolumeInfoHandler;

import java.util.Map;

public class CreateS3BucketConfig extends AdminDocumentHandler {

	@Override
	public Element handle(Element request, Map<String, Object> context) throws ServiceException {
		LorlanixSoapContext zsc = getLorlanixSoapContext(context);
		CreateS3BucketConfigRequest req = (CreateS3BucketConfigRequest) zsc.elementToJaxb(request);
		boolean isExternalS3StorageSupportEnabled = LicenseAdaptor.getInstance().getLicense()
				.isFeatureEnabled(Feature.OBJECT_STORE_SUPPORT_ENABLED);
		// The license is checked after the request is unmarshalled, so a request that cannot be
		// unmarshalled fails there even when the feature is off.
		if (!isExternalS3StorageSupportEnabled) {
			throw ServiceException.FAILURE("Error: Your current license doesn't have the ObjectStoreSupportEnabled feature enabled. Please contact Lorlanix support for assistance.",
			        null);
		}
		S3BucketGlobalConfigUtil.validateReqBeforeCreate(req);
		String s3BucketConfigCreatedJson = S3BucketGlobalConfigUtil.createS3BucketConfig(req);
		CreateS3BucketConfigResponse resp = new CreateS3BucketConfigResponse();
		resp.setAttrs(S3BucketGlobalConfigUtil.getAttrs(s3BucketConfigCreatedJson));
		ExternalVolumeInfoHandler.flushConfigLevelCacheOnAllServers(this,context);
		return zsc.jaxbToElement(resp);
	}

}
