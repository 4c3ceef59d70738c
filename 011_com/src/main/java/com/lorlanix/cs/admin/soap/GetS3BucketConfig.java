/*
 * Handles the admin request that lists the global S3 bucket configurations. No request body is
 * unmarshalled. After the license gate, the stored global external store configuration, kept as a
 * single JSON string, is parsed into a list of bucket configuration objects and set on the
 * response.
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
import com.lorlanix.soap.admin.message.GetS3BucketConfigResponse;
import com.lorlanix.soap.type.GlobalS3BucketConfiguration;

import java.util.List;
import java.util.Map;

public class GetS3BucketConfig extends AdminDocumentHandler {

	@Override
	public Element handle(Element request, Map<String, Object> context) throws ServiceException {
		LorlanixSoapContext zsc = getLorlanixSoapContext(context);
		boolean isExternalS3StorageSupportEnabled = LicenseAdaptor.getInstance().getLicense()
				.isFeatureEnabled(Feature.OBJECT_STORE_SUPPORT_ENABLED);
		if (!isExternalS3StorageSupportEnabled) {
			throw ServiceException.FAILURE("Error: Your current license doesn't have the ObjectStoreSupportEnabled feature enabled. Please contact Lorlanix support for assistance.",
			        null);
		}
		Provisioning prov = Provisioning.getInstance();
		String gescLdapJson = prov.getConfig().getGlobalExternalStoreConfig();
		// Parsing happens on every call, so the response reflects the stored value at request
		// time; how an empty or absent value is treated is decided by the parser.
		List<GlobalS3BucketConfiguration> globS3BucketConfs = S3BucketGlobalConfigUtil
				.parseJsonToGlobS3BucketConfs(gescLdapJson);
		GetS3BucketConfigResponse resp = new GetS3BucketConfigResponse();
		resp.setGlobalS3BucketConfigurations(globS3BucketConfs);
		return zsc.jaxbToElement(resp);
	}

}
