/*
 * Runs the SQL behind HSM blob moves for one mailbox. getItemInfo and getItemsFromRevisions read
 * candidate blobs on the given source volumes into MovedItemInfo objects. alterVolume then
 * rewrites one row's locator once its blob has moved. Each method binds the mailbox id first
 * through DbMailItem.setMailboxId and continues from the position it returns, closes its own
 * statements, and treats a missing table as a warning rather than a failure.
 */
package com.lorlanix.cs.hsm.blobmover;

import com.lorlanix.common.service.ServiceException;
import com.lorlanix.cs.db.Db;
import com.lorlanix.cs.db.DbMailItem;
import com.lorlanix.cs.db.DbPool;
import com.lorlanix.cs.db.DbUtil;
import com.lorlanix.cs.hsm.MovedItemInfo;
import com.lorlanix.cs.hsm.util.Log;
import com.lorlanix.cs.mailbox.Mailbox;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class DbLorlanixBlobMover {

	/**
	 * Returns true only when exactly one row was updated. Because mod_content must match, a row
	 * whose content changed since it was read is left alone and the call returns false; a missing
	 * table also gives false after a warning.
	 */
	public static boolean alterVolume(DbPool.DbConnection conn, Mailbox mbox,
			MovedItemInfo itemInfo, String newLocator) throws ServiceException {
		String tableName = null;
		PreparedStatement stmt = null;
		boolean success = false;
		String idColumn = null;
		try {
			int pos = 1;
			// Revision rows key the item by item_id and item rows by id; the dumpster flag picks
			// the dumpster or regular variant of each table.
			if (itemInfo.fromRevision()) {
				tableName =  DbMailItem.getRevisionTableName(mbox,itemInfo.fromDumpster());
				idColumn = "item_id";
			} else {
				tableName = DbMailItem.getMailItemTableName(mbox,itemInfo.fromDumpster());
				idColumn = "id";
			}
			stmt = conn.prepareStatement("UPDATE " + tableName + " SET locator = ? WHERE " +
					DbMailItem.IN_THIS_MAILBOX_AND + idColumn + " = ? AND mod_content = ?");
			stmt.setString(pos++, newLocator);
			// Placeholders bind in text order: locator, then mailbox id, then item id, then
			// mod_content.
			pos = DbMailItem.setMailboxId(stmt, mbox, pos);
			stmt.setInt(pos++, itemInfo.getId());
			stmt.setInt(pos++, itemInfo.getModContent());
			int numRows = stmt.executeUpdate();
			if(numRows == 1)
				success = true;
		} catch (SQLException e) {
			if(Db.errorMatches(e, Db.Error.NO_SUCH_TABLE)) {
				Log.hsm.warn("Database table " + tableName + " not found.  Skipping mailbox " + mbox.getId());
			} else {
				throw ServiceException.FAILURE("altering volume", e);
			}
		} finally {
			DbPool.closeStatement(stmt);
		}
		return success;
	}

	/**
	 * Returns item rows and revision rows together: each batch adds rows with fromRevision false,
	 * then rows with it true. An empty id list runs no query and returns an empty list; a missing
	 * table logs a warning and returns the rows gathered before it.
	 */
	public static Collection<MovedItemInfo> getItemInfo(
			DbPool.DbConnection conn, Mailbox mbox, List<Integer> ids,
			List<Short> srcVolumeIds, boolean dumpster) throws ServiceException {
		List<MovedItemInfo> result = new ArrayList<>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String tableName = null;
		try {
			// Ids go in slices no larger than the IN-clause batch size; with a size of 100 and 250
			// ids, offsets 0, 100 and 200 take 100, 100 and 50 ids.
			for (int offset = 0; offset < ids.size(); offset += Db.getINClauseBatchSize()) {
				tableName = DbMailItem.getMailItemTableName(mbox, dumpster);
				int count = Math.min(Db.getINClauseBatchSize(),	ids.size() - offset);
				// The join accepts a locator that either equals the volume id or holds the volume
				// name before its first '@@', and returns the matched volume's id as volume_id.
				String mysqlQuery = "SELECT mi.id, mi.locator, mi.mod_content, mi.blob_digest, zv.id volume_id " +
						"FROM %s mi JOIN lorlanix.volume zv ON (mi.locator = zv.id OR SUBSTRING_INDEX(mi.locator, '@@', 1) = zv.name) " +
						"WHERE %s mi.blob_digest IS NOT NULL AND zv.id IN %s AND mi.id in %s";
				String query = String.format(mysqlQuery, tableName, DbMailItem.IN_THIS_MAILBOX_AND,
						DbUtil.suitableNumberOfVariables(srcVolumeIds), DbUtil.suitableNumberOfVariables(count));
				stmt = conn.prepareStatement(query);
				int pos = 1;
				pos = DbMailItem.setMailboxId(stmt, mbox, pos);
				// Bound after the mailbox id and before the item ids, in the order of the
				// placeholders in the WHERE clause.
				for (int i = 0; i < srcVolumeIds.size(); i++) {
					stmt.setShort(pos++, srcVolumeIds.get(i));
				}
				for (int idx = offset; idx < offset + count; idx++) {
					stmt.setInt(pos++, ids.get(idx));
				}
				rs = stmt.executeQuery();
				while (rs.next()) {
					int id = rs.getInt("id");
					String locator = rs.getString("locator");
					int revision = rs.getInt("mod_content");
					String blobDigest = rs.getString("blob_digest");
					short volume = rs.getShort("volume_id");
					MovedItemInfo info = new MovedItemInfo(id, volume, revision, blobDigest, dumpster, false);
					info.setLocator(locator);
					result.add(info);
				}
				// Closed and nulled at once, so the finally block skips them and the revision
				// query can reuse the variables.
				rs.close(); rs = null;
				stmt.close(); stmt = null;
				tableName = DbMailItem.getRevisionTableName(mbox, dumpster);
				String revisionQuery = "SELECT mi.item_id, mi.locator, mi.mod_content, mi.blob_digest, zv.id volume_id " +
						"FROM %s mi JOIN lorlanix.volume zv ON (mi.locator = zv.id OR SUBSTRING_INDEX(mi.locator, '@@', 1) = zv.name) " +
						"WHERE %s mi.blob_digest IS NOT NULL AND zv.id IN %s AND mi.item_id in %s";
				query = String.format(revisionQuery, tableName, DbMailItem.IN_THIS_MAILBOX_AND,
						DbUtil.suitableNumberOfVariables(srcVolumeIds), DbUtil.suitableNumberOfVariables(count));
				stmt = conn.prepareStatement(query);
				pos = 1;
				pos = DbMailItem.setMailboxId(stmt, mbox, pos);
				for (int i = 0; i < srcVolumeIds.size(); i++) {
					stmt.setShort(pos++, srcVolumeIds.get(i));
				}
				for (int idx = offset; idx < offset + count; idx++) {
					stmt.setInt(pos++, ids.get(idx));
				}
				rs = stmt.executeQuery();
				while (rs.next()) {
					int id = rs.getInt("item_id");
					String locator = rs.getString("locator");
					int modContent = rs.getInt("mod_content");
					String blobDigest = rs.getString("blob_digest");
					short volume = rs.getShort("volume_id");
					MovedItemInfo info = new MovedItemInfo(id, volume, modContent, blobDigest, dumpster, true);
					info.setLocator(locator);
					result.add(info);
				}
				rs.close(); rs = null;
				stmt.close(); stmt = null;
			}
		} catch (SQLException e) {
			if(Db.errorMatches(e, Db.Error.NO_SUCH_TABLE)) {
				Log.hsm.warn("Database table " + tableName + " not found.  Skipping mailbox " + mbox.getId());
			} else {
				throw ServiceException.FAILURE("getting item info", e);
			}
		} finally {
			DbPool.closeResults(rs);
			DbPool.closeStatement(stmt);
		}
		return result;
	}

	/**
	 * Lists revision rows whose locator equals one of the source volume ids, leaving out the given
	 * item ids. The locator is read as a short and stored as the volume id.
	 */
	public static Collection<MovedItemInfo> getItemsFromRevisions(
			DbPool.DbConnection conn, Mailbox mbox, List<Integer> ids,
			List<Short> srcVolumeIds, boolean dumpster) throws ServiceException {
		List<MovedItemInfo> result = new ArrayList<>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String tableName = null;
		try {
			tableName = DbMailItem.getRevisionTableName(mbox, dumpster);
			String mysqlQuery = "SELECT item_id, locator, mod_content, blob_digest FROM %s WHERE %s blob_digest IS NOT NULL AND locator IN %s";
			String sql = String.format(mysqlQuery, tableName, DbMailItem.IN_THIS_MAILBOX_AND,
					DbUtil.suitableNumberOfVariables(srcVolumeIds));
			// With no ids the NOT IN clause is left off, so every matching revision row is
			// returned.
			if (ids.size() != 0) {
				String sql2 = " AND item_id NOT IN %s";
				String query = String.format(sql2, DbUtil.suitableNumberOfVariables(ids));
				sql = sql + query;
			}
			stmt = conn.prepareStatement(sql);
			int pos = 1;
			pos = DbMailItem.setMailboxId(stmt, mbox, pos);
			for (int i = 0; i < srcVolumeIds.size(); i++) {
				stmt.setShort(pos++, srcVolumeIds.get(i));
			}
			for (int i = 0; i < ids.size(); i++) {
				stmt.setInt(pos++, ids.get(i));
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				int id = rs.getInt("item_id");
				short volume = rs.getShort("locator");
				int modContent = rs.getInt("mod_content");
				String blobDigest = rs.getString("blob_digest");
				MovedItemInfo info = new MovedItemInfo(id, volume, modContent, blobDigest, dumpster, true);
				result.add(info);
			}
			rs.close(); rs = null;
			stmt.close(); stmt = null;
		} catch (SQLException e) {
			if (Db.errorMatches(e, Db.Error.NO_SUCH_TABLE)) {
				Log.hsm.warn("Database table " + tableName + " not found.  Skipping mailbox " + mbox.getId());
			} else {
				throw ServiceException.FAILURE("getting item info", e);
			}
		} finally {
			DbPool.closeResults(rs);
			DbPool.closeStatement(stmt);
		}
		return result;
	}
}
