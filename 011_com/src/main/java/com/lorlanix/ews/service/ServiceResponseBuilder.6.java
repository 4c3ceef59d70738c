package com.lorlanix.ews.service;
import com.microsoft.schemas.exchange.services._2006.messages.ArrayOfFreeBusyResponse;
import com.microsoft.schemas.exchange.services._2006.messages.FindItemResponseMessageType;
import com.microsoft.schemas.exchange.services._2006.messages.FreeBusyResponseType;
import com.microsoft.schemas.exchange.services._2006.messages.GetUserAvailabilityResponseType;
import com.microsoft.schemas.exchange.services._2006.messages.ObjectFactory;
import com.microsoft.schemas.exchange.services._2006.messages.ResponseCodeType;
import com.microsoft.schemas.exchange.services._2006.messages.ResponseMessageType;
import com.microsoft.schemas.exchange.services._2006.messages.SuggestionsResponseType;
import com.microsoft.schemas.exchange.services._2006.messages.SyncFolderHierarchyResponseMessageType;
import com.microsoft.schemas.exchange.services._2006.messages.SyncFolderItemsResponseMessageType;
import com.microsoft.schemas.exchange.services._2006.types.ArrayOfCalendarEvent;
import com.microsoft.schemas.exchange.services._2006.types.ArrayOfSuggestionDayResult;
import com.microsoft.schemas.exchange.services._2006.types.ArrayOfWorkingPeriod;
import com.microsoft.schemas.exchange.services._2006.types.CalendarEvent;
import com.microsoft.schemas.exchange.services._2006.types.DayOfWeekType;
import com.microsoft.schemas.exchange.services._2006.types.Duration;
import com.microsoft.schemas.exchange.services._2006.types.ExternalAudience;
import com.microsoft.schemas.exchange.services._2006.types.FreeBusyView;
import com.microsoft.schemas.exchange.services._2006.types.OofState;
import com.microsoft.schemas.exchange.services._2006.types.ReplyBody;
import com.microsoft.schemas.exchange.services._2006.types.ResponseClassType;
import com.microsoft.schemas.exchange.services._2006.types.SerializableTimeZone;
import com.microsoft.schemas.exchange.services._2006.types.SerializableTimeZoneTime;
import com.microsoft.schemas.exchange.services._2006.types.ServerVersionInfo;
import com.microsoft.schemas.exchange.services._2006.types.SuggestionDayResult;
import com.microsoft.schemas.exchange.services._2006.types.UserOofSettings;
import com.microsoft.schemas.exchange.services._2006.types.WorkingHours;
import com.microsoft.schemas.exchange.services._2006.types.WorkingPeriod;
import com.lorlanix.ews.util.EwsResponseUtil;
import com.lorlanix.operation.data.OofSetting;
import java.util.ArrayList;
import java.util.List;

/**
 * Static factory methods that assemble EWS response messages for out-of-office settings, user
 * availability, and folder and item synchronization or search failures.
 */
public class ServiceResponseBuilder {

  /**
   * Creates a response message to indicate success for SetUserOofSettings request
   */
  public static ResponseMessageType buildSetUserOofSettingSuccessResponse() {
    ObjectFactory objFactory = new ObjectFactory();
    ResponseMessageType setUserOofSettingRespMsg = objFactory.createResolveNamesResponseMessageType();
    setUserOofSettingRespMsg.setResponseClass(ResponseClassType.SUCCESS);
    setUserOofSettingRespMsg.setResponseCode(ResponseCodeType.NO_ERROR);
    return setUserOofSettingRespMsg;
  }

  /**
   * Creates a response message to indicate failure for SetUserOofSettings request
   */
  public static ResponseMessageType buildSetUserOofSettingFailureResponse(ResponseCodeType code,
      String message) {
    // The failure response carries response class ERROR together with the caller's code and
    // message text.
    ObjectFactory objFactory = new ObjectFactory();
    ResponseMessageType setUserOofSettingRespMsg = objFactory.createResponseMessageType();
    setUserOofSettingRespMsg.setMessageText(message);
    setUserOofSettingRespMsg.setResponseClass(ResponseClassType.ERROR);
    setUserOofSettingRespMsg.setResponseCode(code);
    return setUserOofSettingRespMsg;
  }

