package com.lorlanix.ews.service;
import com.microsoft.schemas.exchange.services._2006.messages.ArrayOfDelegateUserResponseMessageType;
import com.microsoft.schemas.exchange.services._2006.messages.ArrayOfFreeBusyResponse;
import com.microsoft.schemas.exchange.services._2006.messages.ArrayOfResponseMessagesType;
import com.microsoft.schemas.exchange.services._2006.messages.DelegateUserResponseMessageType;
import com.microsoft.schemas.exchange.services._2006.messages.ExpandDLResponseMessageType;
import com.microsoft.schemas.exchange.services._2006.messages.ExpandDLResponseType;
import com.microsoft.schemas.exchange.services._2006.messages.FreeBusyResponseType;
import com.microsoft.schemas.exchange.services._2006.messages.GetDelegateResponseMessageType;
import com.microsoft.schemas.exchange.services._2006.messages.GetRoomListsResponseMessageType;
import com.microsoft.schemas.exchange.services._2006.messages.GetRoomsResponseMessageType;
import com.microsoft.schemas.exchange.services._2006.messages.GetUserAvailabilityResponseType;
import com.microsoft.schemas.exchange.services._2006.messages.ObjectFactory;
import com.microsoft.schemas.exchange.services._2006.messages.ResponseCodeType;
import com.microsoft.schemas.exchange.services._2006.messages.ResponseMessageType;
import com.microsoft.schemas.exchange.services._2006.messages.UpdateInboxRulesResponseType;
import com.microsoft.schemas.exchange.services._2006.types.ArrayOfCalendarEvent;
import com.microsoft.schemas.exchange.services._2006.types.ArrayOfDLExpansionType;
import com.microsoft.schemas.exchange.services._2006.types.ArrayOfEmailAddressesType;
import com.microsoft.schemas.exchange.services._2006.types.ArrayOfRoomsType;
import com.microsoft.schemas.exchange.services._2006.types.ArrayOfWorkingPeriod;
import com.microsoft.schemas.exchange.services._2006.types.CalendarEvent;
import com.microsoft.schemas.exchange.services._2006.types.CalendarEventDetails;
import com.microsoft.schemas.exchange.services._2006.types.DayOfWeekType;
import com.microsoft.schemas.exchange.services._2006.types.DelegateFolderPermissionLevelType;
import com.microsoft.schemas.exchange.services._2006.types.DelegatePermissionsType;
import com.microsoft.schemas.exchange.services._2006.types.DelegateUserType;
import com.microsoft.schemas.exchange.services._2006.types.EmailAddressType;
import com.microsoft.schemas.exchange.services._2006.types.FreeBusyView;
import com.microsoft.schemas.exchange.services._2006.types.ResponseClassType;
import com.microsoft.schemas.exchange.services._2006.types.RoomType;
import com.microsoft.schemas.exchange.services._2006.types.SerializableTimeZone;
import com.microsoft.schemas.exchange.services._2006.types.SerializableTimeZoneTime;
import com.microsoft.schemas.exchange.services._2006.types.UserIdType;
import com.microsoft.schemas.exchange.services._2006.types.WorkingHours;
import com.microsoft.schemas.exchange.services._2006.types.WorkingPeriod;
import com.lorlanix.common.account.Key;
import com.lorlanix.common.calendar.ICalTimeZone;
import com.lorlanix.common.service.ServiceException;
import com.lorlanix.common.util.LorlanixLog;
import com.lorlanix.cs.account.Account;
import com.lorlanix.cs.account.NamedEntry;
import com.lorlanix.cs.account.Provisioning;
import com.lorlanix.cs.account.ZAttrCalendarResource;
import com.lorlanix.cs.account.accesscontrol.LorlanixACE;
import com.lorlanix.cs.fb.FreeBusy;
import com.lorlanix.cs.mailbox.CalendarItem;
import com.lorlanix.cs.mailbox.MailItem;
import com.lorlanix.ews.util.CalendarUtil;
import com.lorlanix.ews.util.EwsResponseUtil;
import com.lorlanix.ews.util.EwsUtil;
import com.lorlanix.operation.ItemOperation;
import com.lorlanix.operation.LorlanixOperationException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import javax.xml.bind.JAXBElement;

// Builds EWS response objects: failure and success responses covering
// inbox rules, distribution list expansion, rooms, room lists, availability,
// working hours and delegates.
public class ServiceResponseBuilder {

