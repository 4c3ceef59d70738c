/*
 * Converts the SOAP element to its JAXB request and refuses the request unless the license enables
 * object store support. It then has S3BucketGlobalConfigUtil mark the entry named by
 * globalBucketUUID as DELETED in the global external store config JSON and save that JSON. It
 * returns the entry's fields as attributes.
 */
package com.lorlanix.cs.admin.soap;

import com.lorlanix.common.service.ServiceException;
import com.lorlanix.common.soap.Element;
import com.lorlanix.cs.account.Provisioning;
import com.lorlanix.cs.admin.util.S3BucketGlobalConfigUtil;
import com.lorlanix.cs.license.Feature;
import com.lorlanix.cs.license.LicenseAdaptor;
import com.lorlanix.cs.service.admin.AdminDocumentHandler;
import com.lorlanix.soap.LorlanixSoapContext;
import com.lorlanix.soap.admin.message.DeleteS3BucketConfigRequest;
import com.lorlanix.soap.admin.message.DeleteS3BucketConfigResponse;

import java.util.Map;

/**
 * Admin SOAP handler that marks a global S3 bucket configuration as deleted. It is gated by the
 * same object-store license feature.
 */
public class DeleteS3BucketConfig extends AdminDocumentHandler {

	@Override
	public Element handle(Element request, Map<String, Object> context) throws ServiceException {
		LorlanixSoapContext zsc = getLorlanixSoapContext(context);
		DeleteS3BucketConfigRequest req = (DeleteS3BucketConfigRequest) zsc.elementToJaxb(request);
		// The license is checked before the global config is read, so an unlicensed request never
		// changes the stored JSON.
		boolean isExternalS3StorageSupportEnabled = LicenseAdaptor.getInstance().getLicense()
				.isFeatureEnabled(Feature.OBJECT_STORE_SUPPORT_ENABLED);
		if (!isExternalS3StorageSupportEnabled) {
			throw ServiceException.FAILURE("Error: Your current license doesn't have the ObjectStoreSupportEnabled feature enabled. Please contact Lorlanix support for assistance.",
			        null);
		}
		Provisioning prov = Provisioning.getInstance();
		// This JSON may be null or empty, which the util reads as no entries; the delete then
		// fails because no entry has that UUID.
		String glbExtStoreConfJson = prov.getConfig().getGlobalExternalStoreConfig();
		String s3BucketConfigDeletedJson = S3BucketGlobalConfigUtil.deleteS3BucketGlobalConfig(req,
				glbExtStoreConfJson);
		DeleteS3BucketConfigResponse resp = new DeleteS3BucketConfigResponse();
		// getAttrs sorts the fields by name. The reply still carries the entry, now with
		// bucketStatus DELETED.
		resp.setAttrs(S3BucketGlobalConfigUtil.getAttrs(s3BucketConfigDeletedJson));
		return zsc.jaxbToElement(resp);
	}

}