  /**
   * Creates a response message to indicate success for GetUserOofSettings request
   */
  public static UserOofSettings buildGetUserOofSettingSuccessResponse(OofSetting oof) {
    // The types ObjectFactory is named in full because the messages ObjectFactory of the same
    // simple name is imported.
    com.microsoft.schemas.exchange.services._2006.types.ObjectFactory typeFactory = new com.microsoft.schemas.exchange.services._2006.types.ObjectFactory();
    UserOofSettings userOofSetting = typeFactory.createUserOofSettings();
    // The external reply body is always built, but it is attached only when the external reply is
    // enabled.
    ReplyBody reply = typeFactory.createReplyBody();
    reply.setMessage(oof.getExternalReply());
    // ALL maps to ALL and INAB maps to KNOWN. Any other sender type leaves ExternalAudience unset
    // while the external reply is still attached.
    if (oof.isExternalReplyEnabled()) {
      if (oof.getExternalSendersType() == EwsConstants.OofExternalSenderType.ALL) {
        userOofSetting.setExternalAudience(ExternalAudience.ALL);
      } else if (oof.getExternalSendersType() == EwsConstants.OofExternalSenderType.INAB) {
        userOofSetting.setExternalAudience(ExternalAudience.KNOWN);
      }
      userOofSetting.setExternalReply(reply);
    } else if (oof.isSuppressExternalReply()) {
      userOofSetting.setExternalAudience(ExternalAudience.NONE);
    }
    // A new ReplyBody is needed here. Reusing the one above and calling setMessage would overwrite
    // the external reply text that may already be attached to the settings.
    reply = typeFactory.createReplyBody();
    reply.setMessage(oof.getReply());
    userOofSetting.setInternalReply(reply);

    // Scheduled needs both dates non-zero, with zero taken as unset, and OOF enabled. If either
    // date is zero but OOF is enabled, the state is ENABLED with no duration. When disabled, the
    // state is DISABLED whatever the dates hold.
    if (oof.getFromDate() != 0L && oof.getUntilDate() != 0L && oof.isEnabled()) {
      // scheduled
      userOofSetting.setOofState(OofState.SCHEDULED);
      Duration duration = new Duration();
      // If parsing throws, the trace is printed and the duration is still attached below. It then
      // carries whatever times were set before the failure; for example, if the start parses and
      // the end fails, only StartTime is present.
      try {
        duration.setStartTime(EwsResponseUtil.parseTimeGmt(oof.getFromDate()));
        duration.setEndTime(EwsResponseUtil.parseTimeGmt(oof.getUntilDate()));
      } catch (Exception e) {
        e.printStackTrace();
      }
      userOofSetting.setDuration(duration);
    } else if (oof.isEnabled()) {
      userOofSetting.setOofState(OofState.ENABLED);
      // Sender type is null and suppression is on, so the branch above set no audience when the
      // external reply is enabled. This covers that case. When the external reply is off, NONE was
      // already set above and is set again here.
      if (oof.getExternalSendersType() == null && oof.isSuppressExternalReply()) {
        userOofSetting.setExternalAudience(ExternalAudience.NONE);
      }
    } else {
      userOofSetting.setOofState(OofState.DISABLED);
    }
    return userOofSetting;
  }

  /**
   * Creates a response message to indicate failure for GetUserOofSettings request
   */
  public static ResponseMessageType buildGetUserOofSettingFailureResponse(ResponseCodeType code,
      String message) {
    // The failure response carries response class ERROR together with the caller's code and
    // message text.
    ObjectFactory objFactory = new ObjectFactory();
    ResponseMessageType getUserOofSettingRespMsg = objFactory.createResponseMessageType();
    getUserOofSettingRespMsg.setMessageText(message);
    getUserOofSettingRespMsg.setResponseClass(ResponseClassType.ERROR);
    getUserOofSettingRespMsg.setResponseCode(code);
    return getUserOofSettingRespMsg;
  }

