/*
 * Handles the sync protocol's Settings command, which reads or writes device information, user
 * addresses, out-of-office replies and a device recovery password. parseRequest turns the WBXML
 * request into the informations list, with one record per recognised section, each marked GET or
 * SET. process then walks that list. A GET record is filled from the mailbox account, and a SET
 * record is written to the account's out-of-office preferences or to the Device record.
 * encodeResponse writes the inherited command status and, only when it is success, one block per
 * record. The calls must run in that order, because process fills the data that encodeResponse
 * serialises and any failure in process sets status to 0x02.
 */
package com.lorlanix.zimbrasync.commands;

import com.lorlanix.common.service.ServiceException;
import com.lorlanix.common.util.HtmlBodyTextExtractor;
import com.lorlanix.common.util.StringUtil;
import com.lorlanix.common.util.LorlanixLog;
import com.lorlanix.cs.mailbox.Mailbox;
import com.lorlanix.cs.mailbox.OperationContext;
import com.lorlanix.zimbrasync.Device;
import com.lorlanix.zimbrasync.SyncRequest;
import com.lorlanix.zimbrasync.LorlanixSyncCommand;
import com.lorlanix.zimbrasync.LorlanixSyncException;
import com.lorlanix.zimbrasync.data.ProtocolVersion;
import com.lorlanix.zimbrasync.util.SyncUtil;
import com.lorlanix.zimbrasync.wbxml.BinaryCodecException;
import com.lorlanix.zimbrasync.wbxml.BinaryParser;
import com.lorlanix.zimbrasync.wbxml.BinarySerializer;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.xml.sax.SAXException;

/**
 * Settings command: device information, user information, out of office and device password.
 */
public class Settings extends LorlanixSyncCommand {

    /**
     * Which operation a section asked for; a section that has neither a Get nor a Set child keeps
     * the GET default from Information.
     */
    public enum RequestType { GET, SET }

    /**
     * Common base of every parsed section: status is the per-section value written into the
     * section's own Status element, separate from the command-level status.
     */
    private static abstract class Information {
        int status = 0x01; // Success
        RequestType requestType = RequestType.GET;
    }

    /**
     * Values the client sends in a DeviceInformation Set, later handed to the Device record by
     * setDeviceInformation; mobileOperator is read only when the protocol version is at least
     * 14.0.
     */
    public static final class DeviceInformation extends Information {
        String model;
        String imei;
        String os;
        String osLanguage;
        String friendlyName;
        String phoneNumber;
        String userAgent;
        String mobileOperator;
    }

    /**
     * Filled only by process for a GET: smtpAddresses gathers the account's addresses and
     * primarySmtpAddress decides which of them is reported as primary.
     */
    private static final class UserInformation extends Information {
        Set<String> smtpAddresses;
        String primarySmtpAddress;
    }

    /**
     * TEXT is the default everywhere; HTML is chosen only when the client's BodyType text equals
     * "html" ignoring case.
     */
    private static enum BodyType { TEXT, HTML }

    /**
     * The sender group an out-of-office reply targets; AppliesToInternal also serves as the
     * fallback when an external flag carries a number other than 1.
     */
    static enum FilterType {
        AppliesToInternal,
        AppliesToExternalKnown,
        AppliesToExternalUnknown
    }

    /**
     * One reply message: on SET it is parsed from an OofMessage element, and on GET it is built by
     * getOutOfOfficeMessage from account preferences.
     */
    static class OutOfOfficeMessage {
        FilterType filterType = FilterType.AppliesToInternal;
        BodyType bodyType = BodyType.TEXT;
        boolean enabled = false;
        String replyMessage;
    }

    /**
     * Out-of-office mode, whose wire value is what getValue returns and what lookup accepts.
     */
    static enum OofState {
        DISABLED(0), GLOBAL(1), TIMEBASED(2);

        private final int value;
        private OofState(int v) {
            this.value = v;
        }

        /**
         * Maps the integer from an OofState element; 0 maps silently to DISABLED, while any other
         * unknown value, such as 5, logs a warning and also yields DISABLED.
         */
        public static OofState lookup(int v) {
            if (v == 1) {
                return OofState.GLOBAL;
            } else if(v == 2) {
                return OofState.TIMEBASED;
            } else if (v != 0) {
                LorlanixLog.sync.warn("error OofState %d, should be from 0, 1, 2", v);
            }
            return OofState.DISABLED;
        }

