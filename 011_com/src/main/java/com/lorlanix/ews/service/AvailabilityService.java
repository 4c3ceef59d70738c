/*
 * Answers availability requests. The caller is authenticated from the request's auth header, then
 * each mailbox entry is resolved to an account. Its free/busy data for the requested time window
 * is fetched and turned into one response per returned item, all gathered in a single array. The
 * window may be reinterpreted in a time zone rebuilt from the request's bias and daylight
 * transition rules. A missing email, a request with neither view option, or no data for a required
 * attendee ends the whole call with a single failure response.
 */
package com.lorlanix.ews.service;

import com.microsoft.schemas.exchange.services._2006.messages.ArrayOfFreeBusyResponse;
import com.microsoft.schemas.exchange.services._2006.messages.FreeBusyResponseType;
import com.microsoft.schemas.exchange.services._2006.messages.GetUserAvailabilityRequestType;
import com.microsoft.schemas.exchange.services._2006.messages.GetUserAvailabilityResponseType;
import com.microsoft.schemas.exchange.services._2006.messages.ResponseCodeType;
import com.microsoft.schemas.exchange.services._2006.types.Duration;
import com.microsoft.schemas.exchange.services._2006.types.FreeBusyViewOptionsType;
import com.microsoft.schemas.exchange.services._2006.types.MailboxData;
import com.microsoft.schemas.exchange.services._2006.types.MeetingAttendeeType;
import com.microsoft.schemas.exchange.services._2006.types.SerializableTimeZone;
import com.microsoft.schemas.exchange.services._2006.types.SerializableTimeZoneTime;
import com.microsoft.schemas.exchange.services._2006.types.SuggestionsViewOptionsType;
import com.lorlanix.common.account.Key;
import com.lorlanix.common.service.ServiceException;
import com.lorlanix.common.util.StringUtil;
import com.lorlanix.common.util.LorlanixLog;
import com.lorlanix.cs.account.Account;
import com.lorlanix.cs.account.Provisioning;
import com.lorlanix.cs.fb.FreeBusy;
import com.lorlanix.cs.mailbox.Mailbox;
import com.lorlanix.cs.mailbox.MailboxManager;
import com.lorlanix.ews.auth.AuthUtil;
import com.lorlanix.ews.auth.AuthenticationException;
import com.lorlanix.operation.AvailabilityOperation;
import com.lorlanix.operation.ItemOperation;
import com.lorlanix.operation.LorlanixOperationException;
import com.lorlanix.operation.remote.ZRemoteUtil;

import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import javax.servlet.http.HttpServletRequest;
import javax.xml.ws.handler.MessageContext;

public class AvailabilityService extends EwsService {

