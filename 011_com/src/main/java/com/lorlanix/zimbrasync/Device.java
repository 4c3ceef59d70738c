package com.lorlanix.zimbrasync;

import com.lorlanix.common.service.ServiceException;
import com.lorlanix.common.util.LorlanixLog;
import com.lorlanix.cs.db.Db;
import com.lorlanix.cs.db.DbPool;
import com.lorlanix.cs.mailbox.MailboxManager;
import com.lorlanix.zimbrasync.data.ProtocolVersion;
import com.lorlanix.zimbrasync.service.LorlanixSyncServiceException;
import com.lorlanix.zimbrasync.util.SyncUtil;

import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

/**
 * An ActiveSync device of a mailbox, as a row of the server's mobile_devices table, keyed by
 * mailbox id and device id. A device is registered the first time it sends a command; its status
 * says whether it may sync, and the device handlers change the status. A change made without
 * naming who made it is recorded as made by an admin ("Admin"); the user's own handlers pass
 * "User".
 */
public class Device {

    /** Registered, but its policy has not been provisioned. */
    public static final byte STATUS_POLICY_NEED_PROV = 0;
    /** Allowed to sync. */
    public static final byte STATUS_ALLOWED = 1;
    /** Quarantined: no command is served. */
    public static final byte STATUS_SUSPENDED = 2;
    /** A remote wipe waits for the device to pick it up. */
    public static final byte STATUS_REMOTE_WIPE_REQUESTED = 3;
    /** The device has wiped itself. */
    public static final byte STATUS_REMOTE_WIPE_DONE = 4;
    /** Blocked: it sees the Inbox with one message that tells it so, nothing else. */
    public static final byte STATUS_BLOCKED = 5;
    /** A wipe of this account's data only waits for the device to pick it up. */
    public static final byte STATUS_ACCOUNT_ONLY_REMOTE_WIPE_REQUESTED = 6;
    /** The device has wiped this account's data. */
    public static final byte STATUS_ACCOUNT_ONLY_REMOTE_WIPE_DONE = 7;

    /** Who a change is recorded as made by when the caller names no one. */
    public static final String UPDATED_BY_ADMIN = "Admin";

    private static final String COLUMNS = "mailbox_id, device_id, device_type, user_agent, protocol_version,"
            + " provisionable, status, recovery_password, first_req_received, last_policy_update, remote_wipe_req,"
            + " remote_wipe_ack, last_used_date, removed, model, imei, friendly_name, os, os_language, phone_number,"
            + " mobile_operator, last_updated_by, update_time";

    private int mailboxId;
    private String deviceId;
    private String deviceType;
    private String userAgent;
    private String protocolVersion;
    private boolean provisionable;
    private byte status;
    private String recoveryPassword;
    private int firstReqReceived;
    private int lastPolicyUpdate;
    private int remoteWipeReq;
    private int remoteWipeAck;
    private Date lastUsedDate;
    private boolean removed;
    private String model;
    private String imei;
    private String friendlyName;
    private String os;
    private String osLanguage;
    private String phoneNumber;
    private String mobileOperator;
    private String lastUpdatedBy;
    private Timestamp updateTime;

    private Device() {
    }

    public int getMailboxId() { return mailboxId; }
    public String getDeviceId() { return deviceId; }
    public String getDeviceType() { return deviceType; }
    public String getUserAgent() { return userAgent; }
    public String getProtocolVersion() { return protocolVersion; }
    public boolean isProvisionable() { return provisionable; }
    public byte getStatus() { return status; }
    public String getRecoveryPassword() { return recoveryPassword; }
    /** Seconds since the epoch. */
    public int getFirstReqReceived() { return firstReqReceived; }
    /** Seconds since the epoch, 0 when never. */
    public int getLastPolicyUpdate() { return lastPolicyUpdate; }
    /** Seconds since the epoch, 0 when no wipe is asked for. */
    public int getRemoteWipeReq() { return remoteWipeReq; }
    /** Seconds since the epoch, 0 when the device has not confirmed a wipe. */
    public int getRemoteWipeAck() { return remoteWipeAck; }
    public String getModel() { return model; }
    public String getImei() { return imei; }
    public String getFriendlyName() { return friendlyName; }
    public String getOs() { return os; }
    public String getOsLanguage() { return osLanguage; }
    public String getPhoneNumber() { return phoneNumber; }
    public String getLastUpdatedBy() { return lastUpdatedBy; }
    public Timestamp getUpdateTime() { return updateTime; }

