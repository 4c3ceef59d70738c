/*
 * Base for one sync command. It holds the request's operation context, mailbox, device id and
 * type, protocol version, and a status code that starts at 1. Subclasses fill in parseRequest,
 * process and encodeResponse. needsParseRequest and needsEncodeResponse default to true and can be
 * overridden to skip a phase, and postEncodeResponse lets a command adjust the HTTP response after
 * encoding. Device-family checks match on the device type and steer per-device choices such as the
 * redo-attempt limit, and per-account debug settings load lazily.
 */
package com.lorlanix.zimbrasync;

import com.lorlanix.common.service.ServiceException;
import com.lorlanix.common.util.LorlanixLog;
import com.lorlanix.cs.mailbox.Mailbox;
import com.lorlanix.cs.mailbox.OperationContext;
import com.lorlanix.zimbrasync.data.ProtocolVersion;
import com.lorlanix.zimbrasync.wbxml.BinaryCodec;
import com.lorlanix.zimbrasync.wbxml.BinaryCodecException;
import com.lorlanix.zimbrasync.wbxml.BinaryParser;
import com.lorlanix.zimbrasync.wbxml.BinarySerializer;

import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public abstract class LorlanixSyncCommand extends BinaryCodec {
    protected int status = 1;
    protected OperationContext octxt;
    protected Mailbox mbox;
    protected String deviceId;
    protected String deviceType;
    /**
     * The only final field; subclasses can reassign the other protected fields.
     */
    protected final ProtocolVersion protocolVersion;

    private LorlanixSyncDebug lorlanixSyncDebug;

    /**
     * Loads debug settings from the mailbox account on the first call and reuses them afterwards;
     * a ServiceException from getAccount propagates to the caller.
     */
    protected LorlanixSyncDebug getDebugInfo() throws ServiceException {
        if (lorlanixSyncDebug == null) {
            lorlanixSyncDebug = new LorlanixSyncDebug(mbox.getAccount());
        }
        return lorlanixSyncDebug;
    }
    public LorlanixSyncCommand(OperationContext octxt, Mailbox mbox, String deviceId, String deviceType, ProtocolVersion protocolVersion)
    throws ServiceException {
        this.octxt = octxt;
        this.mbox = mbox;
        this.deviceId = deviceId;
        this.deviceType = deviceType;
        this.protocolVersion = protocolVersion;
    }

    public Mailbox getMailbox() { return mbox; }
    public String getDeviceId() { return deviceId; }
    public String getDeviceType() { return deviceType; }
    public ProtocolVersion getProtocolVersion() { return protocolVersion; }

    /**
     * Every device check except isBoxerApp reads deviceType, which must be non-null. Most match a
     * prefix, but isPalmPre needs the exact string "Palm".
     */
    protected boolean isPocketPC() { return deviceType.startsWith("PocketPC") || deviceType.startsWith("PPC"); }
    protected boolean isSmartPhone() { return deviceType.startsWith("SmartPhone") || deviceType.startsWith("WP"); }
    protected boolean isWindowsMobile() { return isPocketPC() || isSmartPhone(); }
    protected boolean isTreo() { return deviceType.startsWith("PalmOne"); }
    protected boolean isPalmPre() { return deviceType.equals("Palm"); }
    protected boolean isNokia() { return deviceType.startsWith("Nokia") || deviceType.startsWith("IMEI"); }
    protected boolean isRoadSync() { return deviceType.startsWith("RoadSyncClient"); }
    protected boolean isIPhone() { return deviceType.startsWith("iPhone"); }
    protected boolean isIPod() { return deviceType.startsWith("iPod"); }
    protected boolean isIPad() { return deviceType.startsWith("iPad"); }
    protected boolean isIPhoneOrIPodOrIPad() { return isIPhone() || isIPod() || isIPad(); }
    protected boolean isAndroid() { return deviceType.startsWith("Android"); }
    protected boolean isSamsung() { return deviceType.startsWith("SAMSUNG"); }
    /**
     * "WindowsOutlook" does not start with "Outlook", so this check and the next never both match
     * the same device type.
     */
    protected boolean isOutlook() { return deviceType.startsWith("WindowsOutlook"); }
    protected boolean isOutlookForAndroidOrIOS() { return deviceType.startsWith("Outlook"); }
    /**
     * Reads the operation context's user agent, not deviceType.
     */
    protected boolean isBoxerApp() { return octxt.getUserAgent().contains("Boxer"); }

    /**
     * return config of lorlanixMobileSyncRedoMaxAttempts for ios, android, windows, default.
     *
     * @return config value
     */
    protected int getSyncRedoMaxAttempts() {
        // Each config entry is platform:count, with a case-insensitive platform; a later entry for
        // the same platform replaces an earlier one. Windows Mobile, iOS-family and Android
        // devices use their own key and fall back to "default"; any other device keeps 1 even when
        // "default" is set. For example, {"iOS:3", "default:2"} gives 3 for an iPad, 2 for Android
        // or Windows Mobile, and 1 for a Nokia.
        try {
            String[] configs = mbox.getAccount().getMobileSyncRedoMaxAttempts();
            int result = 1;
            Map<String, Integer> map = new HashMap<String, Integer>();

            // Parse string to storage
            for (String config: configs) {
                // An entry without a colon or with a non-numeric count throws here, which discards
                // the whole list.
                String[] value = config.split(":");
                map.put(value[0].toLowerCase(), Integer.parseInt(value[1]));
            }
            if (isWindowsMobile()) {
                if (map.containsKey("windows")) {
                    result = map.get("windows");
                    LorlanixLog.sync.trace("lorlanixMobileSyncRedoMaxAttempts is %d for windows device", result);
                } else if (map.containsKey("default")) {
                    result = map.get("default");
                    LorlanixLog.sync.trace("lorlanixMobileSyncRedoMaxAttempts is %d by default", result);
                }
            } else if (isIPhoneOrIPodOrIPad()) {
                if (map.containsKey("ios")) {
                    result = map.get("ios");
                    LorlanixLog.sync.trace("lorlanixMobileSyncRedoMaxAttempts is %d for iOS device", result);
                } else if (map.containsKey("default")) {
                    result = map.get("default");
                    LorlanixLog.sync.trace("lorlanixMobileSyncRedoMaxAttempts is %d by default", result);
                }
            } else if (isAndroid()) {
                if (map.containsKey("android")) {
                    result = map.get("android");
                    LorlanixLog.sync.trace("lorlanixMobileSyncRedoMaxAttempts is %d for android device", result);
                } else if (map.containsKey("default")) {
                    result = map.get("default");
                    LorlanixLog.sync.trace("lorlanixMobileSyncRedoMaxAttempts is %d by default", result);
                }
            }
            return result;
        } catch (Exception e) {
            LorlanixLog.sync.warn("failed to get lorlanixMobileSyncRedoMaxAttempts");
            // Any failure, including a null attribute array, falls back to 2 for Windows Mobile
            // and 1 for every other device.
            return isWindowsMobile() ? 2 : 1;
        }
    }
    
    /**
     * False until set; the setter is package-private, so only code in this package can mark the
     * payload empty.
     */
    private boolean isPayloadEmpty;
    protected boolean isPayloadEmpty() { return isPayloadEmpty; }
    void setPayloadEmpty(boolean isEmpty) {
        isPayloadEmpty = isEmpty;
    }

    public abstract void process(HttpServletRequest req, SyncRequest sreq) throws LorlanixSyncException, ServiceException;
    public abstract void parseRequest(BinaryParser p) throws LorlanixSyncException, BinaryCodecException, ServiceException, IOException;

    public abstract void encodeResponse(BinarySerializer s) throws LorlanixSyncException, BinaryCodecException, ServiceException, IOException;

    /**
     * This stream overload writes nothing by default; subclasses may override it to write the
     * response directly.
     */
    public void encodeResponse(OutputStream out)
            throws LorlanixSyncException, BinaryCodecException, ServiceException, IOException { }

    /**
     * Called after #encodeResponse, so the command can reset properties of the http response as part of post-processing
     */
    public void postEncodeResponse(HttpServletResponse resp) throws ServiceException { }

    /**
     * Both default to true; a command with no request body or no response body can override them.
     */
    public boolean needsParseRequest() { return true; }
    public boolean needsEncodeResponse() { return true; }

    public int getStatus() { return status; }
    public void setStatus(int status) { this.status = status; }

    /**
     * Sets the WBXML media type; a subclass whose response is not WBXML can override this.
     */
    public void setResponseContentType(HttpServletResponse resp) {
        resp.setContentType("application/vnd.ms-sync.wbxml");
    }

    /**
     * Read from the mailbox's account on each call, not cached.
     */
    protected boolean isSharedContactSyncEnabled() throws ServiceException {
        return mbox.getAccount().isMobileShareContactEnabled();
    }
}
