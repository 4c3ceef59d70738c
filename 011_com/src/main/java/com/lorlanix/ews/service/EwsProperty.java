/*
 * Gathers string constants that name mail, calendar, task, contact, folder and conversation
 * properties, so that other code shares one spelling of each instead of repeating literals. The
 * values come in three forms: hexadecimal tags written with an upper-case "0X" prefix,
 * colon-separated field paths such as "item:Subject", and plain or URL-shaped names. There is no
 * state and no method, so there is no call order to keep. Callers read the fields directly. Each
 * String field is a compile-time constant whose text is copied into the classes that use it, so
 * changing a value means recompiling those classes as well.
 */
package com.lorlanix.ews.service;

/**
 * Being final, the class cannot be subclassed, and the private constructor below stops instances
 * from being made. Together these leave the class as a namespace for its static fields.
 */
public final class EwsProperty
{

    /**
     * The empty body is intended: no instance is ever created, so there is nothing to set up.
     */
    private EwsProperty()
    {}

    // Extended Property
    public static final String PR_ADDITIONAL_REN_ENTRYIDS = "0X36D8";

    /**
     * String equality is exact, so any text compared against these tags must use the same
     * upper-case "0X" prefix and upper-case digits. For example, "0X670A" does not equal "0x670a".
     * Integer.decode accepts the "0X" prefix, so parsing is one way to compare tags by number
     * rather than by spelling.
     */
    public static final String PR_LOCAL_COMMIT_TIME_MAX = "0X670A";
    public static final String PR_DELETED_COUNT_TOTAL = "0X670B";
    public static final String PR_ATTR_HIDDEN = "0X10F4";
    /**
     * This tag has only two hex digits, while others here have three or four, as in "0XE9F" and
     * "0X10F4". Code that parses or pads these values cannot assume a fixed width.
     * Integer.decode("0X7D") gives 125.
     */
    public static final String PR_TRANSPORT_MESSAGE_HEADERS = "0X7D";
    public static final String PR_NOT_SET = "0XE9F";
    public static final String PR_APPT_ = "0X8238";
    /**
     * A leading zero appears here after the prefix. The next constant writes the same digits
     * without it.
     */
    public static final String PR_MESSAGE_FLAGS = "0X0E07";
    /**
     * This differs from PR_MESSAGE_FLAGS only by the missing leading zero. Integer.decode returns
     * 3591 for both, but String.equals treats them as different keys. Code that must accept either
     * spelling has to check both constants, or compare parsed numbers.
     */
    public static final String PR_MESSAGE_FLAGS_2 = "0XE07";
    // common
    public static CharSequence PR_INTERNET_MESSAGE_ID = "0X1035";
    /**
     * These three values run one after another: Integer.decode gives 4224, 4225 and 4226 for
     * 0X1080, 0X1081 and 0X1082.
     */
    public static final String PR_ICON_INDEX = "0X1080";
    public static final String PR_LAST_VERB_EXECUTED = "0X1081";
    /**
     * This is the last of the three consecutive tags; a numeric range check from 0X1080 to 0X1082
     * covers exactly this group.
     */
    public static final String PR_LAST_VERB_EXECUTION_TIME = "0X1082";
    // Flag
    public static final String PR_FLAG_STATUS = "0X1090";
    /**
     * This sits right after the flag-status tag: 0X1090 decodes to 4240 and 0X1091 to 4241.
     */
    public static final String PR_FLAG_COMPLETE = "0X1091";
    /**
     * The same number appears later as PR_16, written "0XE2B" without the leading zero. Both
     * decode to 3627, but they are unequal as strings.
     */
    public static final String PR_FLAG_TO_DO_ITEM = "0X0E2B";
    /**
     * Unlike the two tags before it, this one is not adjacent: 0X1095 decodes to 4245, four above
     * PR_FLAG_COMPLETE.
     */
    public static final String PR_FLAG_FOLLOWUP_ICON = "0X1095";
    // Meeting
    public static final String PR_REPLY_REQUESTED = "0XC17";
    /**
     * Like PR_REPLY_TIME below, this tag has only two hex digits; Integer.decode("0X63") gives 99.
     */
    public static final String PR_RESPONSE_REQUESTED = "0X63";
    /**
     * Integer.decode("0X30") gives 48, the smallest number among the tags in this class.
     */
    public static final String PR_REPLY_TIME = "0X30";

    /**
     * The task tags fall between 0X8101 and 0X811F, but they are not declared in numeric order. Do
     * not infer one value from its position in the list.
     */
    public static final String PR_TASK_DUEDATE = "0X8105";
    public static final String PR_TASK_START_DATE = "0X8104";
    public static final String PR_TASK_COMPLETEDATE = "0X810F";
    public static final String PR_TASK_ISCOMPLETE = "0X811C";
    /**
     * This is not an alternate spelling of the next constant: 0X8103 and 0X8102 are different
     * numbers, 33027 and 33026.
     */
    public static final String PR_TASK_ISTEAMTASK = "0X8103";
    /**
     * The trailing 2 in the name marks a separate tag, not a zero-padding variant like
     * PR_MESSAGE_FLAGS_2.
     */
    public static final String PR_TASK_ISTEAMTASK2 = "0X8102";
    public static final String PR_TASK_OWNER = "0X811F";
    public static final String PR_TASK_STATUS = "0X8101";

    // Message class
    public static final String PR_COMMON_9 = "0X85B5";
    /**
     * The numbers in these names do not follow the values: 0X85B5, 0X85B6, 0X85B8 and 0X85BA leave
     * gaps. A tag cannot be derived from its index by arithmetic.
     */
    public static final String PR_COMMON_10 = "0X85B6";
    public static final String PR_COMMON_11 = "0X85B8";
    public static final String PR_COMMON_12 = "0X85BA";

    public static final String PR_FLAG_DUE_BY = "0X8560";

