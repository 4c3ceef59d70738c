// Stand-in for the host server's document: a named file item whose blob is the file, with its
// content type and the account that made it, in revisions (the earlier ones' content located by the
// revision table).
package com.lorlanix.cs.mailbox;

import com.lorlanix.common.service.ServiceException;
import com.lorlanix.cs.db.DbMailItem;
import com.lorlanix.cs.db.DbPool;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class Document extends MailItem {

    private String contentType;
    private String creator;

    Document(Mailbox mailbox, int id, Type type, int folderId, String name, long date, String contentType,
            String creator) {
        super(mailbox, id, type, folderId, name, date);
        this.contentType = contentType;
        this.creator = creator;
    }

    public String getContentType() {
        return contentType;
    }

    public String getCreator() {
        return creator;
    }

    private int version = 1;
    private String description;
    private boolean descEnabled = true;
    /** Whether this is an earlier revision, whose content the revision table locates. */
    private boolean oldRevision;

    /** The revision number, from 1 up. */
    public int getVersion() {
        return version;
    }

    public String getDescription() {
        return description;
    }

    public boolean isDescriptionEnabled() {
        return descEnabled;
    }

    /** This revision as it stands, kept as an earlier revision once the next is added. */
    Document snapshot() {
        Document old = new Document(mailbox, getId(), getType(), getFolderId(), getName(), getDate(), contentType, creator);
        old.setUuid(getUuid());
        old.setSize(getSize());
        old.setParentId(getParentId());
        old.version = version;
        old.description = description;
        old.descEnabled = descEnabled;
        old.oldRevision = true;
        return old;
    }

    /** Makes this the next revision, of the file's name, content type, author and description. */
    void nextRevision(String name, String contentType, String creator, String description, boolean descEnabled) {
        setName(name);
        this.contentType = contentType;
        this.creator = creator;
        this.description = description;
        this.descEnabled = descEnabled;
        version++;
    }

    @Override
    public String getLocator() throws ServiceException {
        return oldRevision ? revisionColumn("locator") : super.getLocator();
    }

    @Override
    public int getModContent() throws ServiceException {
        return oldRevision ? Integer.parseInt(revisionColumn("mod_content")) : super.getModContent();
    }

    @Override
    public String getDigest() throws ServiceException {
        return oldRevision ? revisionColumn("blob_digest") : super.getDigest();
    }

    private String revisionColumn(String column) throws ServiceException {
        DbPool.DbConnection conn = DbPool.getConnection();
        PreparedStatement stmt = conn.prepareStatement("SELECT " + column + " FROM "
                + DbMailItem.getRevisionTableName(mailbox, false) + " WHERE " + DbMailItem.IN_THIS_MAILBOX_AND
                + "item_id = ? AND version = ?");
        try {
            int pos = DbMailItem.setMailboxId(stmt, mailbox, 1);
            stmt.setInt(pos++, getId());
            stmt.setInt(pos, version);
            try (ResultSet rs = stmt.executeQuery()) {
                return rs.next() ? rs.getString(1) : null;
            }
        } catch (SQLException e) {
            throw ServiceException.FAILURE("reading " + column + " of revision " + version + " of item " + getId(), e);
        } finally {
            DbPool.closeStatement(stmt);
            DbPool.quietClose(conn);
        }
    }
}
