/*
 * Gathers fixed values shared by the mail-service layer: small enums that pair each option with an
 * integer or string code, plus string and numeric constants. The constants cover message and
 * folder class names, inline-image markers in HTML, header names, time conversions and free/busy
 * status words. The class cannot be instantiated, so every member is reached statically. Of the
 * enums, only MeetingCancelType and FreeBusyViewType expose their stored code through a getter;
 * the others keep it in a private field.
 */
package com.lorlanix.ews.service;

public final class EwsConstants {
    private EwsConstants() {
        
    }
    
    public enum DeleteType {
        SOFT_DELETE(1),
        MOVE_TO_DELETED_ITEMS(2),
        HARD_DELETE(3);
        
        /**
         * Holds the code given in each constant's declaration, for example 3 for HARD_DELETE; the
         * enum declares no accessor for it.
         */
        private int deleteType;
       
        DeleteType(int type) {
            this.deleteType = type; 
        }
    }
    
    public enum EmailDispositionType {
        SAVE_ONLY(1),
        SEND_ONLY(2),
        SEND_AND_SAVE(3);
        
        private int dispositionType;
       
        EmailDispositionType(int type) {
            this.dispositionType = type; 
        }
    }
    
    public enum ContactAddrType{
        BUSINESS(1),
        HOME(2),
        OTHER(3);
        
        private int type;
        ContactAddrType(int type) {
            this.type = type;
        }
    }
    
    /**
     * Codes rise from 1 to 15 but no constant takes 11, so a code cannot be turned into an ordinal
     * by subtracting one: MOBILE_PHONE has code 12 yet ordinal 10.
     */
    public enum PhoneType {
        ASSISTANT(1),
        BUSINESS_FAX(2),
        BUSINESS_PHONE(3),
        BUSINESS_PHONE_2(4),
        CALLBACK(5),
        CAR_PHONE(6),
        COMPANY_MAIN_PHONE(7),
        HOME_FAX(8),
        HOME_PHONE(9),
        HOME_PHONE_2(10),
        MOBILE_PHONE(12),
        OTHER_FAX(13),
        OTHER_PHONE(14),
        PAGER(15);
        
        private int phoneType;
        
        PhoneType(int phoneType) {
            this.phoneType = phoneType;
        }
    }
    
    public enum UpdateType {
        SET(1),
        DELETE(2),
        APPEND(3);
        private int type;
        UpdateType(int type) {
            this.type = type;
        }
    }

    /**
     * Codes are 0, 1, 2 and 4, not consecutive, and getType returns them unchanged, so
     * SEND_ONLY_TO_CHANGED yields 4 while its ordinal is 3.
     */
    public enum MeetingCancelType {

         SEND_TO_NONE(0),
         SEND_ONLY_TO_ALL(1),
         SEND_TO_ALL_AND_SAVE_COPY(2),
         SEND_ONLY_TO_CHANGED(4);

         private int type;
         MeetingCancelType(int type) {
             this.type = type;
         }

         public int getType() {
             return type;
         }
    }
    
    public enum FlagStatus {
        CLEAR(0),
        COMPLETE(1),
        FOLLOWUP(2);
        
        private int status;
        
        FlagStatus(int status) {
            this.status = status;
        }
    }
    
    public enum OofExternalSenderType {
        ALL(1),
        INAB(2),
        ALLNOTINAB(3);
        
        private int type;
       
        OofExternalSenderType(int type) {
            this.type = type; 
        }
    }

    /**
     * Several views share one response string: NONE, FREEBUSY and DETAILED all map to FreeBusy,
     * and FREEBUSYMERGED and DETAILEDMERGED both map to FreeBusyMerged, so getResponseType cannot
     * be reversed to pick a single constant.
     */
    public enum FreeBusyViewType {
        NONE("FreeBusy"),
        MERGEDONLY("MergedOnly"),
        FREEBUSY("FreeBusy"),
        FREEBUSYMERGED("FreeBusyMerged"),
        DETAILED("FreeBusy"),
        DETAILEDMERGED("FreeBusyMerged");

        private String responseType;
        FreeBusyViewType(String responseType) {
            this.responseType = responseType;
        }

        public String getResponseType() {
            return this.responseType;
        }
    }
    
    public static final String TAG_CATEGORIES = "categories";
    public static final String FOLLOW_UP_SEC = "FOLLOW_UP";
    public static final String EWS_INITIAL_SYNC = "EWS_INITIAL_SYNC";
    public static final String APPOINTMENT_CUSTOM = "APPOINTMENT_CUSTOM";
    public static final String START_TZID = "startTZID";
    /**
     * Milliseconds in one minute, 60000; dividing 300000 ms by it gives 5 minutes.
     */
    public static final int MSTOMIN = 1000 * 60;
    public static final String DECLINE = "DE";
    public static final String REMINDER_FLAG_DUE_BY = "REMINDER_FLAG_DUE_BY";
    public static final String CHANGE_ORGANIZER_NOT_ALLOWED_PREFIX = "Changing ORGANIZER";
    /**
     * Literal opening of an HTML src attribute holding a base64 PNG data URI, up to and including
     * the comma before the encoded bytes.
     */
    public static final String IMAGE_TAG="src=\"data:image/png;base64,";
    /**
     * Literal opening of an src attribute that refers to a MIME part by its Content-ID.
     */
    public static final String CID_PATTERN="src=\"cid:";
    public static final String CID_HEADER="Content-ID";
    public static final String CONTENT_DISPOSITION_HEADER = "Content-Disposition";
    public static final String FILENAME_HEADER = "filename";
    public static final String INLINE = "inline";
    public static final String CID_REGEX_SUFFIX="@[^\\\"]+\\\"";
    /**
     * The Java literal yields a backslash followed by a quote, which a regular expression reads as
     * one literal double quote character.
     */
    public static final String ESCAPED_DOUBLE_QUOTE_REGEX = "\\\"";
    /**
     * Property key that Apache CXF's StAX handling reads to cap the length of a single XML text
     * node.
     */
    public static final String MAX_TEXT_LENGTH= "org.apache.cxf.stax.maxTextLength";
    //setting maxlength to 256 megabytes
    public static final long MAX_TEXT_LENGTH_BYTES = 1024l*1024l*256;
    /**
     * 3600000 milliseconds; an offset of 7200000 ms divided by this gives 2 hours.
     */
    public static final int MILLIS_PER_HOUR = 60 * 60 * 1000;

