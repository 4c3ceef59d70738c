/*
 * Resolves each requested recipient address against the user's contacts and the global address
 * list (GAL), collects its S/MIME public certificates and, from protocol 14.0 on, a merged
 * free/busy string for a requested time window. parseRequest has to run first because it fills the
 * recipient list and the options that process reads. process looks up each recipient and sends one
 * certificate request per found recipient, then one batched free/busy request covering every
 * recipient added to it. It stores all results in Recipient objects, which encodeResponse then
 * writes out. The merged free/busy string cuts the window into 30-minute slots, one digit per
 * slot, and each slot takes the highest-valued status of the busy entries that overlap it.
 */
package com.lorlanix.zimbrasync.commands;

import com.lorlanix.client.ZContact;
import com.lorlanix.client.ZMailbox;
import com.lorlanix.common.localconfig.LC;
import com.lorlanix.common.mailbox.ContactConstants;
import com.lorlanix.common.service.ServiceException;
import com.lorlanix.common.soap.AccountConstants;
import com.lorlanix.common.soap.Element;
import com.lorlanix.common.util.StringUtil;
import com.lorlanix.common.util.LorlanixLog;
import com.lorlanix.cs.index.ContactHit;
import com.lorlanix.cs.index.SortBy;
import com.lorlanix.cs.index.LorlanixHit;
import com.lorlanix.cs.index.LorlanixQueryResults;
import com.lorlanix.cs.mailbox.Contact;
import com.lorlanix.cs.mailbox.MailItem;
import com.lorlanix.cs.mailbox.Mailbox;
import com.lorlanix.cs.mailbox.OperationContext;
import com.lorlanix.soap.JaxbUtil;
import com.lorlanix.soap.mail.message.GetFreeBusyRequest;
import com.lorlanix.soap.mail.message.GetFreeBusyResponse;
import com.lorlanix.soap.mail.type.FreeBusyBUSYTENTATIVEslot;
import com.lorlanix.soap.mail.type.FreeBusyBUSYUNAVAILABLEslot;
import com.lorlanix.soap.mail.type.FreeBusyBUSYslot;
import com.lorlanix.soap.mail.type.FreeBusyFREEslot;
import com.lorlanix.soap.mail.type.FreeBusyNODATAslot;
import com.lorlanix.soap.mail.type.FreeBusySlot;
import com.lorlanix.soap.mail.type.FreeBusyUserInfo;
import com.lorlanix.soap.mail.type.FreeBusyUserSpec;
import com.lorlanix.soap.type.SourceLookupOpt;
import com.lorlanix.soap.type.StoreLookupOpt;
import com.lorlanix.zimbrasync.SyncRequest;
import com.lorlanix.zimbrasync.LorlanixSyncCommand;
import com.lorlanix.zimbrasync.LorlanixSyncException;
import com.lorlanix.zimbrasync.data.ProtocolVersion;
import com.lorlanix.zimbrasync.util.SyncSoapUtil;
import com.lorlanix.zimbrasync.wbxml.BinaryCodecException;
import com.lorlanix.zimbrasync.wbxml.BinaryParser;
import com.lorlanix.zimbrasync.wbxml.BinarySerializer;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.TimeZone;

import javax.servlet.http.HttpServletRequest;

/**
 * Parsed options and the recipient list live in instance fields, so parseRequest, process and
 * encodeResponse must run on the same object, in that order.
 */
public class ResolveRecipients extends LorlanixSyncCommand {
    // Store type
    private static final String STORE_CONTACT = "CONTACT";
    private static final String STORE_GAL = "GAL";
    /**
     * Sent as the store list of the certificate request when the address was found both in the
     * contacts folder and in the GAL.
     */
    private static final String STORE_CONTACT_AND_GAL = "CONTACT,GAL";

    // Status
    private static final int RECIPIENT_STATUS_UNKNOWN = 4;
    /**
     * Written as the Certificates block status, not the recipient status, when a found recipient
     * has no certificate.
     */
    private static final int RECIPIENT_STATUS_MISSING_CERTIFICATE = 7;

    /**
     * Times must carry milliseconds and a literal trailing Z. Text in any other shape throws
     * ParseException in process, and free/busy is then skipped for the whole request.
     */
    private static final String DATE_FORMAT_INPUT = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";

    /**
     * Width of one merged free/busy slot; a window of 75 minutes yields 3 slots, the last covering
     * only 15 minutes.
     */
    private static final int MINUTES_PER_SLOT = 30;

    /**
     * 32768 serves both as the highest slot count and as the byte limit of the merged string, so
     * one digit per slot always fits.
     */
    private static final int LENGTH32KB = 32 * 1024;

