/*
 * Reads and updates blob locations in a mailbox's item and revision tables. getItemInfo and
 * getItemsFromRevisions build MovedItemInfo records for rows that have a blob_digest and whose
 * locator is one of the given volume ids. alterVolume later writes a new volume id into the
 * locator of one such row, matching it on the id and mod_content it was read with. Every method
 * runs on the caller's connection and binds the mailbox id first through DbMailItem.setMailboxId.
 * A missing table is logged as a warning that skips the mailbox, not raised as a failure.
 */
package com.lorlanix.cs.hsm;

import com.lorlanix.common.service.ServiceException;
import com.lorlanix.cs.db.Db;
import com.lorlanix.cs.db.DbMailItem;
import com.lorlanix.cs.db.DbPool;
import com.lorlanix.cs.db.DbUtil;
import com.lorlanix.cs.hsm.util.Log;
import com.lorlanix.cs.mailbox.Mailbox;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Holds only static methods; the caller supplies the connection and owns it, since nothing here
 * commits or closes it.
 */
public class DbBlobMover {

    /**
     * Alter the source volume ID in a row of an item or revision table.
     * 
     * @return <code>true</code> if the row was updated successfully, <code>false</code> otherwise.
     */
    public static boolean alterVolume(DbPool.DbConnection conn, Mailbox mbox,
            MovedItemInfo info, int newVolumeId) throws ServiceException {
        PreparedStatement stmt = null;
        boolean success = false;
        String idColumn = null;
        String table = null;
        try {
            int attr = 1;
            // Revision rows hold their item's id in item_id while item rows use id; fromDumpster
            // picks the dumpster variant of either table.
            if (info.fromRevision()) {
                table = DbMailItem.getRevisionTableName(mbox, info.fromDumpster());
                idColumn = "item_id";
            } else {
                table = DbMailItem.getMailItemTableName(mbox, info.fromDumpster());
                idColumn = "id";
            }

            // The mod_content condition turns the update into a no-op when the item's content has
            // changed since info was read, so the row keeps its old locator and the method returns
            // false.
            stmt = conn.prepareStatement("UPDATE " + table +
                                         " SET locator = ?" +
                                         " WHERE " + DbMailItem.IN_THIS_MAILBOX_AND +
                                         idColumn + " = ?" +
                                         " AND mod_content = ?");
            // Placeholders are bound in SQL order: locator first, then whatever the mailbox prefix
            // needs (setMailboxId returns the next free index), then id and mod_content.
            stmt.setInt(attr++, newVolumeId);
            attr = DbMailItem.setMailboxId(stmt, mbox, attr);
            stmt.setInt(attr++, info.getId());
            stmt.setInt(attr++, info.getModContent());
            int numRows = stmt.executeUpdate();
            // Only a match of exactly one row counts as success; zero rows, because the row is
            // gone or its content changed, leaves success false.
            if (numRows == 1) {
                success = true;
            }
        } catch (SQLException e) {
            // After the warning the method returns false, so the caller sees the same result as
            // for a row that did not match.
            if (Db.errorMatches(e, Db.Error.NO_SUCH_TABLE)) {
                // Gracefully ignore a missing table and skip the mailbox.
                Log.hsm.warn("Database table " + table + " not found.  Skipping mailbox " + mbox.getId());
            } else {
                throw ServiceException.FAILURE("altering volume", e);
            }
        } finally {
            DbPool.closeStatement(stmt);
        }
        return success;
    }