    public static UpdateInboxRulesResponseType buildUpdateInboxRulesFailureResponse(String message, ResponseCodeType code) {
        UpdateInboxRulesResponseType resp = new UpdateInboxRulesResponseType();
        resp.setMessageText(message);
        resp.setResponseClass(ResponseClassType.ERROR);
        // A null code falls back to an internal server error.
        if (code == null)
            resp.setResponseCode(ResponseCodeType.ERROR_INTERNAL_SERVER_ERROR);
        else
            resp.setResponseCode(code);
        return resp;
    }

    /**
     * The response code is always "member does not exist", whatever failure is reported.
     */
    public static ExpandDLResponseMessageType buildExpandDlFailureResponse(Object object, String message) {
        ExpandDLResponseMessageType expandDlRespMsg = new ExpandDLResponseMessageType();
        expandDlRespMsg.setResponseCode(ResponseCodeType.ERROR_DISTRIBUTION_LIST_MEMBER_NOT_EXIST);
        expandDlRespMsg.setResponseClass(ResponseClassType.ERROR);
        expandDlRespMsg.setMessageText(message);
        return expandDlRespMsg;
    }

    /**
     * The whole member set is returned in one page, so the last item is always included and the
     * total equals the set size. An empty set yields an empty expansion with a total of 0.
     */
    public static ExpandDLResponseMessageType buildExpandDlSuccessResponseMsg(Set<String> members) {
        List<EmailAddressType> dlMembersList = new ArrayList<>();
        for(String member : members) {
            EmailAddressType emailAddress = new EmailAddressType();
            emailAddress.setEmailAddress(member);
            // The address doubles as the display name.
            emailAddress.setName(member);
            dlMembersList.add(emailAddress);
        }
        ExpandDLResponseMessageType expandDlRespMsg = new ExpandDLResponseMessageType();
        ArrayOfDLExpansionType dlMembers = new ArrayOfDLExpansionType();
        dlMembers.getMailbox().addAll(dlMembersList);
        dlMembers.setIncludesLastItemInRange(Boolean.TRUE);
        dlMembers.setTotalItemsInView(dlMembersList.size());
        expandDlRespMsg.setDLExpansion(dlMembers);
        expandDlRespMsg.setResponseCode(ResponseCodeType.NO_ERROR);
        expandDlRespMsg.setResponseClass(ResponseClassType.SUCCESS);
        return expandDlRespMsg;
    }

    /**
     * The message is wrapped in a JAXBElement so it serializes under the ExpandDLResponseMessage
     * element name inside the generic response message array.
     */
    public static ExpandDLResponseType buildExpandDlSuccessResponse(ExpandDLResponseMessageType expandDlRespMsg) {
        ExpandDLResponseType expandDlResp = new ExpandDLResponseType();
        ObjectFactory objFactory = new ObjectFactory();
        JAXBElement<ExpandDLResponseMessageType> respMsgArray =
                objFactory.createArrayOfResponseMessagesTypeExpandDLResponseMessage(expandDlRespMsg);
        ArrayOfResponseMessagesType respMsgs =
                objFactory.createArrayOfResponseMessagesType();
        respMsgs.getCreateItemResponseMessageOrDeleteItemResponseMessageOrGetItemResponseMessage().add(
                respMsgArray);
        expandDlResp.setResponseMessages(respMsgs);
        return expandDlResp;
    }

    /**
     * code is passed through unchanged, so a null code leaves the response code unset.
     */
    public static GetRoomsResponseMessageType buildGetRoomsFailureResponse(String message, ResponseCodeType code) {
        GetRoomsResponseMessageType respMsg = new GetRoomsResponseMessageType();
        respMsg.setResponseCode(code);
        respMsg.setResponseClass(ResponseClassType.ERROR);
        respMsg.setMessageText(message);
        return respMsg;

    }

    public static GetRoomsResponseMessageType buildGetRoomsSuccessResponse(List<NamedEntry> resources) {

        GetRoomsResponseMessageType respMsg = new GetRoomsResponseMessageType();
        respMsg.setResponseCode(ResponseCodeType.NO_ERROR);
        respMsg.setResponseClass(ResponseClassType.SUCCESS);
        ArrayOfRoomsType roomsArray = new ArrayOfRoomsType();
        List<RoomType> roomsList = roomsArray.getRoom();
        // Every entry must be a ZAttrCalendarResource, or the cast throws ClassCastException.
        for (NamedEntry entry : resources) {
            ZAttrCalendarResource calRes = (ZAttrCalendarResource) entry;
            RoomType roomType = new RoomType();
            EmailAddressType email = new EmailAddressType();
            email.setEmailAddress(entry.getName());
            // The display name is "cn, location". A null part appears as the text "null" through
            // string concatenation.
            email.setName(entry.getAttr("cn") + ", " + calRes.getCalResLocationDisplayName());
            roomType.setId(email);
            roomsList.add(roomType);
        }
        respMsg.setRooms(roomsArray);
        return respMsg;
    }

