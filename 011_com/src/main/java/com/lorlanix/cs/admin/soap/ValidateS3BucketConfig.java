/*
 * Handles the admin request that checks an S3 bucket configuration without storing anything in
 * this handler. The request is unmarshalled and gated on the object store license feature. It is
 * then passed to the validation utility, whose returned JSON becomes the response attributes.
 */
package com.lorlanix.cs.admin.soap;

import com.lorlanix.common.service.ServiceException;
import com.lorlanix.common.soap.Element;
import com.lorlanix.cs.admin.util.S3BucketGlobalConfigUtil;
import com.lorlanix.cs.license.Feature;
import com.lorlanix.cs.license.LicenseAdaptor;
import com.lorlanix.cs.service.admin.AdminDocumentHandler;
import com.lorlanix.soap.LorlanixSoapContext;
import com.lorlanix.soap.admin.message.ValidateS3BucketReachableRequest;
import com.lorlanix.soap.admin.message.ValidateS3BucketReachableResponse;

import java.util.Map;

import org.json.JSONException;

public class ValidateS3BucketConfig extends AdminDocumentHandler {

	@Override
	public Element handle(Element request, Map<String, Object> context) throws ServiceException {
		LorlanixSoapContext zsc = getLorlanixSoapContext(context);
		ValidateS3BucketReachableRequest req = (ValidateS3BucketReachableRequest) zsc.elementToJaxb(request);
		boolean isExternalS3StorageSupportEnabled = LicenseAdaptor.getInstance().getLicense()
				.isFeatureEnabled(Feature.OBJECT_STORE_SUPPORT_ENABLED);
		if (!isExternalS3StorageSupportEnabled) {
			throw ServiceException.FAILURE("Error: Your current license doesn't have the ObjectStoreSupportEnabled feature enabled. Please contact Lorlanix support for assistance.",
			        null);
		}
		// Declared outside the try so the response can use it; if validation throws, the method
		// never reaches the response.
		String s3BucketConfigCreatedJson = null;
		try {
			s3BucketConfigCreatedJson = S3BucketGlobalConfigUtil.validateS3BucketConfig(req);
		} catch (JSONException e) {
			// A JSON parse failure from validation becomes a generic FAILURE, and the
			// JSONException is not passed as the cause, so its details do not reach the caller.
			throw ServiceException.FAILURE("Failed to parse JSONObject", null);
		}
		ValidateS3BucketReachableResponse resp = new ValidateS3BucketReachableResponse();
		resp.setAttrs(S3BucketGlobalConfigUtil.getAttrs(s3BucketConfigCreatedJson));
		return zsc.jaxbToElement(resp);
	}

}