  /**
   * Returns empty out-of-office settings; the parameters are not used.
   */
  public static UserOofSettings buildUserOofSetting(String emailAddress, int startTime,
      int endTime, String internalMsg, String externalMsg, int oOfState, int extAudType) {
    // Every argument is ignored, so each field keeps its default from the no-argument constructor.
    UserOofSettings oOfSettings = new UserOofSettings();
    return oOfSettings;
  }

  /**
   * Builds a sample GetUserAvailability response filled with fixed values; the result is not
   * returned.
   */
  public static void buildGetUserAvailabilitySuccessResp() {
    try {
      GetUserAvailabilityResponseType getUserAvailabilityResponseTypeValue =
          new GetUserAvailabilityResponseType();

      ArrayOfFreeBusyResponse arrayOfFreeBusyResponseValue = new ArrayOfFreeBusyResponse();

      FreeBusyResponseType freeBusyResponseTypeValue = new FreeBusyResponseType();

      ResponseMessageType responseMessageTypeValue = new ResponseMessageType();

      ResponseMessageType.MessageXml messageXMLValue = new ResponseMessageType.MessageXml();

      // This list is never filled, so MessageXml has no Any content.
      List<Object> messageXMLValueAny = new ArrayList<Object>();

      // Save Any content of MessageXml
      messageXMLValue.getAny().addAll(messageXMLValueAny);

      responseMessageTypeValue.setMessageXml(messageXMLValue);

      responseMessageTypeValue.setMessageText("MessageText-346938301");

      responseMessageTypeValue.setResponseCode(ResponseCodeType.NO_ERROR);

      responseMessageTypeValue.setDescriptiveLinkKey(1477776894);

      ResponseClassType responseClassTypeValue;

      responseClassTypeValue = ResponseClassType.WARNING;

      // Save ResponseClass content of ResponseMessageType
      responseMessageTypeValue.setResponseClass(responseClassTypeValue);

      // Save ResponseMessage content of FreeBusyResponseType
      freeBusyResponseTypeValue.setResponseMessage(responseMessageTypeValue);

      FreeBusyView freeBusyViewValue = new FreeBusyView();

      // This list is never filled, so FreeBusyView carries no FreeBusyViewType entries.
      List<String> freeBusyViewFreeBusyViewTypeValue = new ArrayList<String>();

      // Save FreeBusyViewType content of FreeBusyView
      freeBusyViewValue.getFreeBusyViewType().addAll(freeBusyViewFreeBusyViewTypeValue);

      String freeBusyViewMergedFreeBusyValue = "MergedFreeBusy-616219696";

      // Save MergedFreeBusy content of FreeBusyView
      freeBusyViewValue.setMergedFreeBusy(freeBusyViewMergedFreeBusyValue);

      ArrayOfCalendarEvent arrayOfCalendarEventValue = new ArrayOfCalendarEvent();

      // This list is never filled, so the calendar event array is always empty.
      List<CalendarEvent> arrayOfCalendarEventCalendarEventValue =
          new ArrayList<CalendarEvent>();

      // Save CalendarEvent content of ArrayOfCalendarEvent
      arrayOfCalendarEventValue.getCalendarEvent().addAll(arrayOfCalendarEventCalendarEventValue);

      // Save CalendarEventArray content of FreeBusyView
      freeBusyViewValue.setCalendarEventArray(arrayOfCalendarEventValue);

      WorkingHours workingHoursValue = new WorkingHours();

      SerializableTimeZone timeZoneValue = new SerializableTimeZone();

      timeZoneValue.setBias(437289471);

      SerializableTimeZoneTime standardTimeValue = new SerializableTimeZoneTime();

      standardTimeValue.setBias(1479170068);

      standardTimeValue.setTime("Time-1582181203");

      standardTimeValue.setDayOrder((short) -22438);

      standardTimeValue.setMonth((short) -5183);

      DayOfWeekType dayOfWeekTypeValue;

      dayOfWeekTypeValue = DayOfWeekType.WEEKEND_DAY;

      // Save DayOfWeek content of SerializableTimeZoneTimeType
      standardTimeValue.setDayOfWeek(dayOfWeekTypeValue);

      standardTimeValue.setYear("Year-2145655430");

      // Save StandardTime content of SerializableTimeZoneType
      timeZoneValue.setStandardTime(standardTimeValue);

      SerializableTimeZoneTime daylightTimeValue = new SerializableTimeZoneTime();

      daylightTimeValue.setBias(-558243194);

      daylightTimeValue.setTime("Time76141134");

      daylightTimeValue.setDayOrder((short) -13209);

      daylightTimeValue.setMonth((short) -15519);

      DayOfWeekType dayOfWeekTypeValue2;

      dayOfWeekTypeValue2 = DayOfWeekType.WEDNESDAY;

      // Save DayOfWeek content of SerializableTimeZoneTimeType
      daylightTimeValue.setDayOfWeek(dayOfWeekTypeValue2);

      daylightTimeValue.setYear("Year-1940894774");

      // Save DaylightTime content of SerializableTimeZoneType
      timeZoneValue.setDaylightTime(daylightTimeValue);

      // Save TimeZone content of WorkingHoursType
      workingHoursValue.setTimeZone(timeZoneValue);

      ArrayOfWorkingPeriod arrayOfWorkingPeriodValue = new ArrayOfWorkingPeriod();

      // This list is never filled, so the working period array is always empty.
      List<WorkingPeriod> arrayOfWorkingPeriodWorkingPeriodValue =
          new ArrayList<WorkingPeriod>();

      // Save WorkingPeriod content of ArrayOfWorkingPeriod
      arrayOfWorkingPeriodValue.getWorkingPeriod().addAll(arrayOfWorkingPeriodWorkingPeriodValue);

      // Save WorkingPeriodArray content of WorkingHoursType
      workingHoursValue.setWorkingPeriodArray(arrayOfWorkingPeriodValue);

      // Save WorkingHours content of FreeBusyView
      freeBusyViewValue.setWorkingHours(workingHoursValue);

      // Save FreeBusyView content of FreeBusyResponseType
      freeBusyResponseTypeValue.setFreeBusyView(freeBusyViewValue);

      // Save FreeBusyResponse content of ArrayOfFreeBusyResponse
      List<FreeBusyResponseType> freeBusyResponseList =
          new ArrayList<FreeBusyResponseType>();
      freeBusyResponseList.add(freeBusyResponseTypeValue);
      // The array holds exactly one FreeBusyResponse, with a WARNING response class and code
      // NO_ERROR.
      arrayOfFreeBusyResponseValue.getFreeBusyResponse().addAll(freeBusyResponseList);

      // Save FreeBusyResponseArray content of GetUserAvailabilityResponseType
      getUserAvailabilityResponseTypeValue.setFreeBusyResponseArray(arrayOfFreeBusyResponseValue);

      SuggestionsResponseType suggestionsResponseTypeValue = new SuggestionsResponseType();

      ResponseMessageType responseMessageTypeValue2 = new ResponseMessageType();

      ResponseMessageType.MessageXml messageXMLValue2 = new ResponseMessageType.MessageXml();

      List<Object> messageXMLValue2Any = new ArrayList<Object>();

      // Save Any content of MessageXml
      messageXMLValue2.getAny().addAll(messageXMLValue2Any);

      responseMessageTypeValue2.setMessageXml(messageXMLValue2);

      responseMessageTypeValue2.setMessageText("MessageText-2067052337");

      responseMessageTypeValue2.setResponseCode(ResponseCodeType.NO_ERROR);

      responseMessageTypeValue2.setDescriptiveLinkKey(-1609621608);

      ResponseClassType responseClassTypeValue2;

      // The suggestions part reports SUCCESS, while the free/busy part above reports WARNING.
      responseClassTypeValue2 = ResponseClassType.SUCCESS;

      // Save ResponseClass content of ResponseMessageType
      responseMessageTypeValue2.setResponseClass(responseClassTypeValue2);

      // Save ResponseMessage content of SuggestionsResponseType
      suggestionsResponseTypeValue.setResponseMessage(responseMessageTypeValue2);

      ArrayOfSuggestionDayResult arrayOfSuggestionDayResultValue = new ArrayOfSuggestionDayResult();

      // This list is never filled, so the suggestion day result array is always empty.
      List<SuggestionDayResult> arrayOfSuggestionDayResultSuggestionDayResultValue =
          new ArrayList<SuggestionDayResult>();

      // Save SuggestionDayResult content of ArrayOfSuggestionDayType
      arrayOfSuggestionDayResultValue.getSuggestionDayResult()
          .addAll(arrayOfSuggestionDayResultSuggestionDayResultValue);

      // Save SuggestionDayResultArray content of SuggestionsResponseType
      suggestionsResponseTypeValue.setSuggestionDayResultArray(arrayOfSuggestionDayResultValue);

      // Save SuggestionsResponse content of GetUserAvailabilityResponseType
      getUserAvailabilityResponseTypeValue.setSuggestionsResponse(suggestionsResponseTypeValue);

      ServerVersionInfo serverVersionInfoTypeValue = new ServerVersionInfo();

      serverVersionInfoTypeValue.setMajorVersion(-962926154);

      serverVersionInfoTypeValue.setMinorVersion(-1732846017);

      serverVersionInfoTypeValue.setMajorBuildNumber(-1609566056);

      serverVersionInfoTypeValue.setMinorBuildNumber(-928491107);

      serverVersionInfoTypeValue.setVersion("Version-1688567841");

    } catch (Exception ex) {
      // Any failure while building is printed and then rethrown unchecked, so callers need no
      // throws clause.
      ex.printStackTrace();
      throw new RuntimeException(ex);
    }
  }

