/*
 * Holds the per-request context shared by sync commands: the operation context, mailbox, device id
 * and type, and protocol version, all fixed in the constructor. The deviceType checks below
 * classify the client by prefix. getCollectionClass maps a folder's default view to a collection
 * class name, and getDefaultFolderIdByCollectionClass maps such a name back to a system folder id.
 * It also keeps a response status and a payload-empty flag for the command to report.
 */
package com.lorlanix.ews.sync;

import com.lorlanix.common.service.ServiceException;
import com.lorlanix.cs.mailbox.Folder;
import com.lorlanix.cs.mailbox.Mailbox;
import com.lorlanix.cs.mailbox.OperationContext;
import com.lorlanix.zimbrasync.LorlanixSyncException;
import com.lorlanix.zimbrasync.data.ProtocolVersion;

public abstract class LorlanixSyncCommand {
    /**
     * Starts at 1 (success) and is read through getStatus; nothing in this class changes it.
     */
    protected int status = 1;	// response status, 1 = success
    protected OperationContext octxt;
    protected Mailbox mbox;
    protected String deviceId;			// device's unique ID
    protected String deviceType;
    protected final ProtocolVersion protocolVersion;
    /**
     * Defaults to false and can only be changed through the package-private setPayloadEmpty, so
     * only classes in this package can mark a response empty.
     */
    private boolean isPayloadEmpty; // track the response is empty

    /**
     * Arguments are stored without checks; every device test below dereferences deviceType, so a
     * null type makes them throw NullPointerException.
     */
    public LorlanixSyncCommand(OperationContext octxt, Mailbox mbox, String deviceId, String deviceType,
            ProtocolVersion protocolVersion) throws ServiceException {
        this.octxt = octxt;
        this.mbox = mbox;
        this.deviceId = deviceId;
        this.deviceType = deviceType;
        this.protocolVersion = protocolVersion;
    }

    public Mailbox getMailbox() {
        return mbox;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getDeviceType() {
        return deviceType;
    }

    public ProtocolVersion getProtocolVersion() {
        return protocolVersion;
    }

    /**
     * Matching is a case-sensitive prefix test, so "PPC2003" counts as a PocketPC but "ppc2003"
     * does not.
     */
    protected boolean isPocketPC() {
        return deviceType.startsWith("PocketPC") || deviceType.startsWith("PPC");
    }

    protected boolean isSmartPhone() {
        return deviceType.startsWith("SmartPhone") || deviceType.startsWith("WP");
    }

    protected boolean isWindowsMobile() {
        return isPocketPC() || isSmartPhone();
    }

    protected boolean isTreo() {
        return deviceType.startsWith("PalmOne");
    }

    /**
     * Unlike the other tests this one needs an exact match: "Palm" is a Palm Pre but not a Treo,
     * while "PalmOne..." is a Treo but not a Palm Pre.
     */
    protected boolean isPalmPre() {
        return deviceType.equals("Palm");
    }

    protected boolean isNokia() {
        return deviceType.startsWith("Nokia") || deviceType.startsWith("IMEI");
    }

    protected boolean isRoadSync() {
        return deviceType.startsWith("RoadSyncClient");
    }

    protected boolean isIPhone() {
        return deviceType.startsWith("iPhone");
    }

    protected boolean isIPod() {
        return deviceType.startsWith("iPod");
    }

    protected boolean isIPad() {
        return deviceType.startsWith("iPad");
    }

    protected boolean isIPhoneOrIPodOrIPad() {
        return isIPhone() || isIPod() || isIPad();
    }

    protected boolean isAndroid() {
        return deviceType.startsWith("Android");
    }

    protected boolean isSamsung() {
        return deviceType.startsWith("SAMSUNG");
    }

    protected boolean isOutlook() {
        return deviceType.startsWith("WindowsOutlook");
    }

    protected boolean isPayloadEmpty() {
        return isPayloadEmpty;
    }

    void setPayloadEmpty(boolean isEmpty) {
        isPayloadEmpty = isEmpty;
    }

    /**
     * The source joins the account id, mailbox id, folder id and device id with colons, e.g.
     * account "acct", mailbox 7, folder 2, device "dev1" give "acct:7:2:dev1". Each device and
     * folder therefore gets a distinct source.
     */
    protected String getSyncKeyDigestSource(int folderId) {
    	return mbox.getAccountId() + ':' + mbox.getId() + ':' + folderId + ':' + deviceId;
    }


    /**
     * @param collectionId folder id as a string
     * @return collection class of folder
     * @throws LorlanixSyncException
     */
    public String getCollectionClass(String collectionId) throws LorlanixSyncException, ServiceException {
        // A non-numeric id surfaces as LorlanixSyncException rather than NumberFormatException.
        int folderId = -1;
        try {
            folderId = Integer.parseInt(collectionId);
        } catch (NumberFormatException x) {
            throw new LorlanixSyncException("Invalid folder id " + collectionId);
        }
        // Both overloads share the same view-to-class mapping; the -1 above is never passed
        // because a bad id always throws first.
        return getCollectionClass(folderId);
    }

    public String getCollectionClass(int folderId) throws LorlanixSyncException, ServiceException {
        // Any ServiceException from the folder lookup propagates unchanged.
        Folder folder = mbox.getFolderById(octxt, folderId);
        // UNKNOWN is treated like MESSAGE, so folders with no set view sync as Email; any view not
        // listed throws.
        switch (folder.getDefaultView()) {
            case UNKNOWN:
            case MESSAGE:
                return "Email";
            case APPOINTMENT:
                return "Calendar";
            case TASK:
                return "Tasks";
            case CONTACT:
                return "Contacts";
            default:
                throw new LorlanixSyncException("default view can't be handled for folder " + folderId);
        }
    }

    /**
     * The inverse of the mapping in getCollectionClass, matched exactly and case-sensitively; a
     * null or unknown name such as "email" throws.
     */
    public static int getDefaultFolderIdByCollectionClass(String collectionClass)
    throws LorlanixSyncException {
        if ("Email".equals(collectionClass))
            return Mailbox.ID_FOLDER_INBOX;
        if ("Contacts".equals(collectionClass))
            return Mailbox.ID_FOLDER_CONTACTS;
        if ("Calendar".equals(collectionClass))
            return Mailbox.ID_FOLDER_CALENDAR;
        if ("Tasks".equals(collectionClass))
            return Mailbox.ID_FOLDER_TASKS;
        throw new LorlanixSyncException("unknown collection sync class: " + collectionClass);
    }

    public int getStatus() {
        return status;
    }
}
