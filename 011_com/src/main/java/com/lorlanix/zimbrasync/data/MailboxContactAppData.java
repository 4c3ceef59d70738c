package com.lorlanix.zimbrasync.data;

import com.lorlanix.common.mailbox.ContactConstants;
import com.lorlanix.common.service.ServiceException;
import com.lorlanix.common.util.LorlanixLog;
import com.lorlanix.cs.mailbox.Contact;
import com.lorlanix.cs.mailbox.MailItem;
import com.lorlanix.cs.mailbox.Mailbox;
import com.lorlanix.cs.mailbox.OperationContext;
import com.lorlanix.cs.mime.ParsedContact;
import com.lorlanix.zimbrasync.LorlanixSyncException;
import com.lorlanix.zimbrasync.util.SyncUtil;
import com.lorlanix.zimbrasync.wbxml.BinaryCodecException;
import com.lorlanix.zimbrasync.wbxml.BinaryParser;
import com.lorlanix.zimbrasync.wbxml.BinarySerializer;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TimeZone;

/**
 * A contact as Contacts (POOMCONTACTS) and Contacts2 carry it, and as the mailbox keeps it: the
 * contact's fields by their names in the mailbox. The notes of the contact are its body; its
 * categories are its tags.
 */
public class MailboxContactAppData extends MailboxAppData {

    /**
     * The POOMCONTACTS elements and the mailbox fields they carry.
     */
    private static final String[][] CONTACT_FIELDS = {
        { "AssistantName", ContactConstants.A_otherAsstName },
        { "AssistantPhoneNumber", ContactConstants.A_assistantPhone },
        { "Business2PhoneNumber", ContactConstants.A_workPhone2 },
        { "BusinessAddressCity", ContactConstants.A_workCity },
        { "BusinessAddressCountry", ContactConstants.A_workCountry },
        { "BusinessAddressPostalCode", ContactConstants.A_workPostalCode },
        { "BusinessAddressState", ContactConstants.A_workState },
        { "BusinessAddressStreet", ContactConstants.A_workStreet },
        { "BusinessFaxNumber", ContactConstants.A_workFax },
        { "BusinessPhoneNumber", ContactConstants.A_workPhone },
        { "CarPhoneNumber", ContactConstants.A_carPhone },
        { "CompanyName", ContactConstants.A_company },
        { "Department", ContactConstants.A_department },
        { "Email1Address", ContactConstants.A_email },
        { "Email2Address", ContactConstants.A_email2 },
        { "Email3Address", ContactConstants.A_email3 },
        { "FirstName", ContactConstants.A_firstName },
        { "Home2PhoneNumber", ContactConstants.A_homePhone2 },
        { "HomeAddressCity", ContactConstants.A_homeCity },
        { "HomeAddressCountry", ContactConstants.A_homeCountry },
        { "HomeAddressPostalCode", ContactConstants.A_homePostalCode },
        { "HomeAddressState", ContactConstants.A_homeState },
        { "HomeAddressStreet", ContactConstants.A_homeStreet },
        { "HomeFaxNumber", ContactConstants.A_homeFax },
        { "HomePhoneNumber", ContactConstants.A_homePhone },
        { "JobTitle", ContactConstants.A_jobTitle },
        { "LastName", ContactConstants.A_lastName },
        { "MiddleName", ContactConstants.A_middleName },
        { "MobilePhoneNumber", ContactConstants.A_mobilePhone },
        { "OfficeLocation", ContactConstants.A_office },
        { "OtherAddressCity", ContactConstants.A_otherCity },
        { "OtherAddressCountry", ContactConstants.A_otherCountry },
        { "OtherAddressPostalCode", ContactConstants.A_otherPostalCode },
        { "OtherAddressState", ContactConstants.A_otherState },
        { "OtherAddressStreet", ContactConstants.A_otherStreet },
        { "PagerNumber", ContactConstants.A_pager },
        { "RadioPhoneNumber", ContactConstants.A_otherPhone },
        { "Suffix", ContactConstants.A_nameSuffix },
        { "Title", ContactConstants.A_namePrefix },
        { "WebPage", ContactConstants.A_workURL },
        { "YomiCompanyName", ContactConstants.A_phoneticCompany },
        { "YomiFirstName", ContactConstants.A_phoneticFirstName },
        { "YomiLastName", ContactConstants.A_phoneticLastName },
    };

