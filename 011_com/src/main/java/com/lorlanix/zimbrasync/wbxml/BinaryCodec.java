/*
 * Maps ActiveSync namespaces and tag names to WBXML code pages and tag tokens and back, and holds
 * the global tokens, tag bits, header values and event numbers that the parser uses. A static
 * initializer builds two lookup maps from the NAMESPACES and TAGS tables once, at class load: one
 * from namespace to page number, and one per page from tag name to token. codePage and tagToken
 * turn names into numbers and throw BinaryCodecException on a name the tables lack. namespaceOf
 * and tagName turn numbers into names and never throw for pages 0 and above, so a parser that
 * meets an unknown page or token can still name it and skip it. A tag's token is its index in its
 * page's row plus 0x05.
 */
package com.lorlanix.zimbrasync.wbxml;

import java.util.HashMap;
import java.util.Map;

/**
 * Base of the WBXML parser and serializer, and of the objects that encode themselves through them.
 * Holds the WBXML 1.3 global tokens, the parser event types and the ActiveSync code pages
 * (MS-ASWBXML): one namespace per page, one tag name per token. A namespace is named as the
 * commands name it, for example "AirSync", "POOMMAIL" or "Email2".
 */
public abstract class BinaryCodec {

    // parser events, numbered as in XmlPull: 2 is a start tag, 3 an end tag
    static final int START_DOCUMENT = 0;
    /**
     * BinaryParser.next returns this once the root element's end tag has been passed, or when the
     * stream ends with no element open; after that it keeps returning it.
     */
    static final int END_DOCUMENT = 1;
    /**
     * For an element without content the parser gives this event and then, on the next call,
     * END_TAG for the same element.
     */
    static final int START_TAG = 2;
    /**
     * At this event the element is still counted in the parser's depth; it is removed only on the
     * following call to next.
     */
    static final int END_TAG = 3;
    /**
     * Covers both an inline string and opaque data; the parser keeps a flag to tell the two apart.
     */
    static final int TEXT = 4;

    // WBXML 1.3 global tokens
    static final int SWITCH_PAGE = 0x00;
    /**
     * Closes the innermost open element; SWITCH_PAGE, just above, is followed by a one-byte page
     * number that applies to all later tags until the next switch.
     */
    static final int END = 0x01;
    /**
     * ENTITY, LITERAL and every extension, PI, string-table and literal token below are declared
     * so the parser can match them, and it rejects each of them with a BinaryCodecException; it
     * reads only SWITCH_PAGE, END, STR_I and OPAQUE.
     */
    static final int ENTITY = 0x02;
    /**
     * Followed by the string's bytes up to a terminating zero byte; the parser decodes them as
     * UTF-8.
     */
    static final int STR_I = 0x03;
    static final int LITERAL = 0x04;
    /**
     * The 0x4X, 0x8X and 0xCX globals are 0x00 to 0x04 with the content bit, the attribute bit or
     * both set. The parser tests for them before it decodes a tag. This costs no real tag, because
     * tag identities start at 0x05: 0x45 is tag 0x05 with content, while 0x44 is LITERAL_C.
     */
    static final int EXT_I_0 = 0x40;
    static final int EXT_I_1 = 0x41;
    static final int EXT_I_2 = 0x42;
    static final int PI = 0x43;
    static final int LITERAL_C = 0x44;
    /**
     * These equal tag identities 0x00 to 0x04 with the attribute bit set, which the parser rejects
     * on any tag anyway.
     */
    static final int EXT_T_0 = 0x80;
    static final int EXT_T_1 = 0x81;
    static final int EXT_T_2 = 0x82;
    static final int STR_T = 0x83;
    static final int LITERAL_A = 0x84;
    static final int EXT_0 = 0xC0;
    static final int EXT_1 = 0xC1;
    static final int EXT_2 = 0xC2;
    /**
     * Followed by an mb_u_int32 length and then that many raw bytes, which the parser hands out
     * unchanged.
     */
    static final int OPAQUE = 0xC3;
    static final int LITERAL_AC = 0xC4;

