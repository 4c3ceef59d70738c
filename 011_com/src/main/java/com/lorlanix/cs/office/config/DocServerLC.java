/*
 * Declares local-config keys for the document editor integration and gives each one a default in
 * the static block, so a key read with no configured value yields that default. The editor script
 * path is a fixed string, not a key.
 */
package com.lorlanix.cs.office.config;

import com.lorlanix.common.localconfig.KnownKey;

public class DocServerLC {

    // document server related constants
    public static final KnownKey onlyoffice_service_name = new KnownKey("onlyoffice_service_name"); 
    public static final KnownKey document_editor_jsp = new KnownKey("document_editor_jsp"); 
    public static final String   document_editor_js_api_url = "/web-apps/apps/api/documents/api.js";   // where's the api.js available
    public static final KnownKey document_server_use_jwt_in_callback = new KnownKey("document_server_use_jwt_in_callback");
    public static final KnownKey document_server_callback_uri_prefix = new KnownKey("document_server_callback_uri_prefix"); 

    static {
        onlyoffice_service_name.setDefault("zmc-office");
        document_editor_jsp.setDefault("/document/editor.jsp");
        document_server_use_jwt_in_callback.setDefault(true);
        document_server_callback_uri_prefix.setDefault("/service/extension");
    }
}
