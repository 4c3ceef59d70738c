/*
 * Represents one backed-up item of an account. It derives the item's metadata file path from its
 * numeric id, loads that JSON into currentState, and from the state's digest locates and opens the
 * gzip-compressed content blob under the backup root. Callers get it from an item factory, call
 * loadLatestItemState, then check hasContent before using the digest, blob path or blob stream.
 */
package com.lorlanix.restore.ngbackup.backup;

import com.lorlanix.common.service.ServiceException;
import com.lorlanix.common.util.LorlanixLog;
import com.lorlanix.restore.ngbackup.common.AccountPathFactory;
import com.lorlanix.restore.ngbackup.common.Constants;
import com.lorlanix.restore.ngbackup.common.util.JsonUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

import javax.mail.util.SharedFileInputStream;

import org.json.JSONException;
import org.json.simple.JSONObject;

public class Item {
    private int id;
    private String backupPath;
    private JSONObject currentState;
    private AccountPathFactory pathFactory;
    private String lorlanixFolderId;
    private String documentFolderId;
    /**
     * Set by getBlobData to the on-disk, still-compressed size of the blob file; zero until then
     * unless set directly.
     */
    private long length;
    private String account;

    public String getLorlanixFolderId() {
        return lorlanixFolderId;
    }

    public void setLorlanixFolderId(String lorlanixFolderId) {
        this.lorlanixFolderId = lorlanixFolderId;
    }

    public String getAccount() {
        return account;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    public Item(int itemId, String backupPath, AccountPathFactory pathFactory) {
        this.id = itemId;
        this.backupPath = backupPath;
        this.pathFactory = pathFactory;
    }

    /**
     * A JSON or IO failure is only logged, leaving currentState as it was, which is null on a
     * fresh item, so hasContent then returns false.
     */
    public void loadLatestItemState() throws ServiceException {
        File file = new File(getPath());
        try {
            currentState = JsonUtil.getItemJson(file);
        } catch (JSONException | IOException e) {
            LorlanixLog.extensions.error("Error in reading item metadata for item : %s .", id);
        }
    }

    public boolean hasContent() {
        return getCurrentState() != null ? getCurrentState().containsKey(Constants.DIGEST) : false;
    }

    public String getDigest() {
        return hasContent() ? (String) getCurrentState().get(Constants.DIGEST) : null;
    }

    /**
     * Digest abcdef gives backupPath + /items/ab/abcdef, bucketed by the digest's first two
     * characters.
     */
    public File getContentFile(String digest) {
        return new File(backupPath + Constants.ITEMS_DIR + digest.substring(0, 2) + Constants.PATH_SEPARATOR + digest);
    }

    /**
     * Call only when hasContent is true, since the digest is cut to its first two characters.
     */
    public String getBlobPath() {
        String digest = getDigest();
        return backupPath + Constants.ITEMS_DIR + digest.substring(0, 2) + Constants.PATH_SEPARATOR + digest;
    }

    public String getPath() {
        return getPath(pathFactory.getPath().toString(), id);
    }

    public static String getPath(String acctPath, int id) {
        String srtId = String.valueOf(id);
        String pseudoPath;
        // Ids are bucketed by their last two digits, and single-digit ids get a leading zero: id
        // 1234 gives /items/34/1234 and id 7 gives /items/07/7, appended to the account path.
        if (srtId.length() >= 2)
            pseudoPath = Constants.ITEMS_DIR + srtId.substring(srtId.length() - 2, srtId.length()) +
                    Constants.PATH_SEPARATOR + srtId;
        else
            pseudoPath = Constants.ITEMS_DIR + "0" + srtId + Constants.PATH_SEPARATOR + srtId;
        return acctPath + pseudoPath;
    }

    public String getType() {
        return (String) getCurrentState().get(Constants.TYPE);
    }

    public int getId() {
        return id;
    }

    public InputStream getBlobData() throws IOException {
        File contentFile = new File(getBlobPath());
        this.length = contentFile.length();
        // The caller owns the returned stream, and closing it closes this file stream as well.
        SharedFileInputStream fileStream = new SharedFileInputStream(contentFile);
        GZIPInputStream gzipInputStream;
        try {
            // The constructor reads the gzip header and throws if the file is not gzip data; the
            // file stream is then closed here because the caller never receives it, with any close
            // failure attached as suppressed.
            gzipInputStream = new GZIPInputStream(fileStream);
        } catch (IOException e) {
            try {
                fileStream.close();
            } catch (IOException closeError) {
                e.addSuppressed(closeError);
            }
            throw e;
        }
        return gzipInputStream;
    }

    public String getBackupPath() {
        return backupPath;
    }

    public JSONObject getCurrentState() {
        return currentState;
    }

    public String getDocumentFolderId() {
        return documentFolderId;
    }

    public void setDocumentFolderId(String documentFolderId) {
        this.documentFolderId = documentFolderId;
    }

    public long getLength() {
        return length;
    }

    public void setLength(long length) {
        this.length = length;
    }

    public String getMetaData() {
        return (String) getCurrentState().get(Constants.META_DATA);
    }
}
