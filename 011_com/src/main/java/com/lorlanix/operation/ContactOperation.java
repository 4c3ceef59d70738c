/*
 * Converts EWS contact and distribution-list requests into the mailbox's flat contact field map,
 * plus a multimap of extra vCard properties, and creates or modifies contacts through the mailbox.
 * createContact and createDistributionList build a fresh field map from the request and pass it,
 * wrapped in a ParsedContact, to the mailbox's createContact. updateContact starts from the stored
 * contact's fields and extra properties. It routes each set or append change to applyUpdates and
 * each delete change to applyDeletes, then turns categories into tags and writes the merged map
 * back. Every mailbox call uses the OperationContext built in the constructor, and the extra
 * properties are encoded into the "vcardXProps" field just before each save.
 */
package com.lorlanix.operation;

import com.google.common.base.Strings;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ListMultimap;
import com.microsoft.schemas.exchange.services._2006.types.AppendToItemFieldType;
import com.microsoft.schemas.exchange.services._2006.types.BasePathToElementType;
import com.microsoft.schemas.exchange.services._2006.types.CompleteNameType;
import com.microsoft.schemas.exchange.services._2006.types.ContactItemType;
import com.microsoft.schemas.exchange.services._2006.types.DeleteItemFieldType;
import com.microsoft.schemas.exchange.services._2006.types.DistributionListType;
import com.microsoft.schemas.exchange.services._2006.types.MemberType;
import com.microsoft.schemas.exchange.services._2006.types.EmailAddressDictionaryEntryType;
import com.microsoft.schemas.exchange.services._2006.types.EmailAddressDictionaryType;
import com.microsoft.schemas.exchange.services._2006.types.ExtendedPropertyType;
import com.microsoft.schemas.exchange.services._2006.types.ImAddressDictionaryEntryType;
import com.microsoft.schemas.exchange.services._2006.types.ImAddressDictionaryType;
import com.microsoft.schemas.exchange.services._2006.types.ItemChangeDescriptionType;
import com.microsoft.schemas.exchange.services._2006.types.ItemType;
import com.microsoft.schemas.exchange.services._2006.types.PathToExtendedFieldType;
import com.microsoft.schemas.exchange.services._2006.types.PathToIndexedFieldType;
import com.microsoft.schemas.exchange.services._2006.types.PathToUnindexedFieldType;
import com.microsoft.schemas.exchange.services._2006.types.PhoneNumberDictionaryEntryType;
import com.microsoft.schemas.exchange.services._2006.types.PhoneNumberDictionaryType;
import com.microsoft.schemas.exchange.services._2006.types.PhysicalAddressDictionaryEntryType;
import com.microsoft.schemas.exchange.services._2006.types.PhysicalAddressDictionaryType;
import com.microsoft.schemas.exchange.services._2006.types.SetItemFieldType;
import com.microsoft.schemas.exchange.services._2006.types.TimeZoneDefinitionType;
import com.lorlanix.common.calendar.WellKnownTimeZones;
import com.lorlanix.common.mailbox.ContactConstants;
import com.lorlanix.common.service.ServiceException;
import com.lorlanix.common.util.Pair;
import com.lorlanix.common.util.LorlanixLog;
import com.lorlanix.cs.account.Account;
import com.lorlanix.cs.mailbox.Contact;
import com.lorlanix.cs.mailbox.MailItem;
import com.lorlanix.cs.mailbox.Mailbox;
import com.lorlanix.cs.mailbox.OperationContext;
import com.lorlanix.cs.mailbox.Tag;
import com.lorlanix.cs.mailbox.VCardParamsAndValue;
import com.lorlanix.cs.mime.ParsedContact;
import com.lorlanix.ews.auth.LorlanixAuth;
import com.lorlanix.ews.service.EwsConstants;
import com.lorlanix.ews.util.ContactUtil;
import com.lorlanix.ews.util.EwsUtil;
import com.lorlanix.ews.util.FolderUtil;
import com.lorlanix.ews.util.ItemUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import javax.xml.bind.JAXBElement;

/**
 * Class to wrap Contact operations of lorlanix
 */
public class ContactOperation extends LorlanixOperation {

    /**
     * Binds the operation to one account and mailbox and builds the shared OperationContext.
     * lorlanixAuth must be non-null because it is read below.
     */
    public ContactOperation(Account account, Mailbox mailbox, LorlanixAuth lorlanixAuth) throws ServiceException {
        this.account = account;
        this.mailbox = mailbox;
        // A null mailbox is accepted, and the context is then built from the account alone.
        // createDistributionList, and the non-shared paths of createContact and updateContact,
        // still call this.mailbox directly, so those paths need a mailbox.
        if (mailbox == null) {
            this.octxt = new OperationContext(account);
        } else {
            this.octxt = new OperationContext(mailbox);
        }
        this.lorlanixAuth = lorlanixAuth;
        // Client user agent and IP are set on the context once, so every mailbox call made through
        // octxt carries them.
        octxt.setUserAgent(lorlanixAuth.getUserAgent());
        octxt.setRequestIP(lorlanixAuth.getClientIp());
    }

