/*
 * Registers the document-editing HTTP handlers and an OnlyOffice formatter when the extension
 * starts, and supplies the JWT secret used to sign editor configurations. The editor and callback
 * servlets are registered only when the license enables document editing. The OnlyOffice handler,
 * the formatter built on it and the supported-extension list are set up either way.
 */
package com.lorlanix.cs.office;

import com.lorlanix.common.service.ServiceException;
import com.lorlanix.common.util.StringUtil;
import com.lorlanix.common.util.LorlanixLog;
import com.lorlanix.cs.account.Provisioning;
import com.lorlanix.cs.extension.ExtensionDispatcherServlet;
import com.lorlanix.cs.extension.LorlanixExtension;
import com.lorlanix.cs.license.Feature;
import com.lorlanix.cs.license.LicenseAdaptor;
import com.lorlanix.cs.office.util.DocUtil;
import com.lorlanix.cs.service.formatter.FormatterFactory;

/**
 * Extension to support editing of documents stored in Lorlanix.
 *
 */
public class DocServerExtension implements LorlanixExtension {
    public static final String EXTENSION_NAME = "docserver";
    /**
     * Shared by all instances. An empty or null value means not loaded yet or the lookup failed,
     * so getJwtSecret tries again.
     */
    private static String JWT_SECRET;

    /**
     * Loads the secret from config on first use. On a ServiceException it stores an empty string,
     * and because that fails the isNullOrEmpty check, the next call retries the lookup.
     */
    String getJwtSecret() {
    	if (StringUtil.isNullOrEmpty(JWT_SECRET)) {
    		try {
    			JWT_SECRET = Provisioning.getInstance().getConfig().getDocumentEditingJwtSecret();
    		} catch (ServiceException e) {
    			LorlanixLog.doc.error("unable to read document server JWT secret!", e);
    			JWT_SECRET = "";
    		}
    	}
        return JWT_SECRET;
    }

    @Override
    public void init() throws ServiceException {
    	// Only the two editor servlets depend on this license check.
    	boolean isDocumentEditEnabled = LicenseAdaptor.getInstance().getLicense()
                .isFeatureEnabled(Feature.DOCUMENT_EDITING_ACCOUNTS_LIMIT);
    	if (isDocumentEditEnabled) {
	        ExtensionDispatcherServlet.register(this, new DocumentServlet());
	        ExtensionDispatcherServlet.register(this, new DocumentCallbackServlet());
    	}
        OnlyOfficeHttpHandler handler = new OnlyOfficeHttpHandler();
        ExtensionDispatcherServlet.register(this, handler);
        // The formatter is given the same handler instance that was registered just above.
        OnlyOfficeFormatter ooFormatter = new OnlyOfficeFormatter(handler);
        FormatterFactory.addFormatter(ooFormatter);
        DocUtil.loadSupportedExtensions();
    }

    @Override
    public void destroy() {
        // Paired with the register calls in init, which pass this same extension instance.
        ExtensionDispatcherServlet.unregister(this);
    }

    @Override
    public String getName() {
        return EXTENSION_NAME;
    }
}