    /**
     * These three reminder tags are consecutive, 0X8501 to 0X8503, which decode to 34049, 34050
     * and 34051.
     */
    public static final String PR_REMINDERMINUTESBEFORESTART = "0X8501";
    public static final String PR_COMMON_REMINDER_TIME = "0X8502";
    public static final String PR_COMMON_REMINDER_SET = "0X8503";

    /**
     * This group writes its digits without a leading zero, so the values have three digits after
     * the prefix.
     */
    public static final String PR_MSG_STATUS = "0XE17";
    public static final String PR_HASATTACH = "0XE1B";
    /**
     * This is the unpadded spelling of PR_FLAG_TO_DO_ITEM's number; the two strings differ while
     * their parsed values are equal.
     */
    public static final String PR_16 = "0XE2B";

    /**
     * The numbers in these names again do not track the values; for example, PR_COMMON_18 is
     * 0X8530, below PR_COMMON_17's 0X85A0.
     */
    public static final String PR_COMMON_17 = "0X85A0";
    public static final String PR_COMMON_18 = "0X8530";
    public static final String PR_COMMON_19 = "0X85C0";
    public static final String PR_COMMON_20 = "0X85BF";
    public static final String PR_COMMON_21 = "0X85A4";
    public static final String PR_COMMON_22 = "0X85A1";
    /**
     * END is declared before START, yet its value 0X8517 is the higher one, one above START's
     * 0X8516.
     */
    public static final String PR_COMMON_END = "0X8517";
    public static final String PR_COMMON_START = "0X8516";

    /**
     * These two values are plain names, not "0X" tags. A check for the "0X" prefix separates the
     * two kinds of constant, and these fail it.
     */
    public static final String PR_MSG_JUNK_FLAG_ = "MessageJunkFlag";
    public static final String PR_MSG_NOT_JUNK_FLAG_ = "MessageNotJunkFlag";
    // Contacts
    public static final String PR_CONTACT_USER_X509_CERTIFICATE = "0X3A70";
    /**
     * These contact tags use the 0X3Axx range, apart from the three e-mail tags further down.
     */
    public static final String PR_CONTACT_PERSONAL_HOME_PAGE = "0X3A50";
    public static final String PR_CONTACTHOBBY = "0X3A43";

    /**
     * Another 0X3A tag sits next to the 0X80xx contact tags, so neither the name prefix nor the
     * group tells the numeric range.
     */
    public static final String PR_CONTACTS_TITLE = "0X3A45";
    public static final String PR_CONTACTS_HASPICTURE = "0X8015";
    public static final String PR_CONTACTS_YOMICOMPANY = "0X802C";
    public static final String PR_CONTACTS_YOMIFIRSTNAME = "0X802D";
    public static final String PR_CONTACTS_YOMILASTNAME = "0X802E";
    /**
     * The three e-mail address tags are spaced 16 apart: 0X8084, 0X8094 and 0X80A4 decode to
     * 32900, 32916 and 32932.
     */
    public static final String PR_CONTACTS_EMAILADDRESS1 = "0X8084";
    public static final String PR_CONTACTS_EMAILADDRESS2 = "0X8094";
    public static final String PR_CONTACTS_EMAILADDRESS3 = "0X80A4";

    /**
     * These values have three or four colon-separated parts. Splitting at the last colon separates
     * a field path from an entry name. For example, "contacts:EmailAddress:EmailAddress1" gives
     * "contacts:EmailAddress" and "EmailAddress1".
     */
    public static final String CONTACTS_EMAILADDRESS1 = "contacts:EmailAddress:EmailAddress1";
    public static final String CONTACTS_EMAILADDRESS2 = "contacts:EmailAddress:EmailAddress2";
    public static final String CONTACTS_EMAILADDRESS3 = "contacts:EmailAddress:EmailAddress3";
    /**
     * The address values have four parts, so split at the last colon:
     * "contacts:PhysicalAddress:Street:Home" gives "contacts:PhysicalAddress:Street" and "Home".
     * Splitting at the first colon would give only "contacts".
     */
    public static final String CONTACTS_PHYSICALADDRESS_STREET_HOME = "contacts:PhysicalAddress:Street:Home";
    public static final String CONTACTS_PHYSICALADDRESS_CITY_HOME = "contacts:PhysicalAddress:City:Home";
    public static final String CONTACTS_PHYSICALADDRESS_STATE_HOME = "contacts:PhysicalAddress:State:Home";
    public static final String CONTACTS_PHYSICALADDRESS_COUNTRYORREGION_HOME = "contacts:PhysicalAddress:CountryOrRegion:Home";
    public static final String CONTACTS_PHYSICALADDRESS_POSTALCODE_HOME = "contacts:PhysicalAddress:PostalCode:Home";
    /**
     * The business address constants mirror the home ones above, with "Business" in place of
     * "Home" as the last part.
     */
    public static final String CONTACTS_PHYSICALADDRESS_STREET_BUSINESS = "contacts:PhysicalAddress:Street:Business";
    public static final String CONTACTS_PHYSICALADDRESS_CITY_BUSINESS = "contacts:PhysicalAddress:City:Business";
    public static final String CONTACTS_PHYSICALADDRESS_STATE_BUSINESS = "contacts:PhysicalAddress:State:Business";
    public static final String CONTACTS_PHYSICALADDRESS_COUNTRYORREGION_BUSINESS = "contacts:PhysicalAddress:CountryOrRegion:Business";
    public static final String CONTACTS_PHYSICALADDRESS_POSTALCODE_BUSINESS = "contacts:PhysicalAddress:PostalCode:Business";
    /**
     * Like the e-mail entries, the IM entries are numbered 1 to 3, and the number is part of the
     * last segment.
     */
    public static final String CONTACTS_IMADDRESS_IMADDRESS1 = "contacts:ImAddress:ImAddress1";
    public static final String CONTACTS_IMADDRESS_IMADDRESS2 = "contacts:ImAddress:ImAddress2";
    public static final String CONTACTS_IMADDRESS_IMADDRESS3 = "contacts:ImAddress:ImAddress3";
    /**
     * Each phone constant shares the path "contacts:PhoneNumber" and differs only in the part
     * after the last colon.
     */
    public static final String CONTACTS_PHONENUMBER_BUSINESSPHONE = "contacts:PhoneNumber:BusinessPhone";
    public static final String CONTACTS_PHONENUMBER_BUSINESSPHONE2 = "contacts:PhoneNumber:BusinessPhone2";
    public static final String CONTACTS_PHONENUMBER_BUSINESSFAX = "contacts:PhoneNumber:BusinessFax";
    public static final String CONTACTS_PHONENUMBER_COMPANYMAINPHONE = "contacts:PhoneNumber:CompanyMainPhone";
    public static final String CONTACTS_PHONENUMBER_ASSISTANTPHONE = "contacts:PhoneNumber:AssistantPhone";
    public static final String CONTACTS_PHONENUMBER_HOMEPHONE = "contacts:PhoneNumber:HomePhone";
    public static final String CONTACTS_PHONENUMBER_MOBILEPHONE = "contacts:PhoneNumber:MobilePhone";
    public static final String CONTACTS_PHONENUMBER_PAGER = "contacts:PhoneNumber:Pager";
    public static final String CONTACTS_PHONENUMBER_HOMEPHONE2 = "contacts:PhoneNumber:HomePhone2";
    public static final String CONTACTS_PHONENUMBER_HOMEFAX = "contacts:PhoneNumber:HomeFax";
    public static final String CONTACTS_PHONENUMBER_PRIMARYPHONE = "contacts:PhoneNumber:PrimaryPhone";
    public static final String CONTACTS_PHONENUMBER_OTHERFAX = "contacts:PhoneNumber:OtherFax";
    public static final String CONTACTS_PHONENUMBER_OTHERTELEPHONE = "contacts:PhoneNumber:OtherTelephone";
    public static final String CONTACTS_PHONENUMBER_CALLBACK = "contacts:PhoneNumber:Callback";

