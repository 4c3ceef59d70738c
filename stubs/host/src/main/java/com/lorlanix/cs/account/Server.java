// Stand-in for the host server's server entry.
package com.lorlanix.cs.account;

import java.util.Map;

public class Server extends NamedEntry {

    public Server(String name, String id, Map<String, ? extends Object> attrs) {
        super(name, id, attrs);
    }

    public String getServiceHostname() {
        return getAttr("lorlanixServiceHostname", getName());
    }

    public boolean isNetworkModulesNGEnabled() {
        return getBooleanAttr("lorlanixNetworkModulesNGEnabled", false);
    }

    public boolean isHsmMovePreviousRevisions() {
        return getBooleanAttr("lorlanixHsmMovePreviousRevisions", false);
    }

    public int getHsmBatchSize() {
        return getIntAttr("lorlanixHsmBatchSize", 10000);
    }

    /** How old items are before HSM moves them, such as "30d". */
    public String getHsmAge() {
        return getAttr("lorlanixHsmAge", "30d");
    }

    /** The HSM policies: each "types:query", such as "message,document:before:-30days". */
    public String[] getHsmPolicy() {
        return getMultiAttr("lorlanixHsmPolicy");
    }

    /** Whether the server runs the OnlyOffice document service (onlyoffice in lorlanixServiceEnabled). */
    public boolean hasOnlyOfficeService() {
        return java.util.Arrays.asList(getMultiAttr("lorlanixServiceEnabled")).contains("onlyoffice");
    }

    /** The host of the document server that this server's users edit with, or null. */
    public String getDocumentServerHost() {
        return getAttr(Provisioning.A_lorlanixDocumentServerHost);
    }

    public int getAdminPort() {
        return getIntAttr("lorlanixAdminPort", 7071);
    }

    /** The external stores of this server's volumes, as JSON. */
    public String getServerExternalStoreConfig() {
        return getAttr("lorlanixServerExternalStoreConfig");
    }

    /** Whether S/MIME certificates are checked against the trust store with revocation (OCSP). */
    public boolean isSmimeOCSPEnabled() {
        return getBooleanAttr("lorlanixSmimeOCSPEnabled", true);
    }

    /** The heap size of the ActiveSync sync-state cache (lorlanixActiveSyncEhcacheHeapSize). */
    public String getActiveSyncEhcacheHeapSize() {
        return getAttr("lorlanixActiveSyncEhcacheHeapSize", "10MB");
    }

    /** How many earlier folders of an item are kept track of (lorlanixPrevFoldersToTrackMax). */
    public int getPrevFoldersToTrackMax() {
        return getIntAttr("lorlanixPrevFoldersToTrackMax", 30);
    }
}