    public static GetRoomListsResponseMessageType buildGetRoomListsFailureResponse(String message,
                                                                          ResponseCodeType code) {
        GetRoomListsResponseMessageType respMsg = new GetRoomListsResponseMessageType();
        respMsg.setResponseCode(code);
        respMsg.setResponseClass(ResponseClassType.ERROR);
        respMsg.setMessageText(message);
        return respMsg;
    }

    /**
     * Same entry mapping as the rooms response, but each resource becomes a bare address instead
     * of a RoomType.
     */
    public static GetRoomListsResponseMessageType buildGetRoomListsSuccessResponse(List<NamedEntry> resources) {
        GetRoomListsResponseMessageType respMsg = new GetRoomListsResponseMessageType();
        respMsg.setResponseCode(ResponseCodeType.NO_ERROR);
        respMsg.setResponseClass(ResponseClassType.SUCCESS);
        ArrayOfEmailAddressesType roomsArray = new ArrayOfEmailAddressesType();
        List<EmailAddressType> roomsList = roomsArray.getAddress();
        for (NamedEntry entry : resources) {
            ZAttrCalendarResource calRes = (ZAttrCalendarResource) entry;
            EmailAddressType email = new EmailAddressType();
            email.setEmailAddress(entry.getName());
            email.setName(entry.getAttr("cn") + ", " + calRes.getCalResLocationDisplayName());
            roomsList.add(email);
        }
        respMsg.setRoomLists(roomsArray);
        return respMsg;
    }

    /**
     * The error is reported as a single free/busy response entry holding only the response
     * message.
     */
    public static GetUserAvailabilityResponseType buildGetUserAvbltyFailureResponse(String message,
                                                                             ResponseCodeType code) {
        GetUserAvailabilityResponseType resp = new GetUserAvailabilityResponseType();
        ArrayOfFreeBusyResponse arrayFBResp = new ArrayOfFreeBusyResponse();
        List<FreeBusyResponseType> fbRespList = arrayFBResp.getFreeBusyResponse();
        FreeBusyResponseType fbRespType = new FreeBusyResponseType();
        FreeBusyView fbView = new FreeBusyView();
        fbView.getFreeBusyViewType().add("None");
        ResponseMessageType respMsg = new ResponseMessageType();
        respMsg.setMessageText(message);
        respMsg.setResponseClass(ResponseClassType.ERROR);
        respMsg.setResponseCode(code);
        fbRespType.setResponseMessage(respMsg);
        fbRespList.add(fbRespType);
        resp.setFreeBusyResponseArray(arrayFBResp);
        return resp;
    }

    /**
     * offset is passed to time formatting for the detailed events and is unused by the merged
     * string. interval is the merged-view slot length in minutes.
     */
    public static FreeBusyResponseType buildGetUserAvbltySuccessResponse(FreeBusy fbData, ItemOperation itemOperation, EwsConstants.FreeBusyViewType fbViewType, int interval, int offset) throws LorlanixOperationException {
        ObjectFactory objFactory = new ObjectFactory();
        com.microsoft.schemas.exchange.services._2006.types.ObjectFactory typeFactory = new com.microsoft.schemas.exchange.services._2006.types.ObjectFactory();
        FreeBusyResponseType fbRespType = objFactory.createFreeBusyResponseType();
        FreeBusyView fbView = typeFactory.createFreeBusyView();
        // add freebusyview type
        fbView.getFreeBusyViewType().add(fbViewType.getResponseType());
        // "FreeBusyMerged" passes both checks, so it gets the merged digit string and the detailed
        // event list. MERGEDONLY gets only the merged string, "FreeBusy" only the events, and any
        // other type carries just its view type name.
        if (EwsConstants.FreeBusyViewType.MERGEDONLY.equals(fbViewType) || fbViewType.getResponseType().equals("FreeBusyMerged")) {
            buildMergedViewAvailabilitySuccessResponse(fbData, offset, fbView, interval);
        }
        if (fbViewType.getResponseType().equals("FreeBusy") || fbViewType.getResponseType().equals("FreeBusyMerged")) {
            buildDetailedViewAvailabilitySuccessResponse(fbData, offset, fbView, itemOperation, typeFactory);
        }
        fbRespType.setFreeBusyView(fbView);
        ResponseMessageType respMsg = new ResponseMessageType();
        respMsg.setResponseClass(ResponseClassType.SUCCESS);
        respMsg.setResponseCode(ResponseCodeType.NO_ERROR);
        fbRespType.setResponseMessage(respMsg);
        return fbRespType;
    }