    /**
     * Availability status values written per recipient. Each Availability starts at 1 and is
     * overwritten by 160, 162 or 163 as the free/busy steps fail.
     */
    private static final int FB_STATUS_SUCCESS = 1;
    private static final int FB_STATUS_EXCEEDED_MAX_RECIPIENT = 160;
    private static final int FB_STATUS_DL_WITH_MORE_THEN_20_MEMBERS = 161;
    private static final int FB_STATUS_RETRY_RECIPIENT_FOR_TEMP_FAILURE = 162;
    private static final int FB_STATUS_DONT_RETRY_FAILED_RECIPIENT = 163;

    /**
     * Tells where a resolved recipient was found; UNKNOWN marks a recipient found in neither
     * place.
     */
    public enum RecipientType {
        UNKNOWN, GAL, CONTACT;
        /**
         * Maps the type to its wire code: GAL gives 1, CONTACT gives 2, and UNKNOWN gives 0.
         */
        public static final int getRecipientType(RecipientType type) {
            switch (type) {
            case GAL:
                return 1;
            case CONTACT:
                return 2;
            default:
                return 0;
            }
        }
    };

    /**
     * Each value is both the digit written into the merged string and its priority, so OOF (3)
     * outranks BUSY (2), which outranks TENTATIVE (1), which outranks FREE (0).
     */
    public enum FBStatus {
        FREE("free", 0), TENTATIVE("tentative", 1), BUSY("busy", 2), OOF("oof", 3), NODATA("nodata", 4);

        String name;
        int value;
        FBStatus(String n, int v) {
            this.name = n;
            this.value = v;
        }

        /**
         * Compares names case-insensitively, so "Busy" gives BUSY. Null, empty or unrecognised
         * names all give NODATA.
         */
        public static FBStatus getFBStatusFromName(String name) {
            if (StringUtil.isNullOrEmpty(name)) {
                return NODATA;
            }
            if (name.equalsIgnoreCase(FREE.name)) {
                return FREE;
            } else if (name.equalsIgnoreCase(TENTATIVE.name)) {
                return TENTATIVE;
            } else if (name.equalsIgnoreCase(BUSY.name)) {
                return BUSY;
            } else if (name.equalsIgnoreCase(OOF.name)) {
                return OOF;
            } else {
                return NODATA;
            }
        }

        /**
         * Reverse of the digit mapping; any value outside 0 to 3, including 4, gives NODATA.
         */
        public static FBStatus getFBStatusFromValue(int value) {
            if (value == FREE.value) {
                return FREE;
            } else if (value == TENTATIVE.value) {
                return TENTATIVE;
            } else if (value == BUSY.value) {
                return BUSY;
            } else if (value == OOF.value) {
                return OOF;
            } else {
                return NODATA;
            }
        }

        /**
         * Returns whichever status has the larger value; on a tie the first argument is returned,
         * so the slot keeps its existing status.
         */
        public static FBStatus getHigherPriority(FBStatus fbs1, FBStatus fbs2) {
            if (fbs1.value > fbs2.value) {
                return fbs1;
            } else if (fbs1.value < fbs2.value) {
                return fbs2;
            } else {
                return fbs1;
            }
        }
    };

    /**
     * Retrieval method 2 is the only one process accepts, which it checks with an assert.
     */
    private int certRetrievalMethod = 2; // default = "gal"
    private int maxCertificates = 9999;
    /**
     * Zero means a single recipient per address; process asserts this, and the assert is checked
     * only when the JVM runs with assertions enabled.
     */
    private int maxAmbiguousRecipients = 0; // default = "only resolve one recipient"
    /**
     * Filled only when an Availability option arrives under protocol 14.0 or later; otherwise both
     * times stay null and free/busy is skipped.
     */
    private AvailabilityRequest availabilityReq = new AvailabilityRequest();

    /**
     * Raw StartTime and EndTime text as it arrives, parsed later in process using
     * DATE_FORMAT_INPUT.
     */
    private static final class AvailabilityRequest {
        String startTime;
        String endTime;
    }

    /**
     * The status defaults to 1, so a recipient that never receives free/busy data still reports 1,
     * without a MergedFreeBusy element.
     */
    private static final class AvailabilityResponse {
        int status = 1;
        String mergedFreeBusy;
    }

    /**
     * Per-address result. The status stays 1 once the address is found in contacts or the GAL, and
     * becomes 4 when it is found in neither.
     */
    private static final class Recipient {
        int status = 1;
        String to;
        RecipientType type;
        String displayName;
        String emailAddress;
        Certificates certs = new Certificates();
        AvailabilityResponse availability = new AvailabilityResponse();
    }

