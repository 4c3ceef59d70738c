/*
 * Builds REST clients for the license daemon and keeps each one in a static list, so a later host
 * change can be pushed to all of them. The base URL combines the configured host with a fixed http
 * scheme and port 8081.
 */
package com.lorlanix.cs.license;

import com.lorlanix.common.service.ServiceException;
import com.lorlanix.common.util.StringUtil;
import com.lorlanix.cs.account.Config;
import com.lorlanix.cs.account.Provisioning;

import java.util.ArrayList;
import java.util.List;

final class DaemonServiceClientProvider {

  private static final String DAEMON_SERVICE_DEFAULT_PROTOCOL = "http://";
  private static final long DAEMON_SERVICE_DEFAULT_PORT = 8081;
  private static List<DaemonServiceRestClient> serviceRestClients = new ArrayList<>();

  /**
   * Each call builds a new TLS-checking client, registers it and returns it; it throws
   * ServiceException when no host is configured.
   */
  static DaemonServiceRestClient getRestClient() throws ServiceException {
    SecretKeyProvider secretKeyProvider = new SecretKeyProvider();
    TLSAuthUtil tlsAuthUtil = new TLSAuthUtil(secretKeyProvider);
    TLSValidation tlsValidation = new TLSValidation(tlsAuthUtil, secretKeyProvider);
   DaemonServiceRestClient daemonServiceRestClient = new DaemonServiceRestClient(getLicenseDaemonServerHost(), tlsValidation);
   serviceRestClients.add(daemonServiceRestClient);
   return daemonServiceRestClient;
 }

 /**
  * Re-reads the configured host and applies it to every client handed out so far.
  */
 static void refreshDaemonHostInRestClient() throws ServiceException {
   for (DaemonServiceRestClient client: serviceRestClients){
     client.setBaseUrl(getLicenseDaemonServerHost());
   }
 }

  public static  String getLicenseDaemonServerHost() throws ServiceException {
    Config config = Provisioning.getInstance().getConfig();
    String licenseDaemonServerHost = config.getAttr("lorlanixLicenseDaemonServerHost");
    if (StringUtil.isNullOrEmpty(licenseDaemonServerHost)) {
      throw ServiceException.FAILURE("licenseDaemonServerHost is not configured", null);
    }
    return DAEMON_SERVICE_DEFAULT_PROTOCOL + licenseDaemonServerHost + ":" + DAEMON_SERVICE_DEFAULT_PORT;
  }
}