    /**
     * From here the contact constants are plain names with no colon and no "0X" prefix, so
     * splitting them at a colon yields the whole string.
     */
    public static final String CONTACTS_DEFAULTEMAILADDRESS = "DefaultEmailAddress";
    public static final String CONTACTS_ADDITIONALIMADDRESSES = "AdditionalIMAddresses";
    public static final String CONTACTS_DEFAULTIMADDRESS = "DefaultIMAddress";

    /**
     * For n from 1 to 10, the text "YomiChild" + n + "Name" reproduces these values exactly; for
     * example, n = 10 gives "YomiChild10Name".
     */
    public static final String CONTACTS_YOMICHILD1NAME = "YomiChild1Name";
    public static final String CONTACTS_YOMICHILD2NAME = "YomiChild2Name";
    public static final String CONTACTS_YOMICHILD3NAME = "YomiChild3Name";
    public static final String CONTACTS_YOMICHILD4NAME = "YomiChild4Name";
    public static final String CONTACTS_YOMICHILD5NAME = "YomiChild5Name";
    public static final String CONTACTS_YOMICHILD6NAME = "YomiChild6Name";
    public static final String CONTACTS_YOMICHILD7NAME = "YomiChild7Name";
    public static final String CONTACTS_YOMICHILD8NAME = "YomiChild8Name";
    public static final String CONTACTS_YOMICHILD9NAME = "YomiChild9Name";
    public static final String CONTACTS_YOMICHILD10NAME = "YomiChild10Name";
    /**
     * This value follows the same plain-name form as the child names but carries no number.
     */
    public static final String CONTACTS_YOMIMIDDLENAME = "YomiMiddleName";

    /**
     * The URL-shaped values in this part all share one common prefix and differ only in the last
     * path segment. Comparing the segment after the last slash is enough to tell them apart.
     */
    public static final String CONTACTS_JAPANESECONTACT = "http://schemas.microsoft.com/entourage/japanesecontact";
    /**
     * This value has no slash, unlike its URL-shaped neighbours. Code that takes the text after
     * the last slash gets the whole string back here.
     */
    public static final String CONTACTS_HAGAKIGREETINGCARDS = "HagakiGreetingCards";
    public static final String CONTACTS_ASTROLOGYSIGN = "http://schemas.microsoft.com/entourage/astrologysign";
    public static final String CONTACTS_BLOODTYPE = "http://schemas.microsoft.com/entourage/bloodtype";
    public static final String CONTACTS_AGE = "http://schemas.microsoft.com/entourage/age";
    // 2
    public static final String CONTACTS_CUSTOMDATE1 = "http://schemas.microsoft.com/entourage/customdate1";
    /**
     * This is the second of two custom dates; only the digit at the end differs from the first.
     */
    public static final String CONTACTS_CUSTOMDATE2 = "http://schemas.microsoft.com/entourage/customdate2";
    // 4
    public static final String CONTACTS_CUSTOMPHONE1 = "http://schemas.microsoft.com/entourage/customphone1";
    /**
     * The custom phone entries run 1 to 4, with the number as the final character of each value.
     */
    public static final String CONTACTS_CUSTOMPHONE2 = "http://schemas.microsoft.com/entourage/customphone2";
    public static final String CONTACTS_CUSTOMPHONE3 = "http://schemas.microsoft.com/entourage/customphone3";
    public static final String CONTACTS_CUSTOMPHONE4 = "http://schemas.microsoft.com/entourage/customphone4";
    // 8
    public static final String CONTACTS_CUSTOM1 = "http://schemas.microsoft.com/entourage/custom1";
    /**
     * The eight custom fields differ only in the final digit, 1 to 8, so each can be built by
     * adding the digit to a shared stem.
     */
    public static final String CONTACTS_CUSTOM2 = "http://schemas.microsoft.com/entourage/custom2";
    public static final String CONTACTS_CUSTOM3 = "http://schemas.microsoft.com/entourage/custom3";
    public static final String CONTACTS_CUSTOM4 = "http://schemas.microsoft.com/entourage/custom4";
    public static final String CONTACTS_CUSTOM5 = "http://schemas.microsoft.com/entourage/custom5";
    public static final String CONTACTS_CUSTOM6 = "http://schemas.microsoft.com/entourage/custom6";
    public static final String CONTACTS_CUSTOM7 = "http://schemas.microsoft.com/entourage/custom7";
    public static final String CONTACTS_CUSTOM8 = "http://schemas.microsoft.com/entourage/custom8";

