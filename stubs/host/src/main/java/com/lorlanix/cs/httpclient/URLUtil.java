// Stand-in for the host server's URL helper: the local server's SOAP address from the local config.
package com.lorlanix.cs.httpclient;

import com.lorlanix.common.localconfig.LC;
import com.lorlanix.cs.account.Server;

public final class URLUtil {

    private URLUtil() {
    }

    public static String getSoapURL(Server server, boolean preferSSL) {
        return "http://" + LC.lorlanix_zmprov_default_soap_server.value() + ":" + LC.mailbox_port.intValue()
                + "/service/soap/";
    }

    /**
     * The address of the path on the server's user service; this server serves users over HTTP
     * only, so preferSSL finds no HTTPS port to prefer.
     */
    public static String getServiceURL(Server server, String path, boolean preferSSL) {
        return "http://" + server.getServiceHostname() + ":" + LC.mailbox_port.intValue() + path;
    }

    public static String getAdminURL(Server server) {
        return getAdminURL(LC.lorlanix_zmprov_default_soap_server.value());
    }

    /** The admin SOAP address of the server of that host name. */
    public static String getAdminURL(String hostname) {
        return "https://" + hostname + ":" + LC.lorlanix_admin_service_port.intValue() + "/service/admin/soap/";
    }

    /** The admin SOAP address, with that path, of the server. */
    public static String getAdminURL(Server server, String path, boolean checkPort) {
        return "https://" + server.getServiceHostname() + ":" + server.getAdminPort() + path;
    }
}
