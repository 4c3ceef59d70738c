// Stand-in for the host server's local config: keys read from the XML file named by the system
// property lorlanix.config (<localconfig><key name="k"><value>v</value></key></localconfig>),
// with the defaults below. Every address points at this machine.
package com.lorlanix.common.localconfig;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

public final class LC {

    public static final KnownKey lorlanix_zmprov_default_soap_server = new KnownKey("lorlanix_zmprov_default_soap_server", "localhost");
    public static final KnownKey lorlanix_admin_service_port = new KnownKey("lorlanix_admin_service_port", "7071");
    public static final KnownKey lorlanix_ldap_user = new KnownKey("lorlanix_ldap_user", "admin");
    public static final KnownKey lorlanix_ldap_password = new KnownKey("lorlanix_ldap_password", "admin");

    private static String loadedPath;
    private static Map<String, String> values = new HashMap<>();

    private LC() {
    }

    /** The values of the config file, read again whenever lorlanix.config names another file. */
    static synchronized Map<String, String> fileValues() {
        String path = System.getProperty("lorlanix.config");
        if (path == null || path.equals(loadedPath)) {
            return values;
        }
        Map<String, String> read = new HashMap<>();
        File file = new File(path);
        if (file.isFile()) {
            try {
                Document doc = new SAXReader().read(file);
                for (Element key : (List<Element>) doc.getRootElement().elements("key")) {
                    read.put(key.attributeValue("name"), key.elementTextTrim("value"));
                }
            } catch (DocumentException e) {
                throw new IllegalStateException("cannot read local config " + path, e);
            }
        }
        loadedPath = path;
        values = read;
        return values;
    }
}