        public int getValue() {  return value;  };
    };

    /**
     * On GET, bodyType holds the format the client asked for and is copied into each built
     * message; startTime and endTime hold UTC strings, either as sent by the client or as
     * formatted from the account dates.
     */
    static final class OutOfOfficeInformation extends Information {
        OofState oofState = OofState.DISABLED;
        BodyType bodyType = BodyType.TEXT;
        String startTime;
        String endTime;
        List<OutOfOfficeMessage> oofMessageList = new ArrayList<OutOfOfficeMessage>();
    }

    /**
     * The recovery password sent by the device, stored on the Device record in process.
     */
    private static final class DevicePasswordInformation extends Information {
        private String recoveryPassword = "";
    }

    /**
     * Parsed sections in request order; process and encodeResponse both iterate this list, so
     * response blocks come out in the same order as the request sections.
     */
    List<Information> informations = new ArrayList<Information>();

    /**
     * Only passes the context to the base command; informations stays empty until parseRequest
     * runs.
     */
    public Settings(OperationContext octxt, Mailbox mbox, String deviceId, String deviceType, ProtocolVersion protocolVersion) throws ServiceException {
        super(octxt, mbox, deviceId, deviceType, protocolVersion);
    }

    /**
     * Every nested loop uses the same test: keep reading while the next event is a start tag in
     * the Settings namespace. Each loop stops at the enclosing end tag, which the following
     * require then checks, so each level must consume its children completely before returning.
     */
    @Override
    public void parseRequest(BinaryParser parser) throws LorlanixSyncException, BinaryCodecException, ServiceException, IOException {
        // parser event 2 is a start tag, 3 is an end tag
        parser.openTag("Settings", "Settings");
        // Sections are dispatched by element name; an unrecognised section is skipped so the rest
        // of the request still parses.
        while (parser.next() == 2 && "Settings".equals(parser.getNamespace())) {
            if ("DeviceInformation".equals(parser.getName())) {
                DeviceInformation deviceInformation = new DeviceInformation();
                while (parser.next() == 2 && "Settings".equals(parser.getNamespace())) {
                    // A Get carries no options for device information, so its whole element is
                    // consumed and only the request type is kept.
                    if ("Get".equals(parser.getName())) {
                        deviceInformation.requestType = RequestType.GET;
                        parser.skipElement();
                    } else if("Set".equals(parser.getName())) {
                        deviceInformation.requestType = RequestType.SET;
                        while (parser.next() == 2 && "Settings".equals(parser.getNamespace())) {
                            if ("Model".equals(parser.getName())) {
                                deviceInformation.model = parser.nextText();
                            } else if ("IMEI".equals(parser.getName())) {
                                deviceInformation.imei = parser.nextText();
                            } else if ("FriendlyName".equals(parser.getName())) {
                                deviceInformation.friendlyName = parser.nextText();
                            } else if ("OS".equals(parser.getName())) {
                                deviceInformation.os = parser.nextText();
                            } else if ("OSLanguage".equals(parser.getName())) {
                                deviceInformation.osLanguage = parser.nextText();
                            } else if ("PhoneNumber".equals(parser.getName())) {
                                deviceInformation.phoneNumber = parser.nextText();
                            } else if ("UserAgent".equals(parser.getName())) {
                                deviceInformation.userAgent = parser.nextText();
                            } else if (this.protocolVersion.isAtLeast14dot0() && "MobileOperator".equals(parser.getName())) {
                                deviceInformation.mobileOperator = parser.nextText();
                            } else {
                                parser.skipElement();
                            }
                        }
                        // Confirms that the field loop ended on the Set end tag before the outer
                        // loop looks for the next Get or Set.
                        parser.require(3, "Settings", "Set");
                    } else {
                        parser.skipUnknownElement();
                    }
                }
                parser.require(3, "Settings", "DeviceInformation");
                // The record is added only after its end tag has been checked, so a section that
                // fails to parse never reaches process.
                informations.add(deviceInformation);
            } else if ("UserInformation".equals(parser.getName())) {
                UserInformation userInformation = new UserInformation();
                while (parser.next() == 2 && "Settings".equals(parser.getNamespace())) {
                    if ("Get".equals(parser.getName())) {
                        userInformation.requestType = RequestType.GET;
                        parser.skipElement();
                    } else if("Set".equals(parser.getName())) {
                        userInformation.requestType = RequestType.SET;
                        parser.skipElement();
                    } else {
                        parser.skipUnknownElement();
                    }
                }
                parser.require(3, "Settings", "UserInformation");
                informations.add(userInformation);
            } else if ("Oof".equals(parser.getName())) {
                OutOfOfficeInformation outOfOfficeInformation = new OutOfOfficeInformation();
                while (parser.next() == 2 && "Settings".equals(parser.getNamespace())) {
                    if ("Get".equals(parser.getName())) {
                        // Among the Get options only BodyType is honoured, and any other option
                        // element is skipped.
                        outOfOfficeInformation.requestType = RequestType.GET;
                        // Get options; only BodyType is used
                        while (parser.next() == 2 && "Settings".equals(parser.getNamespace())) {
                            if ("BodyType".equals(parser.getName())) {
                                String bodyType = parser.nextText();
                                if ("html".equalsIgnoreCase(bodyType)) {
                                    outOfOfficeInformation.bodyType = BodyType.HTML;
                                }
                            } else {
                                parser.skipElement();
                            }
                        }
                        parser.require(3, "Settings", "Get");
                    } else if("Set".equals(parser.getName())) {
                        // StartTime and EndTime are kept as raw strings here; they are parsed into
                        // dates only in process.
                        outOfOfficeInformation.requestType = RequestType.SET;
                        // Parse OOF information 
                        while (parser.next() == 2 && "Settings".equals(parser.getNamespace())) {
                            if ("OofState".equals(parser.getName())) {
                                // This value has values from 0, 1 and 2
                                outOfOfficeInformation.oofState = OofState.lookup(parser.nextIntegerContent());
                            } else if ("StartTime".equals(parser.getName())) {
                                outOfOfficeInformation.startTime = parser.nextText();
                            } else if ("EndTime".equals(parser.getName())) {
                                outOfOfficeInformation.endTime = parser.nextText();
                            } else if ("OofMessage".equals(parser.getName())) {
                                // Each OofMessage becomes a separate message whose defaults are
                                // internal, text and disabled until its children override them.
                                OutOfOfficeMessage outOfOfficeMessage = new OutOfOfficeMessage();
                                while (parser.next() == 2 && "Settings".equals(parser.getNamespace())) {
                                    if ("Enabled".equals(parser.getName())) {
                                        // Enabled is true only for the integer 1; for example, 0
                                        // or 2 both leave the message disabled.
                                        outOfOfficeMessage.enabled = (1 == parser.nextIntegerContent());
                                    } else if ("AppliesToInternal".equals(parser.getName())) {
                                        // An empty AppliesToInternal tag selects internal; a
                                        // valued one has its number consumed but changes nothing,
                                        // since internal is already the default.
                                        if (parser.isEmptyElementTag()) {
                                            outOfOfficeMessage.filterType = FilterType.AppliesToInternal;
                                            // The closeTag will move to the next tag if current is an empty element
                                            parser.closeTag();
                                        } else {
                                            parser.nextIntegerContent();
                                        }
                                    } else if ("AppliesToExternalKnown".equals(parser.getName())) {
                                        if (parser.isEmptyElementTag()) {
                                            outOfOfficeMessage.filterType = FilterType.AppliesToExternalKnown;
                                            // The closeTag will move to the next tag if current is an empty element
                                            parser.closeTag();
                                        } else {
                                            // With a numeric value, 1 selects external-known and
                                            // any other number falls back to internal; for
                                            // example, a value of 0 yields AppliesToInternal.
                                            outOfOfficeMessage.filterType = (1 == parser.nextIntegerContent() ? FilterType.AppliesToExternalKnown : FilterType.AppliesToInternal);
                                        }
                                    } else if ("AppliesToExternalUnknown".equals(parser.getName())) {
                                        if (parser.isEmptyElementTag()) {
                                            outOfOfficeMessage.filterType = FilterType.AppliesToExternalUnknown;
                                            // The closeTag will move to the next tag if current is an empty element
                                            parser.closeTag();
                                        } else {
                                            // Same rule for unknown external senders: a value of 1
                                            // selects AppliesToExternalUnknown and any other
                                            // number yields AppliesToInternal.
                                            outOfOfficeMessage.filterType = (1 == parser.nextIntegerContent() ? FilterType.AppliesToExternalUnknown : FilterType.AppliesToInternal);
                                        }
                                    } else if ("BodyType".equals(parser.getName())) {
                                        String bodyType = parser.nextText();
                                        if ("html".equalsIgnoreCase(bodyType)) {
                                            outOfOfficeMessage.bodyType = BodyType.HTML;
                                        }
                                    } else if ("ReplyMessage".equals(parser.getName())) {
                                        outOfOfficeMessage.replyMessage = parser.nextText();
                                    }
                                }
                                parser.require(3, "Settings", "OofMessage");
                                // Messages are appended in document order, and in process a later
                                // message targeting the same account preference overwrites an
                                // earlier one.
                                outOfOfficeInformation.oofMessageList.add(outOfOfficeMessage);
                            } else {
                                parser.skipUnknownElement();
                            }
                        }
                        parser.require(3, "Settings", "Set");
                    } else {
                        parser.skipUnknownElement();
                    }
                }
                parser.require(3, "Settings", "Oof");
                informations.add(outOfOfficeInformation);
            } else if ("DevicePassword".equals(parser.getName())) {
                // Parsed with single next() calls rather than loops, expecting exactly Set then
                // Password; the record is added only when a Password element is found, so
                // otherwise no DevicePassword block appears in the response.
                Information devicePsw = new DevicePasswordInformation();
                if (parser.next() == 2) {
                    if ("Set".equals(parser.getName())) {
                        if (parser.next() == 2) {
                            if ("Password".equals(parser.getName())) {
                                ((DevicePasswordInformation)devicePsw).recoveryPassword = parser.nextText();
                                informations.add(devicePsw);
                            } else { 
                                parser.skipUnknownElement();
                            }
                            // After the password text, the Password end tag is checked and
                            // closeTag is called before the Set end tag is required.
                            parser.require(3, "Settings", "Password");
                            parser.closeTag();
                        }
                        parser.require(3, "Settings", "Set");
                        parser.closeTag();
                    } else {
                        parser.skipUnknownElement();
                    }
                    parser.require(3, "Settings", "DevicePassword");
                }
            } else {
                // Unknown top-level sections are skipped so that later sections are still parsed.
                parser.skipUnknownElement();
            }
        }
        // The outer loop must end on the Settings end tag itself; any other stopping point fails
        // this check.
        parser.require(3, "Settings", "Settings");
    }