    /**
     * The e-mail labels below run from 1 to 13. The original-display-name constants start at 4, so
     * indexes 1 to 3 have a label only, and 4 to 13 have both.
     */
    public static final String CONTACTS_SPOUSEFURIGANA = "http://schemas.microsoft.com/entourage/spousefurigana";
    public static final String CONTACTS_EMAILLABEL1 = "http://schemas.microsoft.com/entourage/emaillabel1";
    public static final String CONTACTS_EMAILLABEL2 = "http://schemas.microsoft.com/entourage/emaillabel2";
    public static final String CONTACTS_EMAILLABEL3 = "http://schemas.microsoft.com/entourage/emaillabel3";
    /**
     * From index 4 on, each display-name constant is declared just before the label with the same
     * number.
     */
    public static final String CONTACTS_EMAIL4ORIGINALDISPLAYNAME = "http://schemas.microsoft.com/entourage/email4originaldisplayname";
    public static final String CONTACTS_EMAILLABEL4 = "http://schemas.microsoft.com/entourage/emaillabel4";
    public static final String CONTACTS_EMAIL5ORIGINALDISPLAYNAME = "http://schemas.microsoft.com/entourage/email5originaldisplayname";
    public static final String CONTACTS_EMAILLABEL5 = "http://schemas.microsoft.com/entourage/emaillabel5";
    public static final String CONTACTS_EMAIL6ORIGINALDISPLAYNAME = "http://schemas.microsoft.com/entourage/email6originaldisplayname";
    public static final String CONTACTS_EMAILLABEL6 = "http://schemas.microsoft.com/entourage/emaillabel6";
    public static final String CONTACTS_EMAIL7ORIGINALDISPLAYNAME = "http://schemas.microsoft.com/entourage/email7originaldisplayname";
    public static final String CONTACTS_EMAILLABEL7 = "http://schemas.microsoft.com/entourage/emaillabel7";
    public static final String CONTACTS_EMAIL8ORIGINALDISPLAYNAME = "http://schemas.microsoft.com/entourage/email8originaldisplayname";
    public static final String CONTACTS_EMAILLABEL8 = "http://schemas.microsoft.com/entourage/emaillabel8";
    public static final String CONTACTS_EMAIL9ORIGINALDISPLAYNAME = "http://schemas.microsoft.com/entourage/email9originaldisplayname";
    public static final String CONTACTS_EMAILLABEL9 = "http://schemas.microsoft.com/entourage/emaillabel9";
    public static final String CONTACTS_EMAIL10ORIGINALDISPLAYNAME = "http://schemas.microsoft.com/entourage/email10originaldisplayname";
    /**
     * At index 10 and above, the number in the value has two digits, as in "emaillabel10". A
     * parser that reads one trailing digit would misread these.
     */
    public static final String CONTACTS_EMAILLABEL10 = "http://schemas.microsoft.com/entourage/emaillabel10";
    public static final String CONTACTS_EMAIL11ORIGINALDISPLAYNAME = "http://schemas.microsoft.com/entourage/email11originaldisplayname";
    public static final String CONTACTS_EMAILLABEL11 = "http://schemas.microsoft.com/entourage/emaillabel11";
    public static final String CONTACTS_EMAIL12ORIGINALDISPLAYNAME = "http://schemas.microsoft.com/entourage/email12originaldisplayname";
    public static final String CONTACTS_EMAILLABEL12 = "http://schemas.microsoft.com/entourage/emaillabel12";
    public static final String CONTACTS_EMAIL13ORIGINALDISPLAYNAME = "http://schemas.microsoft.com/entourage/email13originaldisplayname";
    /**
     * This is the thirteenth and last label; the thirteenth display name is declared just before
     * it.
     */
    public static final String CONTACTS_EMAILLABEL13 = "http://schemas.microsoft.com/entourage/emaillabel13";

    /**
     * These service names match the IM entries 1 to 3 above, with the index placed inside the name
     * rather than at its end.
     */
    public static final String CONTACTS_IMADDRESS1SERVICE = "ImAddress1Service";
    public static final String CONTACTS_IMADDRESS2SERVICE = "ImAddress2Service";
    public static final String CONTACTS_IMADDRESS3SERVICE = "ImAddress3Service";

    // <t:PostalAddressCountryCodeHome>JP</t:PostalAddressCountryCodeHome>
    // <t:PostalAddressCountryCodeBusiness>JP</t:PostalAddressCountryCodeBusiness>
    // <t:PostalAddressCountryCodeOther>JP</t:PostalAddressCountryCodeOther>
    public static final String CONTACTS_POSTALADDRESSCOUNTRYCODEHOME = "PostalAddressCountryCodeHome";
    /**
     * The values equal the element names in the sample lines above, without the "t:" prefix, so a
     * lookup by local name matches them.
     */
    public static final String CONTACTS_POSTALADDRESSCOUNTRYCODEBUSINESS = "PostalAddressCountryCodeBusiness";
    public static final String CONTACTS_POSTALADDRESSCOUNTRYCODEOTHER = "PostalAddressCountryCodeOther";