    /**
     * Gets detailed info from the database on a group of items.
     */
    public static Collection<MovedItemInfo> getItemInfo(DbPool.DbConnection conn,
            Mailbox mbox, List<Integer> itemIds,  List<Short> volumeIds, boolean fromDumpster)
    throws ServiceException {
        // Item and revision records from all batches collect here; if a table is missing, the
        // records gathered before the error are still returned.
        Collection<MovedItemInfo> infos = new ArrayList<MovedItemInfo>();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String table = null;
        try {
            // Handle itemIds in batches
            for (int i = 0; i < itemIds.size(); i += Db.getINClauseBatchSize()) {

                // Get item info
                table = DbMailItem.getMailItemTableName(mbox, fromDumpster);
                // Size of this batch. With a batch size of 100 and 250 ids, i takes 0, 100 and 200
                // and count is 100, 100, then min(100, 50) = 50. An empty itemIds list skips the
                // loop and returns an empty collection.
                int count = Math.min(Db.getINClauseBatchSize(), itemIds.size() - i);
                // Only rows that have a blob digest and currently sit on one of volumeIds are
                // selected, so items already on another volume are left out.
                String sql = "SELECT id, locator, mod_content, blob_digest " +
                        " FROM " + table +
                        " WHERE " + DbMailItem.IN_THIS_MAILBOX_AND +
                        "blob_digest IS NOT NULL" +
                        " AND locator IN " + DbUtil.suitableNumberOfVariables(volumeIds) +
                        " AND id IN " + DbUtil.suitableNumberOfVariables(count);
                stmt = conn.prepareStatement(sql);
                int param = 1;
                param = DbMailItem.setMailboxId(stmt, mbox, param);
                for (int index = 0; index < volumeIds.size(); index++) {
                    stmt.setShort(param++, volumeIds.get(index));
                }
                // Binds only this batch's ids, positions i through i + count - 1 of itemIds, after
                // the volume ids to match the clause order.
                for (int index = i; index < i + count; index++) {
                    stmt.setInt(param++, itemIds.get(index));
                }
                rs = stmt.executeQuery();
                while (rs.next()) {
                    int id = rs.getInt("id");
                    short volumeId = rs.getShort("locator");
                    int revision = rs.getInt("mod_content");
                    String blobDigest = rs.getString("blob_digest");
                    // The last argument is false for item-table rows and true for revision rows;
                    // alterVolume later reads fromRevision() to pick the table and id column.
                    MovedItemInfo info = new MovedItemInfo(id, volumeId, revision, blobDigest, fromDumpster, false);
                    infos.add(info);
                }
                // Closing and nulling before the next query keeps the finally block from closing
                // them twice and leaves it only what is still open when an error occurs.
                rs.close();
                rs = null;
                stmt.close();
                stmt = null;

                // Get revision info
                table = DbMailItem.getRevisionTableName(mbox, fromDumpster);
                // The same batch is then looked up in the revision table by item_id, so one item
                // id can yield an item record plus any number of revision records.
                sql = "SELECT item_id, locator, mod_content, blob_digest " +
                " FROM " + table +
                " WHERE " + DbMailItem.IN_THIS_MAILBOX_AND +
                "blob_digest IS NOT NULL" +
                " AND locator IN " + DbUtil.suitableNumberOfVariables(volumeIds) +
                " AND item_id IN " + DbUtil.suitableNumberOfVariables(count);
                stmt = conn.prepareStatement(sql);
                param = 1;
                param = DbMailItem.setMailboxId(stmt, mbox, param);
                for (int index = 0; index < volumeIds.size(); index++) {
                    stmt.setShort(param++, volumeIds.get(index));
                }
                for (int index = i; index < i + count; index++) {
                    stmt.setInt(param++, itemIds.get(index));
                }
                rs = stmt.executeQuery();
                while (rs.next()) {
                    int id = rs.getInt("item_id");
                    short volumeId = rs.getShort("locator");
                    int modContent = rs.getInt("mod_content");
                    String blobDigest = rs.getString("blob_digest");
                    MovedItemInfo info = new MovedItemInfo(id, volumeId, modContent, blobDigest, fromDumpster, true);
                    infos.add(info);
                }
                rs.close();
                rs = null;
                stmt.close();
                stmt = null;
            }
        } catch (SQLException e) {
            if (Db.errorMatches(e, Db.Error.NO_SUCH_TABLE)) {
                // Gracefully ignore a missing table and skip the mailbox.
                Log.hsm.warn("Database table " + table + " not found.  Skipping mailbox " + mbox.getId());
            } else {
                throw ServiceException.FAILURE("getting item info", e);
            }
        } finally {
            DbPool.closeResults(rs);
            DbPool.closeStatement(stmt);
        }
        return infos;
    }

    /**
     * Fetches info for blobs in the revision table whose item ids are not in
     * the given list of item ids.
     */
    public static Collection<MovedItemInfo> getItemsFromRevisions(DbPool.DbConnection conn,
            Mailbox mbox, List<Integer> itemIds, List<Short> sourceVolumeIds, boolean fromDumpster)
    throws ServiceException {
        Collection<MovedItemInfo> revisionInfo = new ArrayList<MovedItemInfo>();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String table = null;
        try {
            // Get orphaned revision info
            table = DbMailItem.getRevisionTableName(mbox, fromDumpster);
            // Finds revisions on the source volumes whose item is not among itemIds, which
            // getItemInfo cannot reach because it looks revisions up only by the listed ids.
            String sql = "SELECT item_id, locator, mod_content, blob_digest " +
                " FROM " + table +
                " WHERE " + DbMailItem.IN_THIS_MAILBOX_AND +
                "blob_digest IS NOT NULL" +
                " AND locator IN " + DbUtil.suitableNumberOfVariables(sourceVolumeIds);
            // With an empty itemIds list the NOT IN clause is dropped and every revision with a
            // digest on the source volumes in this mailbox is returned. Unlike getItemInfo, the
            // whole list goes into a single clause without batching.
            if (itemIds.size() != 0) {
                sql += " AND item_id NOT IN " + DbUtil.suitableNumberOfVariables(itemIds);
            }
            stmt = conn.prepareStatement(sql);
            int pos = 1;
            pos = DbMailItem.setMailboxId(stmt, mbox, pos);
            for (int index = 0; index < sourceVolumeIds.size(); index++) {
                stmt.setShort(pos++, sourceVolumeIds.get(index));
            }
            // Binds after the volume ids to match the clause order; nothing is bound here when
            // itemIds is empty.
            for (int index = 0; index < itemIds.size(); index++) {
                stmt.setInt(pos++, itemIds.get(index));
            }
            rs = stmt.executeQuery();
            while (rs.next()) {
                int id = rs.getInt("item_id");
                short volumeId = rs.getShort("locator");
                int modContent = rs.getInt("mod_content");
                String blobDigest = rs.getString("blob_digest");
                MovedItemInfo info = new MovedItemInfo(id, volumeId, modContent, blobDigest, fromDumpster, true);
                revisionInfo.add(info);
            }
            rs.close();
            rs = null;
            stmt.close();
            stmt = null;
        } catch (SQLException e) {
            // A missing revision table yields an empty collection instead of an exception.
            if (Db.errorMatches(e, Db.Error.NO_SUCH_TABLE)) {
                // Gracefully ignore a missing table and skip the mailbox.
                Log.hsm.warn("Database table " + table + " not found.  Skipping mailbox " + mbox.getId());
            } else {
                throw ServiceException.FAILURE("getting item info", e);
            }
        } finally {
            DbPool.closeResults(rs);
            DbPool.closeStatement(stmt);
        }
        return revisionInfo;
    }
}