    @Override
    public void process(HttpServletRequest req, SyncRequest syncReq) throws LorlanixSyncException, ServiceException {
        // Records are handled in request order, and an out-of-office failure returns at once,
        // leaving the later records unprocessed.
        for (Information info : informations) {
            if (info instanceof OutOfOfficeInformation) {
                OutOfOfficeInformation oof = (OutOfOfficeInformation)info;
                if (info.requestType == RequestType.GET) {
                    boolean oofReplyEnabled = mbox.getAccount().isPrefOutOfOfficeReplyEnabled();
                    boolean oofExternalReplyEnabled = mbox.getAccount().isPrefOutOfOfficeExternalReplyEnabled();
                    Date fromDate = mbox.getAccount().getPrefOutOfOfficeFromDate();
                    Date untilDate = mbox.getAccount().getPrefOutOfOfficeUntilDate();
                    // Both reply texts come straight from the account preferences and may be null,
                    // which the message builders below handle by leaving out BodyType.
                    String replyMessage = mbox.getAccount().getPrefOutOfOfficeReply();
                    String externReplyMessage = mbox.getAccount().getPrefOutOfOfficeExternalReply();

                    // The line-break conversion is applied only to the internal reply; the
                    // external reply is sent as stored.
                    if (replyMessage != null && replyMessage.length() > 0) {
                        // Convert Unix line breaks (\n) to Windows/MIME line breaks (\r\n).
                        replyMessage = replyMessage.replaceAll("\n", "\r\n");
                    }
                    // Derived state: reply enabled with no dates gives GLOBAL (1), and enabled
                    // with a from or until date gives TIMEBASED (2); for example, enabled with
                    // only an until date gives TIMEBASED. Disabled always gives DISABLED, whatever
                    // dates are stored.
                    oof.oofState = (oofReplyEnabled ? OofState.GLOBAL : OofState.DISABLED);
                    if (fromDate != null) {
                        oof.startTime = SyncUtil.getFormattedUtcDateTime(fromDate.getTime(), true);
                        oof.oofState = (oofReplyEnabled ? OofState.TIMEBASED : OofState.DISABLED);
                    }
                    if (untilDate != null) {
                        oof.endTime = SyncUtil.getFormattedUtcDateTime(untilDate.getTime(), true);
                        oof.oofState = (oofReplyEnabled ? OofState.TIMEBASED : OofState.DISABLED);
                    }

                    // The external reply is reported for both known and unknown external senders.
                    oof.oofMessageList.add(getOutOfOfficeMessage(FilterType.AppliesToInternal,
                                oofReplyEnabled, (replyMessage != null ? oof.bodyType : null), replyMessage));

                    oof.oofMessageList.add(getOutOfOfficeMessage(FilterType.AppliesToExternalKnown,
                                oofExternalReplyEnabled, (externReplyMessage != null ? oof.bodyType : null), externReplyMessage));

                    oof.oofMessageList.add(getOutOfOfficeMessage(FilterType.AppliesToExternalUnknown,
                                oofExternalReplyEnabled, (externReplyMessage != null ? oof.bodyType : null), externReplyMessage));
                } else { // Set
                    // Any non-DISABLED state, GLOBAL or TIMEBASED, turns the account's reply on;
                    // the time window is stored separately below.
                    mbox.getAccount().setPrefOutOfOfficeReplyEnabled(oof.oofState != OofState.DISABLED);
                    // Exactly one of the two times present is a protocol error, while both or
                    // neither is accepted; for example, a start time with an empty end time gives
                    // true ^ false, which is true, so the command returns with status 0x02.
                    if (StringUtil.isNullOrEmpty(oof.startTime) ^ StringUtil.isNullOrEmpty(oof.endTime)) {
                        status = 0x02;// Protocol error
                        return;
                    }
                    // A missing start time clears the stored from date rather than keeping the old
                    // one, so a GLOBAL request with no times removes any earlier window.
                    if(!StringUtil.isNullOrEmpty(oof.startTime)) {
                        try {
                            Date startDate = SyncUtil.formattedUtcToDate(oof.startTime);
                            mbox.getAccount().setPrefOutOfOfficeFromDate(startDate);
                        } catch (ParseException e) {
                            LorlanixLog.sync.warn("Can't parse Out Of Office startTime: %s", oof.startTime);
                            status = 0x02;// Protocol error
                            return;
                        }
                    } else {
                        mbox.getAccount().unsetPrefOutOfOfficeFromDate();
                    }

                    if (!StringUtil.isNullOrEmpty(oof.endTime)) {
                        try {
                            Date endDate = SyncUtil.formattedUtcToDate(oof.endTime);
                            mbox.getAccount().setPrefOutOfOfficeUntilDate(endDate);
                        } catch (ParseException e) {
                            LorlanixLog.sync.warn("Can't parse Out Of Office endTime: %s", oof.endTime);
                            status = 0x02;// Protocol error
                            return;
                        }
                    } else {
                        mbox.getAccount().unsetPrefOutOfOfficeUntilDate();
                    }

                    // Only messages that are enabled and have non-empty text are stored; a
                    // disabled or empty message leaves the account's current reply text unchanged.
                    for (OutOfOfficeMessage oofMessage : oof.oofMessageList) {
                        if (oofMessage.enabled && !StringUtil.isNullOrEmpty(oofMessage.replyMessage)) {
                            // HTML replies are reduced to plain text by HtmlBodyTextExtractor
                            // before storing, with the message length passed as its second
                            // argument.
                            if (oofMessage.bodyType == BodyType.HTML) {
                                Reader reader = new StringReader(oofMessage.replyMessage);
                                try {
                                    String replyText = HtmlBodyTextExtractor.extract(reader, oofMessage.replyMessage.length());
                                    if (oofMessage.filterType == FilterType.AppliesToInternal) {
                                        mbox.getAccount().setPrefOutOfOfficeReply(replyText);
                                    } else {
                                        mbox.getAccount().setPrefOutOfOfficeExternalReply(replyText);
                                    }
                                } catch (IOException e) {
                                    // A failed extraction aborts the whole command with a protocol
                                    // error, and any preferences already written above stay set.
                                    LorlanixLog.sync.warn("Can't extract text from HTML [" + oofMessage.replyMessage + "] " + e);
                                    status = 0x02;// Protocol error
                                    return;
                                } catch (SAXException e) {
                                    LorlanixLog.sync.warn("Can't extract text from HTML [" + oofMessage.replyMessage + "]");
                                    status = 0x02;// Protocol error
                                    return;
                                }
                            } else {
                                if (oofMessage.filterType == FilterType.AppliesToInternal) {
                                    mbox.getAccount().setPrefOutOfOfficeReply(oofMessage.replyMessage);
                                } else {
                                    mbox.getAccount().setPrefOutOfOfficeExternalReply(oofMessage.replyMessage);
                                }
                            }
                        }
                    }
                }
            } else if (info instanceof DeviceInformation) {
                DeviceInformation deviceInfo = (DeviceInformation)info;
                // A device information GET is refused, which sets the command status and so
                // suppresses every block in the response.
                if (info.requestType == RequestType.GET) {
                    // Reading device information is not supported.
                    status = 0x02; // Protocol error
                } else {
                    setDeviceInformation(deviceInfo);
                }
            } else if (info instanceof UserInformation) {
                UserInformation userInfo = (UserInformation)info;
                if (info.requestType == RequestType.GET) {
                    // The primary address is the preferred from address, or the account name when
                    // that preference is null or empty.
                    String smtpAddr = mbox.getAccount().getPrefFromAddress();
                    if(StringUtil.isNullOrEmpty(smtpAddr)) {
                        smtpAddr = mbox.getAccount().getName();
                    }
                    userInfo.primarySmtpAddress = smtpAddr;
                    // Addresses come from the account's "mail" attribute plus the allowed-from
                    // addresses; because the result is a Set, exact duplicates collapse, but
                    // addresses differing only in case remain separate entries.
                    userInfo.smtpAddresses = mbox.getAccount().getMultiAttrSet("mail");
                    userInfo.smtpAddresses.addAll(Arrays.asList(mbox.getAccount().getAllowFromAddress()));
                } else {
                    // Setting user information is not supported and is reported as a protocol
                    // error.
                    status = 0x02; // Protocol error
                }
            } else if (info instanceof DevicePasswordInformation) {
                // When no Device record exists for this mailbox and device id, the password is
                // dropped without changing the status.
                Device device = Device.getDevice(mbox.getId(), deviceId);
                if (device != null) {
                    device.setRecoveryPassword(((DevicePasswordInformation)info).recoveryPassword);
                }
            }
        }
    }