    // Folder
    public static final String FOLDER_FOLDERID = "folder:FolderId";
    /**
     * Every folder path begins with "folder:", which sets it apart from the "item:" paths that
     * follow.
     */
    public static final String FOLDER_PARENTFOLDERID = "folder:ParentFolderId";
    public static final String FOLDER_DISPLAYNAME = "folder:DisplayName";
    public static final String FOLDER_UNREADCOUNT = "folder:UnreadCount";
    public static final String FOLDER_TOTALCOUNT = "folder:TotalCount";
    public static final String FOLDER_CHILDFOLDERCOUNT = "folder:ChildFolderCount";
    public static final String FOLDER_FOLDERCLASS = "folder:FolderClass";
    public static final String FOLDER_SEARCHPARAMETERS = "folder:SearchParameters";
    public static final String FOLDER_MANAGEDFOLDERINFORMATION = "folder:ManagedFolderInformation";
    public static final String FOLDER_PERMISSIONSET = "folder:PermissionSet";
    public static final String FOLDER_EFFECTIVERIGHTS = "folder:EffectiveRights";
    public static final String FOLDER_SHARINGEFFECTIVERIGHTS = "folder:SharingEffectiveRights";
    /**
     * This is a hex tag among the folder paths. The "folder:" prefix test does not match it, but
     * the "0X" prefix test does.
     */
    public static final String PR_NORMALMESSAGESIZE = "0X66B3";

    // Common item Properties
    public static final String ITEM_ITEMID = "item:ItemId";
    /**
     * Every item path begins with "item:". Some of the same names appear later under other
     * prefixes, and those are separate keys.
     */
    public static final String ITEM_PARENTFOLDERID = "item:ParentFolderId";
    public static final String ITEM_ITEMCLASS = "item:ItemClass";
    /**
     * This is one of the "item:" paths whose local name is unique in this class.
     */
    public static final String ITEM_MIMECONTENT = "item:MimeContent";
    public static final String ITEM_ATTACHMENTS = "item:Attachments";
    public static final String ITEM_SUBJECT = "item:Subject";
    public static final String ITEM_DATETIMERECEIVED = "item:DateTimeReceived";
    public static final String ITEM_SIZE = "item:Size";
    public static final String ITEM_CATEGORIES = "item:Categories";
    public static final String ITEM_HASATTACHMENTS = "item:HasAttachments";
    public static final String ITEM_IMPORTANCE = "item:Importance";
    /**
     * The local name is exactly the text after "item:"; for example, splitting "item:InReplyTo" at
     * the colon gives "InReplyTo".
     */
    public static final String ITEM_INREPLYTO = "item:InReplyTo";
    public static final String ITEM_INTERNETMESSAGEHEADERS = "item:InternetMessageHeaders";
    public static final String ITEM_ISASSOCIATED = "item:IsAssociated";
    public static final String ITEM_ISDRAFT = "item:IsDraft";
    public static final String ITEM_ISFROMME = "item:IsFromMe";
    public static final String ITEM_ISRESEND = "item:IsResend";
    public static final String ITEM_ISSUBMITTED = "item:IsSubmitted";
    public static final String ITEM_ISUNMODIFIED = "item:IsUnmodified";
    public static final String ITEM_DATETIMESENT = "item:DateTimeSent";
    public static final String ITEM_DATETIMECREATED = "item:DateTimeCreated";
    public static final String ITEM_BODY = "item:Body";
    public static final String ITEM_RESPONSEOBJECTS = "item:ResponseObjects";
    public static final String ITEM_SENSITIVITY = "item:Sensitivity";
    public static final String ITEM_REMINDERDUEBY = "item:ReminderDueBy";
    public static final String ITEM_REMINDERISSET = "item:ReminderIsSet";
    public static final String ITEM_REMINDERMINUTESBEFORESTART = "item:ReminderMinutesBeforeStart";
    public static final String ITEM_DISPLAYTO = "item:DisplayTo";
    public static final String ITEM_DISPLAYCC = "item:DisplayCc";
    public static final String ITEM_CULTURE = "item:Culture";
    public static final String ITEM_EFFECTIVERIGHTS = "item:EffectiveRights";
    public static final String ITEM_LASTMODIFIEDNAME = "item:LastModifiedName";
    public static final String ITEM_LASTMODIFIEDTIME = "item:LastModifiedTime";
    /**
     * This and CONVERSATION_CONVERSATIONID share the local name "ConversationId" but differ in
     * prefix, so they are not equal strings.
     */
    public static final String ITEM_CONVERSATIONID = "item:ConversationId";
    public static final String ITEM_UNIQUEBODY = "item:UniqueBody";
    /**
     * The two WebClient paths differ only in "Read" versus "Edit" in the local name.
     */
    public static final String ITEM_WEBCLIENTREADFORMQUERYSTRING = "item:WebClientReadFormQueryString";
    public static final String ITEM_WEBCLIENTEDITFORMQUERYSTRING = "item:WebClientEditFormQueryString";

    // Message Properties
    public static final String MESSAGE_CONVERSATIONINDEX = "message:ConversationIndex";
    /**
     * Every message path begins with "message:". These values differ from PR_INTERNET_MESSAGE_ID,
     * which holds a hex tag rather than a path.
     */
    public static final String MESSAGE_CONVERSATIONTOPIC = "message:ConversationTopic";
    /**
     * Compare with PR_INTERNET_MESSAGE_ID above. That field is a CharSequence rather than a
     * String, so comparing it with this path needs contentEquals or toString.
     */
    public static final String MESSAGE_INTERNETMESSAGEID = "message:InternetMessageId";
    public static final String MESSAGE_ISREAD = "message:IsRead";
    /**
     * CALENDAR_ISRESPONSEREQUESTED below has the same local name under "calendar:"; the two
     * strings are not equal.
     */
    public static final String MESSAGE_ISRESPONSEREQUESTED = "message:IsResponseRequested";
    public static final String MESSAGE_ISREADRECEIPTREQUESTED = "message:IsReadReceiptRequested";
    public static final String MESSAGE_ISDELIVERYRECEIPTREQUESTED = "message:IsDeliveryReceiptRequested";
    public static final String MESSAGE_RECEIVEDBY = "message:ReceivedBy";
    public static final String MESSAGE_RECEIVEDREPRESENTING = "message:ReceivedRepresenting";
    public static final String MESSAGE_REFERENCES = "message:References";
    public static final String MESSAGE_REPLYTO = "message:ReplyTo";
    public static final String MESSAGE_FROM = "message:From";
    public static final String MESSAGE_SENDER = "message:Sender";
    /**
     * The three recipient paths differ only in the To, Cc or Bcc part of the local name.
     */
    public static final String MESSAGE_TORECIPIENTS = "message:ToRecipients";
    public static final String MESSAGE_CCRECIPIENTS = "message:CcRecipients";
    public static final String MESSAGE_BCCRECIPIENTS = "message:BccRecipients";