    /**
     * Builds a flat field map plus a multimap of vCard extra properties from an EWS contact, and
     * creates the contact in the given folder with the request's categories as tags. folderId is
     * either a plain numeric id or a shared-folder id. A ServiceException from the mailbox is
     * logged and rethrown as LorlanixOperationException.
     */
    public MailItem createContact(ContactItemType request, String folderId, TimeZoneDefinitionType timeZone)
    throws LorlanixOperationException {
        // Stays null when the request has no categories, and createContact then gets a null tag
        // array.
        String[] tags = null;
        Map<String, String> fields = new HashMap<String, String>();
        // Collects properties with no dedicated contact field. At the end they are encoded into
        // one "vcardXProps" string.
        ArrayListMultimap<String, VCardParamsAndValue> multimap = ArrayListMultimap.create();
        // Null request elements leave the key unset, but empty strings are stored. A later put
        // with the same key overwrites the earlier one.
        putFieldIfNotNull(ContactConstants.A_firstName, request.getGivenName(), fields);

        putFieldIfNotNull(ContactConstants.A_lastName, request.getSurname(), fields);
        //email addresses - only 3 are supported in contact
        EmailAddressDictionaryType addresses = request.getEmailAddresses();
        if (addresses != null) {
            List<EmailAddressDictionaryEntryType> addrList = addresses.getEntry();
            if (addrList != null) {
                // Entries fill these slots in list order. With four entries, the first three go to
                // email, email2 and email3, and the fourth logs the debug line and stops the loop.
                String[] emailFields = {ContactConstants.A_email, ContactConstants.A_email2, ContactConstants.A_email3};
                int i = 0;
                for (EmailAddressDictionaryEntryType address : addrList ) {
                    if (i >= emailFields.length) {
                        LorlanixLog.ews.debug("more email addresses from client than allowed in server");
                        break;
                    }
                    // i is incremented even when the entry's value is null, so a null entry still
                    // uses up one of the three slots.
                    putFieldIfNotNull(emailFields[i++], address.getValue(), fields);
                }
            }
        }

        //physical address
        PhysicalAddressDictionaryType physicalAddresses = request.getPhysicalAddresses();
        if (physicalAddresses != null) {
            List<PhysicalAddressDictionaryEntryType> addrList = physicalAddresses.getEntry();
            for (PhysicalAddressDictionaryEntryType address :  addrList) {
                // The key is compared by enum ordinal against EwsConstants.ContactAddrType. Any
                // ordinal other than BUSINESS or HOME is written to the "other" address fields.
                // Two entries of the same kind overwrite each other, and the later one wins.
                int addressType = address.getKey().ordinal();
                if (addressType == EwsConstants.ContactAddrType.BUSINESS.ordinal()) {
                    putFieldIfNotNull(ContactConstants.A_workStreet, address.getStreet(), fields);
                    putFieldIfNotNull(ContactConstants.A_workCity, address.getCity(), fields);
                    putFieldIfNotNull(ContactConstants.A_workState, address.getState(), fields);
                    putFieldIfNotNull(ContactConstants.A_workCountry, address.getCountryOrRegion(), fields);
                    putFieldIfNotNull(ContactConstants.A_workPostalCode, address.getPostalCode(), fields);
                } else if (addressType == EwsConstants.ContactAddrType.HOME.ordinal()) {
                    putFieldIfNotNull(ContactConstants.A_homeStreet, address.getStreet(), fields);
                    putFieldIfNotNull(ContactConstants.A_homeCity, address.getCity(), fields);
                    putFieldIfNotNull(ContactConstants.A_homeState, address.getState(), fields);
                    putFieldIfNotNull(ContactConstants.A_homeCountry, address.getCountryOrRegion(), fields);
                    putFieldIfNotNull(ContactConstants.A_homePostalCode, address.getPostalCode(), fields);
                } else {
                    putFieldIfNotNull(ContactConstants.A_otherStreet, address.getStreet(), fields);
                    putFieldIfNotNull(ContactConstants.A_otherCity, address.getCity(), fields);
                    putFieldIfNotNull(ContactConstants.A_otherState, address.getState(), fields);
                    putFieldIfNotNull(ContactConstants.A_otherCountry, address.getCountryOrRegion(), fields);
                    putFieldIfNotNull(ContactConstants.A_otherPostalCode, address.getPostalCode(), fields);
                }
            }
        }

        //phone numbers
        PhoneNumberDictionaryType phoneNumbers = request.getPhoneNumbers();
        if (phoneNumbers != null) {
            List<PhoneNumberDictionaryEntryType> phoneNumberList = phoneNumbers.getEntry();
            for (PhoneNumberDictionaryEntryType phoneNumber : phoneNumberList) {
                // The ordinal of the phone key picks the contact attribute through
                // getContactPhoneNumberKey. An unmapped ordinal yields null, and the entry is
                // dropped after a warning.
                int phoneType = phoneNumber.getKey().ordinal();
                String contactKey = getContactPhoneNumberKey(phoneType);
                if (contactKey != null) {
                    putFieldIfNotNull(contactKey, phoneNumber.getValue(), fields);
                }
            }
        }

        // The birthday is reduced to epoch milliseconds and formatted as a date in the request's
        // time zone. timeZone must therefore be non-null whenever a birthday or anniversary is
        // sent. An instant near midnight can land on a different calendar day depending on that
        // zone.
        if (request.getBirthday() != null) {
            long date = request.getBirthday().toGregorianCalendar().getTimeInMillis();
            putFieldIfNotNull(ContactConstants.A_birthday, getFormattedDate(date, timeZone), fields);
        }

        if (request.getWeddingAnniversary() != null) {
            long date = request.getWeddingAnniversary().toGregorianCalendar().getTimeInMillis();
            putFieldIfNotNull(ContactConstants.A_anniversary, getFormattedDate(date, timeZone), fields);
        }

        putFieldIfNotNull(ContactConstants.A_company, request.getCompanyName(), fields);
        putFieldIfNotNull(ContactConstants.A_department, request.getDepartment(), fields);

        // Fills fullName, prefix, suffix and nickname from the complete name. The top-level
        // Generation and Nickname written later overwrite suffix and nickname when they are
        // non-null.
        if (request.getCompleteName() != null) {
            CompleteNameType completeName = request.getCompleteName();
            putFieldIfNotNull(ContactConstants.A_fullName, completeName.getFullName(), fields);
            putFieldIfNotNull(ContactConstants.A_namePrefix, completeName.getTitle(), fields);
            putFieldIfNotNull(ContactConstants.A_nameSuffix, completeName.getSuffix(), fields);
            putFieldIfNotNull(ContactConstants.A_nickname, completeName.getNickname(), fields);
        }

        putFieldIfNotNull(ContactConstants.A_nameSuffix, request.getGeneration(), fields);

        // The file-as string is generated from the fields gathered so far. Fields put after this
        // point, such as job title or middle name, are not visible to generateFileAs, so moving
        // this block changes the result.
        if (request.getFileAsMapping() != null) {
            String fileAsMapping = request.getFileAsMapping().value();
            String zFileAs = setFileAsData(request, fields, fileAsMapping);
            putFieldIfNotNull(ContactConstants.A_fileAs, zFileAs, fields);
        }

        putFieldIfNotNull(ContactConstants.A_nickname, request.getNickname(), fields);
        putFieldIfNotNull(ContactConstants.A_initials, request.getInitials(), fields);
        putFieldIfNotNull(ContactConstants.A_jobTitle, request.getJobTitle(), fields);
        putFieldIfNotNull(ContactConstants.A_middleName, request.getMiddleName(), fields);
        putFieldIfNotNull(ContactConstants.A_office, request.getOfficeLocation(), fields);
        putFieldIfNotNull(ContactConstants.A_workURL, request.getBusinessHomePage(), fields);

        //imAddress
        ImAddressDictionaryType imAddr = request.getImAddresses();
        if (imAddr != null) {
            List<ImAddressDictionaryEntryType> imAddrList = imAddr.getEntry();
            if (imAddrList != null) {
                String[] imFields = {ContactConstants.A_imAddress1, ContactConstants.A_imAddress2, ContactConstants.A_imAddress3};
                int i = 0;
                for (ImAddressDictionaryEntryType address : imAddrList) {
                    if (i >= imFields.length) {
                        LorlanixLog.ews.debug("more im addresses from client than allowed in server");
                        break;
                    }
                    putFieldIfNotNull(imFields[i++], address.getValue(), fields);
                }
            }
        }

        //body/notes
        if (request.getBody() != null) {
            String note = request.getBody().getValue();
            if (note != null) {
                // The body is reduced to plain text only to test whether it has content. If text
                // remains, the original body value is stored unchanged. If only whitespace
                // remains, notes is stored as an empty string rather than left unset.
                note = EwsUtil.extractBodyText(note).trim();
                if (!note.isEmpty()) {
                    note = request.getBody().getValue();
                }
            }
            putFieldIfNotNull(ContactConstants.A_notes, note, fields);
        }

        //categories
        if (request.getCategories() != null) {
            // This is the request's own list. Names whose tag cannot be created are removed from
            // it, so only tags that exist or were just created reach the contact.
            List<String> tagList = request.getCategories().getString();
            try {
                Mailbox mailbox = this.mailbox;
                String ownerId = null;

                // A shared-folder id names the owner first. Tags are then looked up and created in
                // the grantor's mailbox, the same mailbox the contact is created in further down.
                if (FolderUtil.isSharedItem(folderId)) {
                    Pair<String, String> ids = FolderUtil.parseItemId(folderId);
                    ownerId = ids.getFirst();
                    mailbox = ItemUtil.getGrantorMailbox(ownerId);
                }
                // Iterates over a copy because tagList.remove below changes the original list
                // during the loop.
                for (String tag : new ArrayList<String>(tagList)) {
                    Tag zTag = null;
                    zTag = mailbox.getTagByName(octxt, tag);
                    if (zTag == null) {
                        try {
                            // Only missing names are created. If creation fails, the name is
                            // removed so the contact is not given a tag that does not exist.
                            mailbox.createTag(octxt, tag, (byte) 0);
                        } catch (ServiceException e) {
                            LorlanixLog.ews.errorQuietly(String.format("Unable to create tag %s", tag), e);
                            tagList.remove(tag);
                        }
                    }
                }
            } catch (ServiceException e) {
                // A failure in resolving the grantor mailbox or in looking up a tag ends the loop
                // early. The tag array is still built from the list as it stands at that point.
                LorlanixLog.ews.errorQuietly("Error creating tag", e);
            }
            tags = new String[tagList.size()];
            tagList.toArray(tags);
        }

        //extended properties
        List<ExtendedPropertyType> extPropList = request.getExtendedProperty();
        // For each extended property, the key is the property name if present, otherwise the
        // property tag, otherwise the numeric property id as a string.
        for (ExtendedPropertyType extProp : extPropList) {
            PathToExtendedFieldType extendedField = extProp.getExtendedFieldURI();
            String tag = extendedField.getPropertyName();
            if (tag == null) {
                tag = extendedField.getPropertyTag();
                if (tag == null) {
                    tag = String.valueOf(extendedField.getPropertyId()).toUpperCase();
                }
                // Numeric tags are uppercased and converted with EwsUtil.converToHex, so they can
                // be compared with hex-form constants like the one tested below.
                if (ContactUtil.isNumber(tag)) {
                    tag = tag.toUpperCase();
                    tag = EwsUtil.converToHex(tag);
                }
            }
            // The multi-valued IM list is joined into a single string and kept as an extra vCard
            // property.
            if (tag.equalsIgnoreCase("AdditionalIMAddresses")) {
                if (extProp.getValues() != null) {
                    List<String> imList = extProp.getValues().getValue();
                    String ims = EwsUtil.arrayToString(imList);
                    putFieldIfNotNull("additionalimaddresses", ims, multimap);
                }
            } else if (tag.equalsIgnoreCase("0X3A70")) {
                List<String> certificates = extProp.getValues().getValue();
                String certificate = certificates.get(0);
                String zCertFormat = ContactUtil.removeExtraBytesFromCert(certificate);
                putFieldIfNotNull(ContactConstants.A_userCertificate, zCertFormat, multimap);
            } else {
                // Any other tag is left to ContactUtil.populateContactFields, which receives both
                // maps and chooses where the value goes.
                ContactUtil.populateContactFields(fields, tag, extProp.getValue(), multimap);
            }
        }
        //outlook fields, stored as unknown vcard properties

        putFieldIfNotNull("displayname", request.getDisplayName(), multimap);
        putFieldIfNotNull(ContactConstants.A_nameSuffix, request.getGeneration(), fields);
        putFieldIfNotNull("spousename", request.getSpouseName(), multimap);

        if (request.getChildren() != null) {
            // The children list is joined into one string and stored under the "children" extra
            // property.
            String children = EwsUtil.arrayToString(request.getChildren().getString());
            putFieldIfNotNull("children", children, multimap);
        }

        putFieldIfNotNull("mileage", request.getMileage(), multimap);
        putFieldIfNotNull("officelocation", request.getOfficeLocation(), multimap);
        // String.valueOf never returns null, so a "haspicture" entry is always written, even when
        // the request does not carry the flag.
        putFieldIfNotNull("haspicture", String.valueOf(request.isHasPicture()), multimap);

        // Must run after every multimap put above. Anything added to the multimap after this line
        // would not be saved.
        String encodedOutlookProp = Contact.encodeUnknownVCardProps(multimap);
        fields.put("vcardXProps", encodedOutlookProp);

        try {
            // The initial value is always replaced, by one branch or the other below.
            int targetFolderId = 7;
            String ownerId = null;
            if (FolderUtil.isSharedItem(folderId)) {
                Pair<String, String> ids = FolderUtil.parseItemId(folderId);
                // The part after the owner id must parse as an int. A non-numeric id throws
                // NumberFormatException, which this catch block does not handle.
                targetFolderId = Integer.parseInt(ids.getSecond());
                ownerId = ids.getFirst();
            } else {
                targetFolderId = Integer.parseInt(folderId);
            }
            // The contact goes to the operation's own mailbox unless the folder id names another
            // owner, in which case it goes to that grantor's mailbox.
            Mailbox targetMailbox = this.mailbox;
            if (ownerId != null) {
                targetMailbox = ItemUtil.getGrantorMailbox(ownerId);
            }

            // The fields map now holds both the flat contact attributes and the encoded
            // vcardXProps, and tags may be null.
            ParsedContact pc = new ParsedContact(fields);
            MailItem mailItem = targetMailbox.createContact(octxt, pc, targetFolderId, tags);

            return mailItem;
        } catch (ServiceException e) {
            LorlanixLog.ews.errorQuietly("Error in createContact", e);
            throw new LorlanixOperationException("unable to create contact", e);
        }
    }