    /**
     * Builds a GET reply message from account preferences; bodyType may be null and is then left
     * out of the response.
     */
    private static OutOfOfficeMessage getOutOfOfficeMessage(FilterType filterType,
            boolean enabled, BodyType bodyType, String replyMessage) {
        OutOfOfficeMessage oofMessage = new OutOfOfficeMessage();
        oofMessage.filterType = filterType;
        oofMessage.enabled = enabled;
        oofMessage.bodyType = bodyType;
        oofMessage.replyMessage = replyMessage;
        return oofMessage;
    }

    /**
     * Stores the Set values on the Device record; a missing device is ignored, while a
     * ServiceException from lookup or update turns into protocol error 0x02. The arguments run
     * model, imei, friendlyName, os, phoneNumber, osLanguage, userAgent, mobileOperator, which is
     * not the field declaration order, so any change must follow Device.setDeviceInformation's
     * parameter order.
     */
    private void setDeviceInformation(DeviceInformation deviceInformation) {
        Device device = null;
        try {
            device = Device.getDevice(mbox.getId(), this.deviceId);
            if (device == null) {
                return;
            }
            device.setDeviceInformation(deviceInformation.model,
                                        deviceInformation.imei,
                                        deviceInformation.friendlyName,
                                        deviceInformation.os,
                                        deviceInformation.phoneNumber,
                                        deviceInformation.osLanguage,
                                        deviceInformation.userAgent,
                                        deviceInformation.mobileOperator);
        } catch (ServiceException x) {
            status = 0x02;
        }
    }