    // Meeting Message Properties
    public static final String MEETING_ASSOCIATEDCALENDARITEMID = "meeting:AssociatedCalendarItemId";
    /**
     * Every meeting path begins with "meeting:", and the next group uses "meetingRequest:", with a
     * capital R that exact matching must respect.
     */
    public static final String MEETING_ISDELEGATED = "meeting:IsDelegated";
    public static final String MEETING_ISOUTOFDATE = "meeting:IsOutOfDate";
    public static final String MEETING_HASBEENPROCESSED = "meeting:HasBeenProcessed";
    public static final String MEETING_RESPONSETYPE = "meeting:ResponseType";

    // Meeting Request Properties
    public static final String MEETINGREQUEST_MEETINGREQUESTTYPE = "meetingRequest:MeetingRequestType";
    /**
     * This shares the "meetingRequest:" prefix with the line before it.
     */
    public static final String MEETINGREQUEST_INTENDEDFREEBUSYSTATUS = "meetingRequest:IntendedFreeBusyStatus";
    
    // Calendar Item Properties
    public static final String CALENDAR_START = "calendar:Start";
    /**
     * Most calendar constants use the "calendar:" prefix. From CALENDAR_TRAVELTIMEBEFORE onward,
     * the values are plain names with no prefix.
     */
    public static final String CALENDAR_END = "calendar:End";
    public static final String CALENDAR_ORIGINALSTART = "calendar:OriginalStart";
    public static final String CALENDAR_ISALLDAYEVENT = "calendar:IsAllDayEvent";
    public static final String CALENDAR_LEGACYFREEBUSYSTATUS = "calendar:LegacyFreeBusyStatus";
    public static final String CALENDAR_LOCATION = "calendar:Location";
    public static final String CALENDAR_WHEN = "calendar:When";
    public static final String CALENDAR_ISMEETING = "calendar:IsMeeting";
    public static final String CALENDAR_ISCANCELLED = "calendar:IsCancelled";
    public static final String CALENDAR_ISRECURRING = "calendar:IsRecurring";
    public static final String CALENDAR_MEETINGREQUESTWASSENT = "calendar:MeetingRequestWasSent";
    /**
     * This has the same local name as MESSAGE_ISRESPONSEREQUESTED, but the prefix makes it a
     * different key.
     */
    public static final String CALENDAR_ISRESPONSEREQUESTED = "calendar:IsResponseRequested";
    public static final String CALENDAR_CALENDARITEMTYPE = "calendar:CalendarItemType";
    public static final String CALENDAR_MYRESPONSETYPE = "calendar:MyResponseType";
    public static final String CALENDAR_ORGANIZER = "calendar:Organizer";
    public static final String CALENDAR_REQUIREDATTENDEES = "calendar:RequiredAttendees";
    public static final String CALENDAR_OPTIONALATTENDEES = "calendar:OptionalAttendees";
    public static final String CALENDAR_RESOURCES = "calendar:Resources";
    public static final String CALENDAR_CONFLICTINGMEETINGCOUNT = "calendar:ConflictingMeetingCount";
    public static final String CALENDAR_ADJACENTMEETINGCOUNT = "calendar:AdjacentMeetingCount";
    public static final String CALENDAR_CONFLICTINGMEETINGS = "calendar:ConflictingMeetings";
    public static final String CALENDAR_ADJACENTMEETINGS = "calendar:AdjacentMeetings";
    public static final String CALENDAR_DURATION = "calendar:Duration";
    /**
     * There are three separate time-zone values, "calendar:TimeZone", "calendar:MeetingTimeZone"
     * and the plain "CalendarTimeZone", and none of them is equal to another.
     */
    public static final String CALENDAR_TIMEZONE = "calendar:TimeZone";
    public static final String CALENDAR_APPOINTMENTREPLYTIME = "calendar:AppointmentReplyTime";
    public static final String CALENDAR_APPOINTMENTSEQUENCENUMBER = "calendar:AppointmentSequenceNumber";
    public static final String CALENDAR_APPOINTMENTSTATE = "calendar:AppointmentState";
    public static final String CALENDAR_RECURRENCE = "calendar:Recurrence";
    public static final String CALENDAR_FIRSTOCCURRENCE = "calendar:FirstOccurrence";
    public static final String CALENDAR_LASTOCCURRENCE = "calendar:LastOccurrence";
    public static final String CALENDAR_MODIFIEDOCCURRENCES = "calendar:ModifiedOccurrences";
    public static final String CALENDAR_DELETEDOCCURRENCES = "calendar:DeletedOccurrences";
    /**
     * This is distinct from CALENDAR_MEETINGZONE at the end of this group, whose value is the
     * plain name "CalendarTimeZone".
     */
    public static final String CALENDAR_MEETINGTIMEZONE = "calendar:MeetingTimeZone";
    public static final String CALENDAR_CONFERENCETYPE = "calendar:ConferenceType";
    public static final String CALENDAR_ALLOWNEWTIMEPROPOSAL = "calendar:AllowNewTimeProposal";
    public static final String CALENDAR_ISONLINEMEETING = "calendar:IsOnlineMeeting";
    public static final String CALENDAR_MEETINGWORKSPACEURL = "calendar:MeetingWorkspaceUrl";
    public static final String CALENDAR_NETSHOWURL = "calendar:NetShowUrl";
    public static final String CALENDAR_UID = "calendar:UID";
    public static final String CALENDAR_RECURRENCEID = "calendar:RecurrenceId";
    public static final String CALENDAR_DATETIMESTAMP = "calendar:DateTimeStamp";
    /**
     * The start and end time-zone paths come as a pair, differing only in "Start" versus "End".
     */
    public static final String CALENDAR_STARTTIMEZONE = "calendar:StartTimeZone";
    public static final String CALENDAR_ENDTIMEZONE = "calendar:EndTimeZone";
    /**
     * These are the first calendar values without a "calendar:" prefix, so a prefix test by group
     * fails from here to the end of the calendar block.
     */
    public static final String CALENDAR_TRAVELTIMEBEFORE = "TravelTimeBefore";
    public static final String CALENDAR_TRAVELTIMEAFTER = "TravelTimeAfter";
    /**
     * This is a plain name, like the other values from here to the end of the calendar block.
     */
    public static final String CALENDAR_CONFERENCETELURI = "ConferenceTelURI";
    public static final String CALENDAR_ONLINEMEETINGCONFLINK = "OnlineMeetingConfLink";
    public static final String CALENDAR_ONLINEMEETINGEXTERNALLINK = "OnlineMeetingExternalLink";
    public static final String CALENDAR_ONLINEMEETINGINTERNALLINK = "OnlineMeetingInternalLink";
    /**
     * The four "UC" values share that leading pair of letters but have no colon or prefix.
     */
    public static final String CALENDAR_UCCAPABILITIES = "UCCapabilities";
    public static final String CALENDAR_UCINBAND = "UCInband";
    public static final String CALENDAR_UCMEETINGSETTING = "UCMeetingSetting";
    public static final String CALENDAR_UCMEETINGSETTINGSENT = "UCMeetingSettingSent";
    public static final String CALENDAR_UCOPENEDCONFERENCEID = "UCOpenedConferenceID";
    public static final String CALENDAR_CONFERENCEINFO = "ConferenceInfo";
    public static final String CALENDAR_IGNORELIVEMEETING = "IgnoreLiveMeeting";
    /**
     * The value is "CalendarTimeZone"; go by this text rather than by the field name when
     * matching.
     */
    public static final String CALENDAR_MEETINGZONE = "CalendarTimeZone";