    // bits of a tag token above its 6-bit identity
    static final int TAG_CONTENT = 0x40;
    /**
     * The parser throws on any tag with the attribute bit set. A tag with TAG_CONTENT clear is an
     * empty element: on page 0, 0x4D is ServerId with content, and 0x0D is an empty ServerId.
     */
    static final int TAG_ATTRIBUTES = 0x80;
    /**
     * Six bits give identities up to 0x3F, so a page row can hold at most 59 entries (0x05 to
     * 0x3F). The longest row, page 2, ends at exactly 0x3F, and any entry past that would give a
     * token this mask cannot carry.
     */
    static final int TAG_MASK = 0x3F;

    // document header: WBXML 1.3, unknown public id, UTF-8, empty string table
    static final int VERSION_1_3 = 0x03;
    /**
     * When the parser reads a public id of 0 instead, it reads and discards the string-table index
     * that follows.
     */
    static final int PUBLIC_ID_UNKNOWN = 0x01;
    /**
     * 106, the IANA MIBenum for UTF-8; the parser reads the charset field but does not check it
     * against this value.
     */
    static final int CHARSET_UTF8 = 0x6A;

    /** The first token of a code page's tags; 0x00 to 0x04 are global tokens. */
    static final int FIRST_TAG = 0x05;

    /** Namespace of each code page, by page number. */
    static final String[] NAMESPACES = {
        "AirSync",              // 0
        "POOMCONTACTS",         // 1 Contacts
        "POOMMAIL",             // 2 Email
        "AirNotify",            // 3
        "POOMCAL",              // 4 Calendar
        "Move",                 // 5
        "GetItemEstimate",      // 6
        "FolderHierarchy",      // 7
        "MeetingResponse",      // 8
        "POOMTASKS",            // 9 Tasks
        "ResolveRecipients",    // 10
        "ValidateCert",         // 11
        "Contacts2",            // 12
        "Ping",                 // 13
        "Provision",            // 14
        "Search",               // 15
        "GAL",                  // 16
        "AirSyncBase",          // 17
        "Settings",             // 18
        "DocumentLibrary",      // 19
        "ItemOperations",       // 20
        "ComposeMail",          // 21
        "Email2",               // 22
        "Notes",                // 23
        "RightsManagement",     // 24
    };