  /**
   * Creates a response message to indicate failure for SyncFolderHierarchy request
   */
  public static SyncFolderHierarchyResponseMessageType buildSyncFolderHierarchyFailureResponse(
      ResponseCodeType code, String message) {
    // The response carries response class ERROR, the caller's code and the message text. No sync
    // state or changes are set on it.
    ObjectFactory objFactory = new ObjectFactory();
    SyncFolderHierarchyResponseMessageType syncFolderResponseMessage = objFactory.createSyncFolderHierarchyResponseMessageType();

    syncFolderResponseMessage.setResponseCode(code);
    syncFolderResponseMessage.setResponseClass(ResponseClassType.ERROR);
    syncFolderResponseMessage.setMessageText(message);

    return syncFolderResponseMessage;
  }

  /**
   * Creates a response message to indicate failure for SyncFolderItems request
   */
  public static SyncFolderItemsResponseMessageType buildSyncFolderItemsFailureResponse(
      ResponseCodeType code, String message) {
    // The response carries response class ERROR, the caller's code and the message text. No sync
    // state or changes are set on it.
    ObjectFactory objFactory = new ObjectFactory();
    SyncFolderItemsResponseMessageType syncFolderItemsResponseMessage = objFactory
        .createSyncFolderItemsResponseMessageType();

    syncFolderItemsResponseMessage.setResponseCode(code);
    syncFolderItemsResponseMessage.setResponseClass(ResponseClassType.ERROR);
    syncFolderItemsResponseMessage.setMessageText(message);
    return syncFolderItemsResponseMessage;
  }

  /**
   * Creates a response message to indicate failure for FindItem request. It carries response class
   * ERROR, the caller's code and message text, and no root folder.
   */
  public static FindItemResponseMessageType buildFindItemFailureResponse(ResponseCodeType code,
      String message) {
    ObjectFactory objFactory = new ObjectFactory();
    FindItemResponseMessageType findItemResponseMessage = objFactory.createFindItemResponseMessageType();
    findItemResponseMessage.setResponseCode(code);
    findItemResponseMessage.setResponseClass(ResponseClassType.ERROR);
    findItemResponseMessage.setMessageText(message);
    return findItemResponseMessage;
  }
}