    /**
     * The EWS time-zone id is looked up in WellKnownTimeZones, and its display name is used as the
     * Java zone id. TimeZone.getTimeZone falls back to GMT for an id it does not recognise.
     */
    private String getFormattedDate(long timeInMilliSeconds, TimeZoneDefinitionType timeZone) {
        GregorianCalendar gCal = new GregorianCalendar();
        gCal.setTimeZone(TimeZone.getTimeZone(WellKnownTimeZones.
                getTimeZoneById(timeZone.getId()).getDisplayName()));
        gCal.setTimeInMillis(timeInMilliSeconds);
        return getFormattedDate(gCal);
    }

    /**
     * Formats a calendar as a date only, "yyyy-MM-dd", in the calendar's own zone.
     */
    private String getFormattedDate(GregorianCalendar gCal) {
        // A new formatter is built per call because SimpleDateFormat is not thread-safe. Its zone
        // is set to the calendar's, so the printed day matches the calendar's own local day.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        format.setTimeZone(gCal.getTimeZone());
        return format.format(gCal.getTime());
    }

    /**
     * Builds the fileAs value as "<mapping number>:<text>". A mapped value of 1 together with an
     * explicit FileAs string becomes "8:" plus that string; for example, FileAs "Sales Team" gives
     * "8:Sales Team".
     */
    private String setFileAsData(ContactItemType request, Map<String, String> fields, String fileAsMapping) {
        String fileAs = request.getFileAs();
        String zFileAs = null;
        int zFileAsMap = ContactUtil.mapOutlookFileAsToLorlanix(fileAsMapping);
        if (zFileAsMap == 1 && fileAs != null) {
            zFileAsMap = 8;
            zFileAs = "8:" + fileAs;
        } else {
            // Otherwise, the text is generated from the current field map and prefixed with the
            // mapped number and a colon.
            zFileAs = ContactUtil.generateFileAs(fields, zFileAsMap, false);
            zFileAs = zFileAsMap + ":" + zFileAs;
        }
        return zFileAs;
    }