    // Task Item Properties
    public static final String TASK_ACTUALWORK = "task:ActualWork";
    /**
     * Every task path begins with "task:". Several of these have hex counterparts among the
     * PR_TASK_ constants above.
     */
    public static final String TASK_ASSIGNEDTIME = "task:AssignedTime";
    public static final String TASK_BILLINGINFORMATION = "task:BillingInformation";
    public static final String TASK_CHANGECOUNT = "task:ChangeCount";
    public static final String TASK_COMPANIES = "task:Companies";
    /**
     * The hex counterpart is PR_TASK_COMPLETEDATE, 0X810F. A path and a tag are different strings,
     * so code must choose which one it compares.
     */
    public static final String TASK_COMPLETEDATE = "task:CompleteDate";
    public static final String TASK_CONTACTS = "task:Contacts";
    public static final String TASK_DELEGATIONSTATE = "task:DelegationState";
    public static final String TASK_DELEGATOR = "task:Delegator";
    /**
     * PR_TASK_DUEDATE holds the matching hex tag 0X8105; this path is not equal to it.
     */
    public static final String TASK_DUEDATE = "task:DueDate";
    public static final String TASK_ISASSIGNMENTEDITABLE = "task:IsAssignmentEditable";
    /**
     * PR_TASK_ISCOMPLETE holds the matching hex tag 0X811C.
     */
    public static final String TASK_ISCOMPLETE = "task:IsComplete";
    public static final String TASK_ISRECURRING = "task:IsRecurring";
    /**
     * There are two hex tags with team-task names, PR_TASK_ISTEAMTASK and PR_TASK_ISTEAMTASK2,
     * against this single path.
     */
    public static final String TASK_ISTEAMTASK = "task:IsTeamTask";
    public static final String TASK_MILEAGE = "task:Mileage";
    /**
     * PR_TASK_OWNER, 0X811F, is the hex counterpart with the same name.
     */
    public static final String TASK_OWNER = "task:Owner";
    public static final String TASK_PERCENTCOMPLETE = "task:PercentComplete";
    public static final String TASK_RECURRENCE = "task:Recurrence";
    public static final String TASK_STARTDATE = "task:StartDate";
    /**
     * PR_TASK_STATUS, 0X8101, is the hex tag with the matching name.
     */
    public static final String TASK_STATUS = "task:Status";
    public static final String TASK_STATUSDESCRIPTION = "task:StatusDescription";
    public static final String TASK_TOTALWORK = "task:TotalWork";