    /**
     * The day the device last sent a command, as yyyy-MM-dd.
     */
    public String getLastUsedDate() {
        return lastUsedDate == null ? null : lastUsedDate.toString();
    }

    /**
     * The id of the account whose mailbox the device syncs.
     */
    public String getAccountByMailboxId() throws ServiceException {
        return MailboxManager.getInstance().getMailboxById(mailboxId).getAccountId();
    }

    public boolean isStatusPolicyNeedProv() { return status == STATUS_POLICY_NEED_PROV; }
    public boolean isStatusBlocked() { return status == STATUS_BLOCKED; }

    /**
     * A device can wipe one account's data only from protocol 16.1 on.
     */
    public boolean isAccountOnlyRemoteWipeSupported() {
        return new ProtocolVersion(protocolVersion).isAtLeast16dot1();
    }

    /**
     * Changes the status of this object only; the row keeps its status.
     */
    public void setStatus(byte status) {
        this.status = status;
    }

    public void suspendDevice() throws ServiceException {
        suspendDevice(UPDATED_BY_ADMIN);
    }

    public void suspendDevice(String updatedBy) throws ServiceException {
        updateStatus(STATUS_SUSPENDED, remoteWipeReq, updatedBy);
    }

    /**
     * Lets a suspended or blocked device sync again.
     */
    public void resumeDevice() throws ServiceException {
        resumeDevice(UPDATED_BY_ADMIN);
    }

    public void resumeDevice(String updatedBy) throws ServiceException {
        if (status != STATUS_SUSPENDED && status != STATUS_BLOCKED) {
            throw LorlanixSyncServiceException.NO_SUSPENDED_OR_BLOCKED_DEVICE();
        }
        updateStatus(STATUS_ALLOWED, remoteWipeReq, updatedBy);
    }

    public void blockDevice() throws ServiceException {
        blockDevice(UPDATED_BY_ADMIN);
    }

    public void blockDevice(String updatedBy) throws ServiceException {
        if (status == STATUS_BLOCKED) {
            throw LorlanixSyncServiceException.ALREADY_BLOCKED();
        }
        updateStatus(STATUS_BLOCKED, remoteWipeReq, updatedBy);
    }

    public void remoteWipe() throws ServiceException {
        remoteWipe(UPDATED_BY_ADMIN);
    }

    public void remoteWipe(String updatedBy) throws ServiceException {
        if (status == STATUS_REMOTE_WIPE_REQUESTED) {
            throw LorlanixSyncServiceException.WIPE_ALREADY_SET();
        } else if (status == STATUS_REMOTE_WIPE_DONE) {
            throw LorlanixSyncServiceException.WIPE_ALREADY_DONE();
        }
        updateStatus(STATUS_REMOTE_WIPE_REQUESTED, now(), updatedBy);
    }

    public void cancelPendingRemoteWipe() throws ServiceException {
        cancelPendingRemoteWipe(UPDATED_BY_ADMIN);
    }

    public void cancelPendingRemoteWipe(String updatedBy) throws ServiceException {
        if (status != STATUS_REMOTE_WIPE_REQUESTED) {
            throw LorlanixSyncServiceException.NO_PENDING_WIPE();
        }
        updateStatus(STATUS_ALLOWED, 0, updatedBy);
    }

    public void accountOnlyRemoteWipe() throws ServiceException {
        accountOnlyRemoteWipe(UPDATED_BY_ADMIN);
    }

    public void accountOnlyRemoteWipe(String updatedBy) throws ServiceException {
        if (status == STATUS_ACCOUNT_ONLY_REMOTE_WIPE_REQUESTED) {
            throw LorlanixSyncServiceException.ACCOUNT_WIPE_ALREADY_SET();
        } else if (status == STATUS_ACCOUNT_ONLY_REMOTE_WIPE_DONE) {
            throw LorlanixSyncServiceException.ACCOUNT_WIPE_ALREADY_DONE();
        }
        updateStatus(STATUS_ACCOUNT_ONLY_REMOTE_WIPE_REQUESTED, now(), updatedBy);
    }