    /**
     * Maps the phone-key enum ordinal to a contact attribute. Both createContact and applyUpdates
     * depend on this table.
     */
    private String getContactPhoneNumberKey(int phoneType) {
        String contactPhoneKey = null;
        switch(phoneType) {
            case 0: contactPhoneKey = ContactConstants.A_assistantPhone; break;
            case 1: contactPhoneKey = ContactConstants.A_workFax; break;
            case 2: contactPhoneKey = ContactConstants.A_workPhone; break;
            case 3: contactPhoneKey = ContactConstants.A_workPhone2; break;
            case 4: contactPhoneKey = ContactConstants.A_callbackPhone; break;
            case 5: contactPhoneKey = ContactConstants.A_carPhone; break;
            case 6: contactPhoneKey = ContactConstants.A_companyPhone; break;
            case 7: contactPhoneKey = ContactConstants.A_homeFax; break;
            case 8: contactPhoneKey = ContactConstants.A_homePhone; break;
            case 9: contactPhoneKey = ContactConstants.A_homePhone2; break;
            case 11: contactPhoneKey = ContactConstants.A_mobilePhone; break;
            case 12: contactPhoneKey = ContactConstants.A_otherFax; break;
            case 13: contactPhoneKey = ContactConstants.A_otherPhone; break;
            case 14: contactPhoneKey = ContactConstants.A_pager; break;
            // Ordinal 10 and any ordinal above 14 end here. For example, ordinal 10 logs "10 is
            // not supported" and returns null, and callers then skip that entry.
            default: LorlanixLog.ews.warn(phoneType + " is not supported");
        }
        return contactPhoneKey;
    }

    /**
     * Skips null so an absent request element never writes a key. Any non-null value replaces the
     * previous value under the same key.
     */
    private void putFieldIfNotNull(String fieldName, String value, Map<String, String> fields) {
        if (value != null) {
            fields.put(fieldName, value);
        }
    }

    /**
     * Unlike the map version, a ListMultimap put adds a value under the key. Two puts to the same
     * key keep both values.
     */
    private void putFieldIfNotNull(String fieldName, String value, ListMultimap<String, VCardParamsAndValue> fields) {
        if (value != null) {
            fields.put(fieldName, new VCardParamsAndValue(value));
        }
    }