    /**
     * Tag names of each code page: entry i is token 0x05 + i, null where the page has no tag.
     */
    static final String[][] TAGS = {
        { // 0 AirSync
            "Sync", "Responses", "Add", "Change", "Delete", "Fetch", "SyncKey", "ClientId",           // 05-0C
            "ServerId", "Status", "Collection", "Class", "Version", "CollectionId", "GetChanges",     // 0D-13
            "MoreAvailable", "WindowSize", "Commands", "Options", "FilterType", "Truncation",        // 14-19
            "RtfTruncation", "Conflict", "Collections", "ApplicationData", "DeletesAsMoves",         // 1A-1E
            "NotifyGUID", "Supported", "SoftDelete", "MIMESupport", "MIMETruncation", "Wait",        // 1F-24
            "Limit", "Partial", "ConversationMode", "MaxItems", "HeartbeatInterval",                 // 25-29
        },
        { // 1 Contacts
            "Anniversary", "AssistantName", "AssistantPhoneNumber", "Birthday", "Body", "BodySize",  // 05-0A
            "BodyTruncated", "Business2PhoneNumber", "BusinessAddressCity",                          // 0B-0D
            "BusinessAddressCountry", "BusinessAddressPostalCode", "BusinessAddressState",           // 0E-10
            "BusinessAddressStreet", "BusinessFaxNumber", "BusinessPhoneNumber", "CarPhoneNumber",   // 11-14
            "Categories", "Category", "Children", "Child", "CompanyName", "Department",              // 15-1A
            "Email1Address", "Email2Address", "Email3Address", "FileAs", "FirstName",                // 1B-1F
            "Home2PhoneNumber", "HomeAddressCity", "HomeAddressCountry", "HomeAddressPostalCode",    // 20-23
            "HomeAddressState", "HomeAddressStreet", "HomeFaxNumber", "HomePhoneNumber", "JobTitle", // 24-28
            "LastName", "MiddleName", "MobilePhoneNumber", "OfficeLocation", "OtherAddressCity",     // 29-2D
            "OtherAddressCountry", "OtherAddressPostalCode", "OtherAddressState",                    // 2E-30
            "OtherAddressStreet", "PagerNumber", "RadioPhoneNumber", "Spouse", "Suffix", "Title",    // 31-36
            "WebPage", "YomiCompanyName", "YomiFirstName", "YomiLastName", "Rtf", "Picture",         // 37-3C
            "Alias", "WeightedRank",                                                                 // 3D-3E
        },
        { // 2 Email
            "Attachment", "Attachments", "AttName", "AttSize", "AttOid", "AttMethod", "AttRemoved",  // 05-0B
            "Body", "BodySize", "BodyTruncated", "DateReceived", "DisplayName", "DisplayTo",         // 0C-11
            "Importance", "MessageClass", "Subject", "Read", "To", "Cc", "From", "Reply-To",         // 12-19
            "AllDayEvent", "Categories", "Category", "DtStamp", "EndTime", "InstanceType",           // 1A-1F
            "BusyStatus", "Location", "MeetingRequest", "Organizer", "RecurrenceId", "Reminder",     // 20-25
            "ResponseRequested", "Recurrences", "Recurrence", "Type", "Until", "Occurrences",        // 26-2B
            "Interval", "DayOfWeek", "DayOfMonth", "WeekOfMonth", "MonthOfYear", "StartTime",        // 2C-31
            "Sensitivity", "TimeZone", "GlobalObjId", "ThreadTopic", "MIMEData", "MIMETruncated",    // 32-37
            "MIMESize", "InternetCPID", "Flag", "FlagStatus", "ContentClass", "FlagType",            // 38-3D
            "CompleteTime", "DisallowNewTimeProposal",                                               // 3E-3F
        },
        { // 3 AirNotify
            "Notify", "Notification", "Version", "LifeTime", "DeviceInfo", "Enable", "Folder",       // 05-0B
            "ServerId", "DeviceAddress", "ValidCarrierProfiles", "CarrierProfile", "Status",         // 0C-10
            "Responses", "Devices", "Device", "Id", "Expiry", "NotifyGUID", "DeviceFriendlyName",    // 11-17
        },
        { // 4 Calendar
            "TimeZone", "AllDayEvent", "Attendees", "Attendee", "Email", "Name", "Body",             // 05-0B
            "BodyTruncated", "BusyStatus", "Categories", "Category", "Rtf", "DtStamp", "EndTime",    // 0C-12
            "Exception", "Exceptions", "Deleted", "ExceptionStartTime", "Location", "MeetingStatus", // 13-18
            "OrganizerEmail", "OrganizerName", "Recurrence", "Type", "Until", "Occurrences",         // 19-1E
            "Interval", "DayOfWeek", "DayOfMonth", "WeekOfMonth", "MonthOfYear", "Reminder",         // 1F-24
            "Sensitivity", "Subject", "StartTime", "UID", "AttendeeStatus", "AttendeeType",          // 25-2A
            "Attachment", "Attachments", "AttName", "AttSize", "AttOid", "AttMethod", "AttRemoved",  // 2B-31
            "DisplayName", "DisallowNewTimeProposal", "ResponseRequested", "AppointmentReplyTime",   // 32-35
            "ResponseType", "CalendarType", "IsLeapMonth", "FirstDayOfWeek",                         // 36-39
            "OnlineMeetingConfLink", "OnlineMeetingExternalLink", "ClientUid",                       // 3A-3C
        },
        { // 5 Move
            "MoveItems", "Move", "SrcMsgId", "SrcFldId", "DstFldId", "Response", "Status",           // 05-0B
            "DstMsgId",                                                                              // 0C
        },
        { // 6 GetItemEstimate
            "GetItemEstimate", "Version", "Collections", "Collection", "Class", "CollectionId",      // 05-0A
            "DateTime", "Estimate", "Response", "Status",                                            // 0B-0E
        },
        { // 7 FolderHierarchy
            "Folders", "Folder", "DisplayName", "ServerId", "ParentId", "Type", "Response",          // 05-0B
            "Status", "ContentClass", "Changes", "Add", "Delete", "Update", "SyncKey",               // 0C-12
            "FolderCreate", "FolderDelete", "FolderUpdate", "FolderSync", "Count", "Version",        // 13-18
        },
        { // 8 MeetingResponse
            "CalendarId", "CollectionId", "MeetingResponse", "RequestId", "Request", "Result",       // 05-0A
            "Status", "UserResponse", "Version", "InstanceId", null, null, null,                     // 0B-11
            "ProposedStartTime", "ProposedEndTime", "SendResponse",                                  // 12-14
        },
        { // 9 Tasks
            "Body", "BodySize", "BodyTruncated", "Categories", "Category", "Complete",               // 05-0A
            "DateCompleted", "DueDate", "UtcDueDate", "Importance", "Recurrence", "Type", "Start",   // 0B-11
            "Until", "Occurrences", "Interval", "DayOfMonth", "DayOfWeek", "WeekOfMonth",            // 12-17
            "MonthOfYear", "Regenerate", "DeadOccur", "ReminderSet", "ReminderTime", "Sensitivity",  // 18-1D
            "StartDate", "UtcStartDate", "Subject", "Rtf", "OrdinalDate", "SubOrdinalDate",          // 1E-23
            "CalendarType", "IsLeapMonth", "FirstDayOfWeek",                                         // 24-26
        },
        { // 10 ResolveRecipients
            "ResolveRecipients", "Response", "Status", "Type", "Recipient", "DisplayName",           // 05-0A
            "EmailAddress", "Certificates", "Certificate", "MiniCertificate", "Options", "To",       // 0B-10
            "CertificateRetrieval", "RecipientCount", "MaxCertificates", "MaxAmbiguousRecipients",   // 11-14
            "CertificateCount", "Availability", "StartTime", "EndTime", "MergedFreeBusy", "Picture", // 15-1A
            "MaxSize", "Data", "MaxPictures",                                                        // 1B-1D
        },
        { // 11 ValidateCert
            "ValidateCert", "Certificates", "Certificate", "CertificateChain", "CheckCRL", "Status", // 05-0A
        },
        { // 12 Contacts2
            "CustomerId", "GovernmentId", "IMAddress", "IMAddress2", "IMAddress3", "ManagerName",    // 05-0A
            "CompanyMainPhone", "AccountName", "NickName", "MMS",                                    // 0B-0E
        },
        { // 13 Ping
            "Ping", "AutdState", "Status", "HeartbeatInterval", "Folders", "Folder", "Id", "Class",  // 05-0C
            "MaxFolders",                                                                            // 0D
        },
        { // 14 Provision
            "Provision", "Policies", "Policy", "PolicyType", "PolicyKey", "Data", "Status",          // 05-0B
            "RemoteWipe", "EASProvisionDoc", "DevicePasswordEnabled",                                // 0C-0E
            "AlphanumericDevicePasswordRequired", "RequireStorageCardEncryption",                    // 0F-10
            "PasswordRecoveryEnabled", null, "AttachmentsEnabled", "MinDevicePasswordLength",        // 11-14
            "MaxInactivityTimeDeviceLock", "MaxDevicePasswordFailedAttempts", "MaxAttachmentSize",   // 15-17
            "AllowSimpleDevicePassword", "DevicePasswordExpiration", "DevicePasswordHistory",        // 18-1A
            "AllowStorageCard", "AllowCamera", "RequireDeviceEncryption",                            // 1B-1D
            "AllowUnsignedApplications", "AllowUnsignedInstallationPackages",                        // 1E-1F
            "MinDevicePasswordComplexCharacters", "AllowWiFi", "AllowTextMessaging",                 // 20-22
            "AllowPOPIMAPEmail", "AllowBluetooth", "AllowIrDA", "RequireManualSyncWhenRoaming",      // 23-26
            "AllowDesktopSync", "MaxCalendarAgeFilter", "AllowHTMLEmail", "MaxEmailAgeFilter",       // 27-2A
            "MaxEmailBodyTruncationSize", "MaxEmailHTMLBodyTruncationSize",                          // 2B-2C
            "RequireSignedSMIMEMessages", "RequireEncryptedSMIMEMessages",                           // 2D-2E
            "RequireSignedSMIMEAlgorithm", "RequireEncryptionSMIMEAlgorithm",                        // 2F-30
            "AllowSMIMEEncryptionAlgorithmNegotiation", "AllowSMIMESoftCerts", "AllowBrowser",       // 31-33
            "AllowConsumerEmail", "AllowRemoteDesktop", "AllowInternetSharing",                      // 34-36
            "UnapprovedInROMApplicationList", "ApplicationName", "ApprovedApplicationList", "Hash",  // 37-3A
            "AccountOnlyRemoteWipe",                                                                 // 3B
        },
        { // 15 Search
            "Search", "Stores", "Store", "Name", "Query", "Options", "Range", "Status", "Response",   // 05-0D
            "Result", "Properties", "Total", "EqualTo", "Value", "And", "Or", "FreeText", null,      // 0E-16
            "DeepTraversal", "LongId", "RebuildResults", "LessThan", "GreaterThan", "Schema",        // 17-1C
            "Supported", "UserName", "Password", "ConversationId", "Picture", "MaxSize",             // 1D-22
            "MaxPictures",                                                                           // 23
        },
        { // 16 GAL
            "DisplayName", "Phone", "Office", "Title", "Company", "Alias", "FirstName", "LastName",  // 05-0C
            "HomePhone", "MobilePhone", "EmailAddress", "Picture", "Status", "Data",                 // 0D-12
        },
        { // 17 AirSyncBase
            "BodyPreference", "Type", "TruncationSize", "AllOrNone", null, "Body", "Data",           // 05-0B
            "EstimatedDataSize", "Truncated", "Attachments", "Attachment", "DisplayName",            // 0C-10
            "FileReference", "Method", "ContentId", "ContentLocation", "IsInline", "NativeBodyType", // 11-16
            "ContentType", "Preview", "BodyPartPreference", "BodyPart", "Status", "Add", "Delete",   // 17-1D
            "ClientId", "Content", "Location", "Annotation", "Street", "City", "State", "Country",   // 1E-25
            "PostalCode", "Latitude", "Longitude", "Accuracy", "Altitude", "AltitudeAccuracy",       // 26-2B
            "LocationUri", "InstanceId",                                                             // 2C-2D
        },
        { // 18 Settings
            "Settings", "Status", "Get", "Set", "Oof", "OofState", "StartTime", "EndTime",           // 05-0C
            "OofMessage", "AppliesToInternal", "AppliesToExternalKnown", "AppliesToExternalUnknown", // 0D-10
            "Enabled", "ReplyMessage", "BodyType", "DevicePassword", "Password", "DeviceInformation", // 11-16
            "Model", "IMEI", "FriendlyName", "OS", "OSLanguage", "PhoneNumber", "UserInformation",   // 17-1D
            "EmailAddresses", "SmtpAddress", "UserAgent", "EnableOutboundSMS", "MobileOperator",     // 1E-22
            "PrimarySmtpAddress", "Accounts", "Account", "AccountId", "AccountName",                 // 23-27
            "UserDisplayName", "SendDisabled", null, "RightsManagementInformation",                  // 28-2B
        },
        { // 19 DocumentLibrary
            "LinkId", "DisplayName", "IsFolder", "CreationDate", "LastModifiedDate", "IsHidden",     // 05-0A
            "ContentLength", "ContentType",                                                          // 0B-0C
        },
        { // 20 ItemOperations
            "ItemOperations", "Fetch", "Store", "Options", "Range", "Total", "Properties", "Data",   // 05-0C
            "Status", "Response", "Version", "Schema", "Part", "EmptyFolderContents",                // 0D-12
            "DeleteSubFolders", "UserName", "Password", "Move", "DstFldId", "ConversationId",        // 13-18
            "MoveAlways",                                                                            // 19
        },
        { // 21 ComposeMail
            "SendMail", "SmartForward", "SmartReply", "SaveInSentItems", "ReplaceMime", null,        // 05-0A
            "Source", "FolderId", "ItemId", "LongId", "InstanceId", "Mime", "ClientId", "Status",    // 0B-12
            "AccountId", null, "Forwardees", "Forwardee", "Name", "Email",                           // 13-18
        },
        { // 22 Email2
            "UmCallerID", "UmUserNotes", "UmAttDuration", "UmAttOrder", "ConversationId",            // 05-09
            "ConversationIndex", "LastVerbExecuted", "LastVerbExecutionTime", "ReceivedAsBcc",       // 0A-0D
            "Sender", "CalendarType", "IsLeapMonth", "AccountId", "FirstDayOfWeek",                  // 0E-12
            "MeetingMessageType", null, "IsDraft", "Bcc", "Send",                                    // 13-17
        },
        { // 23 Notes
            "Subject", "MessageClass", "LastModifiedDate", "Categories", "Category",                 // 05-09
        },
        { // 24 RightsManagement
            "RightsManagementSupport", "RightsManagementTemplates", "RightsManagementTemplate",      // 05-07
            "RightsManagementLicense", "EditAllowed", "ReplyAllowed", "ReplyAllAllowed",             // 08-0B
            "ForwardAllowed", "ModifyRecipientsAllowed", "ExtractAllowed", "PrintAllowed",           // 0C-0F
            "ExportAllowed", "ProgrammaticAccessAllowed", "Owner", "ContentExpiryDate",              // 10-13
            "TemplateID", "TemplateName", "TemplateDescription", "ContentOwner",                     // 14-17
            "RemoveRightsManagementProtection",                                                      // 18
        },
    };