    @Override
    public void encodeResponse(BinarySerializer serializer) throws LorlanixSyncException, BinaryCodecException, ServiceException, IOException {
        serializer.openTag("Settings", "Settings");
        {
            // The command-level status always comes first, before any section blocks.
            serializer.integerElement("Settings", "Status", status);

            // Because of this check, a single failing record hides the blocks of every other
            // record as well.
            if(status != 0x01) { // If not Success then return. 
                serializer.closeTag(); // close settings 
                return;
            }

            // Each block echoes its own status, and the Get payload is written only for GET
            // records; SET records get just a Status.
            for (Information info : informations) {
                if (info instanceof DeviceInformation) {
                    serializer.openTag("Settings", "DeviceInformation");
                    serializer.integerElement("Settings", "Status", info.status);
                    if (info.requestType == RequestType.GET) {
                        DeviceInformation deviceInformation = (DeviceInformation)info;
                        serializer.openTag("Settings", "Get");
                        {
                            // Empty or null device fields are left out instead of being written as
                            // empty elements.
                            if (deviceInformation.model != null && deviceInformation.model.length() > 0) {
                                serializer.textElement("Settings", "Model", deviceInformation.model);
                            }
                            if (deviceInformation.imei != null && deviceInformation.imei.length() > 0) {
                                serializer.textElement("Settings", "IMEI", deviceInformation.imei);
                            }
                            if (deviceInformation.friendlyName != null && deviceInformation.friendlyName.length() > 0) {
                                serializer.textElement("Settings", "FriendlyName", deviceInformation.friendlyName);
                            }
                            if (deviceInformation.os != null && deviceInformation.os.length() > 0) {
                                serializer.textElement("Settings", "OS", deviceInformation.os);
                            }
                            if (deviceInformation.osLanguage != null && deviceInformation.osLanguage.length() > 0) {
                                serializer.textElement("Settings", "OSLanguage", deviceInformation.osLanguage);
                            }
                            if (deviceInformation.phoneNumber != null && deviceInformation.phoneNumber.length() > 0) {
                                serializer.textElement("Settings", "PhoneNumber", deviceInformation.phoneNumber);
                            }
                            if (deviceInformation.userAgent != null && deviceInformation.userAgent.length() > 0) {
                                serializer.textElement("Settings", "UserAgent", deviceInformation.userAgent);
                            }
                            // MobileOperator is written only for 14.0 and later, matching the
                            // version rule used when parsing it.
                            if(this.protocolVersion.isAtLeast14dot0() && 
                                deviceInformation.mobileOperator != null && deviceInformation.mobileOperator.length() > 0) {
                                serializer.textElement("Settings", "MobileOperator", deviceInformation.mobileOperator);
                            }
                        }
                        serializer.closeTag(); // Get
                    }
                    serializer.closeTag(); // DeviceInformation
                } else if (info instanceof UserInformation) {
                    serializer.openTag("Settings", "UserInformation");
                    serializer.integerElement("Settings", "Status", info.status);
                    if (info.requestType == RequestType.GET) {
                        UserInformation userInformation = (UserInformation)info;
                        serializer.openTag("Settings", "Get");
                        {
                            // The layout depends on the version. From 12.0 up to, but not
                            // including, 14.1, only the non-primary addresses are listed. From
                            // 14.1 on, an Accounts/Account wrapper with AccountId is used and the
                            // primary is marked inline. Below 12.0 the Get element is left empty.
                            if(protocolVersion.isAtLeast12dot0() && protocolVersion.isLowerThan14dot1()) {
                                // An empty address set produces no EmailAddresses element at all
                                // rather than an empty one.
                                if(!userInformation.smtpAddresses.isEmpty()) {
                                    serializer.openTag("Settings", "EmailAddresses");
                                    {
                                        for(String smtAddress : userInformation.smtpAddresses) {
                                            // The primary is matched ignoring case; for example,
                                            // "User@x" is skipped when the primary is "user@x", so
                                            // in this layout the primary address is never listed.
                                            if(!smtAddress.equalsIgnoreCase(userInformation.primarySmtpAddress)) {
                                                serializer.textElement("Settings", "SmtpAddress", smtAddress);
                                            }
                                        }
                                    }
                                    serializer.closeTag(); // EmailAddresses
                                }
                            } else if(protocolVersion.isAtLeast14dot1()) {
                                serializer.openTag("Settings", "Accounts");
                                {
                                    serializer.openTag("Settings", "Account");
                                    {
                                        serializer.textElement("Settings", "AccountId", mbox.getAccountId());
                                        if(!userInformation.smtpAddresses.isEmpty()) {
                                            serializer.openTag("Settings", "EmailAddresses");
                                            {
                                                for(String smtAddress : userInformation.smtpAddresses) {
                                                    // The primary is written as PrimarySmtpAddress only
                                                    // when a set entry matches it ignoring case, and it
                                                    // keeps the spelling of primarySmtpAddress rather
                                                    // than that of the set entry.
                                                    if(smtAddress.equalsIgnoreCase(userInformation.primarySmtpAddress)) {
                                                        serializer.textElement("Settings", "PrimarySmtpAddress", userInformation.primarySmtpAddress);
                                                    } else {
                                                        serializer.textElement("Settings", "SmtpAddress", smtAddress);
                                                    }
                                                }
                                            }
                                            serializer.closeTag(); // EmailAddresses
                                        }
                                    }
                                    serializer.closeTag(); // Account
                                }
                                serializer.closeTag(); // Accounts
                            }
                        }
                        serializer.closeTag(); // Get
                    }
                    serializer.closeTag(); // UserInformation
                } else if (info instanceof OutOfOfficeInformation) {
                    serializer.openTag("Settings", "Oof");
                    serializer.integerElement("Settings", "Status", info.status);
                    if (info.requestType == RequestType.GET) {
                        OutOfOfficeInformation oof = (OutOfOfficeInformation)info;
                        serializer.openTag("Settings", "Get");
                        {
                            // This value can be 0, 1 or 2
                            serializer.integerElement("Settings", "OofState", oof.oofState.getValue());
                            if (oof.startTime != null && oof.startTime.length() > 0) {
                                serializer.textElement("Settings", "StartTime", oof.startTime);
                            }
                            if (oof.endTime != null && oof.endTime.length() > 0) {
                                serializer.textElement("Settings", "EndTime", oof.endTime);
                            }
                            for (OutOfOfficeMessage oofMessage : oof.oofMessageList) {
                                serializer.openTag("Settings", "OofMessage");
                                {
                                    // The filter is signalled by which empty element is present,
                                    // mirroring the empty-tag form that parseRequest accepts.
                                    if (oofMessage.filterType == FilterType.AppliesToInternal) {
                                        serializer.emptyElement("Settings", "AppliesToInternal");
                                    } else {
                                        if (oofMessage.filterType == FilterType.AppliesToExternalKnown) {
                                            serializer.emptyElement("Settings", "AppliesToExternalKnown");
                                        } else if (oofMessage.filterType == FilterType.AppliesToExternalUnknown) {
                                            serializer.emptyElement("Settings", "AppliesToExternalUnknown");
                                        }
                                    }
                                    // This value can be 0 or 1
                                    serializer.integerElement("Settings", "Enabled", (oofMessage.enabled ? 1: 0));
                                    // ReplyMessage and BodyType are omitted when null, which on
                                    // GET happens together whenever the account has no reply text.
                                    if (oofMessage.replyMessage != null) {
                                        serializer.textElement("Settings", "ReplyMessage", oofMessage.replyMessage);
                                    }
                                    if (oofMessage.bodyType != null) {
                                        // The enum is mapped to the wire strings "HTML" and
                                        // "Text"; parsing accepts any case of "html", and every
                                        // other value is read as text.
                                        serializer.textElement("Settings", "BodyType", (oofMessage.bodyType == BodyType.HTML ? "HTML" : "Text"));
                                    }
                                }
                                serializer.closeTag(); // OofMessage
                            }
                        }
                        serializer.closeTag(); // Get
                    }
                    serializer.closeTag(); // Oof
                } else if (info instanceof DevicePasswordInformation) { 
                    // The DevicePassword block carries only its status; the stored password is
                    // never echoed back.
                    serializer.openTag("Settings", "DevicePassword");
                    {
                        serializer.integerElement("Settings", "Status", info.status);
                    }
                    serializer.closeTag(); // DevicePassword
                }
            }
        }
        // Closes the Settings element opened at the start, the same close that the early return on
        // error performs.
        serializer.closeTag(); // close settings 
    }

}