    /**
     * The POOMCONTACTS dates and the mailbox fields that keep them as yyyy-MM-dd.
     */
    private static final String[][] DATE_FIELDS = {
        { "Anniversary", ContactConstants.A_anniversary },
        { "Birthday", ContactConstants.A_birthday },
    };

    /**
     * The Contacts2 elements and the mailbox fields they carry.
     */
    private static final String[][] CONTACTS2_FIELDS = {
        { "IMAddress", ContactConstants.A_imAddress1 },
        { "IMAddress2", ContactConstants.A_imAddress2 },
        { "IMAddress3", ContactConstants.A_imAddress3 },
        { "ManagerName", ContactConstants.A_otherMgrName },
        { "CompanyMainPhone", ContactConstants.A_companyPhone },
        { "NickName", ContactConstants.A_nickname },
    };

    private static final String NS_CONTACTS = "POOMCONTACTS";
    private static final String NS_CONTACTS2 = "Contacts2";
    private static final String NS_BASE = "AirSyncBase";

    protected final Mailbox mbox;
    protected ProtocolVersion protocolVersion;

    /**
     * The contact's fields; for data parsed from a device, the fields it sent.
     */
    protected Map<String, String> fields = new LinkedHashMap<String, String>();

    /**
     * Whether the device sent a body; a contact whose body was not sent keeps its notes.
     */
    protected boolean hasBody = false;

    /**
     * Data to be filled from what a device sends.
     */
    public MailboxContactAppData(Mailbox mbox) {
        this.mbox = mbox;
    }

    /**
     * Data of a stored contact, to be sent to a device.
     */
    public MailboxContactAppData(OperationContext octxt, Contact contact, ProtocolVersion protocolVersion, Mailbox mbox)
            throws ServiceException, IOException {
        this(octxt, contact.getFields(), protocolVersion, mbox);
        addCategories(octxt, mbox, contact);
    }

    protected MailboxContactAppData(OperationContext octxt, Map<String, String> fields, ProtocolVersion protocolVersion,
            Mailbox mbox) {
        this.mbox = mbox;
        this.protocolVersion = protocolVersion;
        this.fields.putAll(fields);
    }

    /**
     * Writes the contact's elements into a Sync or ItemOperations response.
     *
     * @param supportsCategories whether the device takes the contact's categories
     * @param supportsContacts2 whether the device takes the Contacts2 elements
     * @param useRtf whether the body goes as RTF rather than plain text
     * @param truncationSize the most characters of the body to send; -1 for all
     * @param allOrNone whether a body longer than that is left out rather than cut
     */
    public void encode(BinarySerializer serializer, boolean supportsCategories, boolean supportsContacts2,
            boolean useRtf, int truncationSize, boolean allOrNone)
            throws LorlanixSyncException, BinaryCodecException, IOException {
        for (String[] field : DATE_FIELDS) {
            String date = toActiveSyncDate(fields.get(field[1]));
            if (date != null) {
                serializer.textElement(NS_CONTACTS, field[0], date);
            }
        }
        for (String[] field : CONTACT_FIELDS) {
            String value = fields.get(field[1]);
            if (value != null && value.length() > 0) {
                serializer.textElementWithEscapeCheck(NS_CONTACTS, field[0], value);
            }
        }
        String fileAs = getFileAs();
        if (fileAs.length() > 0) {
            serializer.textElementWithEscapeCheck(NS_CONTACTS, "FileAs", fileAs);
        }
        encodeBody(serializer, useRtf, truncationSize, allOrNone);
        if (supportsCategories) {
            encodeCategories(serializer, NS_CONTACTS, "Categories", "Category");
        }
        if (supportsContacts2) {
            for (String[] field : CONTACTS2_FIELDS) {
                String value = fields.get(field[1]);
                if (value != null && value.length() > 0) {
                    serializer.textElementWithEscapeCheck(NS_CONTACTS2, field[0], value);
                }
            }
        }
    }