    public GetUserAvailabilityResponseType getUserAvailability(final GetUserAvailabilityRequestType request, MessageContext mc)
    throws ServiceException, AuthenticationException, LorlanixOperationException {
        GetUserAvailabilityResponseType resp = new GetUserAvailabilityResponseType();

        final String authHeader = AuthUtil.getAuthHeader(mc);
        // Must run before getAccount(), getMailbox() and lorlanixAuth are used below.
        populateWithAccountInfo(authHeader, mc);
        // The raw servlet request is handed to getFreeBusyData for each mailbox.
        final HttpServletRequest httpReq = (HttpServletRequest)mc.get("javax.xml.ws.servlet.request");

        ArrayOfFreeBusyResponse arrayFBResp = new ArrayOfFreeBusyResponse();
        // Without a mailbox data array, the response carries an empty free/busy array.
        if (request.getMailboxDataArray() != null) {
        List<FreeBusyResponseType> fbRespList = arrayFBResp.getFreeBusyResponse();
        List<MailboxData> mboxDataList = request.getMailboxDataArray().getMailboxData();
        for (MailboxData mboxData : mboxDataList) {
            // Returning here discards responses already gathered for earlier mailboxes.
            if (mboxData.getEmail() == null) {
                resp = ServiceResponseBuilder.buildGetUserAvbltyFailureResponse("Email cannot be null.", null);
                return resp;
            }
            String email = mboxData.getEmail().getAddress();
            ItemOperation itemOperation = null;
            Provisioning prov = Provisioning.getInstance();
            // The email address is looked up as the account name; a null result is not an error at
            // this point.
            Account reqAcct = prov.get(Key.AccountBy.name, email);
            // A local ItemOperation is built only when the account exists and lives on this
            // server; otherwise null goes to the response builder. It pairs the caller's account
            // and auth with the target's mailbox.
            if (reqAcct != null && ZRemoteUtil.isOnLocalServer(reqAcct.getId())) {
                Mailbox mbox = MailboxManager.getInstance().getMailboxByAccount(reqAcct);
                itemOperation = new ItemOperation(this.getAccount(), mbox, this.lorlanixAuth);
            }

            MeetingAttendeeType mtgAtndType = mboxData.getAttendeeType();
            // This depends only on the request, so when it fails it does so on the first mailbox
            // entry; an empty mailbox list never reaches it and returns an empty array.
            if (request.getFreeBusyViewOptions() == null && request.getSuggestionsViewOptions() == null) {
                resp = ServiceResponseBuilder.buildGetUserAvbltyFailureResponse("MissingArgument, RequestedFreeBusyView and RequestedSuggestionsView cannot both be null.",
                        ResponseCodeType.ERROR_FREE_BUSY_GENERATION_FAILED);
                return resp;
            }
            if (request.getFreeBusyViewOptions() != null) {
                FreeBusyViewOptionsType fbViewOpt = request.getFreeBusyViewOptions();
                int mergeMin = fbViewOpt.getMergedFreeBusyIntervalInMinutes();
                List<String> reqViews = fbViewOpt.getRequestedView();
                // Only the first requested view counts. It is matched case-insensitively by
                // uppercasing, so "freeBusy" becomes FREEBUSY, and a name with no matching
                // constant is logged while FREEBUSY stays in effect.
                EwsConstants.FreeBusyViewType freeBusyViewType = EwsConstants.FreeBusyViewType.FREEBUSY;
                if (reqViews != null && reqViews.size() > 0) {
                    String requestedView = reqViews.get(0);
                    if (!StringUtil.isNullOrEmpty(requestedView)) {
                        try {
                            freeBusyViewType =
                                    EwsConstants.FreeBusyViewType.valueOf(requestedView.toUpperCase());
                        } catch (IllegalArgumentException e) {
                            LorlanixLog.ews.warn("Unsupported freebusy view type %s defaulting to FreeBusy", requestedView);
                        }
                    }
                }
                Duration dur = fbViewOpt.getTimeWindow();
                // These millisecond values are used as they are when the request has no time zone.
                long startTimeInMs = dur.getStartTime().toGregorianCalendar().getTimeInMillis();
                long endTimeInMs = dur.getEndTime().toGregorianCalendar().getTimeInMillis();
                LorlanixLog.ews.debug("Received start Time: =%s", startTimeInMs);
                LorlanixLog.ews.debug("Received end Time: =%s", endTimeInMs);
                    
                // The operation runs as the caller, with the caller's mailbox; the target is
                // identified only by the email passed to getFreeBusyData.
                final AvailabilityOperation ao = new AvailabilityOperation(this.getAccount(), this.getMailbox(), this.lorlanixAuth);
                SerializableTimeZone recdTimeZone = null;
                int offset = 0;
                {
                    recdTimeZone = request.getTimeZone();
                    if (recdTimeZone != null) {
                        // Bias is in minutes and is added to local time to reach UTC, hence the
                        // negation for Java's raw offset. For example, a bias of 300 gives
                        // 18,000,000 ms and a raw offset of -18,000,000 (UTC-5). The first Java
                        // zone id with that raw offset serves only as the zone's name.
                        offset = recdTimeZone.getBias();
                        int offsetInMs = (int)(offset * 60000L);
                        String[] tzIds = TimeZone.getAvailableIDs(offsetInMs * -1);
                        SerializableTimeZoneTime recdStdTime = recdTimeZone.getStandardTime();
                        SerializableTimeZoneTime recdDaylightTime = recdTimeZone.getDaylightTime();
                        SimpleTimeZone tz = null;
                        // A non-zero daylight bias enables daylight rules; a daylight bias of -60
                        // gives DST savings of -60 × 60 × 1000 × -1 = 3,600,000 ms.
                        if (recdDaylightTime.getBias() != 0) {
                            tz = new SimpleTimeZone(offsetInMs * -1, tzIds[0]);
                            tz.setDSTSavings(recdDaylightTime.getBias() * 60*1000 * - 1);
                            // Months are 1-based here but 0-based in SimpleTimeZone. DayOrder
                            // gives the week of the month, where 5 stands for the last (-1).
                            // ordinal()+1 is taken as the Calendar day number, where SUNDAY is 1.
                            tz.setStartRule(recdDaylightTime.getMonth() - 1, recdDaylightTime.getDayOrder() == 5 ? -1 : recdDaylightTime.getDayOrder(), recdDaylightTime.getDayOfWeek().ordinal() + 1, 
                                    convertToTimeInMs(recdDaylightTime.getTime()));
                            // The standard-time transition marks where daylight time ends, so it
                            // supplies the end rule.
                            tz.setEndRule(recdStdTime.getMonth() - 1, recdStdTime.getDayOrder() == 5 ? -1 : recdStdTime.getDayOrder(), recdStdTime.getDayOfWeek().ordinal() + 1, 
                                    convertToTimeInMs(recdStdTime.getTime()));
                        } else {
                            // Without a daylight bias, the zone has a fixed offset and no
                            // transitions.
                            tz = new SimpleTimeZone(offsetInMs * -1, tzIds[0]);
                        }
                        // XMLGregorianCalendar keeps its own time zone when the value carries one,
                        // so tz only affects start and end values sent without an offset.
                        GregorianCalendar startTime = dur.getStartTime().toGregorianCalendar(tz, Locale.US, null);
                        startTimeInMs = startTime.getTimeInMillis();
                        boolean startDateinDst = startTime.getTimeZone().inDaylightTime(startTime.getTime());
                        GregorianCalendar endTime = dur.getEndTime().toGregorianCalendar(tz, Locale.US, null);
                        endTimeInMs = endTime.getTimeInMillis();
                        boolean endDateinDst = endTime.getTimeZone().inDaylightTime(endTime.getTime());
                        // A window that starts outside daylight time but ends inside it is
                        // lengthened by the daylight savings; a daylight bias of -60 adds
                        // 3,600,000 ms to the end.
                        if (startDateinDst == false && endDateinDst == true) {
                            endTimeInMs = endTimeInMs + (recdDaylightTime.getBias()*60000L*-1);
                        }
                        LorlanixLog.ews.debug("Computed TimeZone: =%s", tz.getID());
                        LorlanixLog.ews.debug("Converted start Time: %s and timezone: %s", startTimeInMs, startTime.getTimeZone());
                        LorlanixLog.ews.debug("Converted end Time: %s and timezone: %s", endTimeInMs, endTime.getTimeZone());
                    }
                }

                List<FreeBusy> data = ao.getFreeBusyData(email, startTimeInMs, endTimeInMs, httpReq);
                // An empty result only fails the call for a required attendee; other attendees
                // simply add nothing.
                if ((data == null || data.size() == 0) && mtgAtndType == MeetingAttendeeType.REQUIRED) {
                    resp = ServiceResponseBuilder.buildGetUserAvbltyFailureResponse("Free busy data could not be generated. ",
                            ResponseCodeType.ERROR_FREE_BUSY_GENERATION_FAILED);
                    return resp;
                }
                // The bias is flipped back into a UTC offset in minutes for the builder, so 300
                // becomes -300; with no time zone it stays 0.
                offset = -1 * offset;
                for (FreeBusy fbData : data) {
                    FreeBusyResponseType fbRespType = ServiceResponseBuilder.buildGetUserAvbltySuccessResponse(fbData,
                            itemOperation, freeBusyViewType, mergeMin, offset);
                    fbRespList.add(fbRespType);
                }
            }
            if (request.getSuggestionsViewOptions() != null) {
                SuggestionsViewOptionsType sugViewOpt = request.getSuggestionsViewOptions();
                long curMtgTime = sugViewOpt.getCurrentMeetingTime().toGregorianCalendar().getTimeInMillis();
                Duration detWindow = sugViewOpt.getDetailedSuggestionsWindow();
                int maxNonWorkDayHrs = sugViewOpt.getMaximumNonWorkHourResultsByDay();
                int maxReg = sugViewOpt.getMaximumResultsByDay();
                int minDurInMtgs = sugViewOpt.getMeetingDurationInMinutes();
                sugViewOpt.getMinimumSuggestionQuality();
            }
        }
        }
        resp.setFreeBusyResponseArray(arrayFBResp);
        return resp;
    }

    /**
     * Turns an "hh:mm:ss" string into milliseconds after midnight, so "02:30:00" gives 7,200,000 +
     * 1,800,000 + 0 = 9,000,000. The string needs at least three colon-separated numeric parts, or
     * parsing throws.
     */
    private int convertToTimeInMs(String time) {
        String[] temp = time.split(":");
        int hourInMs = Integer.parseInt(temp[0]) * 60 * 60 * 1000 ;
        int minMs = Integer.parseInt(temp[1]) * 60 * 1000 ; 
        int secInMs = Integer.parseInt(temp[2]) * 1000;
        int total = hourInMs + minMs + secInMs ;
        return total;
    }
}