    public void cancelPendingAccountOnlyRemoteWipe() throws ServiceException {
        cancelPendingAccountOnlyRemoteWipe(UPDATED_BY_ADMIN);
    }

    public void cancelPendingAccountOnlyRemoteWipe(String updatedBy) throws ServiceException {
        if (status != STATUS_ACCOUNT_ONLY_REMOTE_WIPE_REQUESTED) {
            throw LorlanixSyncServiceException.NO_PENDING_ACCOUNT_WIPE();
        }
        updateStatus(STATUS_ALLOWED, 0, updatedBy);
    }

    /**
     * Marks the device removed: lists leave it out unless they ask for removed devices, until the
     * device sends a command again.
     */
    public void remove() throws ServiceException {
        remove(UPDATED_BY_ADMIN);
    }

    public void remove(String updatedBy) throws ServiceException {
        Timestamp time = new Timestamp(System.currentTimeMillis());
        update("UPDATE mobile_devices SET removed = 1, last_updated_by = ?, update_time = ?"
                + " WHERE mailbox_id = ? AND device_id = ?", updatedBy, time, mailboxId, deviceId);
        removed = true;
        lastUpdatedBy = updatedBy;
        updateTime = time;
    }

    public void setRecoveryPassword(String recoveryPassword) throws ServiceException {
        update("UPDATE mobile_devices SET recovery_password = ? WHERE mailbox_id = ? AND device_id = ?",
                recoveryPassword, mailboxId, deviceId);
        this.recoveryPassword = recoveryPassword;
    }

    /**
     * What the device tells of itself in Settings' DeviceInformation; a value it leaves out is
     * stored as null.
     */
    public void setDeviceInformation(String model, String imei, String friendlyName, String os,
            String phoneNumber, String osLanguage, String userAgent, String mobileOperator) throws ServiceException {
        update("UPDATE mobile_devices SET model = ?, imei = ?, friendly_name = ?, os = ?, phone_number = ?,"
                + " os_language = ?, user_agent = ?, mobile_operator = ? WHERE mailbox_id = ? AND device_id = ?",
                model, imei, friendlyName, os, phoneNumber, osLanguage, userAgent, mobileOperator, mailboxId, deviceId);
        this.model = model;
        this.imei = imei;
        this.friendlyName = friendlyName;
        this.os = os;
        this.phoneNumber = phoneNumber;
        this.osLanguage = osLanguage;
        this.userAgent = userAgent;
        this.mobileOperator = mobileOperator;
    }

    /**
     * Records that the device was sent its policy now. Until the device acknowledges it, the time
     * of this update is the temporary policy key, and the device is not provisionable.
     *
     * @return the temporary policy key
     */
    public int policySent() throws ServiceException {
        return updatePolicy(now(), false);
    }

    /**
     * Records that the device acknowledged the policy it was sent: it is provisionable, and the
     * time of this update, past the temporary key, is the policy key it sends from now on.
     *
     * @return the policy key
     */
    public int policyAcknowledged() throws ServiceException {
        return updatePolicy(Math.max(now(), lastPolicyUpdate + 1), true);
    }

    private int updatePolicy(int time, boolean isProvisionable) throws ServiceException {
        update("UPDATE mobile_devices SET last_policy_update = ?, provisionable = ? WHERE mailbox_id = ? AND device_id = ?",
                time, (byte) (isProvisionable ? 1 : 0), mailboxId, deviceId);
        lastPolicyUpdate = time;
        provisionable = isProvisionable;
        return time;
    }

    /**
     * Records that the device confirmed its pending wipe, of the whole device or of this account's
     * data: the wipe is done, confirmed now.
     */
    public void remoteWipeDone() throws ServiceException {
        byte done = status == STATUS_ACCOUNT_ONLY_REMOTE_WIPE_REQUESTED ? STATUS_ACCOUNT_ONLY_REMOTE_WIPE_DONE
                : STATUS_REMOTE_WIPE_DONE;
        int ack = now();
        Timestamp time = new Timestamp(System.currentTimeMillis());
        update("UPDATE mobile_devices SET status = ?, remote_wipe_ack = ?, update_time = ? WHERE mailbox_id = ? AND device_id = ?",
                done, ack, time, mailboxId, deviceId);
        LorlanixLog.sync.info("device %s of mailbox %d: wipe confirmed, status %d -> %d", deviceId, mailboxId, status, done);
        status = done;
        remoteWipeAck = ack;
        updateTime = time;
    }

