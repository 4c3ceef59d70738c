// Stand-in for the host server's kinds of cache that FlushCache empties.
package com.lorlanix.soap.admin.type;

public enum CacheEntryType {
    account, config, cos, domain, server, license
}