    /**
     * The status becomes 7 when the certificate lookup returns no certs element. Each list entry
     * holds one certificate's text exactly as the lookup returned it.
     */
    private static final class Certificates {
        int status = 1;
        /**
         * Contains one whole String
         */
        List<String> certs = new ArrayList<String>();
    }

    /**
     * One entry per To element, in request order; the response blocks are written in the same
     * order.
     */
    private List<Recipient> recipients = new ArrayList<Recipient>();

    public ResolveRecipients(OperationContext octxt, Mailbox mbox, String deviceId, String deviceType, ProtocolVersion protocolVersion) throws ServiceException {
        super(octxt, mbox, deviceId, deviceType, protocolVersion);
    }

    @Override
    public void encodeResponse(BinarySerializer s) throws LorlanixSyncException, BinaryCodecException, ServiceException, IOException {
        // The opening tag here must be balanced by the closeTag at the end of the method; each
        // nested openTag below has its own matching closeTag.
        s.openTag("ResolveRecipients", "ResolveRecipients");
        // The top-level status comes from the base command; the comments below list the values it
        // may hold.
        s.integerElement("ResolveRecipients", "Status", status);
            //1 No errors.
            //5 Too many recipients were requested.
            //7 Protocol error.
            //9 Server error.

        for (Recipient recipient : this.recipients) {
            // Response block
            s.openTag("ResolveRecipients", "Response");
            // The To text is echoed back unchanged so the client can match each Response to its
            // request.
            s.textElement("ResolveRecipients", "To", recipient.to);
            // When the status is not 1, only To and Status are written and the Recipient block is
            // skipped.
            s.integerElement("ResolveRecipients", "Status", recipient.status);
                //1 No errors (valid alias).
                //3 List of names cannot be expanded.
                //4 Recipient could not be found in either the GAL or the user's Contacts.

            if (recipient.status == 1) {
                // Always 1, since only one match is resolved per address.
                s.integerElement("ResolveRecipients", "RecipientCount", 1);

                // Recipient block
                s.openTag("ResolveRecipients", "Recipient");
                // UNKNOWN would encode as 0, but recipients reach this block only with status 1,
                // which process gives only to found addresses.
                s.integerElement("ResolveRecipients", "Type", RecipientType.getRecipientType(recipient.type));
                    //1 This recipient was found in the user's GAL.
                    //2 This recipient was found in the user's Contacts.
                if (recipient.displayName != null && recipient.displayName.length() > 0) {
                    s.textElement("ResolveRecipients", "DisplayName", recipient.displayName);
                        //String Max 128 chars
                }
                // This is the address taken from the certificate response, or from the contact or
                // GAL entry when there were no certificates.
                s.textElement("ResolveRecipients", "EmailAddress", recipient.emailAddress);

                // Certificates block
                s.openTag("ResolveRecipients", "Certificates");
                // When the status is 7, neither the counts nor the Certificate elements are
                // written, leaving an empty block apart from its Status.
                s.integerElement("ResolveRecipients", "Status", recipient.certs.status);
                    //1 This user certificate was retrieved from the specified source.
                    //7 The recipient does not have a certificate provisioned in the specified store.
                if (recipient.certs.status == 1) {
                    // These counts and the Certificate elements appear only when certificates were
                    // retrieved.
                    s.integerElement("ResolveRecipients", "RecipientCount", 1);
                    // The count equals the number of cert elements returned, and every one is
                    // written.
                    s.integerElement("ResolveRecipients", "CertificateCount", recipient.certs.certs.size());
                    for (String base64data : recipient.certs.certs) {
                        //clear text in UTF-8
                        //Certificate BASE64-encoded
                        s.textElement("ResolveRecipients", "Certificate", base64data);
                    }
                }
                // Closes Certificates before Availability opens, so the two blocks are siblings
                // inside Recipient.
                s.closeTag();

                // Availability block
                if (getProtocolVersion().isAtLeast14dot0() && recipient.availability != null) {
                    // Written for every found recipient under 14.0 or later, even when no
                    // availability window was requested; in that case it carries the default
                    // status 1.
                    s.openTag("ResolveRecipients", "Availability");
                    s.integerElement("ResolveRecipients", "Status", recipient.availability.status);
                    // MergedFreeBusy is left out when the merge failed or was never run, so the
                    // status alone tells the outcome.
                    if (!StringUtil.isNullOrEmpty(recipient.availability.mergedFreeBusy)) {
                        s.textElement("ResolveRecipients", "MergedFreeBusy", recipient.availability.mergedFreeBusy);
                    }
                    s.closeTag();
                }

                // Closes the Recipient block; the following closeTag closes Response for every
                // recipient, whatever its status.
                s.closeTag();
            }
            s.closeTag();
        }
        s.closeTag();
    }