    /**
     * Filled only by the static block below and read only by codePage; namespace names must match
     * exactly, case included.
     */
    private static final Map<String, Integer> PAGES = new HashMap<String, Integer>();
    /**
     * Indexed by page number, parallel to TAGS; each map is keyed by tag name and gives the token
     * without the content bit. A tag name such as "Body" appears on several pages and maps
     * separately in each page's map.
     */
    private static final Map<String, Integer>[] TOKENS;

    static {
        // Java cannot create an array of a generic type, so a raw Map array is built and the
        // unchecked conversion warning is suppressed.
        @SuppressWarnings("unchecked")
        Map<String, Integer>[] tokens = new Map[TAGS.length];
        // NAMESPACES must have at least as many entries as TAGS, entry i naming row i; both tables
        // have 25 entries here.
        for (int page = 0; page < TAGS.length; page++) {
            PAGES.put(NAMESPACES[page], page);
            tokens[page] = new HashMap<String, Integer>();
            for (int i = 0; i < TAGS[page].length; i++) {
                // Null entries stand for tokens that the page does not use; they get no map entry,
                // so tagToken throws for them and tagName falls back to the unknown0x form.
                if (TAGS[page][i] != null) {
                    // Token is FIRST_TAG plus the row index: "SyncKey" is index 6 in row 0, so it
                    // gets 0x05 + 6 = 0x0B. If a name appeared twice in one row, put would keep
                    // the later index.
                    tokens[page].put(TAGS[page][i], FIRST_TAG + i);
                }
            }
        }
        // Assigned only after every page map is complete, so no reader of the final field can see
        // a partly built array.
        TOKENS = tokens;
    }