    /**
     * One CalendarEvent per non-free interval, with start and end shifted by offset. Details are
     * looked up only when itemOperation is non-null.
     */
    public static void buildDetailedViewAvailabilitySuccessResponse(FreeBusy fbData, int offset, FreeBusyView fbView, ItemOperation itemOperation, com.microsoft.schemas.exchange.services._2006.types.ObjectFactory typeFactory) throws LorlanixOperationException {
       // set calendar events
        ArrayOfCalendarEvent calEvents = typeFactory.createArrayOfCalendarEvent();
        List<CalendarEvent> calEventList = calEvents.getCalendarEvent();
        Iterator<FreeBusy.Interval> intervals = fbData.iterator();

        while (intervals.hasNext()) {
            CalendarEvent calEvent = new CalendarEvent();
            FreeBusy.Interval intl = intervals.next();
            // Free intervals produce no event, so the event list holds only busy, tentative,
            // out-of-office or similar spans.
            if(intl.getStatus().equals("F"))
                continue;
            calEvent.setBusyType(CalendarUtil.mapToEws(intl.getStatus()));
            calEvent.setStartTime(EwsResponseUtil.parseTime(intl.getStart(), offset));
            calEvent.setEndTime(EwsResponseUtil.parseTime(intl.getEnd(), offset));
            // set event details
            if(itemOperation != null) {
                Iterator<FreeBusy.FBInstance> fbInst = intl.getInstances().iterator();
                // Each instance replaces the previous details on the same event, so an interval
                // with several instances reports only the last one.
                while(fbInst.hasNext()) {
                    CalendarEventDetails calEventDetails = new CalendarEventDetails();
                    FreeBusy.FBInstance fbi = fbInst.next();
                    int id = fbi.getApptId();
                    calEventDetails.setID(String.valueOf(fbi.getApptId()));
                    // Only items that resolve to a CalendarItem get privacy, recurrence, location
                    // and reminder data. Other items leave the details with just the ID.
                    MailItem item = (MailItem) itemOperation.getItem(String.valueOf(id)).getFirst();
                    if(item instanceof CalendarItem) {
                        CalendarItem cal = (CalendarItem)item;
                        com.lorlanix.cs.mailbox.calendar.Invite inv = cal.getDefaultInviteOrNull();
                        // Only a class property of "PRI" (case-insensitive) marks the event
                        // private. Every other value reports it as not private.
                        if(inv.getClassProp().equalsIgnoreCase("PRI"))
                            calEventDetails.setIsPrivate(Boolean.TRUE);
                        else
                            calEventDetails.setIsPrivate(Boolean.FALSE);
                        if(inv.isRecurrence())
                            calEventDetails.setIsRecurring(Boolean.TRUE);
                        else
                            calEventDetails.setIsRecurring(Boolean.FALSE);
                        calEventDetails.setLocation(inv.getLocation());
                        calEventDetails.setIsReminderSet(cal.hasAlarm());
                        // Always reported as a meeting for calendar items, whether or not there
                        // are attendees.
                        calEventDetails.setIsMeeting(true);
                    }

                    LorlanixLog.ews.debug("FBI: " + fbi.getFreeBusy() + "," +
                            fbi.getStartTime() + "," + fbi.getEndTime() + "," + fbi.getApptId() +
                            "," + fbi.getRecurIdDt());
                    calEvent.setCalendarEventDetails(calEventDetails);
                }
            }
            calEventList.add(calEvent);
        }

        fbView.setCalendarEventArray(calEvents);
    }