    private void updateStatus(byte newStatus, int newRemoteWipeReq, String updatedBy) throws ServiceException {
        Timestamp time = new Timestamp(System.currentTimeMillis());
        int newRemoteWipeAck = newRemoteWipeReq == remoteWipeReq ? remoteWipeAck : 0;
        update("UPDATE mobile_devices SET status = ?, remote_wipe_req = ?, remote_wipe_ack = ?, last_updated_by = ?,"
                + " update_time = ? WHERE mailbox_id = ? AND device_id = ?",
                newStatus, newRemoteWipeReq, newRemoteWipeAck, updatedBy, time, mailboxId, deviceId);
        LorlanixLog.sync.info("device %s of mailbox %d: status %d -> %d by %s", deviceId, mailboxId, status,
                newStatus, updatedBy);
        status = newStatus;
        remoteWipeReq = newRemoteWipeReq;
        remoteWipeAck = newRemoteWipeAck;
        lastUpdatedBy = updatedBy;
        updateTime = time;
    }

    private static int now() {
        return (int) (System.currentTimeMillis() / 1000L);
    }

    /**
     * The device of the mailbox, removed or not.
     *
     * @throws ServiceException mobile.NO_SUCH_DEVICE when the mailbox has no such device
     */
    public static Device getDevice(int mailboxId, String deviceId) throws ServiceException {
        Device device = findDevice(mailboxId, deviceId);
        if (device == null) {
            throw LorlanixSyncServiceException.NO_SUCH_DEVICE();
        }
        return device;
    }

    /**
     * The device of the mailbox, or null when there is none.
     */
    static Device findDevice(int mailboxId, String deviceId) throws ServiceException {
        List<Device> devices = query("SELECT " + COLUMNS + " FROM mobile_devices WHERE mailbox_id = ? AND device_id = ?",
                mailboxId, deviceId);
        return devices.isEmpty() ? null : devices.get(0);
    }

    /**
     * Registers a device the first time it sends a command, with the status allowed, and
     * otherwise records that it was used today, with the type, user agent and protocol version it
     * sends now; a removed device is listed again.
     */
    static Device register(int mailboxId, String deviceId, String deviceType, String userAgent,
            String protocolVersion) throws ServiceException {
        Date today = Date.valueOf(LocalDate.now());
        Device device = findDevice(mailboxId, deviceId);
        if (device == null) {
            Timestamp time = new Timestamp(System.currentTimeMillis());
            try {
                update("INSERT INTO mobile_devices (mailbox_id, device_id, device_type, user_agent, protocol_version,"
                        + " provisionable, status, first_req_received, last_used_date, update_time)"
                        + " VALUES (?, ?, ?, ?, ?, 0, ?, ?, ?, ?)",
                        mailboxId, deviceId, deviceType, userAgent, protocolVersion, STATUS_ALLOWED, now(), today, time);
                LorlanixLog.sync.info("registered device %s (%s) of mailbox %d", deviceId, deviceType, mailboxId);
            } catch (ServiceException x) {
                // another request of the same new device registered it first
                if (!(x.getCause() instanceof SQLException)
                        || !Db.errorMatches((SQLException) x.getCause(), Db.Error.DUPLICATE_ROW)) {
                    throw x;
                }
            }
            return getDevice(mailboxId, deviceId);
        }
        String newUserAgent = userAgent != null ? userAgent : device.userAgent;
        if (device.removed || !today.equals(device.lastUsedDate) || !deviceType.equals(device.deviceType)
                || !equal(newUserAgent, device.userAgent) || !equal(protocolVersion, device.protocolVersion)) {
            update("UPDATE mobile_devices SET device_type = ?, user_agent = ?, protocol_version = ?, last_used_date = ?,"
                    + " removed = 0 WHERE mailbox_id = ? AND device_id = ?",
                    deviceType, newUserAgent, protocolVersion, today, mailboxId, deviceId);
            device.deviceType = deviceType;
            device.userAgent = newUserAgent;
            device.protocolVersion = protocolVersion;
            device.lastUsedDate = today;
            device.removed = false;
        }
        return device;
    }