    @Override
    public void parseRequest(BinaryParser p) throws LorlanixSyncException, BinaryCodecException, ServiceException, IOException {
        // event 2 = start tag, 3 = end tag
        p.openTag("ResolveRecipients", "ResolveRecipients");
        // The loop ends at the first end tag or at an element from another namespace; the require
        // after it then checks for the ResolveRecipients end tag.
        while (p.next() == 2 &&
                "ResolveRecipients".equals(p.getNamespace())) {
            // Each To creates a new Recipient, so a repeated address is resolved twice and
            // answered twice.
            if ("To".equals(p.getName())) {
                Recipient recipient = new Recipient();
                recipient.to = p.nextText();
                recipients.add(recipient);
            } else if ("Options".equals(p.getName())) {
                // A later Options element overwrites the values set by an earlier one.
                while (p.next() == 2 &&
                        "ResolveRecipients".equals(p.getNamespace())) {
                    if ("CertificateRetrieval".equals(p.getName())) {
                        certRetrievalMethod = p.nextIntegerContent();
                    } else if ("MaxCertificates".equals(p.getName())) {
                        maxCertificates = p.nextIntegerContent();
                    } else if ("MaxAmbiguousRecipients".equals(p.getName())) {
                        maxAmbiguousRecipients = p.nextIntegerContent();
                    } else if (getProtocolVersion().isAtLeast14dot0() && "Availability".equals(p.getName())) {
                        // The Availability element is read only under 14.0 or later. For older
                        // versions it falls through to the skip branch, so availabilityReq stays
                        // empty.
                        while (p.next() == 2 &&
                                "ResolveRecipients".equals(p.getNamespace())) {
                            if ("StartTime".equals(p.getName())) {
                                availabilityReq.startTime = p.nextText();
                            } else if ("EndTime".equals(p.getName())) {
                                availabilityReq.endTime = p.nextText();
                            } else {
                                LorlanixLog.sync.debug("Skipping unknown element '%s'", p.getName());
                                p.skipUnknownElement();
                            }
                        }
                        // After the inner loop the parser must be sitting on the Availability end
                        // tag, or require throws.
                        p.require(3, "ResolveRecipients", "Availability");
                    } else {
                        LorlanixLog.sync.debug("Skipping unknown element '%s'", p.getName());
                        p.skipUnknownElement();
                    }
                }
                // Checks that the Options element closes correctly before reading any further To
                // elements.
                p.require(3, "ResolveRecipients", "Options");
            } else {
                // Unknown top-level children are skipped without the debug log used at the deeper
                // levels.
                p.skipUnknownElement();
            }
        }
        // Checks that the outer end tag closes the command; a stray element in another namespace
        // stops the loop above and fails here.
        p.require(3, "ResolveRecipients", "ResolveRecipients");
    }

    @Override
    public void process(HttpServletRequest req, SyncRequest syncReq) throws LorlanixSyncException, ServiceException {
        // We currently only support gal-only pki store
        assert certRetrievalMethod == 2;

        // We currently only support handling of exactly one recipient
        assert maxAmbiguousRecipients == 0;

        // Free/busy runs only when both times parse; getFBReq and the two calendars stay null
        // otherwise, and the later steps test isFreeBusy first.
        boolean isFreeBusy = false;
        GetFreeBusyRequest getFBReq = null;
        Calendar start = null;
        Calendar end = null;
        if (getProtocolVersion().isAtLeast14dot0() && availabilityReq != null
                && !StringUtil.isNullOrEmpty(availabilityReq.startTime)
                && !StringUtil.isNullOrEmpty(availabilityReq.endTime)) {
            // The first preferred time zone of the account is used, falling back to the JVM
            // default when none is set.
            String timezones[] = mbox.getAccount().getPrefTimeZoneId();
            TimeZone tz = null;
            if (timezones.length <= 0) {
                tz = TimeZone.getDefault();
            } else {
                tz = TimeZone.getTimeZone(timezones[0]);
            }
            // The formatter is made per call because SimpleDateFormat holds mutable state.
            SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT_INPUT);
            // the trailing 'Z' marks the times as UTC
            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
            // The calendar zone does not change getTimeInMillis. It matters only for Calendar
            // field access, since the UTC formatter fixes the instant.
            start = Calendar.getInstance(tz);
            end = Calendar.getInstance(tz);
            try {
                // Parsing the start first means a bad EndTime still leaves start set, but
                // isFreeBusy stays false, so nothing reads it.
                start.setTime(sdf.parse(availabilityReq.startTime));
                end.setTime(sdf.parse(availabilityReq.endTime));
                // The request starts with the window only; users are added one by one in the
                // recipient loop below.
                getFBReq = new GetFreeBusyRequest(start.getTimeInMillis(), end.getTimeInMillis());
                isFreeBusy = true;
            } catch (ParseException pe) {
                // A parse failure does not fail the command; certificates are still resolved.
                LorlanixLog.sync.info("Exception occured while parsing availability dates. Free-Busy will not be checked.");
                LorlanixLog.sync.debug(pe);
                isFreeBusy = false;
            }

        }