    /**
     * Encodes the free/busy intervals as one digit per fixed-length slot of interval minutes, in
     * the order the intervals are iterated.
     */
    public static void buildMergedViewAvailabilitySuccessResponse(FreeBusy fbData, int offset, FreeBusyView fbView, int interval) {
        // find out merged free busy views
        Iterator<FreeBusy.Interval> intervals = fbData.iterator();
        StringBuffer merge = new StringBuffer();
        long prevOffset = 0L;
        // Minutes to milliseconds, e.g. 15 gives 900,000. The product is computed in int before
        // widening, so interval must stay at or below 35,791 minutes. Interval must also be
        // positive, because a zero slot length keeps the inner loop from ever ending.
        long intervalInMillis = interval * 60 * 1000;
        while (intervals.hasNext()) {
            FreeBusy.Interval intl = intervals.next();
            long startTime = intl.getStart();
            if (prevOffset != 0)
                startTime = startTime - prevOffset;
            long endTime = intl.getEnd();
            // Each pass emits one digit per full slot of intervalInMillis. A remainder shorter
            // than one slot is carried to the next interval through prevOffset. With interval 30
            // (1,800,000 ms), a busy span of 75 minutes emits "22" and carries 15 minutes. The
            // next span's start is pulled back by those 15 minutes, so its first slot covers the
            // tail of the busy span but takes the next span's status.
            while ((endTime - startTime) >= intervalInMillis) {
                startTime = startTime + intervalInMillis;
                // Digit codes: F=0, T=1, B=2, O=3, N=4. Any other status still advances the slot
                // but appends nothing, so the string gets shorter than the number of slots.
                if (intl.getStatus().equals("F"))
                    merge.append("0");
                else if (intl.getStatus().equals("T")) {
                    merge.append("1");
                } else if (intl.getStatus().equals("B")) {
                    merge.append("2");
                } else if (intl.getStatus().equals("O")) {
                    merge.append("3");
                } else if (intl.getStatus().equals("N")) {
                    merge.append("4");
                }
            }
            prevOffset = endTime - startTime;
        }
        fbView.setMergedFreeBusy(merge.toString());
    }

    private static WorkingHours populateWorkingHrsData(ICalTimeZone timeZone) {
        com.microsoft.schemas.exchange.services._2006.types.ObjectFactory typeFactory = new com.microsoft.schemas.exchange.services._2006.types.ObjectFactory();
        WorkingHours whType = typeFactory.createWorkingHours();
        // A null time zone omits the TimeZone element entirely, while the working periods below
        // are still added.
        if (timeZone != null) {
            SerializableTimeZone stz = new SerializableTimeZone();
            // Offsets arrive in milliseconds and biases are set in minutes, e.g. a raw offset of
            // -18,000,000 gives -300.
            stz.setBias((timeZone.getRawOffset() / 60000));
            //  daylight onset
            SerializableTimeZoneTime day = new SerializableTimeZoneTime();
            day.setBias(timeZone.getDaylightOffset() / 60000);
            // Without an onset rule only the bias is set, leaving day, time and month empty.
            if (timeZone.getDaylightOnset() != null) {
                ICalTimeZone.SimpleOnset onset = timeZone.getDaylightOnset();
                day.setDayOfWeek(EwsUtil.mapToWeekName(onset.getDayOfWeek()));
                // Fields are not zero-padded, so 2 h 0 min 0 s becomes "2:0:0".
                day.setTime(onset.getHour() + ":" + onset.getMinute() + ":" + onset.getSecond());
                day.setDayOrder((short) onset.getDayOfMonth());
                day.setMonth((short) onset.getMonth());
            }
            stz.setDaylightTime(day);
            //  standard onset
            SerializableTimeZoneTime std = new SerializableTimeZoneTime();
            std.setBias((timeZone.getStandardOffset() / 60000));
            if (timeZone.getStandardOnset() != null) {
                ICalTimeZone.SimpleOnset onset = timeZone.getStandardOnset();
                std.setDayOfWeek(EwsUtil.mapToWeekName(onset.getDayOfWeek()));
                std.setTime(onset.getHour() + ":" + onset.getMinute() + ":" + onset.getSecond());
                std.setDayOrder((short) onset.getDayOfMonth());
                std.setMonth((short) onset.getMonth());
            }
            stz.setStandardTime(std);
            whType.setTimeZone(stz);
        }
        ArrayOfWorkingPeriod aowp = typeFactory.createArrayOfWorkingPeriod();
        List<WorkingPeriod> wpList = aowp.getWorkingPeriod();
        WorkingPeriod wp = new WorkingPeriod();
        wpList.add(wp);
        // Fixed hours, independent of the account: 480 to 1020 minutes, i.e. 08:00 to 17:00.
        wp.setStartTimeInMinutes(8 * 60);
        wp.setEndTimeInMinutes(17 * 60);
        List<DayOfWeekType> wodList = wp.getDayOfWeek();
        // set monday thru friday
        wodList.add(DayOfWeekType.MONDAY);
        wodList.add(DayOfWeekType.TUESDAY);
        wodList.add(DayOfWeekType.WEDNESDAY);
        wodList.add(DayOfWeekType.THURSDAY);
        wodList.add(DayOfWeekType.FRIDAY);
        whType.setWorkingPeriodArray(aowp);
        return whType;
    }