    private static boolean equal(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    /**
     * The devices of the mailbox that are not removed.
     */
    public static List<Device> getDevices(int mailboxId) throws ServiceException {
        return getDevices(mailboxId, null, null, false);
    }

    /**
     * The devices with this id in every mailbox, less the removed ones.
     */
    public static List<Device> getDevices(String deviceId) throws ServiceException {
        return getDevices(null, deviceId, null, false);
    }

    /**
     * The devices that have all of the given mailbox id, device id and status; a null one does not
     * count.
     */
    public static List<Device> getDevices(Integer mailboxId, String deviceId, Byte status, Boolean includeRemoved)
            throws ServiceException {
        return getDevices(mailboxId, deviceId, status, includeRemoved, 0, 0, null, null, null, null, true);
    }

    /**
     * The devices that have all (filterDevicesByAnd) or any of the given properties, a null or
     * empty one not counting; with no property given, all devices. The name is looked for in the
     * friendly name, lastUsed (yyyy-MM-dd) takes the devices used on that day or later. In order
     * of mailbox and device id; from offset on, at most limit of them when limit is above 0.
     */
    public static List<Device> getDevices(Integer mailboxId, String deviceId, Byte status, Boolean includeRemoved,
            int offset, int limit, String deviceName, String deviceType, String lastUsed, String syncVersion,
            Boolean filterDevicesByAnd) throws ServiceException {
        List<String> conditions = new ArrayList<String>();
        List<Object> values = new ArrayList<Object>();
        if (mailboxId != null) {
            conditions.add("mailbox_id = ?");
            values.add(mailboxId);
        }
        if (deviceId != null && deviceId.length() > 0) {
            conditions.add("device_id = ?");
            values.add(deviceId);
        }
        if (status != null) {
            conditions.add("status = ?");
            values.add(status);
        }
        if (deviceName != null && deviceName.length() > 0) {
            conditions.add("LOWER(friendly_name) LIKE ?");
            values.add("%" + deviceName.toLowerCase() + "%");
        }
        if (deviceType != null && deviceType.length() > 0) {
            conditions.add("device_type = ?");
            values.add(deviceType);
        }
        if (lastUsed != null && lastUsed.length() > 0) {
            conditions.add("last_used_date >= ?");
            values.add(toDate(lastUsed));
        }
        if (syncVersion != null && syncVersion.length() > 0) {
            conditions.add("protocol_version = ?");
            values.add(syncVersion);
        }
        StringBuilder sql = new StringBuilder("SELECT " + COLUMNS + " FROM mobile_devices WHERE ");
        sql.append(includeRemoved != null && includeRemoved ? "1 = 1" : "removed = 0");
        if (!conditions.isEmpty()) {
            String join = filterDevicesByAnd != null && filterDevicesByAnd ? " AND " : " OR ";
            sql.append(" AND (").append(String.join(join, conditions)).append(')');
        }
        sql.append(" ORDER BY mailbox_id, device_id");
        if (offset > 0) {
            sql.append(" OFFSET ? ROWS");
            values.add(offset);
        }
        if (limit > 0) {
            sql.append(" FETCH NEXT ? ROWS ONLY");
            values.add(limit);
        }
        return query(sql.toString(), values.toArray());
    }

    /**
     * The devices, in every mailbox and not removed, whose id matches the pattern, in which "*"
     * stands for any characters.
     */
    public static List<Device> getMatchingDevices(String pattern) throws ServiceException {
        String regex = SyncUtil.getRegExInFormat(pattern);
        List<Device> matching = new ArrayList<Device>();
        for (Device device : getDevices(null, null, null, false)) {
            if (device.deviceId.matches(regex)) {
                matching.add(device);
            }
        }
        return matching;
    }

    /**
     * How many devices there are, less the removed ones.
     */
    public static int getDevicesCount() throws ServiceException {
        return count("SELECT COUNT(*) FROM mobile_devices WHERE removed = 0");
    }

    public static int countMobileDevicesUsedToday() throws ServiceException {
        return count("SELECT COUNT(*) FROM mobile_devices WHERE removed = 0 AND last_used_date = ?",
                Date.valueOf(LocalDate.now()));
    }

    /**
     * How many devices were used on the day (yyyy-MM-dd) or later.
     */
    public static int countMobileDevicesSinceLastUsed(String lastUsedDate) throws ServiceException {
        return count("SELECT COUNT(*) FROM mobile_devices WHERE removed = 0 AND last_used_date >= ?",
                toDate(lastUsedDate));
    }

    /**
     * Deletes the rows of the devices that have not been used for more than the days.
     */
    public static void deleteStaleMetadata(int days) throws ServiceException {
        Date cutoff = Date.valueOf(LocalDate.now().minusDays(days));
        int deleted = update("DELETE FROM mobile_devices WHERE last_used_date < ?", cutoff);
        LorlanixLog.sync.info("removed %d devices not used since %s", deleted, cutoff);
    }

    private static Date toDate(String date) throws ServiceException {
        try {
            return Date.valueOf(date);
        } catch (IllegalArgumentException x) {
            throw ServiceException.INVALID_REQUEST("invalid date, expected yyyy-MM-dd: " + date, x);
        }
    }

    private static Device fromRow(ResultSet rs) throws SQLException {
        Device device = new Device();
        device.mailboxId = rs.getInt("mailbox_id");
        device.deviceId = rs.getString("device_id");
        device.deviceType = rs.getString("device_type");
        device.userAgent = rs.getString("user_agent");
        device.protocolVersion = rs.getString("protocol_version");
        device.provisionable = rs.getShort("provisionable") != 0;
        device.status = (byte) rs.getShort("status");
        device.recoveryPassword = rs.getString("recovery_password");
        device.firstReqReceived = rs.getInt("first_req_received");
        device.lastPolicyUpdate = rs.getInt("last_policy_update");
        device.remoteWipeReq = rs.getInt("remote_wipe_req");
        device.remoteWipeAck = rs.getInt("remote_wipe_ack");
        device.lastUsedDate = rs.getDate("last_used_date");
        device.removed = rs.getShort("removed") != 0;
        device.model = rs.getString("model");
        device.imei = rs.getString("imei");
        device.friendlyName = rs.getString("friendly_name");
        device.os = rs.getString("os");
        device.osLanguage = rs.getString("os_language");
        device.phoneNumber = rs.getString("phone_number");
        device.mobileOperator = rs.getString("mobile_operator");
        device.lastUpdatedBy = rs.getString("last_updated_by");
        device.updateTime = rs.getTimestamp("update_time");
        return device;
    }

    private static void bind(PreparedStatement stmt, Object... values) throws SQLException {
        for (int i = 0; i < values.length; i++) {
            Object value = values[i];
            if (value instanceof Byte) {
                stmt.setShort(i + 1, (Byte) value);
            } else if (value == null) {
                stmt.setNull(i + 1, java.sql.Types.VARCHAR);
            } else {
                stmt.setObject(i + 1, value);
            }
        }
    }

    private static List<Device> query(String sql, Object... values) throws ServiceException {
        List<Device> devices = new ArrayList<Device>();
        DbPool.DbConnection conn = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            conn = DbPool.getConnection();
            stmt = conn.prepareStatement(sql);
            bind(stmt, values);
            rs = stmt.executeQuery();
            while (rs.next()) {
                devices.add(fromRow(rs));
            }
            return devices;
        } catch (SQLException e) {
            throw ServiceException.FAILURE("reading mobile devices", e);
        } finally {
            DbPool.closeResults(rs);
            DbPool.closeStatement(stmt);
            DbPool.quietClose(conn);
        }
    }

    private static int count(String sql, Object... values) throws ServiceException {
        DbPool.DbConnection conn = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            conn = DbPool.getConnection();
            stmt = conn.prepareStatement(sql);
            bind(stmt, values);
            rs = stmt.executeQuery();
            return rs.next() ? rs.getInt(1) : 0;
        } catch (SQLException e) {
            throw ServiceException.FAILURE("counting mobile devices", e);
        } finally {
            DbPool.closeResults(rs);
            DbPool.closeStatement(stmt);
            DbPool.quietClose(conn);
        }
    }

    private static int update(String sql, Object... values) throws ServiceException {
        DbPool.DbConnection conn = null;
        PreparedStatement stmt = null;
        try {
            conn = DbPool.getConnection();
            stmt = conn.prepareStatement(sql);
            bind(stmt, values);
            int rows = stmt.executeUpdate();
            conn.commit();
            return rows;
        } catch (SQLException e) {
            throw ServiceException.FAILURE("updating mobile devices", e);
        } finally {
            DbPool.closeStatement(stmt);
            DbPool.quietClose(conn);
        }
    }
}