    /**
     * Stores a distribution list as a contact of type "group" in this.mailbox. Unlike
     * createContact, folderId must be a plain numeric id, and no tags are set.
     */
    public MailItem createDistributionList(DistributionListType request,  String folderId)
    throws LorlanixOperationException {
        MailItem mailItem = null;
        // A list is kept as a contact group: its name and its members' addresses.
        Map<String, String> fields = new HashMap<String, String>();
        // Marks the contact as a group, so its member list is kept in the "dlist" field.
        fields.put("type", "group");
        putFieldIfNotNull(ContactConstants.A_nickname, request.getDisplayName(), fields);
        putFieldIfNotNull(ContactConstants.A_fileAs, request.getFileAs(), fields);
        List<String> members = new ArrayList<String>();
        if (request.getMembers() != null) {
            for (MemberType member : request.getMembers().getMember()) {
                // Members without a mailbox or without an email address are skipped without any
                // log entry.
                if (member.getMailbox() != null && member.getMailbox().getEmailAddress() != null) {
                    members.add(member.getMailbox().getEmailAddress());
                }
            }
        }
        // Addresses are joined with commas and no spaces. With no members, "dlist" is stored as an
        // empty string.
        fields.put("dlist", String.join(",", members));
        try {
            // Integer.parseInt throws NumberFormatException for a shared or non-numeric id, and
            // this catch block only handles ServiceException.
            mailItem = mailbox.createContact(octxt, new ParsedContact(fields), Integer.parseInt(folderId), null);
        } catch (ServiceException e) {
            LorlanixLog.ews.errorQuietly("Error in createDistributionList", e);
            throw new LorlanixOperationException("unable to create distribution list", e);
        }
        return mailItem;
    }

    /**
     * Applies EWS set, append and delete changes to the stored contact's fields and extra
     * properties, then writes the rebuilt contact back. Returns the contact's new modified
     * sequence. For a non-null ownerId, the change goes to that owner's mailbox. Any
     * ServiceException becomes a LorlanixOperationException.
     */
    public int updateContact(List<ItemChangeDescriptionType> changes, MailItem mailItem,
            String ownerId)
    throws LorlanixOperationException {
        // The -1 is never returned, because the success path replaces it and every failure path
        // throws.
        int newModSequence = -1;
        // mailItem must be a Contact; any other item type throws ClassCastException here.
        Contact zContact = (Contact)mailItem;
        Mailbox targetMailbox = mailbox;
        try {
            if (ownerId != null) {
                targetMailbox = ItemUtil.getGrantorMailbox(ownerId);
            }
            // Changes are applied to the stored contact's own fields and extra properties.
            // Anything a change does not touch keeps its stored value in the rewritten contact.
            Map<String, String> fields = zContact.getFields();
            ListMultimap<String, VCardParamsAndValue> outlookFields = zContact.getUnknownVCardProps();
            // Changes are applied in list order. A later change to the same map key overwrites an
            // earlier one, while a later change to a multimap key adds another value.
            for (ItemChangeDescriptionType change : changes) {
                if (change instanceof SetItemFieldType) {
                    SetItemFieldType setChange = (SetItemFieldType)change;
                    ContactItemType contact = setChange.getContact();
                    ItemType item = setChange.getItem();
                    // Set and append changes go through the same applyUpdates. An append therefore
                    // replaces flat fields just as a set does.
                    applyUpdates(change, contact, fields, outlookFields, item);
                } else if (change instanceof DeleteItemFieldType) {
                    // Deletes of categories remove tags from the mailbox right away. A failure
                    // there throws LorlanixOperationException, which is not caught below, so the
                    // contact is not saved.
                    applyDeletes(change, fields, outlookFields, zContact, targetMailbox);
                } else if (change instanceof AppendToItemFieldType) {
                    AppendToItemFieldType setChange = (AppendToItemFieldType)change;
                    applyUpdates(change, setChange.getContact(), fields, outlookFields, setChange.getItem());
                } else {
                    LorlanixLog.ews.warn("Unknown type for update item.");
                }
            }
            String[] tags = null;
            // "categories" is the comma string that applyUpdates builds from an item:Categories
            // change, and it always ends with a trailing comma.
            if (fields.get("categories") != null) {
                String categories = fields.get("categories");
                List<String> tagList = new ArrayList<String>();
                // Empty pieces are dropped. For example, "Red,,Blue," yields Red and Blue, and an
                // empty string yields no tags at all, yet still gives an empty array that is
                // passed to setTags.
                String[] temp = categories.split(",");
                for (String category : temp) {
                    if (!Strings.isNullOrEmpty(category)) {
                        tagList.add(category);
                    }
                }
                // Missing category names are created first, so every name in tagList exists as a
                // tag before setTags runs.
                ItemUtil.createNonExistingCatgOnLorlanix(tagList, targetMailbox, octxt);
                tags = new String[tagList.size()];
                tagList.toArray(tags);
            }
           if (tags != null) {
                targetMailbox.setTags(octxt, mailItem.getId(), MailItem.Type.CONTACT,
                        Integer.MIN_VALUE, tags);
                // The categories string is removed from the fields only after it has been applied
                // as tags, so it is not saved as a contact field.
                fields.remove("categories");
           }
            // Re-encodes the extra properties after all changes have run. ParsedContact reuses the
            // stored attachments, so an update keeps them.
            String encodedOutlookProp = Contact.encodeUnknownVCardProps(outlookFields);
            fields.put("vcardXProps", encodedOutlookProp);
            ParsedContact pc = new ParsedContact(fields,zContact.getAttachments());
            targetMailbox.modifyContact(octxt, mailItem.getId(), pc);
            // Reads the contact back after the modify, so the returned sequence is the one the
            // mailbox assigned to this change.
            newModSequence = targetMailbox.getContactById(octxt, mailItem.getId()).getModifiedSequence();
            return newModSequence;
        } catch (ServiceException e) {
            LorlanixLog.ews.errorQuietly("Error in updateContact", e);
            throw new LorlanixOperationException("unable to create contact", e);
        }
    }