        // Each recipient gets a contact search, a GAL search and at most one certificate request,
        // so the cost grows with the number of To elements.
        for (Recipient recipient : recipients) {
            assert recipient.to != null;

            // The two flags decide the store list and the fallback source of the email address.
            boolean isInContact = false, isInGal = false;
            Contact c = null;
            // See whether it's in our contacts folder.
            try (LorlanixQueryResults results = mbox.index.search(octxt, "To:"+recipient.to, Collections.singleton(MailItem.Type.CONTACT), SortBy.NAME_ASC, 100)) {
                // The search returns up to 100 hits sorted by name; only the first ContactHit is
                // kept and the rest are ignored.
                while (results.hasNext()) {
                    LorlanixHit hit = results.getNext();
                    // Hits of any other type are passed over, so the flag stays false when no
                    // contact hit exists.
                    if (hit instanceof ContactHit) {
                        ContactHit contactHit = (ContactHit) hit;
                        c = contactHit.getContact();
                        isInContact= true;
                        break;
                    }
                }
            } catch (IOException e) {
                // An index I/O failure aborts the whole command rather than only this recipient.
                throw ServiceException.FAILURE(e.getMessage(), e);
            }

            // See if it's in the gal or not.
            ZMailbox zMailbox = SyncSoapUtil.getZMailbox(mbox.getAccount(), true);
            // The GAL search uses the raw To text with no extra attributes and every entry type;
            // only the first result is used.
            ZMailbox.ZSearchGalResult result = zMailbox.searchGal(recipient.to, new ArrayList<String>(), ZMailbox.GalEntryType.all);
            ZContact zContact = null;
            // An empty GAL result leaves zContact null and isInGal false.
            if (result.getContacts().size() > 0) {
                zContact = result.getContacts().get(0);
                isInGal = true;
            }

            // "CONTACT" is the most up to date so it takes precedent
            String store = null;
            // Contact wins when the address is found in only one place. When it is in both, the
            // check after this one overrides the store with the combined list.
            if (isInContact) {
                store = STORE_CONTACT;
            } else if (isInGal) {
                store = STORE_GAL;
            }
            if (isInContact && isInGal) {
                store = STORE_CONTACT_AND_GAL;
            }

            // An address found nowhere gets status 4 and no certificate request, yet it is still
            // added to the free/busy request below.
            if (!isInContact && !isInGal) {
                recipient.type = RecipientType.UNKNOWN;
                recipient.status = RECIPIENT_STATUS_UNKNOWN;
            } else {
                // The certificate lookup is built as a raw SOAP element. The store text names the
                // sources to search, and the two options ask for all sources and accept any store.
                Element request = new Element.XMLElement(AccountConstants.GET_SMIME_PUBLIC_CERTS_REQUEST);
                Element eStore = request.addElement("store");
                eStore.setText(store);
                eStore.addAttribute("sourceLookupOpt", SourceLookupOpt.ALL.name());
                eStore.addAttribute("storeLookupOpt", StoreLookupOpt.ANY.name());
                Element emailE = request.addElement("email");
                emailE.setText(recipient.to);
                // Sent through the account's own mailbox connection; a failure here propagates and
                // aborts the command.
                Element response = SyncSoapUtil.sendRequest(mbox.getAccount(), request, null, true);

                // No certs element means no certificate was found in any searched store.
                List<Element> lcerts = response.listElements("certs");
                // Without certificates, the type and email fall back to the lookup that succeeded,
                // with the contact taking precedence.
                if (lcerts.size() == 0) {
                    recipient.certs.status = RECIPIENT_STATUS_MISSING_CERTIFICATE;
                    if (isInContact) {
                        assert c != null;
                        recipient.type = RecipientType.CONTACT;
                        // The contact's first email address is used, which may differ in case or
                        // form from the To text.
                        recipient.emailAddress = c.getEmailAddresses().get(0);
                    } else {
                        assert zContact != null;
                        recipient.type = RecipientType.GAL;
                        // The GAL entry's email attribute is used as the resolved address.
                        recipient.emailAddress = zContact.getAttrs().get(ContactConstants.A_email);
                    }
                } else {
                    // One certs element is expected because the request names a single email; only
                    // the first one is read.
                    assert lcerts.size() == 1;
                    Element eCerts = lcerts.get(0);
                    // With certificates present, the email attribute of the response replaces both
                    // the contact and the GAL address.
                    recipient.emailAddress = eCerts.getAttribute("email");
                    String storeName = null;
                    // Type is taken from the store of the first cert: CONTACT for the contact
                    // store and GAL for any other store name.
                    for (Element eCert : eCerts.listElements("cert")) {
                        if (storeName == null) {
                            // Later certs are asserted to share this store, so mixed stores would
                            // trip an assert when assertions are enabled.
                            storeName = eCert.getAttribute("store");

                            if (storeName.equals(STORE_CONTACT)) {
                                recipient.type = RecipientType.CONTACT;
                            } else {
                                recipient.type = RecipientType.GAL;
                            }
                        } else {
                            assert storeName.equals(eCert.getAttribute("store"));
                        }
                        // ignore "smime" field which signifies either signing or encryption certificate
                        @SuppressWarnings("unused")
                        String field = eCert.getAttribute("field", null);

                        // The element text is stored unchanged and written later as a Certificate
                        // element.
                        String cert = eCert.getText();
                        recipient.certs.certs.add(cert);
                    }
                }
            }

            // The users list is checked for null before its size is read, so a request without one
            // adds no users.
            if (isFreeBusy && getFBReq != null && getFBReq.getFreebusyUsers() != null) {
                // Recipients beyond the configured limit are left out of the request and marked
                // 160; with a limit of 20, the 21st and later recipients get 160.
                if (getFBReq.getFreebusyUsers().size() < LC.lorlanix_activesync_fb_max_number_of_recipient.intValue()) {
                    FreeBusyUserSpec fbus = new FreeBusyUserSpec();
                    fbus.setName(recipient.to);
                    getFBReq.addFreebusyUser(fbus);
                } else {
                    // The status is set here so that the failure handler below can tell over-limit
                    // recipients apart from those that were sent.
                    LorlanixLog.sync.debug("Max number of recipients to get FB exceeded, so setting status for %s as %s", recipient.to, FB_STATUS_EXCEEDED_MAX_RECIPIENT);
                    recipient.availability.status = FB_STATUS_EXCEEDED_MAX_RECIPIENT;
                }
            }
        }

