/*
 * Handles the admin request that edits an S3 bucket configuration. After the same license gate as
 * the other bucket handlers, the stored global external store configuration is read as one JSON
 * string. That string is passed with the request to a utility that both validates and applies the
 * edit. The edited JSON it returns is turned into the response attributes.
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
import com.lorlanix.soap.admin.message.EditS3BucketConfigRequest;
import com.lorlanix.soap.admin.message.EditS3BucketConfigResponse;

import java.util.Map;

public class EditS3BucketConfig extends AdminDocumentHandler {

	@Override
	public Element handle(Element request, Map<String, Object> context) throws ServiceException {
		LorlanixSoapContext zsc = getLorlanixSoapContext(context);
		EditS3BucketConfigRequest req = (EditS3BucketConfigRequest) zsc.elementToJaxb(request);
		boolean isExternalS3StorageSupportEnabled = LicenseAdaptor.getInstance().getLicense()
				.isFeatureEnabled(Feature.OBJECT_STORE_SUPPORT_ENABLED);
		if (!isExternalS3StorageSupportEnabled) {
			throw ServiceException.FAILURE("Error: Your current license doesn't have the ObjectStoreSupportEnabled feature enabled. Please contact Lorlanix support for assistance.",
			        null);
		}
		Provisioning prov = Provisioning.getInstance();
		// The stored global value is fetched on every call rather than taken from the request, so
		// the edit is checked against what the server currently holds.
		String glbExtStoreConfJson = prov.getConfig().getGlobalExternalStoreConfig();
		String s3BucketConfigEditedJson = S3BucketGlobalConfigUtil.validateAndEditS3BucketGlobalConfig(req,
				glbExtStoreConfJson);
		EditS3BucketConfigResponse resp = new EditS3BucketConfigResponse();
		resp.setAttrs(S3BucketGlobalConfigUtil.getAttrs(s3BucketConfigEditedJson));
		return zsc.jaxbToElement(resp);
	}

}