    //Message icon index
    public static final int FORWARDED_ICON = 104;
    public static final int REPLIED_ICON = 102;
    public static final int REPLIEDALL_ICON = 103;
     

    // Folder class constants
    public static final String FOLDER_CLASS_NOTE = "IPF.Note";
    public static final String FOLDER_CLASS_CONTACT = "IPF.Contact";
    public static final String FOLDER_CLASS_TASK = "IPF.Task";
    public static final String FOLDER_CLASS_CALENDAR = "IPF.Appointment";
    public static final String FOLDER_CLASS_JOURNAL = "IPF.Journal";
    public static final String FOLDER_CLASS_STICKYNOTE = "IPF.StickyNote";

    // Item class constants
    public static final String ITEM_CLASS_JOURNAL = "IPM.Activity";
    public static final String ITEM_CLASS_APPOINTMENT = "IPM.Appointment";
    public static final String ITEM_CLASS_CONTACT = "IPM.Contact";
    public static final String ITEM_CLASS_DISTLIST = "IPM.DistList";
    public static final String ITEM_CLASS_DOCUMENT = "IPM.Document";
    public static final String ITEM_CLASS_OLE_CLASS = "IPM.OLE.Class";
    /**
     * The bare root that every other ITEM_CLASS value in this class begins with, so a prefix test
     * against it accepts all of them.
     */
    public static final String ITEM_CLASS_IPM = "IPM";
    public static final String ITEM_CLASS_NOTE = "IPM.Note";
    public static final String ITEM_CLASS_NOTE_IMC_NOTIFICATION = "IPM.Note.IMC.Notification";
    public static final String ITEM_CLASS_NOTE_RULES_OOF_TEMPLATE_MICROSOFT = "IPM.Note.Rules.Oof.Template.Microsoft";
    public static final String ITEM_CLASS_POST = "IPM.Post";
    public static final String ITEM_CLASS_STICKYNOTE = "IPM.StickyNote";
    public static final String ITEM_CLASS_RECALL_REPORT= "IPM.Recall.Report";
    public static final String ITEM_CLASS_OUTLOOK_RECALL  = "IPM.Outlook.Recall";
    public static final String ITEM_CLASS_REMOTE = "IPM.Remote";
    public static final String ITEM_CLASS_NOTE_RULES_REPLYTEMPLATE_MICROSOFT = "IPM.Note.Rules.ReplyTemplate.Microsoft";

    //Report class items
    public static final String ITEM_CLASS_REPORT = "IPM.Report";
    public static final String ITEM_CLASS_RESEND = "IPM.Resend";

    // Appointment class items
    public static final String ITEM_CLASS_SCHEDULE_MEETING_CANCELED = "IPM.Schedule.Meeting.Canceled";
    public static final String ITEM_CLASS_SCHEDULE_MEETING_REQUEST = "IPM.Schedule.Meeting.Request";
    public static final String ITEM_CLASS_SCHEDULE_MEETING_RESP_NEG = "IPM.Schedule.Meeting.Resp.Neg";
    public static final String ITEM_CLASS_SCHEDULE_MEETING_RESP_POS = "IPM.Schedule.Meeting.Resp.Pos";
    public static final String ITEM_CLASS_SCHEDULE_MEETING_RESP_TEN = "IPM.Schedule.Meeting.Resp.Ten";

    // Secure Mail
    public static final String ITEM_CLASS_NOTE_SECURE = "IPM.Note.Secure";
    public static final String ITEM_CLASS_NOTE_Secure_Sign = "IPM.Note.Secure.Sign";

    // Task Class
    public static final String ITEM_CLASS_TASK = "IPM.Task";
    public static final String ITEM_CLASS_TASKREQUEST_ACCEPT = "IPM.TaskRequest.Accept";
    public static final String ITEM_CLASS_TASKREQUEST_DECLINE = "IPM.TaskRequest.Decline";
    /**
     * This value is a leading prefix of the Accept, Decline and Update task request classes, so a
     * prefix test against it matches all three.
     */
    public static final String ITEM_CLASS_TASKREQUEST = "IPM.TaskRequest";
    public static final String ITEM_CLASS_TASKREQUEST_UPDATE = "IPM.TaskRequest.Update";
    public static final String IST = "India Standard Time";

    public static final String LEGACYFBTYPE_BUSY = "Busy";
    public static final String LEGACYFBTYPE_FREE = "Free";
    public static final String LEGACYFBTYPE_TENTATIVE = "Tentative";
    public static final String LEGACYFBTYPE_NODATA = "NoData";
    public static final String LEGACYFBTYPE_OOF = "OOF";

}
