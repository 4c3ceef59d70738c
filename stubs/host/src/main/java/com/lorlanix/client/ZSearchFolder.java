// Stand-in for the host server's client search folder: a folder whose items are those of a query.
package com.lorlanix.client;

import com.lorlanix.cs.mailbox.SearchFolder;

public class ZSearchFolder extends ZFolder {

    ZSearchFolder(SearchFolder searchFolder) {
        super(searchFolder);
    }

    public String getQuery() {
        return ((SearchFolder) folder).getQuery();
    }
}