    /**
     * From 12.0 on the body goes in AirSyncBase's Body, with its type and size; before, as
     * Contacts' Body (or Rtf) and BodySize.
     */
    private void encodeBody(BinarySerializer serializer, boolean useRtf, int truncationSize, boolean allOrNone)
            throws BinaryCodecException, IOException {
        String notes = fields.get(ContactConstants.A_notes);
        if (notes == null || notes.length() == 0) {
            return;
        }
        int size = notes.getBytes(StandardCharsets.UTF_8).length;
        boolean truncated = truncationSize >= 0 && notes.length() > truncationSize;
        if (protocolVersion != null && protocolVersion.isAtLeast12dot0()) {
            serializer.openTag(NS_BASE, "Body");
            serializer.integerElement(NS_BASE, "Type", BodyType.getBodyType(useRtf ? BodyType.RTF : BodyType.PlainText));
            serializer.integerElement(NS_BASE, "EstimatedDataSize", size);
            if (truncated) {
                serializer.integerElement(NS_BASE, "Truncated", 1);
            }
            if (!(truncated && allOrNone)) {
                String text = truncated ? notes.substring(0, truncationSize) : notes;
                serializer.textElementWithEscapeCheck(NS_BASE, "Data", useRtf ? SyncUtil.textToRtf(text) : text);
            }
            serializer.closeTag();
        } else if (useRtf) {
            serializer.textElement(NS_CONTACTS, "Rtf", SyncUtil.textToRtf(notes));
        } else {
            serializer.textElementWithEscapeCheck(NS_CONTACTS, "Body", truncated ? notes.substring(0, truncationSize)
                    : notes);
            serializer.integerElement(NS_CONTACTS, "BodySize", size);
            if (truncated) {
                serializer.integerElement(NS_CONTACTS, "BodyTruncated", 1);
            }
        }
    }

    /**
     * How a device files the contact: "Last, First", else the company, else the first address.
     */
    private String getFileAs() {
        String first = fields.get(ContactConstants.A_firstName);
        String last = fields.get(ContactConstants.A_lastName);
        StringBuilder fileAs = new StringBuilder();
        if (last != null && last.length() > 0) {
            fileAs.append(last);
        }
        if (first != null && first.length() > 0) {
            if (fileAs.length() > 0) {
                fileAs.append(", ");
            }
            fileAs.append(first);
        }
        if (fileAs.length() == 0) {
            String company = fields.get(ContactConstants.A_company);
            String email = fields.get(ContactConstants.A_email);
            fileAs.append(company != null && company.length() > 0 ? company : email != null ? email : "");
        }
        return fileAs.toString();
    }

    /**
     * Reads the elements of the contact in a client Add or Change, up to the end of its
     * ApplicationData.
     */
    public void parse(BinaryParser parser) throws LorlanixSyncException, BinaryCodecException, IOException {
        // 2 is a start tag
        while (parser.next() == 2) {
            String name = parser.getName();
            String ns = parser.getNamespace();
            if (NS_CONTACTS.equals(ns) && "Categories".equals(name)) {
                parseCategories(parser, NS_CONTACTS, "Category");
            } else if (NS_CONTACTS.equals(ns) && "Body".equals(name)) {
                setNotes(parser.nextText());
            } else if (NS_CONTACTS.equals(ns) && "Rtf".equals(name)) {
                try {
                    setNotes(SyncUtil.rtfToText(parser.nextText()));
                } catch (ServiceException x) {
                    throw new LorlanixSyncException(x);
                }
            } else if (NS_BASE.equals(ns) && "Body".equals(name)) {
                parseBody(parser);
            } else if (NS_CONTACTS.equals(ns) && fieldOf(DATE_FIELDS, name) != null) {
                String date = fromActiveSyncDate(parser.nextText());
                if (date != null) {
                    fields.put(fieldOf(DATE_FIELDS, name), date);
                }
            } else if (NS_CONTACTS.equals(ns) && fieldOf(CONTACT_FIELDS, name) != null) {
                fields.put(fieldOf(CONTACT_FIELDS, name), parser.nextText());
            } else if (NS_CONTACTS2.equals(ns) && fieldOf(CONTACTS2_FIELDS, name) != null) {
                fields.put(fieldOf(CONTACTS2_FIELDS, name), parser.nextText());
            } else {
                parser.skipUnknownElement();
            }
        }
    }