    // Contact Item Properties
    public static final String CONTACTS_ASSISTANTNAME = "contacts:AssistantName";
    /**
     * These contact paths use the "contacts:" prefix, the same one used by the indexed entries
     * declared earlier.
     */
    public static final String CONTACTS_BIRTHDAY = "contacts:Birthday";
    public static final String CONTACTS_BUSINESSHOMEPAGE = "contacts:BusinessHomePage";
    public static final String CONTACTS_CHILDREN = "contacts:Children";
    public static final String CONTACTS_COMPANIES = "contacts:Companies";
    public static final String CONTACTS_COMPANYNAME = "contacts:CompanyName";
    public static final String CONTACTS_COMPLETENAME = "contacts:CompleteName";
    public static final String CONTACTS_CONTACTSOURCE = "contacts:ContactSource";
    public static final String CONTACTS_CULTURE = "contacts:Culture";
    public static final String CONTACTS_DEPARTMENT = "contacts:Department";
    public static final String CONTACTS_DISPLAYNAME = "contacts:DisplayName";
    /**
     * The plural "EmailAddresses" differs from the singular "EmailAddress" in the indexed
     * constants. Cutting the last part off CONTACTS_EMAILADDRESS1 gives "contacts:EmailAddress",
     * which is not equal to this value.
     */
    public static final String CONTACTS_EMAILADDRESSES = "contacts:EmailAddresses";
    public static final String CONTACTS_FILEAS = "contacts:FileAs";
    public static final String CONTACTS_FILEASMAPPING = "contacts:FileAsMapping";
    public static final String CONTACTS_GENERATION = "contacts:Generation";
    public static final String CONTACTS_GIVENNAME = "contacts:GivenName";
    /**
     * The same plural-versus-singular gap holds here: the indexed IM constants use
     * "contacts:ImAddress".
     */
    public static final String CONTACTS_IMADDRESSES = "contacts:ImAddresses";
    public static final String CONTACTS_INITIALS = "contacts:Initials";
    public static final String CONTACTS_JOBTITLE = "contacts:JobTitle";
    public static final String CONTACTS_MANAGER = "contacts:Manager";
    public static final String CONTACTS_MIDDLENAME = "contacts:MiddleName";
    public static final String CONTACTS_MILEAGE = "contacts:Mileage";
    public static final String CONTACTS_NICKNAME = "contacts:Nickname";
    public static final String CONTACTS_OFFICELOCATION = "contacts:OfficeLocation";
    /**
     * The indexed phone constants share "contacts:PhoneNumber", without the plural "s" used here.
     */
    public static final String CONTACTS_PHONENUMBERS = "contacts:PhoneNumbers";
    /**
     * The indexed address constants start with "contacts:PhysicalAddress", the singular form.
     */
    public static final String CONTACTS_PHYSICALADDRESSES = "contacts:PhysicalAddresses";
    public static final String CONTACTS_POSTALADDRESSINDEX = "contacts:PostalAddressIndex";
    public static final String CONTACTS_PROFESSION = "contacts:Profession";
    public static final String CONTACTS_SPOUSENAME = "contacts:SpouseName";
    public static final String CONTACTS_SURNAME = "contacts:Surname";
    public static final String CONTACTS_WEDDINGANNIVERSARY = "contacts:WeddingAnniversary";
    /**
     * PR_CONTACTS_HASPICTURE holds the matching hex tag 0X8015; this is the path form of the same
     * name.
     */
    public static final String CONTACTS_HASPICTURE = "contacts:HasPicture";
    public static final String CONTACTS_NOTES = "contacts:Notes";

    // Distribution List Item Properties
    public static final String DISTRIBUTIONLIST_MEMBERS = "distributionlist:Members";

    // Post Item Properties
    public static final String POSTITEM_POSTEDTIME = "postitem:PostedTime";

    // Conversation Item Properties
    public static final String CONVERSATION_CONVERSATIONID = "conversation:ConversationId";
    /**
     * MESSAGE_CONVERSATIONTOPIC has the same local name under the "message:" prefix, so the two
     * are different strings.
     */
    public static final String CONVERSATION_CONVERSATIONTOPIC = "conversation:ConversationTopic";
    /**
     * From here on, each property is followed by a "Global" form that inserts "Global" after the
     * prefix. For example, "conversation:Size" pairs with "conversation:GlobalSize".
     * ConversationId and ConversationTopic have no such twin.
     */
    public static final String CONVERSATION_UNIQUERECIPIENTS = "conversation:UniqueRecipients";
    public static final String CONVERSATION_GLOBALUNIQUERECIPIENTS = "conversation:GlobalUniqueRecipients";
    public static final String CONVERSATION_UNIQUEUNREADSENDERS = "conversation:UniqueUnreadSenders";
    public static final String CONVERSATION_GLOBALUNIQUEUNREADSENDERS = "conversation:GlobalUniqueUnreadSenders";
    public static final String CONVERSATION_UNIQUESENDERS = "conversation:UniqueSenders";
    public static final String CONVERSATION_GLOBALUNIQUESENDERS = "conversation:GlobalUniqueSenders";
    /**
     * The pattern holds here too: removing "Global" from the second value gives back the first.
     */
    public static final String CONVERSATION_LASTDELIVERYTIME = "conversation:LastDeliveryTime";
    public static final String CONVERSATION_GLOBALLASTDELIVERYTIME = "conversation:GlobalLastDeliveryTime";
    public static final String CONVERSATION_CATEGORIES = "conversation:Categories";
    public static final String CONVERSATION_GLOBALCATEGORIES = "conversation:GlobalCategories";
    public static final String CONVERSATION_FLAGSTATUS = "conversation:FlagStatus";
    public static final String CONVERSATION_GLOBALFLAGSTATUS = "conversation:GlobalFlagStatus";
    public static final String CONVERSATION_HASATTACHMENTS = "conversation:HasAttachments";
    public static final String CONVERSATION_GLOBALHASATTACHMENTS = "conversation:GlobalHasAttachments";
    /**
     * The message and unread counts follow the same paired layout: a plain form, then a Global
     * form.
     */
    public static final String CONVERSATION_MESSAGECOUNT = "conversation:MessageCount";
    public static final String CONVERSATION_GLOBALMESSAGECOUNT = "conversation:GlobalMessageCount";
    public static final String CONVERSATION_UNREADCOUNT = "conversation:UnreadCount";
    public static final String CONVERSATION_GLOBALUNREADCOUNT = "conversation:GlobalUnreadCount";
    public static final String CONVERSATION_SIZE = "conversation:Size";
    public static final String CONVERSATION_GLOBALSIZE = "conversation:GlobalSize";
    public static final String CONVERSATION_ITEMCLASSES = "conversation:ItemClasses";
    public static final String CONVERSATION_GLOBALITEMCLASSES = "conversation:GlobalItemClasses";
    public static final String CONVERSATION_IMPORTANCE = "conversation:Importance";
    public static final String CONVERSATION_GLOBALIMPORTANCE = "conversation:GlobalImportance";
    /**
     * This is the last pair. Thirteen plain properties each have a Global twin, giving 26 of the
     * 28 conversation constants.
     */
    public static final String CONVERSATION_ITEMIDS = "conversation:ItemIds";
    public static final String CONVERSATION_GLOBALITEMIDS = "conversation:GlobalItemIds";

}