    public static GetDelegateResponseMessageType buildGetDelegateSuccessResponse(List<LorlanixACE> aces) {
        GetDelegateResponseMessageType resp = new GetDelegateResponseMessageType();
        resp.setResponseClass(ResponseClassType.SUCCESS);
        resp.setResponseCode(ResponseCodeType.NO_ERROR);
        ArrayOfDelegateUserResponseMessageType arrayGetDelgResp = new ArrayOfDelegateUserResponseMessageType();
        List<DelegateUserResponseMessageType> getDelgRespList =
                arrayGetDelgResp.getDelegateUserResponseMessageType();
        for(LorlanixACE ace: aces) {
            DelegateUserResponseMessageType delgRespType = new DelegateUserResponseMessageType();
            UserIdType userId = new UserIdType();
            // The grantee display name is sent as the primary SMTP address.
            userId.setPrimarySmtpAddress(ace.getGranteeDisplayName());
            // If the account lookup throws, the display name stays unset and the delegate is still
            // listed.
            try {
                Account delgAcct = Provisioning.getInstance().get(Key.AccountBy.id, ace.getGrantee());
                userId.setDisplayName(delgAcct.getAttr("cn"));
            } catch (ServiceException e) {
                e.printStackTrace();
            }
            DelegateUserType delgUser = new DelegateUserType();
            delgUser.setUserId(userId);
            DelegatePermissionsType delgPermType = new DelegatePermissionsType();
            // The "sendOnBehalfOf" right maps to Editor on all four folders. Any other right maps
            // to Author.
            if(ace.getRight().getDesc().equals("sendOnBehalfOf")) {
                delgPermType.setCalendarFolderPermissionLevel(DelegateFolderPermissionLevelType.EDITOR);
                delgPermType.setContactsFolderPermissionLevel(DelegateFolderPermissionLevelType.EDITOR);
                delgPermType.setTasksFolderPermissionLevel(DelegateFolderPermissionLevelType.EDITOR);
                delgPermType.setInboxFolderPermissionLevel(DelegateFolderPermissionLevelType.EDITOR);
            }
            else {
                delgPermType.setCalendarFolderPermissionLevel(DelegateFolderPermissionLevelType.AUTHOR);
                delgPermType.setContactsFolderPermissionLevel(DelegateFolderPermissionLevelType.AUTHOR);
                delgPermType.setTasksFolderPermissionLevel(DelegateFolderPermissionLevelType.AUTHOR);
                delgPermType.setInboxFolderPermissionLevel(DelegateFolderPermissionLevelType.AUTHOR);
            }
            delgUser.setDelegatePermissions(delgPermType);
            // These two flags are always false, whatever the ACE grants.
            delgUser.setReceiveCopiesOfMeetingMessages(false);
            delgUser.setViewPrivateItems(false);
            delgRespType.setDelegateUser(delgUser);
            delgRespType.setResponseClass(ResponseClassType.SUCCESS);
            delgRespType.setResponseCode(ResponseCodeType.NO_ERROR);
            getDelgRespList.add(delgRespType);
        }
        resp.setResponseMessages(arrayGetDelgResp);
        return resp;
    }

    /**
     * Wraps the error in a single per-delegate entry. The outer response class and code are left
     * unset.
     */
    public static GetDelegateResponseMessageType buildGetDelegateFailureResponse(String message, ResponseCodeType code) {
        GetDelegateResponseMessageType resp = new GetDelegateResponseMessageType();
        ArrayOfDelegateUserResponseMessageType arrayGetDelgResp = new ArrayOfDelegateUserResponseMessageType();
        List<DelegateUserResponseMessageType> getDelgRespList =
                arrayGetDelgResp.getDelegateUserResponseMessageType();
        DelegateUserResponseMessageType delgRespType = new DelegateUserResponseMessageType();
        delgRespType.setMessageText(message);
        delgRespType.setResponseClass(ResponseClassType.ERROR);
        delgRespType.setResponseCode(code);
        getDelgRespList.add(delgRespType);
        resp.setResponseMessages(arrayGetDelgResp);
        return resp;
    }
}