    /**
     * The code page of a namespace.
     */
    static int codePage(String namespace) throws BinaryCodecException {
        // Exact, case-sensitive lookup: "AirSync" gives 0, "airsync" gives null. A null namespace
        // also gives null, because HashMap allows a null key.
        Integer page = PAGES.get(namespace);
        if (page == null) {
            throw new BinaryCodecException("unknown namespace " + namespace);
        }
        // Auto-unboxed; safe from null here because of the check above.
        return page;
    }

    /**
     * The token of a tag in a code page, without the content bit.
     */
    static int tagToken(int page, String name) throws BinaryCodecException {
        // The page must be a valid index into TOKENS (0 to 24); a larger page throws
        // ArrayIndexOutOfBoundsException rather than BinaryCodecException. The caller adds
        // TAG_CONTENT itself when the element has content.
        Integer token = TOKENS[page].get(name);
        if (token == null) {
            // The message names the page by its namespace, for example "unknown tag AirSync:Foo".
            throw new BinaryCodecException("unknown tag " + NAMESPACES[page] + ":" + name);
        }
        return token;
    }

    /**
     * The namespace of a code page; a page outside the tables is named by its number.
     */
    static String namespaceOf(int page) {
        // The parser passes a page number read from a single byte, 0 to 255, so pages 25 to 255
        // get names such as "page30" instead of failing.
        return page < NAMESPACES.length ? NAMESPACES[page] : "page" + page;
    }

    /**
     * The name of a tag token in a code page; a token outside the tables is named by its value,
     * so that an element the tables do not know can still be read and skipped.
     */
    static String tagName(int page, int token) {
        // Turns the token into a row index; tokens below 0x05 give a negative index, which the
        // check below rejects.
        int i = token - FIRST_TAG;
        // All four conditions must hold. For example, page 8 with token 0x10 gives index 11, which
        // is null in the MeetingResponse row, so the fallback name is used.
        if (page < TAGS.length && i >= 0 && i < TAGS[page].length && TAGS[page][i] != null) {
            return TAGS[page][i];
        }
        // Two uppercase hex digits, so token 0x3A on an unknown page gives "unknown0x3A". The
        // parser stores this name like any other, so skipElement can still match the element's end
        // tag by depth.
        return String.format("unknown0x%02X", token);
    }
}