    /**
     * Applies one set or append change to the two maps. Indexed and unindexed paths are handled by
     * EWS field name, extended paths by property tag, and any other path type is only logged.
     */
    private void applyUpdates(ItemChangeDescriptionType change, ContactItemType contact,
            Map<String, String> fields, ListMultimap<String, VCardParamsAndValue> outlookFields, ItemType item) {
        JAXBElement<? extends BasePathToElementType> field = change.getPath();
        BasePathToElementType fieldToUpdate = field.getValue();
        // Every "contacts:" case reads contact without a null check, so these cases need the
        // change to carry a Contact. Only the Body, Categories and Culture cases fall back to
        // item.
        if (fieldToUpdate instanceof PathToUnindexedFieldType ||
                fieldToUpdate instanceof PathToIndexedFieldType) {
            String fieldName = ItemUtil.getItemFieldName(fieldToUpdate);
            switch (fieldName) {
                case "contacts:GivenName" :
                    updateField(ContactConstants.A_firstName, contact.getGivenName(), fields);  break;
                case "contacts:Surname" :
                    updateField(ContactConstants.A_lastName, contact.getSurname(), fields);  break;
                case "contacts:PhysicalAddress:Street:Home" :
                case "contacts:PhysicalAddress:City:Home" :
                case "contacts:PhysicalAddress:State:Home" :
                case "contacts:PhysicalAddress:CountryOrRegion:Home" :
                case "contacts:PhysicalAddress:PostalCode:Home" :
                case "contacts:PhysicalAddress:Street:Business" :
                case "contacts:PhysicalAddress:City:Business" :
                case "contacts:PhysicalAddress:State:Business" :
                case "contacts:PhysicalAddress:CountryOrRegion:Business" :
                case "contacts:PhysicalAddress:PostalCode:Business"  : {
                    // Any one address subfield path rewrites every non-null subfield of every
                    // address entry in the request. Subfields that are null keep their stored
                    // values.
                    PhysicalAddressDictionaryType physicalAddresses = contact.getPhysicalAddresses();
                    if (physicalAddresses != null) {
                        List<PhysicalAddressDictionaryEntryType> addrList = physicalAddresses.getEntry();
                        for (PhysicalAddressDictionaryEntryType address :  addrList) {
                            int addressType = address.getKey().ordinal();
                            if (addressType == EwsConstants.ContactAddrType.BUSINESS.ordinal()) {
                                updateField(ContactConstants.A_workStreet, address.getStreet(), fields);
                                updateField(ContactConstants.A_workCity, address.getCity(), fields);
                                updateField(ContactConstants.A_workState, address.getState(), fields);
                                updateField(ContactConstants.A_workCountry, address.getCountryOrRegion(), fields);
                                updateField(ContactConstants.A_workPostalCode, address.getPostalCode(), fields);
                            } else if (addressType == EwsConstants.ContactAddrType.HOME.ordinal()) {
                                updateField(ContactConstants.A_homeStreet, address.getStreet(), fields);
                                updateField(ContactConstants.A_homeCity, address.getCity(), fields);
                                updateField(ContactConstants.A_homeState, address.getState(), fields);
                                updateField(ContactConstants.A_homeCountry, address.getCountryOrRegion(), fields);
                                updateField(ContactConstants.A_homePostalCode, address.getPostalCode(), fields);
                            } else {
                                updateField(ContactConstants.A_otherStreet, address.getStreet(), fields);
                                updateField(ContactConstants.A_otherCity, address.getCity(), fields);
                                updateField(ContactConstants.A_otherState, address.getState(), fields);
                                updateField(ContactConstants.A_otherCountry, address.getCountryOrRegion(), fields);
                                updateField(ContactConstants.A_otherPostalCode, address.getPostalCode(), fields);
                            }
                        }
                    }
                break;}
                case "contacts:ImAddress:ImAddress1" :
                case "contacts:ImAddress:ImAddress2" :
                case "contacts:ImAddress:ImAddress3" : {
                    ImAddressDictionaryType imAddr = contact.getImAddresses();
                    if (imAddr != null) {
                        List<ImAddressDictionaryEntryType> imAddrList = imAddr.getEntry();
                        if (imAddrList != null) {
                            // All IM entries are written to the one key derived from the path's
                            // fieldName. With several entries, the last non-null value wins.
                            for (ImAddressDictionaryEntryType address : imAddrList) {
                                String lorlanixKey = ContactUtil.getLorlanixContactAttrKey(fieldName);
                                updateField(lorlanixKey, address.getValue(), fields);
                            }
                        }
                    }
                break;}
                case "contacts:PhoneNumber:BusinessPhone" :
                case "contacts:PhoneNumber:BusinessPhone2" :
                case "contacts:PhoneNumber:BusinessFax" :
                case "contacts:PhoneNumber:CompanyMainPhone" :
                case "contacts:PhoneNumber:AssistantPhone" :
                case "contacts:PhoneNumber:HomePhone" :
                case "contacts:PhoneNumber:HomePhone2" :
                case "contacts:PhoneNumber:HomeFax" :
                case "contacts:PhoneNumber:Pager" :
                case "contacts:PhoneNumber:MobilePhone" :
                case "contacts:PhoneNumber:OtherTelephone" :
                case "contacts:PhoneNumber:Callback" : {
                    PhoneNumberDictionaryType phoneNumbers = contact.getPhoneNumbers();
                    if (phoneNumbers != null) {
                        List<PhoneNumberDictionaryEntryType> phoneNumberList = phoneNumbers.getEntry();
                        // Every phone entry in the request is applied under its own mapped key,
                        // not only the phone number named by the path.
                        for (PhoneNumberDictionaryEntryType phoneNumber : phoneNumberList) {
                            int phoneType = phoneNumber.getKey().ordinal();
                            String contactKey = getContactPhoneNumberKey(phoneType);
                            if (contactKey != null) {
                                updateField(contactKey, phoneNumber.getValue(), fields);
                            }
                        }
                    }
                break;}
                case "contacts:Birthday" : {
                    if (contact.getBirthday() != null) {
                        GregorianCalendar date = contact.getBirthday().toGregorianCalendar();
                        // Stored as "yyyy-MM-dd", in the zone carried by the request's date.
                        updateField(ContactConstants.A_birthday, getFormattedDate(date), fields);
                    }
                break;}
                case "contacts:WeddingAnniversary" : {
                    if (contact.getWeddingAnniversary() != null) {
                        // Formatted the same way as the birthday: a date-only value in the zone of
                        // the request's own calendar.
                        GregorianCalendar date = contact.getWeddingAnniversary().toGregorianCalendar();
                        updateField(ContactConstants.A_anniversary, getFormattedDate(date), fields);
                    }
                break;}
                case "contacts:Department" :
                    updateField(ContactConstants.A_department, contact.getDepartment(), fields);  break;
                case "contacts:CompleteName" : {
                    if (contact.getCompleteName() != null) {
                        CompleteNameType completeName = contact.getCompleteName();
                        updateField(ContactConstants.A_fullName, completeName.getFullName(), fields);
                        updateField(ContactConstants.A_namePrefix, completeName.getTitle(), fields);
                        updateField(ContactConstants.A_nameSuffix, completeName.getSuffix(), fields);
                        updateField(ContactConstants.A_nickname, completeName.getNickname(), fields);
                    }
                    // Returning here has the same effect as break, because nothing follows the
                    // switch in this method.
                    return;
                }
                case "contacts:FileAsMapping" : {
                    // getFileAsMapping is read without a null check. The file-as text is built
                    // from the fields as changed by earlier changes in the list, so later name
                    // changes in the same request are not reflected in it.
                    String fileAsMapping = contact.getFileAsMapping().value();
                    String zFileAs = setFileAsData(contact, fields, fileAsMapping);
                    updateField(ContactConstants.A_fileAs, zFileAs, fields);
                break;}
                case "contacts:Generation" : {
                    // Writes the same suffix key as the Suffix in CompleteName, so whichever of
                    // the two changes comes later in the list wins. Execution then continues into
                    // the case below.
                    if (contact.getGeneration() != null) {
                        updateField(ContactConstants.A_nameSuffix, contact.getGeneration(), fields); 
                    }
                }
                // falls through to the unsupported-field log
                case "item:Subject" : {
                    LorlanixLog.ews.debug(fieldName + " is not supported for Contacts");
                break;}
                case "item:Sensitivity" : {
                    LorlanixLog.ews.debug(fieldName + " is not supported for Contacts");
                return;
                }
                case "contacts:Manager" :
                    updateField(ContactConstants.A_otherMgrName, contact.getManager(), fields);  break;
                case "contacts:AssistantName" :
                    updateField(ContactConstants.A_otherAsstName, contact.getAssistantName(), fields);  break;
                case "contacts:BusinessHomePage" :
                    updateField(ContactConstants.A_workURL, contact.getBusinessHomePage(), fields);  break;
                case "contacts:SpouseName" :
                    // Stored as an extra vCard property. A multimap put adds this value next to
                    // any stored "spousename" value rather than replacing it.
                    updateField("spousename", contact.getSpouseName(), outlookFields);  break;
                case "contacts:JobTitle" :
                    updateField(ContactConstants.A_jobTitle, contact.getJobTitle(), fields);  break;
                case "contacts:OfficeLocation" :
                    updateField(ContactConstants.A_office, contact.getOfficeLocation(), fields);  break;
                case "item:Body" : {
                    String note = null;
                    // The Contact's body takes priority, and the item's body is used only when no
                    // Contact body is present.
                    if (contact != null && contact.getBody() != null) {
                        note = contact.getBody().getValue();
                    } else if (item != null && item.getBody() != null) {
                        note = item.getBody().getValue();
                    }
                    String bodyValue = note;
                    note = EwsUtil.extractBodyText(note);
                    if (note != null) {
                        // Mirrors createContact. A body with no text content is stored as an empty
                        // string, and otherwise the original body value is stored.
                        if (note.trim().isEmpty()) {
                            updateField(ContactConstants.A_notes, note.trim(), fields);
                        } else {
                            updateField(ContactConstants.A_notes, bodyValue, fields);
                        }
                    }
                break;}
                case "contacts:DisplayName" :
                    // On update, DisplayName is written to the full-name field, whereas
                    // createContact keeps it as the "displayname" extra property.
                    updateField(ContactConstants.A_fullName, contact.getDisplayName(), fields);  break;
                case "contacts:Children" : {
                    // With a children list present, it is joined into one string and added as an
                    // extra property, and the switch ends here.
                    if (contact.getChildren() != null) {
                        String value = EwsUtil.arrayToString(contact.getChildren().getString());
                        updateField("children", value, outlookFields);
                        break;
                    }
                }
                // no children given: falls through
                case "contacts:CompanyName" :
                    // Reached either directly or from Children without a list. In both cases a
                    // non-null company name from the request replaces the stored one.
                    updateField(ContactConstants.A_company, contact.getCompanyName(), fields);  break;
                case "contacts:MiddleName" :
                    // A MiddleName change also runs the nickname and email steps below, writing
                    // those values too when the request carries them.
                    updateField(ContactConstants.A_middleName, contact.getMiddleName(), fields);
                // falls through
                case "contacts:Nickname" :
                    // The email block this falls into computes its key from this case's fieldName,
                    // not from an email path.
                    updateField(ContactConstants.A_nickname, contact.getNickname(), fields);
                // falls through to the email address update
                case "contacts:EmailAddress:EmailAddress1" :
                case "contacts:EmailAddress:EmailAddress2" :
                case "contacts:EmailAddress:EmailAddress3" : {
                    // Every email entry is written to the single key derived from fieldName, so
                    // with several entries the last non-null value is kept.
                    EmailAddressDictionaryType addresses = contact.getEmailAddresses();
                    if (addresses != null) {
                        List<EmailAddressDictionaryEntryType> addrList = addresses.getEntry();
                        if (addrList != null) {
                            for (EmailAddressDictionaryEntryType address : addrList) {
                                String lorlanixKey = ContactUtil.getLorlanixContactAttrKey(fieldName);
                                updateField(lorlanixKey, address.getValue(), fields);
                            }
                        }
                    }
                break;}
                case "item:Categories" : {
                    List<String> tagList = null;
                    if (contact != null && contact.getCategories() != null) {
                        tagList = contact.getCategories().getString();
                    } else if (item != null && item.getCategories() != null){
                        tagList = item.getCategories().getString();
                    }
                    if (tagList != null) {
                        // Joins the category names with a trailing comma after each one. For
                        // example, Red and Blue become "Red,Blue,", which updateContact splits
                        // back into tags.
                        StringBuilder categories = new StringBuilder();
                        for (String tag : tagList) {
                            categories.append(tag + ",");
                        }
                        updateField("categories", categories.toString(), fields);
                    }
                break;}
                case "item:Attachments" :
                    // Attachments are never changed here. updateContact passes the stored
                    // attachments into the rebuilt contact instead.
                    LorlanixLog.ews.info("Attachment added or deleted, not updated."); break;
                case "contacts:PostalAddressIndex" : {
                    if (contact.getPostalAddressIndex() != null) {
                        // Stores the enum constant's name as an extra property under
                        // "postaladdressIndex".
                        String value = contact.getPostalAddressIndex().name();
                        updateField("postaladdressIndex", value, outlookFields);
                    }
                break;}
                case "item:Culture" :
                    // Uses the Contact's culture when there is a Contact, and otherwise the
                    // item's. With both null, this line throws NullPointerException.
                    updateField("culture", contact != null ? contact.getCulture() : item.getCulture(), outlookFields); break;
                default : LorlanixLog.ews.debug(fieldName + " is not supported, no data will be returned."); break;
            }
        } else if (fieldToUpdate instanceof PathToExtendedFieldType) {
            PathToExtendedFieldType extendedField = (PathToExtendedFieldType)fieldToUpdate;
            String tag = ItemUtil.extractEwsExtProperty(extendedField);
            // From a Contact, only the first extended property is read. A single value is stored
            // as is, a multi-value is joined into one string, and both are kept under the raw tag
            // in the extra properties.
            if (contact != null && contact.getExtendedProperty() != null) {
                ExtendedPropertyType extPropType = contact.getExtendedProperty().get(0);
                if (extPropType.getValue() != null) {
                    updateField(tag, extPropType.getValue(), outlookFields);
                } else {
                    String value = EwsUtil.arrayToString(extPropType.getValues().getValue());
                    updateField(tag, value, outlookFields);
                }
            }
            // From an item, the tag is first mapped to a contact attribute. This block runs as
            // well when the Contact block above has already run.
            if (item != null && item.getExtendedProperty() != null) {
                ExtendedPropertyType extPropType = item.getExtendedProperty().get(0);
                String lorlanixKey = ContactUtil.getLorlanixContactAttrKey(tag);
                if (lorlanixKey != null) {
                    if (extPropType.getValue() != null) {
                        // Name prefix and home URL are flat contact fields; every other mapped
                        // single value is kept among the extra properties.
                        if (lorlanixKey.equals(ContactConstants.A_namePrefix)) {
                            updateField(lorlanixKey, extPropType.getValue(), fields);
                        } else if (lorlanixKey.equals(ContactConstants.A_homeURL)) {
                            updateField(lorlanixKey, extPropType.getValue(), fields);
                        } else {
                            updateField(lorlanixKey, extPropType.getValue(), outlookFields);
                        }
                    } else {
                        // On update, the certificate goes into the flat fields, after the same
                        // first-value and removeExtraBytesFromCert steps used by createContact.
                        if (tag.equalsIgnoreCase("0X3A70")) {
                            List<String> certificates = extPropType.getValues().getValue();
                            String certificate = certificates.get(0);
                            String zCertFormat = ContactUtil.removeExtraBytesFromCert(certificate);
                            updateField(ContactConstants.A_userCertificate, zCertFormat, fields);
                        } else {
                            String value = EwsUtil.arrayToString(extPropType.getValues().getValue());
                            updateField(lorlanixKey, value, outlookFields);
                        }
                    }
                } else {
                    LorlanixLog.ews.info("LorlanixKey was not found for contact attribute. " + tag);
                }
            }
        } else {
            LorlanixLog.ews.info(fieldToUpdate + " type is not supported.");
        }
    }