        // One request covers every added recipient, so one failure affects all of them together.
        if (isFreeBusy && getFBReq != null) {
            Element request = JaxbUtil.jaxbToElement(getFBReq);
            LorlanixLog.sync.trace(request);
            try {
                // Any exception, including a JAXB conversion error, lands in the catch below
                // rather than failing the command.
                Element response = SyncSoapUtil.sendRequest(mbox.getAccount(), request, null, true);
                LorlanixLog.sync.trace(response);
                // The same start and end calendars used to build the request also set the slot
                // boundaries when the response is merged.
                GetFreeBusyResponse getFBResp = (GetFreeBusyResponse) JaxbUtil.elementToJaxb(response, GetFreeBusyResponse.class);
                setFBInRecipient(start, end, getFBResp);
            } catch (Exception e) {
                LorlanixLog.sync.info("Exception occured while getting FB data. Response will be sent with retry FB.");
                LorlanixLog.sync.debug(e);
                // set status as retry for all recipients within the limit
                for (Recipient recipient : recipients) {
                    // Only recipients within the limit are switched to 162; those marked 160 keep
                    // that status.
                    if (recipient.availability.status != FB_STATUS_EXCEEDED_MAX_RECIPIENT) {
                        recipient.availability.status = FB_STATUS_RETRY_RECIPIENT_FOR_TEMP_FAILURE;
                    }
                }
            }
        }
    }

    /**
     * Sets FB entry which has priority if any users are busy for same slot. And
     * that FB value is set to each recipient's merged FB string.
     * @param getFBResp FB data response as GetFreeBusyResponse
     */
    private void setFBInRecipient(final Calendar start, final Calendar end, final GetFreeBusyResponse getFBResp) {
        // need to set MergedFreeBusy to each recipient
        for(Recipient recipient : recipients) {
            // Recipients with no matching entry in the response keep their earlier status.
            for (FreeBusyUserInfo fbui : getFBResp.getFreebusyUsers()) {
                // The match is an exact, case-sensitive comparison with the To text, so an entry
                // whose id differs only in case is not matched.
                if (fbui.getId().equals(recipient.to)) {
                    List<FreeBusySlot> elements = fbui.getElements();
                    String mergedFB = getMergedFBFromElement(elements, start, end);
                    // A null or empty merge, for example when there are no slots or the window is
                    // invalid, becomes 163.
                    if(StringUtil.isNullOrEmpty(mergedFB)) {
                        recipient.availability.status = FB_STATUS_DONT_RETRY_FAILED_RECIPIENT;
                    } else {
                        recipient.availability.status = FB_STATUS_SUCCESS;
                        recipient.availability.mergedFreeBusy = mergedFB;
                    }
                    // Only the first matching entry per recipient is used.
                    break; // no need to go for other FB users for current recipient
                }
            }
        }
    }

    /**
     * @param elements these are slots present in FB minutes are divided as per MINUTES_PER_SLOT
     * @return merged FB string which ends with limit of LENGTH32KB
     */
    @SuppressWarnings("incomplete-switch")
    public static String getMergedFBFromElement(List<FreeBusySlot> elements, Calendar start, Calendar end) {
        // Returns null, which the caller turns into status 163, when the user has no slot entries.
        if(elements == null || elements.isEmpty()) {
            LorlanixLog.sync.debug("No data found in FB response.");
            return null;
        }

        // A null array means an invalid window, such as an end before the start.
        int[] mergedFB = getSlotsForDuration(start, end);
        if(mergedFB == null) {
            LorlanixLog.sync.debug("Slot array is null");
            return null;
        }

        // if element contains FreeBusyNODATAslot, then other elements will be ignored and whole slots from duration will be set as nodata
        if(elements.size() == 1 && elements.get(0) instanceof FreeBusyNODATAslot) {
            // A response made of a lone nodata entry sets every slot to 4, so three slots give
            // "444".
            LorlanixLog.sync.debug("FreeBusyNODATAslot found. Returning no data found.");
            return setNoDataAndGetAs32KBString(mergedFB.length);
        }

        // check for intersection of available FB entries with each individual equally time slots from duration,
        // then set status to each time slot which will be comparison of having highest priority status
        long slotStart = start.getTimeInMillis();
        // The first slot ends 30 minutes after the start, or at the end time if the window is
        // shorter.
        long slotEnd = start.getTimeInMillis() + (MINUTES_PER_SLOT*60*1000L);
        // Capping at the end gives the last slot its partial width; for a 75-minute window the
        // third slot spans only 15 minutes.
        if(slotEnd > end.getTimeInMillis()) {
            slotEnd = end.getTimeInMillis();
        }

        // Each slot is checked against every entry, so the work is the slot count times the entry
        // count.
        for (int pos = 0; pos < mergedFB.length; pos++) {

            // An entry overlaps a slot when it starts inside the slot, ends inside it or spans it.
            // An entry ending exactly at the slot start does not overlap, so a busy entry from
            // 09:00 to 09:30 marks only the first slot of a 09:00 window.
            for (FreeBusySlot meeting : elements) {
                // intersection - Y ; ends - x ; starts - o
                //      ---------|----y---options----y----|----------y----|----
                //oooooooo|-------y----options----y-------|oooo------y----|--------xxxxxxxx
                if ((meeting.getStartTime() >= slotStart && meeting.getStartTime() < slotEnd) ||
                    (meeting.getEndTime() > slotStart && meeting.getEndTime() <= slotEnd) ||
                    (meeting.getStartTime() < slotStart && meeting.getEndTime() > slotEnd)) {

                    // free/tentative/busy/OOF/workingElsewhere priority
                    FBStatus existingStatus = FBStatus.getFBStatusFromValue(mergedFB[pos]);
                    // The new status replaces the slot value only when its value is higher; for
                    // example, busy over tentative gives 2 and then OOF raises it to 3.
                    FBStatus newStatus = null;

                    // Typed slot classes are checked first; any other class falls back to its
                    // status letter.
                    if(meeting instanceof FreeBusyFREEslot) {
                        newStatus = FBStatus.FREE;
                    } else if(meeting instanceof FreeBusyBUSYTENTATIVEslot) {
                        newStatus = FBStatus.TENTATIVE;
                    } else if(meeting instanceof FreeBusyBUSYslot) {
                        newStatus = FBStatus.BUSY;
                    } else if(meeting instanceof FreeBusyBUSYUNAVAILABLEslot) {
                        newStatus = FBStatus.OOF;
                    } else if(meeting instanceof FreeBusyNODATAslot) {
                        LorlanixLog.sync.debug("FreeBusyNODATAslot found. Returning no data found.");
                        return setNoDataAndGetAs32KBString(mergedFB.length);
                    } else {
                        // @TODO FreeBusyWORKINGELSEWHEREslot
                        switch(meeting.getStatus()) {
                          // The letters f, t, b and u map to FREE, TENTATIVE, BUSY and OOF.
                          case "f": newStatus = FBStatus.FREE;
                          break;
                          case "t": newStatus = FBStatus.TENTATIVE;
                          break;
                          case "b": newStatus = FBStatus.BUSY;
                          break;
                          case "u": newStatus = FBStatus.OOF;
                          break;
                          // A nodata letter or any unknown letter inside the window turns the
                          // whole string to nodata digits.
                          case "n":
                          default: // not valid text
                              LorlanixLog.sync.debug("FreeBusyNODATAslot found. Returning no data found.");
                              return setNoDataAndGetAs32KBString(mergedFB.length);
                        }
                    }

                    // only consider if current FB entry is having high priority than previous one
                    mergedFB[pos] = FBStatus.getHigherPriority(existingStatus, newStatus).value;
                }
            }

            // The boundaries are advanced only if another slot follows, and each new end is capped
            // at the window end.
            if(pos+1 < mergedFB.length) {
                // set for next slot
                slotStart = slotEnd;
                slotEnd = slotEnd + (MINUTES_PER_SLOT*60*1000L);
                if(slotEnd > end.getTimeInMillis()) {
                    slotEnd = end.getTimeInMillis();
                }
            }

        }

        // Each int becomes one digit, so slot values of 0, 2 and 2 give "022".
        StringBuffer sb = new StringBuffer();
        for (int i : mergedFB) {
            sb.append(i);
        }

        // The length already fits within the slot cap, so the limit step normally returns the text
        // unchanged.
        return limitStringTo32KB(sb.toString());
    }

    /**
     * @param size
     * @return String containing ORDINAL value of FBStatus.NODATA enum from start to end and limited to 32KB size
     */
    private static String setNoDataAndGetAs32KBString(int size) {
        // Builds size copies of the nodata digit 4; a size of 0 gives an empty string, which the
        // caller treats as a failure.
        String str = String.join("", Collections.nCopies(size, String.valueOf(FBStatus.NODATA.value)));
        return limitStringTo32KB(str);
    }

    /**
     * Truncation counts bytes, not characters; the digit strings here are one byte per character,
     * so the two counts match.
     */
    public static String limitStringTo32KB(String str) {
        // getBytes and new String both use the platform default charset, so the round trip keeps
        // ASCII digits intact.
        byte[] arr = str.getBytes();
        // Anything longer than 32768 bytes is cut to its first 32768 bytes.
        if (arr.length > LENGTH32KB) {
            arr = Arrays.copyOfRange(arr, 0, LENGTH32KB);
        }
        LorlanixLog.sync.debug("String before: %s", str);
        // The whole string is logged at debug level both before and after truncation.
        str = new String(arr);
        LorlanixLog.sync.debug("String now: %s", str);
        return str;
    }

    /*
     * returns array containing ORDINAL values from FBStatus enum.
     * default is set to free always
     *
     */
    public static int[] getSlotsForDuration(final Calendar start, final Calendar end) {
        // A null calendar or an end before the start gives null; equal times pass and yield an
        // empty array.
        if(start == null || end == null || end.getTimeInMillis() < start.getTimeInMillis() ) {
            LorlanixLog.sync.debug("Invalid start/stop");
            return null;
        }
        // Integer division drops seconds and milliseconds, so a window of 75 minutes and 40
        // seconds counts as 75 minutes.
        long durationMinutes = (end.getTimeInMillis() - start.getTimeInMillis())/(60*1000L);
        // 75 minutes gives 2 full slots, and the remainder of 15 below adds a third.
        long slotCount = durationMinutes/MINUTES_PER_SLOT;

        if(durationMinutes % MINUTES_PER_SLOT > 0) {
            slotCount = slotCount + 1;
        }

        // each slot is one character of the merged string, which is limited to LENGTH32KB
        if(slotCount > LENGTH32KB) {
            // The cap of 32768 slots covers 983040 minutes; any longer window loses its later
            // slots.
            slotCount = LENGTH32KB;
        }
        // After the cap the count fits in an int.
        int numberOfSlots = Long.valueOf(slotCount).intValue();

        int[] slots = new int[numberOfSlots];

        // initialize with FREE only
        for(int i=0; i<numberOfSlots; i++) {
            // Every slot starts as FREE, whose value 0 is the lowest priority, so any overlapping
            // entry can raise it.
            slots[i] = FBStatus.FREE.value;
        }

        LorlanixLog.sync.debug("%s slots initialized as free", numberOfSlots);

        // The array length equals the number of digits that getMergedFBFromElement produces.
        return slots;
    }

}