    /**
     * AirSyncBase's Body: its Data, of type plain text or RTF.
     */
    private void parseBody(BinaryParser parser) throws LorlanixSyncException, BinaryCodecException, IOException {
        int type = BodyType.getBodyType(BodyType.PlainText);
        String data = null;
        while (parser.next() == 2) {
            if ("Type".equals(parser.getName())) {
                type = parser.nextIntegerContent();
            } else if ("Data".equals(parser.getName())) {
                data = parser.nextText();
            } else {
                parser.skipUnknownElement();
            }
        }
        if (data == null) {
            return;
        }
        if (type == BodyType.getBodyType(BodyType.RTF)) {
            try {
                data = SyncUtil.rtfToText(data);
            } catch (ServiceException x) {
                throw new LorlanixSyncException(x);
            }
        }
        setNotes(data);
    }

    private void setNotes(String notes) {
        fields.put(ContactConstants.A_notes, notes);
        hasBody = true;
    }

    private static String fieldOf(String[][] table, String element) {
        for (String[] field : table) {
            if (field[0].equals(element)) {
                return field[1];
            }
        }
        return null;
    }

    /**
     * The fields of a contact changed by the device: the fields it sent replace the ones it
     * carries, and the ones it carries but did not send are taken off; the other fields of the
     * contact, and its notes when no body was sent, stay.
     */
    protected Map<String, String> mergeFields(Map<String, String> oldFields) {
        Map<String, String> merged = new LinkedHashMap<String, String>(oldFields);
        for (String[][] table : new String[][][] { CONTACT_FIELDS, DATE_FIELDS, CONTACTS2_FIELDS }) {
            for (String[] field : table) {
                merged.remove(field[1]);
            }
        }
        if (hasBody) {
            merged.remove(ContactConstants.A_notes);
        }
        for (Map.Entry<String, String> field : fields.entrySet()) {
            if (field.getValue() != null && field.getValue().length() > 0) {
                merged.put(field.getKey(), field.getValue());
            }
        }
        return merged;
    }

    /**
     * The fields the device sent, without empty ones, for a new contact.
     */
    protected Map<String, String> newFields() {
        return mergeFields(new LinkedHashMap<String, String>());
    }

    /**
     * Changes the stored contact to what the device sent, and gives it the categories the device
     * sent.
     */
    public Contact modifyContact(Mailbox mbox, OperationContext octxt, int itemId) throws ServiceException {
        Contact contact = (Contact) mbox.getItemById(octxt, itemId, MailItem.Type.CONTACT);
        mbox.modifyContact(octxt, itemId, new ParsedContact(mergeFields(contact.getFields()), null));
        saveMailItemCategories(octxt, mbox, itemId, MailItem.Type.CONTACT);
        return (Contact) mbox.getItemById(octxt, itemId, MailItem.Type.CONTACT);
    }

    /**
     * Creates the contact the device sent in the folder, with the categories it sent.
     */
    public Contact createContact(Mailbox mbox, OperationContext octxt, int folderId) throws ServiceException {
        String[] tags = categories == null ? null : categories.toArray(new String[categories.size()]);
        Contact contact = mbox.createContact(octxt, new ParsedContact(newFields(), null), folderId, tags);
        LorlanixLog.sync.debug("created contact %d in folder %d", contact.getId(), folderId);
        return contact;
    }

    /**
     * A date of the mailbox (yyyy-MM-dd) as Contacts carries it, at midnight UTC; null for a
     * date that is not in that form.
     */
    static String toActiveSyncDate(String date) {
        if (date == null || date.length() == 0) {
            return null;
        }
        SimpleDateFormat in = new SimpleDateFormat("yyyy-MM-dd");
        in.setTimeZone(TimeZone.getTimeZone("UTC"));
        in.setLenient(false);
        try {
            return SyncUtil.getFormattedUtcDateTime(in.parse(date).getTime(), true);
        } catch (ParseException x) {
            return null;
        }
    }

    /**
     * A date as a device sends it (2009-11-12T00:00:00.000Z) as the mailbox keeps it. Devices
     * send the local midnight of the day in UTC, so the time is rounded to the nearest day.
     */
    static String fromActiveSyncDate(String date) {
        try {
            Date dt = SyncUtil.formattedUtcToDate(date);
            SimpleDateFormat out = new SimpleDateFormat("yyyy-MM-dd");
            out.setTimeZone(TimeZone.getTimeZone("UTC"));
            return out.format(new Date(dt.getTime() + 12L * 3600 * 1000));
        } catch (ParseException x) {
            LorlanixLog.sync.warn("invalid contact date %s", date);
            return null;
        }
    }
}
