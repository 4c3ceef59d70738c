// Stand-in for the host server's search folder: a folder whose items are those of a query.
package com.lorlanix.cs.mailbox;

public class SearchFolder extends Folder {

    private final String query;

    SearchFolder(Mailbox mailbox, int id, int parentId, String name, long date, String query) {
        super(mailbox, id, Type.SEARCHFOLDER, parentId, name, date);
        this.query = query;
    }

    public String getQuery() {
        return query;
    }
}