    /**
     * A null value leaves the stored value as it is, so a set change can never clear a field.
     * Fields are cleared only by applyDeletes.
     */
    private void updateField(String fieldName, String fieldValue, Map<String, String> fields) {
        if (fieldValue != null) {
            fields.put(fieldName, fieldValue);
        }
    }

    /**
     * Adds a value rather than replacing one, so repeated updates to the same key pile up in the
     * multimap.
     */
    private void updateField(String fieldName, String fieldValue,
            ListMultimap<String, VCardParamsAndValue> fields) {
        if (fieldValue != null) {
            fields.put(fieldName, new VCardParamsAndValue(fieldValue));
        }
    }

    /**
     * Clears the attribute that the path maps to, from both the flat fields and the extra
     * properties. A categories delete also detaches the stored contact's tags right away, through
     * the mailbox.
     */
    private void applyDeletes(ItemChangeDescriptionType change, Map<String, String> fields,
        ListMultimap<String, VCardParamsAndValue> outlookFields, Contact zContact, Mailbox targetMailbox) throws LorlanixOperationException {
        JAXBElement<? extends BasePathToElementType> field = change.getPath();
        BasePathToElementType fieldToUpdate = field.getValue();
        int itemId = zContact.getId();
        if (fieldToUpdate instanceof PathToUnindexedFieldType ||
                fieldToUpdate instanceof PathToIndexedFieldType) {
            String fieldName = ItemUtil.getItemFieldName(fieldToUpdate);
            // A path with no mapped attribute key leaves both maps unchanged.
            String lorlanixAttrKey = ContactUtil.getLorlanixContactAttrKey(fieldName);
            if (lorlanixAttrKey != null && outlookFields.containsKey(lorlanixAttrKey))  {
                outlookFields.removeAll(lorlanixAttrKey);
            }
            if (lorlanixAttrKey != null && fields.containsKey(lorlanixAttrKey)) {
                fields.remove(lorlanixAttrKey);
            }
            // Each tag is detached by its own alterTag call. The first failure stops the loop and
            // ends the whole update, and tags detached before it stay detached.
            if (fieldName.equalsIgnoreCase("item:Categories")) {
                String[] tags = zContact.getTags();
                for (String tag : tags) {
                    try {
                        targetMailbox.alterTag(octxt, itemId, MailItem.Type.CONTACT, tag, Boolean.FALSE, null);
                    } catch (ServiceException e) {
                        throw new LorlanixOperationException("Error deleting contact categories.", e);
                    }
                }
            }
        } else if (fieldToUpdate instanceof PathToExtendedFieldType) {
            // An extended path is reduced to a tag and mapped through the same ContactUtil lookup
            // as the item branch of applyUpdates, and it clears the attribute from both maps in
            // the same way.
            PathToExtendedFieldType extendedField = (PathToExtendedFieldType)fieldToUpdate;
            String tag = ItemUtil.extractEwsExtProperty(extendedField);
            String lorlanixAttrKey = ContactUtil.getLorlanixContactAttrKey(tag);
            if (lorlanixAttrKey != null && outlookFields.containsKey(lorlanixAttrKey)) {
                outlookFields.removeAll(lorlanixAttrKey);
            }
            if (lorlanixAttrKey != null && fields.containsKey(lorlanixAttrKey))  {
                fields.remove(lorlanixAttrKey);
            }
        } else {
            LorlanixLog.ews.info("Unsupported field type.");
        }
    }
}
