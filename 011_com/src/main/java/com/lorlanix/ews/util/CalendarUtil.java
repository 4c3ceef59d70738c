/*
 * Converts calendar and task data between the EWS schema types and the mailbox's iCalendar model
 * of Invite, ZRecur, ParsedDateTime and Alarm. On the way in, request elements are turned into
 * model objects: parseDtElement and lookupAndAddToTzList resolve times and zones, parseRecur
 * builds a recurrence rule from a RecurrenceType, and parseReminder builds an alarm. On the way
 * out, populateWithCalendarData and populateExtPropertiesOfCalendarData are called once per
 * requested property URI, and each call fills one field of a CalendarItemType from an Invite and
 * its CalendarItem. The remaining methods are code-mapping tables, body and HTML helpers,
 * recurrence-instance lookups and MIME builders used when sending. No mutable state is shared; the
 * only fields are constants and a precompiled URL pattern.
 */
package com.lorlanix.ews.util;

import com.microsoft.schemas.exchange.services._2006.types.AbsoluteMonthlyRecurrencePatternType;
import com.microsoft.schemas.exchange.services._2006.types.AbsoluteYearlyRecurrencePatternType;
import com.microsoft.schemas.exchange.services._2006.types.AttachmentIdType;
import com.microsoft.schemas.exchange.services._2006.types.AttendeeType;
import com.microsoft.schemas.exchange.services._2006.types.BodyType;
import com.microsoft.schemas.exchange.services._2006.types.BodyTypeResponseType;
import com.microsoft.schemas.exchange.services._2006.types.BodyTypeType;
import com.microsoft.schemas.exchange.services._2006.types.CalendarItemType;
import com.microsoft.schemas.exchange.services._2006.types.CalendarItemTypeType;
import com.microsoft.schemas.exchange.services._2006.types.DailyRecurrencePatternType;
import com.microsoft.schemas.exchange.services._2006.types.DayOfWeekIndexType;
import com.microsoft.schemas.exchange.services._2006.types.DayOfWeekType;
import com.microsoft.schemas.exchange.services._2006.types.EffectiveRightsType;
import com.microsoft.schemas.exchange.services._2006.types.EmailAddressType;
import com.microsoft.schemas.exchange.services._2006.types.EndDateRecurrenceRangeType;
import com.microsoft.schemas.exchange.services._2006.types.ExtendedPropertyType;
import com.microsoft.schemas.exchange.services._2006.types.FileAttachmentType;
import com.microsoft.schemas.exchange.services._2006.types.ImportanceChoicesType;
import com.microsoft.schemas.exchange.services._2006.types.LegacyFreeBusyType;
import com.microsoft.schemas.exchange.services._2006.types.MonthNamesType;
import com.microsoft.schemas.exchange.services._2006.types.NoEndRecurrenceRangeType;
import com.microsoft.schemas.exchange.services._2006.types.NonEmptyArrayOfAttachmentsType;
import com.microsoft.schemas.exchange.services._2006.types.NonEmptyArrayOfDeletedOccurrencesType;
import com.microsoft.schemas.exchange.services._2006.types.NonEmptyArrayOfOccurrenceInfoType;
import com.microsoft.schemas.exchange.services._2006.types.NumberedRecurrenceRangeType;
import com.microsoft.schemas.exchange.services._2006.types.PathToExtendedFieldType;
import com.microsoft.schemas.exchange.services._2006.types.RecurrenceType;
import com.microsoft.schemas.exchange.services._2006.types.RelativeMonthlyRecurrencePatternType;
import com.microsoft.schemas.exchange.services._2006.types.RelativeYearlyRecurrencePatternType;
import com.microsoft.schemas.exchange.services._2006.types.ResponseTypeType;
import com.microsoft.schemas.exchange.services._2006.types.SensitivityChoicesType;
import com.microsoft.schemas.exchange.services._2006.types.SingleRecipientType;
import com.microsoft.schemas.exchange.services._2006.types.TaskRecurrenceType;
import com.microsoft.schemas.exchange.services._2006.types.TaskStatusType;
import com.microsoft.schemas.exchange.services._2006.types.TimeZoneDefinitionType;
import com.microsoft.schemas.exchange.services._2006.types.TimeZoneType;
import com.microsoft.schemas.exchange.services._2006.types.WeeklyRecurrencePatternType;
import com.lorlanix.common.calendar.Attach;
import com.lorlanix.common.calendar.ICalTimeZone;
import com.lorlanix.common.calendar.ParsedDateTime;
import com.lorlanix.common.calendar.ParsedDuration;
import com.lorlanix.common.calendar.TZIDMapper;
import com.lorlanix.common.calendar.TimeZoneMap;
import com.lorlanix.common.calendar.WellKnownTimeZones;
import com.lorlanix.common.calendar.ZCalendar;
import com.lorlanix.common.calendar.ZWeekDay;
import com.lorlanix.common.localconfig.DebugConfig;
import com.lorlanix.common.service.ServiceException;
import com.lorlanix.common.util.StringUtil;
import com.lorlanix.common.util.LorlanixLog;
import com.lorlanix.common.zmime.ZMimeBodyPart;
import com.lorlanix.cs.account.Provisioning;
import com.lorlanix.cs.mailbox.CalendarItem;
import com.lorlanix.cs.mailbox.MailItem;
import com.lorlanix.cs.mailbox.Mailbox;
import com.lorlanix.cs.mailbox.calendar.Alarm;
import com.lorlanix.cs.mailbox.calendar.CalendarDataSource;
import com.lorlanix.cs.mailbox.calendar.IcalXmlStrMap;
import com.lorlanix.cs.mailbox.calendar.Invite;
import com.lorlanix.cs.mailbox.calendar.Recurrence;
import com.lorlanix.cs.mailbox.calendar.ZAttendee;
import com.lorlanix.cs.mailbox.calendar.ZOrganizer;
import com.lorlanix.cs.mailbox.calendar.ZRecur;
import com.lorlanix.cs.mime.Mime;
import com.lorlanix.cs.mime.ParsedMessage;
import com.lorlanix.cs.mime.ParsedMessageOptions;
import com.lorlanix.cs.util.JMSession;
import com.lorlanix.zimbrasync.util.SyncUtil;
import com.lorlanix.operation.LorlanixOperationException;
import com.lorlanix.operation.data.MailAttachment;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.activation.DataHandler;
import javax.mail.Address;
import javax.mail.MessagingException;
import javax.mail.Part;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.Duration;
import javax.xml.datatype.XMLGregorianCalendar;

import org.apache.commons.codec.binary.Base64;

/**
 * Final holder of static conversion helpers; updateBodyForInline is the only instance method, and
 * no method keeps data between calls.
 */
public final class CalendarUtil {
    /**
     * EWS task status strings accepted by mapEwsTaskStatusTypeToLorlanix. They are static final
     * compile-time constants because that method uses them directly as switch case labels.
     */
    public static final String NOT_STARTED = "NotStarted";
    public static final String IN_PROGRESS = "InProgress";
    public static final String COMPLETED = "Completed";
    public static final String WAITING_ON_OTHERS = "WaitingOnOthers";
    public static final String DEFERRED = "Deferred";
    public static Recurrence.IRecurrence parseRecurForTask(TaskRecurrenceType recurrence, TimeZoneMap tzMap,
                                                           Invite newInv) {
        return null;
    }

    /**
     * Formats the EWS instant as a UTC basic-format stamp such as "…T073000Z" for 09:30 at offset
     * +02:00, because toGregorianCalendar().getTime() folds the element's own offset into the
     * instant. tzName, when given, is resolved with no invite, so no zone is added to any invite's
     * map here. Lookup failures and parse errors are both rethrown as LorlanixOperationException
     * with the cause's message appended.
     */
    public static ParsedDateTime parseDtElement(XMLGregorianCalendar dueDate, TimeZoneMap tzMap, Invite newInv, String tzName)
            throws LorlanixOperationException {
        try {
            // SimpleDateFormat is not thread-safe, so a new instance is made on each call instead
            // of keeping one in a shared static field.
            SimpleDateFormat dtFormat = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'");
            dtFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            String date = dtFormat.format(dueDate.toGregorianCalendar().getTime());
            ICalTimeZone zone = null;
            if (tzName != null) {
                zone = lookupAndAddToTzList(tzName, tzMap, null);
            }
            // With no map there is no local zone either, and both values go to
            // ParsedDateTime.parse as null.
            ICalTimeZone localTz = tzMap != null ? tzMap.getLocalTimeZone() : null;
            return ParsedDateTime.parse(date, tzMap, zone, localTz);
        } catch (ServiceException | ParseException ex) {
            throw new LorlanixOperationException("could not parse time in the invite request." + ex.getMessage());
        }
    }
    /**
     * Resolves a TZID to an ICalTimeZone and, when an invite is given, records the zone in that
     * invite's own map so later serialization can emit it. The known-zone table is tried before
     * the invite map, and a zone found in neither gives INVALID_REQUEST. tzId must not be null,
     * because length() is called on it straight away.
     */
    public static ICalTimeZone lookupAndAddToTzList(String tzId, TimeZoneMap invTzMap, Invite inv)
            throws ServiceException {
        int len = tzId.length();
        // The length check stops a lone quote character from matching as both the first and the
        // last character, which would make substring(1, 0) throw. For example "\"X\"" becomes X.
        if ((len >= 2) && (tzId.charAt(0) == '"') && (tzId.charAt(len - 1) == '"')) {
            tzId = tzId.substring(1, len - 1);
        }
        ICalTimeZone zone = null;
        // An empty ID, or a pair of empty quotes, means no zone, and null is returned without an
        // error.
        if (tzId.equals("")) {
            return null;
        }
        // IDs are put into TZIDMapper's canonical form before both lookups, unless the debug
        // switch turns matching by ID off, in which case the raw ID is used.
        if (!DebugConfig.disableCalendarTZMatchByID) {
            tzId = TZIDMapper.canonicalize(tzId);
        }

        zone = WellKnownTimeZones.getTimeZoneById(tzId);
        if (zone == null) {
            if (invTzMap != null) {
                zone = invTzMap.getTimeZone(tzId);
            }
            if (zone == null) {
                throw ServiceException.INVALID_REQUEST("invalid time zone \"" + tzId + "\"", null);
            }
        }
        // The contains check keeps the same zone from being added twice when several properties of
        // one invite name it.
        if ((inv != null) && !inv.getTimeZoneMap().contains(zone)) {
            inv.getTimeZoneMap().add(zone);
        }
        return zone;
    }

    /**
     * Maps an EWS task status string to the mailbox's code. For example "InProgress" gives "INPR",
     * and an unknown string gives null. A null status throws NullPointerException, because Java's
     * switch on a String dereferences it.
     */
    public static String mapEwsTaskStatusTypeToLorlanix(String status) {
        String zStatus = null;
        switch(status) {
            case NOT_STARTED:
                zStatus = "CONF";
                break;
            case IN_PROGRESS:
                zStatus = "INPR";
                break;
            case COMPLETED:
                zStatus = "COMP";
                break;
            case WAITING_ON_OTHERS:
                zStatus = "WAITING";
                break;
            case DEFERRED:
                zStatus = "DEFERRED";
                break;
            default:
                break;
        }
        return zStatus;
    }

    /**
     * Inverse of mapEwsTaskStatusTypeToLorlanix for the five codes. For example "InProgress" →
     * "INPR" → TaskStatusType.IN_PROGRESS. Unknown codes give null, and a null code throws
     * NullPointerException.
     */
    public static TaskStatusType mapZStatusToEws(String status) {
        TaskStatusType zStatus = null;
        switch(status) {
            case "CONF":
                zStatus = TaskStatusType.NOT_STARTED;
                break;
            case "INPR":
                zStatus = TaskStatusType.IN_PROGRESS;
                break;
            case "COMP":
                zStatus = TaskStatusType.COMPLETED;
                break;
            case "DEFERRED":
                zStatus = TaskStatusType.DEFERRED;
                break;
            case "WAITING":
                zStatus = TaskStatusType.WAITING_ON_OTHERS;
                break;
            default:
                break;
        }
        return zStatus;
    }

    /**
     * Rejects a value that the given IcalXmlStrMap does not accept as an XML value, with
     * INVALID_REQUEST naming both the attribute and the value.
     */
    public static void validateAttr(IcalXmlStrMap map, String attrName, String value) throws ServiceException {
        if (!map.validXml(value)) {
            throw ServiceException.INVALID_REQUEST("Invalid value '" + value + "'" +
                    " specified for attribute:" + attrName, null);
        }
    }

    /**
     * Only the definition's Id is used for the lookup; any periods or transitions sent in the
     * element are ignored.
     */
    public static ICalTimeZone parseTzElement(TimeZoneDefinitionType timeZone)
            throws ServiceException {
        return ICalTimeZone.lookupByTZID(timeZone.getId());
    }

    public static final Pattern URL_PATTERN = Pattern.compile(
            "(?i)\\b((?:https?://|www\\d{0,3}[.]|[a-z0-9.\\-]+[.][a-z]{2,4}/)" +
            "(?:[^\\s()<>]|\\(([^\\s()<>]|(\\([^\\s()<>]+\\)))*\\))+" +
            "(?:\\(([^\\s()<>]|(\\([^\\s()<>]+\\)))*\\)" +
            "|[^\\s`!()\\[\\]{};:'\".,<>?«»“”‘’]))"  
            );

    public static ParsedDuration parseDuration(String duration) {
        return null;
    }

    /**
     * Builds a DISPLAY alarm triggered relative to the event START, whose duration is the given
     * number of minutes. For example "15" gives a 15-minute trigger. Text that is not a number
     * throws NumberFormatException from Integer.parseInt.
     */
    public static Alarm parseReminder(String reminderMinutesBeforeStart) throws ServiceException {
        ParsedDuration triggerRelative = ParsedDuration.parse(true, 0, 0, 0, Integer.parseInt(reminderMinutesBeforeStart), 0);
        Alarm relReminder = new Alarm(Alarm.Action.DISPLAY, Alarm.TriggerType.RELATIVE, Alarm.TriggerRelated.START,
                triggerRelative, null, null, 0, null, null, null, null, null);
        return relReminder;
    }

    public static final int NO_ORDINAL = 0;
    private static final int APPT_MTG_NONE = 0;
    private static final int APPT_MTG = 1;
    private static final int APPT_RECD = 2;
    private static final int APPT_CANCLD = 4;

    /**
     * Builds a RecurrenceRule from an EWS RecurrenceType in two phases. First the pattern sets the
     * frequency and BY lists; then the range sets UNTIL or COUNT. Each pattern branch replaces
     * zRecur, so if several patterns are present the last one checked (daily) wins. At least one
     * pattern must be present, because the range code and setCount call methods on zRecur. The
     * rule's start and duration come from newInv and not from the range element.
     */
    public static Recurrence.IRecurrence parseRecur(RecurrenceType recurrence, TimeZoneMap tzMap,
                                                    Invite newInv, String untilTimeZone)
            throws ServiceException {
        ZRecur zRecur = null;
        long endTime = 0;
        long startTime = 0;
        int count = 0;
        // Absolute monthly, for example "day 15 every 2 months", becomes FREQ=MONTHLY with the
        // interval and a one-element BYMONTHDAY list.
        if(recurrence.getAbsoluteMonthlyRecurrence() != null) {
            AbsoluteMonthlyRecurrencePatternType aMType = recurrence.getAbsoluteMonthlyRecurrence();
            zRecur = new ZRecur("", tzMap);
            zRecur.setInterval(aMType.getInterval());
            zRecur.setFrequency(ZRecur.Frequency.MONTHLY);
            List<Integer> byMonthDayList = new ArrayList<Integer>();
            byMonthDayList.add(aMType.getDayOfMonth());
            zRecur.setByMonthDayList(byMonthDayList);
        }
        // Relative monthly, for example "second Tuesday", becomes FREQ=MONTHLY with the EWS index
        // as the only BYSETPOS value and the day or day group expanded into BYDAY. The position is
        // carried by BYSETPOS because each BYDAY entry has ordinal 0.
        if(recurrence.getRelativeMonthlyRecurrence() != null) {
            RelativeMonthlyRecurrencePatternType rMType = recurrence.getRelativeMonthlyRecurrence();
            zRecur = new ZRecur("", tzMap);
            zRecur.setInterval(rMType.getInterval());
            zRecur.setFrequency(ZRecur.Frequency.MONTHLY);
            int index = ItemUtil.mapToWeekDayIndexZ(rMType.getDayOfWeekIndex());
            List<Integer> posList = new ArrayList<Integer>();
            posList.add(index);
            zRecur.setBySetPosList(posList);
            List<ZRecur.ZWeekDayNum> byDayList = populateWithWeekDayData(rMType.getDaysOfWeek());
            zRecur.setByDayList(byDayList);
        }

        // Absolute yearly becomes FREQ=YEARLY with one BYMONTH and one BYMONTHDAY value.
        // ItemUtil.mapToZMonth converts the EWS month name into the number stored in BYMONTH. No
        // interval is set on this branch.
        if(recurrence.getAbsoluteYearlyRecurrence() != null) {
            AbsoluteYearlyRecurrencePatternType aYType = recurrence.getAbsoluteYearlyRecurrence();
            zRecur = new ZRecur("", tzMap);
            zRecur.setFrequency(ZRecur.Frequency.YEARLY);
            int byMonth = ItemUtil.mapToZMonth(aYType.getMonth());
            List<Integer> byMonthList = new ArrayList<Integer>();
            byMonthList.add(byMonth);
            zRecur.setByMonthList(byMonthList);
            int byMonthDay = aYType.getDayOfMonth();
            List<Integer> byMonthDayList = new ArrayList<Integer>();
            byMonthDayList.add(byMonthDay);
            zRecur.setByMonthDayList(byMonthDayList);
        }

        // Relative yearly combines the two above: one BYMONTH value, the EWS index as BYSETPOS,
        // and BYDAY from populateWithWeekDayData.
        if(recurrence.getRelativeYearlyRecurrence() != null) {
            RelativeYearlyRecurrencePatternType rYType = recurrence.getRelativeYearlyRecurrence();
            int byPos = ItemUtil.mapToWeekDayIndexZ(rYType.getDayOfWeekIndex());
            int byMonth = ItemUtil.mapToZMonth(rYType.getMonth());
            zRecur = new ZRecur("", tzMap);
            zRecur.setFrequency(ZRecur.Frequency.YEARLY);
            List<Integer> byMonthList = new ArrayList<Integer>();
            byMonthList.add(byMonth);
            zRecur.setByMonthList(byMonthList);
            List<Integer> bySetPosList = new ArrayList<Integer>();
            bySetPosList.add(byPos);
            zRecur.setBySetPosList(bySetPosList);
            List<ZRecur.ZWeekDayNum> byDayList = populateWithWeekDayData(rYType.getDaysOfWeek());
            zRecur.setByDayList(byDayList);
        }

        // Weekly gives one BYDAY entry with ordinal 0 for each listed day, so "Monday and Thursday
        // every 2 weeks" becomes WEEKLY, interval 2, BYDAY MO,TH.
        if(recurrence.getWeeklyRecurrence() != null) {
            WeeklyRecurrencePatternType rType = recurrence.getWeeklyRecurrence();
            zRecur = new ZRecur("", tzMap);
            zRecur.setInterval(rType.getInterval());
            zRecur.setFrequency(ZRecur.Frequency.WEEKLY);
            List<ZRecur.ZWeekDayNum> byDayList = new ArrayList<ZRecur.ZWeekDayNum>();
            List<DayOfWeekType> dayOfWeekList = rType.getDaysOfWeek();
           for(DayOfWeekType d: dayOfWeekList) {
                    ZWeekDay weekDay = ItemUtil.mapToZWkDay(d);
                    ZRecur.ZWeekDayNum zwdn = new ZRecur.ZWeekDayNum(0, weekDay);
                    byDayList.add(zwdn);
                }
            zRecur.setByDayList(byDayList);
        }

        if(recurrence.getDailyRecurrence() != null) {
            DailyRecurrencePatternType dType = recurrence.getDailyRecurrence();
            dType.getInterval();

            zRecur = new ZRecur("", tzMap);
            zRecur.setInterval(dType.getInterval());
            zRecur.setFrequency(ZRecur.Frequency.DAILY);
        }
        // An end-date range becomes UNTIL. The hour, minute and second are read before the zone is
        // changed below, so they describe the date as the client sent it.
        if(recurrence.getEndDateRecurrence() != null) {
            EndDateRecurrenceRangeType recurRangeType = recurrence.getEndDateRecurrence();
            XMLGregorianCalendar endDate = recurRangeType.getEndDate();
            int endHour = endDate.getHour();
            int endMins = endDate.getMinute();
            int endSeconds = endDate.getSecond();
            int offset = 0;
            // When the request names a zone for UNTIL and the map knows it, the zone's offset at
            // that instant, converted from milliseconds to minutes (3 600 000 ms gives 60),
            // replaces the element's timezone field. The same wall-clock fields are then read in
            // that zone. tzMap must be non-null whenever untilTimeZone is.
            if(untilTimeZone != null) {
                ICalTimeZone endTZ = tzMap.getTimeZone(untilTimeZone);
                if(endTZ != null) {
                    long eventMillis = endDate.toGregorianCalendar().getTimeInMillis();
                    offset = (endTZ.getOffset(eventMillis)) / 60000;
                    endDate.setTimezone(offset);
                    LorlanixLog.ews.debug("Offset of until timezone in calendar appt request: %s", offset);
                }
            }
            endTime = endDate.toGregorianCalendar().getTimeInMillis();
            ParsedDateTime pt;
            // An end with a time of day is used exactly as sent. A date-only end (00:00:00) is
            // moved to the last second of that day, one day minus 1000 ms later, so the final
            // day's occurrences stay inside UNTIL.
            if(endHour > 0 || endMins > 0 || endSeconds > 0) {
                pt = ParsedDateTime.fromUTCTime(endTime);
            } else {
               pt = ParsedDateTime.fromUTCTime(endTime + TimeUnit.DAYS.toMillis(1) - 1000);
            }
            zRecur.setUntil(pt);
            startTime = recurRangeType.getStartDate().toGregorianCalendar().getTimeInMillis();
        }
        if(recurrence.getNoEndRecurrence() != null) {
            NoEndRecurrenceRangeType recurRangeType = recurrence.getNoEndRecurrence();
            startTime = recurRangeType.getStartDate().toGregorianCalendar().getTimeInMillis();
        }
        // A numbered range supplies COUNT. For the other ranges count stays 0, and that 0 is what
        // setCount receives below.
        if(recurrence.getNumberedRecurrence() != null) {
            NumberedRecurrenceRangeType recurRangeType = recurrence.getNumberedRecurrence();
            startTime = recurRangeType.getStartDate().toGregorianCalendar().getTimeInMillis();
            count = recurRangeType.getNumberOfOccurrences();
        }
        // newInv must already carry its start time and duration, because both the simple rule and
        // the outer RecurrenceRule are built from them. No exception rules are added here, so
        // subRules stays empty.
        ParsedDateTime start = newInv.getStartTime();
        ParsedDuration pDur = newInv.getDuration();
        ArrayList<Recurrence.IRecurrence> addRules = new ArrayList<Recurrence.IRecurrence>();
        ArrayList<Recurrence.IRecurrence> subRules = new ArrayList<Recurrence.IRecurrence>();
        addRules.add(new Recurrence.SimpleRepeatingRule(start, pDur, zRecur, null));
        zRecur.setCount(count);
        return new Recurrence.RecurrenceRule(start, pDur, null, addRules, subRules);
    }

    /**
     * Rebuilds the invite's recurrence with a new duration while keeping its ZRecur. The first
     * SimpleRepeatingRule among the existing add-rules supplies the ZRecur, and any other
     * add-rules and all sub-rules are dropped. If the invite has no RecurrenceRule, or no simple
     * rule in it, the new rule is built with a null ZRecur.
     */
    public static Recurrence.IRecurrence rebuildRecur(Invite newInv, ParsedDuration duration) {
        ParsedDateTime start = newInv.getStartTime();
        ZRecur zRecur = null;
        if (newInv.getRecurrence() instanceof Recurrence.RecurrenceRule) {
            Recurrence.RecurrenceRule recurRule = (Recurrence.RecurrenceRule) newInv.getRecurrence();
            Iterator<Recurrence.IRecurrence> addRulesIter = recurRule.addRulesIterator();
            while (addRulesIter.hasNext()) {
                Recurrence.IRecurrence rule = addRulesIter.next();
                if (rule instanceof Recurrence.SimpleRepeatingRule) {
                    Recurrence.SimpleRepeatingRule simpleRule = (Recurrence.SimpleRepeatingRule) rule;
                    zRecur = simpleRule.getRule();
                    break;
                }
            }
        }
        // Arrays.asList returns a fixed-size list and Collections.emptyList an immutable one, so
        // later code cannot add rules to the returned recurrence through these lists.
        List<Recurrence.IRecurrence> addRules = Arrays.asList(new Recurrence.IRecurrence[]{
                            new Recurrence.SimpleRepeatingRule(start, duration, zRecur, null)
        });
        List<Recurrence.IRecurrence> subRules = Collections.emptyList();
        return new Recurrence.RecurrenceRule(start, duration, null, addRules, subRules);
    }
    /**
     * Expands an EWS day or day group into BYDAY entries with ordinal 0. DAY gives every ZWeekDay
     * value in enum order, WEEKDAY gives every value except SA and SU, WEEKEND_DAY gives SU then
     * SA, and a single named day gives one entry through ItemUtil.mapToZWkDay. A position such as
     * "second" is not put here; callers carry it in BYSETPOS.
     */
    private static List<ZRecur.ZWeekDayNum> populateWithWeekDayData(DayOfWeekType dayOfWkType) {
        List<ZRecur.ZWeekDayNum> byDayList = new ArrayList<ZRecur.ZWeekDayNum>();
        if(dayOfWkType == DayOfWeekType.DAY || dayOfWkType == DayOfWeekType.WEEKDAY
                                            || dayOfWkType == DayOfWeekType.WEEKEND_DAY) {
            ZWeekDay[] weekDayVals = ZWeekDay.values();
            if(dayOfWkType == DayOfWeekType.DAY || dayOfWkType == DayOfWeekType.WEEKDAY) {
                for (ZWeekDay wkDay : weekDayVals) {
                    // Saturday and Sunday are skipped only for WEEKDAY; for DAY the condition
                    // falls through and they are kept.
                    if (wkDay == ZWeekDay.SA || wkDay == ZWeekDay.SU) {
                        if (dayOfWkType == DayOfWeekType.WEEKDAY) {
                            continue;
                        }
                    }
                    ZRecur.ZWeekDayNum wDNum = new ZRecur.ZWeekDayNum(0, wkDay);
                    byDayList.add(wDNum);
                }
            } else {
                ZRecur.ZWeekDayNum wDNum = new ZRecur.ZWeekDayNum(0, ZWeekDay.SU);
                byDayList.add(wDNum);
                wDNum = new ZRecur.ZWeekDayNum(0, ZWeekDay.SA);
                byDayList.add(wDNum);
            }
        } else {
            ZWeekDay wkDay = ItemUtil.mapToZWkDay(dayOfWkType);
            ZRecur.ZWeekDayNum wDNum = new ZRecur.ZWeekDayNum(0, wkDay);
            byDayList.add(wDNum);
        }
        return byDayList;
    }
    /**
     * Builds the organizer from the recipient's mailbox, using its email address and display name
     * plus the given dir and lang, with no extra parameters. A recipient without a mailbox throws
     * NullPointerException.
     */
    public static ZOrganizer buildZOrganizer(SingleRecipientType singleRcpntType, String dir, String lang) {
        EmailAddressType mailbox = singleRcpntType.getMailbox();
        String address = mailbox.getEmailAddress();
        String cn = mailbox.getName();
        List<ZCalendar.ZParameter> xparams = null;
        ZOrganizer org = new ZOrganizer(address, cn, address, dir, lang, xparams);
        return org;
    }

    /**
     * Maps a free/busy code or a participation status to LegacyFreeBusyType. Both kinds arrive
     * here, because the caller passes the organizer's free/busy value and an attendee's
     * participation status. For example "AC" gives BUSY, "TE" gives TENTATIVE, and "NE" or "DE"
     * give FREE. Unknown codes give NO_DATA, and null throws NullPointerException.
     */
    public static LegacyFreeBusyType mapToEws(String freeBusyActual) {
        LegacyFreeBusyType type = LegacyFreeBusyType.NO_DATA;
        switch (freeBusyActual) {
            case "B":
            case "AC":
                type = LegacyFreeBusyType.BUSY;
                break;
            case "F":
            case "NE":
                type = LegacyFreeBusyType.FREE;
                break;
            case "T":
            case "TE":
                type = LegacyFreeBusyType.TENTATIVE;
                break;
            case "O":
                type = LegacyFreeBusyType.OOF;
                break;
            case "N":
                type = LegacyFreeBusyType.NO_DATA;
                break;
            case "DE":
                type = LegacyFreeBusyType.FREE;
                break;
            default:
                type = LegacyFreeBusyType.NO_DATA;
                break;
        }
        return type;
    }

    /**
     * Maps by the enum's schema string back to a one-letter free/busy code, with "N" for NoData
     * and anything else. This is not the inverse of mapToEws: "AC" → BUSY → "B".
     */
    public static String mapLegacyFBToZFB(LegacyFreeBusyType type) {
        String fbType = "N";
        switch (type.value()) {
            case "Busy":
                fbType = "B";
                break;
            case "Free":
                fbType = "F";
                break;
            case "Tentative":
                fbType = "T";
                break;
            case "NoData":
                fbType = "N";
                break;
            case "OOF":
                fbType = "O";
                break;
            default:
                fbType = "N";
                break;
        }
        return fbType;
    }

    /**
     * Re-parses the stored MIME of the calendar item, with the mailbox's attachment-indexing
     * setting and the item's size and digest, and returns ItemUtil's textual MIME content. Any
     * service, I/O or messaging error is logged and gives null.
     */
    public static String getMimeContentForCalendar(CalendarItem zCal, Mailbox mailbox) {
        String data = null;
        try {
            MimeMessage mimeMsg = zCal.getMimeMessage(false);
            ParsedMessageOptions opt = new ParsedMessageOptions().setContent(mimeMsg)
                    .setAttachmentIndexing(mailbox.attachmentsIndexingEnabled()).setSize(zCal.getSize())
                    .setDigest(zCal.getDigest());
            ParsedMessage pm = new ParsedMessage(opt);
            data = ItemUtil.getMimeContent2(pm.getMimeMessage());
        } catch (ServiceException | IOException | MessagingException e) {
            LorlanixLog.ews.errorQuietly("Error retrieving mime content for calendar item", e);
        }
        return data;
    }

    /**
     * Fills the one CalendarItemType field named by uri and is called once per requested property.
     * Several cases write more than one field: IsAllDayEvent rewrites Start and End, Recurrence
     * sets CalendarItemType, and CalendarItemType can set OriginalStart. The order of the URIs
     * therefore matters; for example, a Start processed after IsAllDayEvent replaces the date-only
     * start. Unknown URIs are logged at debug level and leave the item unchanged.
     */
    public static void populateWithCalendarData(CalendarItemType calendarType, CalendarItem zCal,
                                                String uri, Invite invite, boolean isException,
                                                short effectiveRights, String ownerId,
                                                String userEmail, int bodyRespType,
                                                String tzId, boolean nativeMacClient,
                                                int instanceId)
            throws DatatypeConfigurationException, ServiceException {
        String[] categories;
        switch (uri) {
        case "calendar:Start":
            // parseTime receives the all-day flag so that start and end are rendered the way
            // all-day events expect.
            calendarType.setStart(EwsResponseUtil.parseTime(invite.getStartTime(), invite.isAllDayEvent()));
            break;
        case "calendar:End":
            calendarType.setEnd(EwsResponseUtil.parseTime(invite.getEndTime(), invite.isAllDayEvent()));
            break;
        case "calendar:OriginalStart":
            // OriginalStart exists only for an instance that carries a recurrence id; a plain or
            // master invite leaves it unset.
            if(invite.getRecurId() != null) {
               ParsedDateTime pd = invite.getRecurId().getDt();
               calendarType.setOriginalStart(EwsResponseUtil.parseTime(pd, invite.isAllDayEvent()));
            }
            break;
        case "calendar:IsAllDayEvent":
            calendarType.setIsAllDayEvent(invite.isAllDayEvent());
            // All-day events have their Start and End replaced with date-only values in the
            // appointment's zone; see fixStartAndEndTimeForAllDayEvent.
            if(invite.isAllDayEvent()) {
                fixStartAndEndTimeForAllDayEvent(calendarType, invite, zCal, tzId);
            }
            break;
            case "item:ReminderIsSet":
                // The flag is written only when an alarm exists, so an item without one leaves
                // ReminderIsSet absent instead of setting it to false.
                if(invite.hasAlarm()) {
                    calendarType.setReminderIsSet(invite.hasAlarm());
                }
                break;
            case "item:ReminderMinutesBeforeStart":
                // Only the first alarm is reported, as the minute value of the absolute relative
                // trigger. Alarms with an absolute trigger time yield no value.
                if(invite.hasAlarm() && invite.getAlarms() != null && invite.getAlarms().size() > 0) {
                    Alarm alarm = invite.getAlarms().get(0);
                    if(alarm.getTriggerRelative() != null) {
                       calendarType.setReminderMinutesBeforeStart(String.valueOf(alarm.getTriggerRelative()
                               .abs().getMins()));
                    }
                }
                break;
            case "item:EffectiveRights":
                EffectiveRightsType effRightsType = EwsResponseUtil.setItemEffectiveRights(effectiveRights);
                calendarType.setEffectiveRights(effRightsType);
                break;
            case "calendar:LegacyFreeBusyStatus":
                // The organizer reports its own free/busy setting, while an attendee's copy
                // reports its participation status through the same mapping.
                if(invite.isOrganizer()) {
                    calendarType.setLegacyFreeBusyStatus(mapToEws(invite.getFreeBusy()));
                } else {
                    calendarType.setLegacyFreeBusyStatus(mapToEws(invite.getEffectivePartStat()));
                }
                break;
            case "calendar:Location":
                calendarType.setLocation(invite.getLocation());
                break;
            case "calendar:IsMeeting":
                // Only the organizer's copy with other attendees counts as a meeting; an
                // attendee's copy of the same meeting reports false here, and so does a meeting
                // with no other attendees.
                calendarType.setIsMeeting(false);
                if(invite.isOrganizer() && invite.hasOtherAttendees()) {
                    calendarType.setIsMeeting(true);
                }
                break;
            case "calendar:MeetingRequestWasSent":
                calendarType.setMeetingRequestWasSent(false);
                if(invite.isOrganizer() && invite.hasOtherAttendees()) {
                    calendarType.setMeetingRequestWasSent(true);
                }
                break;
            case "calendar:MyResponseType":
                // An organizer with attendees reports ACCEPT and one without reports ORGANIZER;
                // attendees report their mapped participation status.
                if(invite.isOrganizer()) {
                    if(invite.hasOtherAttendees()) {
                        calendarType.setMyResponseType(ResponseTypeType.ACCEPT);
                    } else {
                        calendarType.setMyResponseType(ResponseTypeType.ORGANIZER);
                    }
                } else {
                    calendarType.setMyResponseType(mapToEwsMyResponseType(invite.getEffectivePartStat()));
                }
                break;
            case "calendar:Organizer":
                calendarType.setOrganizer(EwsResponseUtil.createSingleRecipient(invite));
                break;
            case "calendar:RequiredAttendees":
                // When both replies and the invite's attendees are present, the second setter call
                // replaces the value set from the replies. The boolean argument chooses required
                // rather than optional attendees.
                if(zCal.getAllReplies() != null) {
                    calendarType.setRequiredAttendees(EwsResponseUtil.populateWithAttendeeData(zCal.getAllReplies(), true));
                }
                if(invite.getAttendees() != null) {
                    calendarType.setRequiredAttendees(EwsResponseUtil.addAttendeeData(invite.getAttendees(), true));
                }
                break;
            case "calendar:OptionalAttendees":
                if(zCal.getAllReplies() != null) {
                    calendarType.setOptionalAttendees(EwsResponseUtil.populateWithAttendeeData(zCal.getAllReplies(),false));
                }
                if(invite.getAttendees() != null) {
                    calendarType.setOptionalAttendees(EwsResponseUtil.addAttendeeData(invite.getAttendees(), false));
                }
                break;
            case "calendar:Resources":
                if(zCal.getAllReplies() != null) {
                    calendarType.setResources(EwsResponseUtil.populateWithResourceData(zCal.getAllReplies(), true));
                }
                break;
            case "calendar:AppointmentReplyTime":
                // Every reply is scanned, and the reply time is taken from the DtStamp of a reply
                // whose attendee address equals the user's email exactly, with case counted. If
                // several replies match, the last one wins. The time is rendered in GMT.
                if(zCal.getAllReplies() != null) {
                    List<CalendarItem.ReplyInfo> replies = zCal.getAllReplies();
                    for(CalendarItem.ReplyInfo ri: replies) {
                        ZAttendee za = ri.getAttendee();
                        if(za.getAddress().equals(userEmail)) {
                            long time = ri.getDtStamp();
                            GregorianCalendar apptTime = new GregorianCalendar();
                            apptTime.setTimeZone(TimeZone.getTimeZone("GMT"));
                            apptTime.setTimeInMillis(time);
                            XMLGregorianCalendar xmlTime = DatatypeFactory.newInstance().newXMLGregorianCalendar(apptTime);
                            calendarType.setAppointmentReplyTime(xmlTime);
                        }
                    };
                }
                break;
            case "calendar:AppointmentSequenceNumber":
                calendarType.setAppointmentSequenceNumber(invite.getSeqNo());
                break;
            case "calendar:MeetingTimeZone":
                // MeetingTimeZone is emitted only for all-day events. The zone comes from the
                // item's startTZID custom metadata when it is present, then from the tzId
                // argument, then from the start time's own zone. Reassigning tzId here changes
                // only this call's local copy.
                if(invite.isAllDayEvent()) {
                    if(tzId == null) {
                       tzId = invite.getStartTime().getTimeZone().getID();
                    }
                    MailItem.CustomMetadata msgMetadata = zCal.getCustomData("APPOINTMENT_CUSTOM");
                    String customDataTzId = tzId;
                    if(msgMetadata != null) {
                        customDataTzId = (String) msgMetadata.get("startTZID");
                    }
                    if(customDataTzId != null) {
                        setMeetingTimeZone(calendarType, customDataTzId);
                    } else {
                        setMeetingTimeZone(calendarType, tzId);
                    }
                }
                break;
            case "calendar:StartTimeZone":
                if(invite.isAllDayEvent()) {
                    // StartTimeZone uses the same metadata-first order but has no start-time
                    // fallback. Nothing is emitted unless the ID is a well-known zone, and the
                    // name is the standard zone name, or the ID when there is none.
                    MailItem.CustomMetadata msgMetadata = zCal.getCustomData("APPOINTMENT_CUSTOM");
                    String tzID = tzId;
                    if(msgMetadata != null) {
                       tzID = (String) msgMetadata.get("startTZID");
                    }
                    if(tzID != null) {
                        ICalTimeZone zTzId = WellKnownTimeZones.getTimeZoneById(tzID);
                        if (zTzId != null) {
                            TimeZoneDefinitionType tzType = new TimeZoneDefinitionType();
                            tzType.setName(zTzId.getStandardTzname() != null ? zTzId.getStandardTzname() : zTzId.getID());
                            tzType.setId(zTzId.getID());
                            calendarType.setStartTimeZone(tzType);
                        }
                    }
                }
                break;
            case "calendar:UID":
                calendarType.setUID(zCal.getUid());
                break;
            case "calendar:RecurrenceId":
                // The recurrence id is sent as the UTC milliseconds of its date, and only when the
                // invite is part of a recurrence.
                if(invite.isRecurrence() && invite.getRecurId() != null) {
                    long recurId = invite.getRecurId().getDt().getDate().getTime();
                    calendarType.setRecurrenceId(EwsResponseUtil.parseTime(recurId));
                }
                break;
            case "calendar:IsResponseRequested":
                if(invite.getRsvp() != null) {
                    calendarType.setIsResponseRequested(invite.getRsvp());
                }
                break;
            case "calendar:AppointmentState":
                // The state values match APPT_MTG (1) and APPT_RECD (2) above: an organizer with
                // attendees gives 1, an organizer alone gives 0, and any attendee copy gives 2.
                if(invite.isOrganizer()) {
                    if(invite.hasOtherAttendees()) {
                        calendarType.setAppointmentState(0x1);
                    } else {
                        calendarType.setAppointmentState(0);
                    }
                } else {
                    calendarType.setAppointmentState(0x2);
                }
                break;
            case "calendar:TimeZone":
                String name = invite.getStartTime().getTZName();
                calendarType.setTimeZone(name);
                break;
            case "item:Sensitivity":
                // CON and PRI give CONFIDENTIAL and PRIVATE, and every other class, including
                // public, gives NORMAL. A null class throws NullPointerException.
                String classProp = invite.getClassProp();
                if(classProp.equals("CON")) {
                    calendarType.setSensitivity(SensitivityChoicesType.CONFIDENTIAL);
                } else if(classProp.equals("PRI")) {
                    calendarType.setSensitivity(SensitivityChoicesType.PRIVATE);
                } else {
                    calendarType.setSensitivity(SensitivityChoicesType.NORMAL);
                }
                break;
            case "calendar:Recurrence":
                // The recurrence is translated by EwsResponseUtil.setRecurData, and the item is
                // marked as a recurring master at the same time.
                if(invite.getRecurrence() != null) {
                    Recurrence.IRecurrence recur = invite.getRecurrence();
                    TaskRecurrenceType taskRecurType = new TaskRecurrenceType();
                    RecurrenceType recurType = new RecurrenceType();
                    EwsResponseUtil.setRecurData(recur, invite, recurType, taskRecurType, tzId, nativeMacClient);
                    calendarType.setRecurrence(recurType);
                    calendarType.setCalendarItemType(CalendarItemTypeType.RECURRING_MASTER);
                }
                break;
            case "item:Categories":
                categories = zCal.getTags();
                calendarType.setCategories(EwsResponseUtil.createTagRespObj(categories));
                break;
            case "item:Attachments":
                if(invite.hasAttachment()) {
                    populateWithAttachmentData(calendarType, zCal, invite, ownerId, instanceId);
                }
                break;
            case "item:Subject":
                // The invite's own name is preferred, so an exception instance with its own
                // subject reports it; the item subject is the fallback.
                if(invite.getName() != null) {
                    calendarType.setSubject(invite.getName());
                } else {
                    calendarType.setSubject(zCal.getSubject());
                }
                break;
            case "item:Importance":
               if(invite.isHighPriority()) {
                    calendarType.setImportance(ImportanceChoicesType.HIGH);
                } else if(invite.isLowPriority()) {
                    calendarType.setImportance(ImportanceChoicesType.LOW);
                }
               else {
                   calendarType.setImportance(ImportanceChoicesType.NORMAL);
               }
                break;
            case "item:HasAttachments":
                calendarType.setHasAttachments(invite.hasAttachment());
                break;
            case "item:Body":
                // The body element is always set with the type chosen by getItemDesc, even when
                // there is no text and the value stays empty.
                BodyType body = new BodyType();
                String desc =  getItemDesc(invite, body, bodyRespType );
                if (!StringUtil.isNullOrEmpty(desc)) {
                    body.setValue(desc);
                }
                calendarType.setBody(body);
                break;
            case "item:LastModifiedTime":
                calendarType.setLastModifiedTime(EwsResponseUtil.parseTime(invite.getLastModified()));
                break;
            case "item:ItemClass":
                // An exception instance reports the class used for exception attachments, and
                // every other item reports a plain appointment.
                if(isException) {
                    calendarType.setItemClass("IPM.OLE.CLASS.{00061055-0000-0000-C000-000000000046}");
                } else {
                    calendarType.setItemClass("IPM.Appointment");
                }
                break;
            case "calendar:ModifiedOccurrences":
                // Only a master with more than one invite reports modified occurrences. The
                // default invite must exist, since its id, organizer flag and start are read. The
                // expanded instance dates are computed only for the organizer's copy; attendees
                // pass null.
                if(zCal.getInvites().length > 1 && !isException) {
                    List<Invite> modifiedInvites = filterModifiedInvites(zCal.getInvites(), false, zCal.getDefaultInviteOrNull());
                    Invite defaultInv = zCal.getDefaultInviteOrNull();
                    List<Date> instances = null;
                    if (defaultInv.isOrganizer()) {
                        instances = getRecurCalInstances(zCal, defaultInv);
                    }
                    NonEmptyArrayOfOccurrenceInfoType modInvites = EwsResponseUtil.
                            createModInviteData(modifiedInvites, zCal.getId(),
                                    defaultInv.getStartTime().getCalendarCopy().getTimeInMillis(),
                                    ownerId, instances);
                    calendarType.setModifiedOccurrences(modInvites);
                }
                break;
            case "calendar:DeletedOccurrences":
                // Deleted occurrences are the cancelled or declined invites; unlike the modified
                // list, this one can include the default invite itself.
                if(zCal.getInvites().length > 1 && !isException) {
                    List<Invite> deletedInvite = filterModifiedInvites(zCal.getInvites(), true, zCal.getDefaultInviteOrNull());
                    NonEmptyArrayOfDeletedOccurrencesType modInvites =
                            EwsResponseUtil.createDelInviteData(deletedInvite, zCal.getDefaultInviteOrNull());
                    calendarType.setDeletedOccurrences(modInvites);
                }
                break;
            case "calendar:DateTimeStamp":
                calendarType.setDateTimeStamp(EwsResponseUtil.parseTime(invite.getDTStamp()));
                break;
            case "calendar:CalendarItemType":
                // A recurrence master is checked first, then an exception, then a single item. An
                // exception must carry a recurrence id, because its OriginalStart is taken from
                // it.
                if(invite.isRecurrence()) {
                    calendarType.setCalendarItemType(CalendarItemTypeType.RECURRING_MASTER);
                } else if(isException) {
                    calendarType.setCalendarItemType(CalendarItemTypeType.EXCEPTION);
                   calendarType.setOriginalStart(EwsResponseUtil.parseTime(invite.getRecurId().getDt().getDate().getTime()));
                } else {
                    calendarType.setCalendarItemType(CalendarItemTypeType.SINGLE);
                }
                break;
            default:
                LorlanixLog.ews.debug(uri + " property was not found for calendar item.");
        }
    }

    /**
     * Picks the body text and its type together, in this order: the invite's HTML description when
     * HTML was requested, then the X-Lorlanix HTML description, then the plain description. Plain
     * text that contains a link is turned into escaped HTML with anchors and labelled HTML;
     * otherwise it stays TEXT. bodyRespType must be an ordinal of BodyTypeResponseType, since it
     * is compared with HTML.ordinal(). Even when TEXT is requested, the X-Lorlanix HTML fallback
     * is returned as HTML.
     */
    public static String getItemDesc(Invite invite, BodyType body, int bodyRespType)
            throws ServiceException {
        String desc = null;
        if(bodyRespType == BodyTypeResponseType.HTML.ordinal()) {
            body.setBodyType(BodyTypeType.HTML);
            desc = invite.getDescriptionHtml();
        }
        if (StringUtil.isNullOrEmpty(desc)) {
           desc = invite.getXLorlanixDescriptionHtml();
           body.setBodyType(BodyTypeType.HTML);
        }
        if (StringUtil.isNullOrEmpty(desc)) {
           body.setBodyType(BodyTypeType.TEXT);
            desc = invite.getDescription();
            String converted = convertLinkstoHtmlIfAny(desc);
            if (null != converted) {
                desc = converted;
                body.setBodyType(BodyTypeType.HTML);
            } 
        }
        return desc;
    }
    
  
    /**
     * Removes each bracketed run, matched non-greedily. For example "photo [image: a.png] here"
     * gives "photo  here", and a nested "[a[b]c]" leaves "c]". A null description throws
     * NullPointerException.
     */
    public static String cleanDesc(String desc) {
        desc = desc.replaceAll("\\[.*?\\]", "");
        return desc; 
    }

    /**
     * Empties an alt attribute whose value ends right before '>', whether quoted or bare. For
     * example <img alt="logo"> becomes <img alt=>; an alt followed by other attributes is left
     * alone.
     */
    public static String cleanHtml(String html) {
        return html.replaceAll("alt=(\"[^\"]*\"|[^\\s\">]*)>", "alt=>");
    }

    /**
     * Inlines images into the invite's HTML description. For each inline attachment the content is
     * base64-encoded and mapped by content ID, and each src="cid:ID" reference is replaced with a
     * data URI labelled image/png. When a content ID repeats, the later attachment wins. If the
     * HTML is null nothing changes. Otherwise the plain description, which must then be non-null,
     * is stripped of bracketed text and stored along with the new HTML and as the fragment.
     */
    public void updateBodyForInline(List<MailAttachment> fileAttachments, Invite modInvite)
                                            throws ServiceException {
        if (fileAttachments == null || fileAttachments.isEmpty()) {
            return;
        }
        CalendarUtil calUtil = new CalendarUtil();
        Map<String, String> cidToBase64Map = new HashMap<>();
        List<Attach> attachList = new ArrayList<>();
        for (MailAttachment mailAttachment : fileAttachments) {
            if (!mailAttachment.isInline()) {
                continue;
            }
            Attach attach = Attach.fromEncodedAndContentType(
            Base64.encodeBase64(mailAttachment.getContent()), mailAttachment.getContentType());
            attachList.add(attach);
            String cid;
            cid = mailAttachment.getContentId();
            if (cid != null && !cid.isEmpty()) {
                cidToBase64Map.put(cid, attach.getBinaryB64Data());
            }
        }
        String text = modInvite.getDescriptionHtml();
        String desc = modInvite.getDescription();
        String html = text;
        if (null != html) {
            if (!cidToBase64Map.isEmpty()) {
                for (Map.Entry<String, String> entry : cidToBase64Map.entrySet()) {
                    // Pattern.quote keeps characters in the content ID from acting as regex
                    // syntax. The replacement needs no quoting, because the base64 alphabet
                    // contains no '$' or backslash.
                    String cidPattern = "src=\"cid:" + Pattern.quote(entry.getKey()) + "\"";
                    String imgTag = "src=\"data:image/png;base64," + entry.getValue() + "\"";
                    html = html.replaceAll(cidPattern, imgTag);
                }
            }
            desc = cleanDesc(desc);
            modInvite.setDescription(desc, html);
            modInvite.setFragment(desc);
        } else {
          LorlanixLog.ews.debug("Invite desc html is null; skipping inline image replacement.");
        }
    }

    /**
     * Returns null when the text is empty or has no link, which lets getItemDesc tell that nothing
     * was converted. Otherwise the text between links is HTML-escaped and each link becomes an
     * anchor whose href and label are the escaped link. For example "a & b then L" with L a link
     * gives "a &amp; b then <a href="L">L</a>".
     */
    public static String convertLinkstoHtmlIfAny(String text) {
        String converted = null;
        if (!StringUtil.isNullOrEmpty(text)) {
            Matcher matcher = URL_PATTERN.matcher(text);
            if (matcher.find()) {
                StringBuilder sb = new StringBuilder();
                int last = 0;
                do {
                    sb.append(escapeHtml(text.substring(last, matcher.start())));
                    String link = escapeHtml(matcher.group(1));
                    sb.append("<a href=\"").append(link).append("\">").append(link).append("</a>");
                    last = matcher.end();
                } while (matcher.find());
                sb.append(escapeHtml(text.substring(last)));
                converted = sb.toString();
            }
        }
        return converted;
    }

    /**
     * Escapes the five characters that are special in HTML text and attribute values; every other
     * character is copied unchanged.
     */
    private static String escapeHtml(String s) {
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c); break;
            }
        }
        return sb.toString();
    }

    /**
     * Sets MeetingTimeZone only for a well-known zone ID, with the base offset from
     * convertToXsDuration and the zone ID as its name. An unknown ID leaves the field unset.
     */
    public static void setMeetingTimeZone(CalendarItemType calendarType, String tzID)
                throws DatatypeConfigurationException {
        ICalTimeZone zTzId = WellKnownTimeZones.getTimeZoneById(tzID);
        if(zTzId != null) {
            String xsDurationFmt =
                    convertToXsDuration(zTzId);
            TimeZoneType tzType = new TimeZoneType();
            Duration d = DatatypeFactory.newInstance().newDuration(xsDurationFmt);
            tzType.setBaseOffset(d);
            tzType.setTimeZoneName(zTzId.getID());
            calendarType.setMeetingTimeZone(tzType);
        }
    }

    /**
     * Lists the item's attachments as FileAttachment entries, each with an id built by
     * ItemUtil.createCalAttachmentId from the item, invite, name, owner and instance. Any
     * exception while reading the MIME or building ids is logged as a warning, and Attachments is
     * left unset.
     */
    public static void populateWithAttachmentData(CalendarItemType calendarType, CalendarItem zCal, Invite invite,
                                                  String ownerId, int instanceId) {
        try {
            invite.getRecurId();
            // get mail attachment data and gets ids from it
            MimeMessage mimeMsg = zCal.getMimeMessage(false);
            List<MailAttachment> fileAttachments = ItemUtil.getAttachments(mimeMsg, zCal.getSize(), zCal.getDigest(),
                    String.valueOf(zCal.getId()), true, null, invite);
            if(fileAttachments != null) {
                NonEmptyArrayOfAttachmentsType attachmentList = new NonEmptyArrayOfAttachmentsType();
                for (MailAttachment atm : fileAttachments) {
                    FileAttachmentType attachType = new FileAttachmentType();
                    AttachmentIdType idType = new AttachmentIdType();
                    String attchId = ItemUtil.createCalAttachmentId(zCal, invite, atm.getAttachmentName(), ownerId, instanceId);
                    idType.setId(attchId);
                    attachType.setAttachmentId(idType);
                    attachType.setName(atm.getAttachmentName());
                    attachType.setContentType(atm.getContentType());
                    attachmentList.getItemAttachmentOrFileAttachment().add(attachType);
                }
                calendarType.setAttachments(attachmentList);
            }
        } catch (Exception e) {
            LorlanixLog.ews.warn("This Calendar Item does not have attachments." + LogUtil.getStackTrace(e));
        }
    }

    /**
     * Splits an item's invites for the occurrence lists. With cancelAppt true it returns every
     * cancelled or declined invite; with false it returns every invite other than the default that
     * is neither cancelled nor declined. For invites [default, edited, cancelled], the modified
     * list is [edited] and the deleted list is [cancelled]. The default invite must be non-null,
     * since its id is read first.
     */
    private static List<Invite> filterModifiedInvites(Invite[] invites, boolean cancelAppt, Invite defaultInv) {
        List<Invite> modInvites = new ArrayList<Invite>();
        int defaultInvId = defaultInv.getMailItemId();
        for(Invite inv: invites) {
            if(cancelAppt && isCancelOrDecline(inv)) {
                modInvites.add(inv);
            } else if(inv.getMailItemId() != defaultInvId && !cancelAppt && !isCancelOrDecline(inv)) {
                modInvites.add(inv);
            }
        }
        return modInvites;
    }

    /**
     * An invite counts as deleted when it is a cancellation or its participation status is
     * declined ("DE").
     */
    private static boolean isCancelOrDecline(Invite invite) {
        return invite.isCancel() || "DE".equals(invite.getPartStat());
    }

    /**
     * Rewrites Start and End as date-only values for an all-day event. The year, month and day are
     * taken from each time in its own zone and rebuilt as midnight calendars, which are then
     * labelled with the appointment's zone when one can be resolved. When custom metadata exists,
     * the tzId argument is ignored even if the metadata has no startTZID, and the calendars keep
     * the JVM default zone.
     */
    private static void fixStartAndEndTimeForAllDayEvent(CalendarItemType calendarType, Invite defaultInv,
                                                         CalendarItem zCal, String tzId)
            throws DatatypeConfigurationException, ServiceException {
        // all-day events are reported with the date part only
        ParsedDateTime start = defaultInv.getStartTime();
        GregorianCalendar cal = start.getCalendarCopy();
        int year = cal.get(Calendar.YEAR);
        int month = cal.get(Calendar.MONTH);
        int day = cal.get(Calendar.DAY_OF_MONTH);
        // This constructor builds midnight in the JVM default zone; only the date fields taken
        // from the source time are kept.
        GregorianCalendar dayOnly = new GregorianCalendar(year, month, day);
        ParsedDateTime end = defaultInv.getEndTime();
        cal = end.getCalendarCopy();
        year = cal.get(Calendar.YEAR);
        month = cal.get(Calendar.MONTH);
        day = cal.get(Calendar.DAY_OF_MONTH);
        GregorianCalendar endDayOnly = new GregorianCalendar(year, month, day);
        ICalTimeZone apptTZ = null;
        MailItem.CustomMetadata msgMetadata = zCal.getCustomData("APPOINTMENT_CUSTOM");
        if(msgMetadata != null) {
            String tzID = (String) msgMetadata.get("startTZID");
            if(tzID != null) {
                apptTZ = WellKnownTimeZones.getTimeZoneById(tzID);
            }
        } else {
            apptTZ = WellKnownTimeZones.getTimeZoneById(tzId);
        }
        if(apptTZ != null) {
            String tzName = apptTZ.getStandardTzname() != null ? apptTZ.getStandardTzname() : apptTZ.getDisplayName();
            // TimeZone.getTimeZone returns GMT for a name it does not recognise, so a standard
            // name that is not a Java zone ID ends up as GMT.
            TimeZone timeZone = TimeZone.getTimeZone(tzName);
            dayOnly.setTimeZone(timeZone);
            endDayOnly.setTimeZone(timeZone);
        }
        XMLGregorianCalendar xmlTime = DatatypeFactory.newInstance().newXMLGregorianCalendar(dayOnly);
        // Integer.MIN_VALUE is DatatypeConstants.FIELD_UNDEFINED, so the millisecond field is
        // dropped and no fractional seconds appear in the XML value.
        xmlTime.setMillisecond(Integer.MIN_VALUE);
        calendarType.setStart(xmlTime);
        xmlTime = DatatypeFactory.newInstance().newXMLGregorianCalendar(endDayOnly);
        xmlTime.setMillisecond(Integer.MIN_VALUE);
        calendarType.setEnd(xmlTime);
    }

    /**
     * Maps a participation status to the EWS response type: AC, DE, NE and TE to accept, decline,
     * no response and tentative, and anything else to UNKNOWN. A null status throws
     * NullPointerException.
     */
    public static ResponseTypeType mapToEwsMyResponseType(String partStat) {
        ResponseTypeType type = ResponseTypeType.UNKNOWN;
        switch (partStat) {
            case "AC":
                type = ResponseTypeType.ACCEPT;
                break;
            case "DE":
                type = ResponseTypeType.DECLINE;
                break;
            case "NE":
                type = ResponseTypeType.NO_RESPONSE_RECEIVED;
                break;
            case "TE":
                type = ResponseTypeType.TENTATIVE;
                break;
            default:
                type = ResponseTypeType.UNKNOWN;
                break;
        }
        return type;
    }

    /**
     * Returns one extended property for the requested tag or name, or null when the item has no
     * value or the tag is not handled. The alarm used by the reminder tags is the invite's first
     * alarm, or else the calendar item's alarm data. invite.getAlarms() must not return null,
     * because its size is read first. Each named property copies the invite's X-property of the
     * same name.
     */
    public static ExtendedPropertyType populateExtPropertiesOfCalendarData(CalendarItemType calendarType,
                                                                           CalendarItem zCal, String uri,
                                                                           PathToExtendedFieldType fieldProp,
                                                                           Invite invite, String tzId)
            throws ServiceException {
        Alarm alarm = null;
        if(invite.getAlarms().size() != 0) {
            alarm = invite.getAlarms().get(0);
        } else {
            CalendarItem.AlarmData alarmData = zCal.getAlarmData();
            if(alarmData != null) {
                alarm = alarmData.getAlarm();
            }
        }
        ExtendedPropertyType extProp = null;
        switch (uri) {
            case "0X10F4":
                extProp = ItemUtil.populateExtendedProperty("false", fieldProp);
                break;
            case "0X8501":
                // The minute value is the absolute value of the relative trigger; an alarm with an
                // absolute trigger time yields no property.
                if(alarm != null && alarm.getTriggerRelative() != null) {
                    int min = alarm.getTriggerRelative().abs().getMins();
                    extProp = ItemUtil.populateExtendedProperty(String.valueOf(min), fieldProp);
                }
                break;
            case "0X8503":
                if(alarm != null) {
                    extProp = ItemUtil.populateExtendedProperty("true", fieldProp);
                } else {
                    extProp = ItemUtil.populateExtendedProperty("false", fieldProp);
                }
                break;
            case "0X8560":
                if(alarm != null && alarm.getTriggerRelative() != null) {
                    // The reminder time is read from the owning item's custom metadata, as
                    // milliseconds stored as a decimal string. A stored 0 counts the same as no
                    // value, and text that is not a number throws NumberFormatException. Otherwise
                    // the time is computed from the alarm and the invite's UTC start and end.
                    CalendarItem calItem = invite.getCalendarItem();
                    long remStartTime = 0L;
                    MailItem.CustomMetadata apptMetadata = calItem.getCustomData("APPOINTMENT_CUSTOM");
                    if(apptMetadata != null) {
                        String reminderDueDate = (String) apptMetadata.get("REMINDER_FLAG_DUE_BY");
                        if(reminderDueDate != null) {
                            remStartTime = Long.parseLong(reminderDueDate);
                        }
                    }
                    if(remStartTime == 0L) {
                        remStartTime = alarm.getTriggerTime(invite.getStartTime().getUtcTime(),
                                invite.getEndTime().getUtcTime());
                    }
                    GregorianCalendar cal = new GregorianCalendar();
                    // Either way the offset is zero: "Z" is not a TimeZone ID and falls back to
                    // GMT. The output is an ISO-style UTC stamp without milliseconds.
                    cal.setTimeZone(TimeZone.getTimeZone("Z"));
                    cal.setTimeInMillis(remStartTime);
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
                    sdf.setTimeZone(TimeZone.getTimeZone("Z"));
                    String remStart = sdf.format(cal.getTime());
                    extProp = ItemUtil.populateExtendedProperty(String.valueOf(remStart), fieldProp);
                }
                break;
            case "TravelTimeAfter": {
                ZCalendar.ZProperty xPropValue = invite.getXProperty(uri);
                if(xPropValue != null) {
                    extProp = ItemUtil.populateExtendedProperty(xPropValue.getValue(), fieldProp);
                }
                break;
            }
            case "TravelTimeBefore": {
                ZCalendar.ZProperty xPropValue = invite.getXProperty(uri);
                if(xPropValue != null) {
                    extProp = ItemUtil.populateExtendedProperty(xPropValue.getValue(), fieldProp);
                }
                break;
            }
            case "ConferenceTelURI": {
                ZCalendar.ZProperty xPropValue = invite.getXProperty(uri);
                if(xPropValue != null) {
                    extProp = ItemUtil.populateExtendedProperty(xPropValue.getValue(), fieldProp);
                }
                break;
            }
            case "OnlineMeetingConfLink": {
                ZCalendar.ZProperty xPropValue = invite.getXProperty(uri);
                if(xPropValue != null) {
                    extProp = ItemUtil.populateExtendedProperty(xPropValue.getValue(), fieldProp);
                }
                break;
            }
            case "OnlineMeetingExternalLink": {
                ZCalendar.ZProperty xPropValue = invite.getXProperty(uri);
                if(xPropValue != null) {
                    extProp = ItemUtil.populateExtendedProperty(xPropValue.getValue(), fieldProp);
                }
                break;
            }
            case "OnlineMeetingInternalLink": {
                ZCalendar.ZProperty xPropValue = invite.getXProperty(uri);
                if(xPropValue != null) {
                    extProp = ItemUtil.populateExtendedProperty(xPropValue.getValue(), fieldProp);
                }
                break;
            }
            case "UCCapabilities": {
                ZCalendar.ZProperty xPropValue = invite.getXProperty(uri);
                if(xPropValue != null) {
                    extProp = ItemUtil.populateExtendedProperty(xPropValue.getValue(), fieldProp);
                }
                break;
            }
            case "UCInband": {
                ZCalendar.ZProperty xPropValue = invite.getXProperty(uri);
                if(xPropValue != null) {
                    extProp = ItemUtil.populateExtendedProperty(xPropValue.getValue(), fieldProp);
                }
                break;
            }
            case "UCMeetingSetting": {
                ZCalendar.ZProperty xPropValue = invite.getXProperty(uri);
                if(xPropValue != null) {
                    extProp = ItemUtil.populateExtendedProperty(xPropValue.getValue(), fieldProp);
                }
                break;
            }
            case "UCMeetingSettingSent": {
                ZCalendar.ZProperty xPropValue = invite.getXProperty(uri);
                if(xPropValue != null) {
                    extProp = ItemUtil.populateExtendedProperty(xPropValue.getValue(), fieldProp);
                }
                break;
            }
            case "UCOpenedConferenceID": {
                ZCalendar.ZProperty xPropValue = invite.getXProperty(uri);
                if(xPropValue != null) {
                    extProp = ItemUtil.populateExtendedProperty(xPropValue.getValue(), fieldProp);
                }
                break;
            }
            case "ConferenceInfo": {
                ZCalendar.ZProperty xPropValue = invite.getXProperty(uri);
                if(xPropValue != null) {
                    extProp = ItemUtil.populateExtendedProperty(xPropValue.getValue(), fieldProp);
                }
                break;
            }
            case "IgnoreLiveMeeting": {
                ZCalendar.ZProperty xPropValue = invite.getXProperty(uri);
                if(xPropValue != null) {
                    extProp = ItemUtil.populateExtendedProperty(xPropValue.getValue(), fieldProp);
                }
                break;
            }
            case "CalendarTimeZone": {
                // The explicit tzId wins; otherwise the start time's zone ID is reported, so this
                // property always has a value when the start time has a zone.
                String xPropValue = tzId;
                if(xPropValue == null) {
                    xPropValue = invite.getStartTime().getTimeZone().getID();
                }
                extProp = ItemUtil.populateExtendedProperty(xPropValue, fieldProp);
                break;
            }
            default:
                LorlanixLog.ews.debug("Property: " + uri + " is not supported, no data will be returned.");
                break;
        }
        return extProp;
    }

    /**
     * Months are numbered from 1, so a java.util.Calendar MONTH value, which starts at 0, must be
     * incremented before it is passed here. Values outside 1-12 give null.
     */
    public static MonthNamesType mapToMonthName(int mnth) {
        MonthNamesType mnthName = null;
        switch (mnth) {
            case 1:
                mnthName = MonthNamesType.JANUARY;
                break;
            case 2:
                mnthName = MonthNamesType.FEBRUARY;
                break;
            case 3:
                mnthName = MonthNamesType.MARCH;
                break;
            case 4:
                mnthName = MonthNamesType.APRIL;
                break;
            case 5:
                mnthName = MonthNamesType.MAY;
                break;
            case 6:
                mnthName = MonthNamesType.JUNE;
                break;
            case 7:
                mnthName = MonthNamesType.JULY;
                break;
            case 8:
                mnthName = MonthNamesType.AUGUST;
                break;
            case 9:
                mnthName = MonthNamesType.SEPTEMBER;
                break;
            case 10:
                mnthName = MonthNamesType.OCTOBER;
                break;
            case 11:
                mnthName = MonthNamesType.NOVEMBER;
                break;
            case 12:
                mnthName = MonthNamesType.DECEMBER;
                break;
            default:
                mnthName = null;
                break;
        }
        return mnthName;
    }

    /**
     * Positions 1-4 map to FIRST through FOURTH. Position 5 and any other value, including -1 or
     * 0, give LAST, so the result is never null.
     */
    public static DayOfWeekIndexType mapToWeekDayIndex(int dowIndex) {
        DayOfWeekIndexType dowIName = null;
        switch (dowIndex) {
            case 1:
                dowIName = DayOfWeekIndexType.FIRST;
                break;
            case 2:
                dowIName = DayOfWeekIndexType.SECOND;
                break;
            case 3:
                dowIName = DayOfWeekIndexType.THIRD;
                break;
            case 4:
                dowIName = DayOfWeekIndexType.FOURTH;
                break;
            case 5:
                dowIName = DayOfWeekIndexType.LAST;
                break;
            default:
                dowIName = DayOfWeekIndexType.LAST;
                break;
        }
        return dowIName;
    }

    /**
     * Maps the seven iCalendar weekday codes to the EWS day names one to one.
     */
    public static DayOfWeekType mapToWeekName(ZWeekDay day) {
        DayOfWeekType dowName = null;
        switch (day) {
            case SU:
                dowName = DayOfWeekType.SUNDAY;
                break;
            case MO:
                dowName = DayOfWeekType.MONDAY;
                break;
            case TU:
                dowName = DayOfWeekType.TUESDAY;
                break;
            case WE:
                dowName = DayOfWeekType.WEDNESDAY;
                break;
            case TH:
                dowName = DayOfWeekType.THURSDAY;
                break;
            case FR:
                dowName = DayOfWeekType.FRIDAY;
                break;
            case SA:
                dowName = DayOfWeekType.SATURDAY;
                break;
            default:
                dowName = null;
                break;
        }
        return dowName;
    }

    /**
     * Parses a UTC stamp without fractional seconds and returns 0 on any failure, which callers
     * cannot tell apart from the epoch. For example a value ending ":00.000Z" fails at the '.'
     * where the literal Z is expected.
     */
    public static long parseUtcTime(String dateTime) {
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
            long time = sdf.parse(dateTime).getTime();
            return time;
        } catch (Exception e) {
            LorlanixLog.ews.debug("Error formatting date. " + LogUtil.getStackTrace(e));
            return 0L;
        }
    }

    /**
     * Linear scan using ZAttendee.addressesMatch; an empty list gives false.
     */
    public static boolean attendeeExist(ZAttendee attendee, List<ZAttendee> existingAttendeeList) {
        boolean exist = false;
        for(ZAttendee zAttendee: existingAttendeeList) {
            if(attendee.addressesMatch(zAttendee)) {
                exist = true;
                break;
            }
        }
        return exist;
    }

    /**
     * Finds the start time of the index-th occurrence, where index 1 is the series start. It first
     * looks for an invite whose mail item id equals index; failing that, it expands the rule from
     * one second after the start up to the item's end time. Because the first occurrence lies
     * outside that range, index 3 reads instances.get(1), the third occurrence overall. An index
     * beyond the expansion throws IndexOutOfBoundsException.
     */
    public static ParsedDateTime getRecurCalItemInstance(CalendarItem calItem, int index, Invite defaultInv)
                throws ServiceException {
        ParsedDateTime instance = null;
        if(index == 1) {
           return defaultInv.getStartTime();
        }
        Invite[] invs = calItem.getInvites();
        for(Invite inv: invs) {
            if(inv.getMailItemId() == index) {
                instance = inv.getStartTime();
                break;
            }
        }
        if(instance == null) {
            ParsedDateTime pd = defaultInv.getStartTime();
            ZRecur zRecur = SyncUtil.getRecur(defaultInv);
            GregorianCalendar gc = pd.getCalendarCopy();
            // The one-second shift keeps the series start out of the expansion; the index - 2
            // offset below depends on this.
            gc.add(Calendar.SECOND, 1);
            long startTime = gc.getTimeInMillis();
            long endTime = calItem.getEndTime();
            List<Date> instances = zRecur.expandRecurrenceOverRange(pd, startTime, endTime);
            Date recurDateInstance = instances.get(index - 2);
            instance = ParsedDateTime.fromUTCTime(recurDateInstance.getTime());
        }
        return instance;
    }

    /**
     * Expands the default invite's rule from its start instant, without the one-second shift used
     * above, up to the item's end time.
     */
    public static List<Date> getRecurCalInstances(CalendarItem calItem, Invite defaultInv)
            throws ServiceException {
        ParsedDateTime pd = defaultInv.getStartTime();
        ZRecur zRecur = SyncUtil.getRecur(defaultInv);
        GregorianCalendar gc = pd.getCalendarCopy();
        long startTime = gc.getTimeInMillis();
        long endTime = calItem.getEndTime();
        List<Date> instances = zRecur.expandRecurrenceOverRange(pd, startTime, endTime);
        return instances;
    }

    /**
     * Wraps the calendar in a new MIME body part, and rethrows any MessagingException as
     * ServiceException.FAILURE.
     */
    public static MimeBodyPart makeICalIntoMimePart(ZCalendar.ZVCalendar cal)
            throws ServiceException {
        try {
            MimeBodyPart mbp = new ZMimeBodyPart();
            setCalendarContent(mbp, cal);
            return mbp;
        } catch (MessagingException e) {
            throw ServiceException.FAILURE("Failure creating MimeBodyPart from calendar", e);
        }
    }

    /**
     * The part's content comes from a CalendarDataSource over the calendar, always named
     * meeting.ics.
     */
    public static void setCalendarContent(Part part, ZCalendar.ZVCalendar cal)
            throws MessagingException {
        String filename = "meeting.ics";
      part.setDataHandler(new DataHandler(new CalendarDataSource(cal, filename)));
    }
    /**
     * Sets the subject, sets From to the organizer, and adds one TO recipient per attendee. The
     * organizer and attendee list must be non-null. Recipients are appended, so calling this twice
     * on one message lists each attendee twice. Encoding and messaging errors become
     * LorlanixOperationException.
     */
    public static void setFromAndRecpntAddrAndSubj(String subject, Invite invite, MimeMessage mm)
                throws LorlanixOperationException {
        try {
            mm.setSubject(subject);
            ZOrganizer organizer = invite.getOrganizer();
            InternetAddress address = new InternetAddress();
            address.setAddress(organizer.getAddress());
            address.setPersonal(organizer.getCn());
            mm.setFrom(address);
            List<ZAttendee> attendees = invite.getAttendees();
            for(ZAttendee a: attendees) {
                InternetAddress emailAddr = new InternetAddress();
                emailAddr.setAddress(a.getAddress());
                emailAddr.setPersonal(a.getCn());
                mm.addRecipient(MimeMessage.RecipientType.TO, emailAddr);
            }
        } catch (UnsupportedEncodingException | MessagingException e) {
          throw new LorlanixOperationException("Error setting fields " + e.getMessage());
        }
    }
    /**
     * Returns the ZWeekDay constant names in list order, for example MO and FR; the ordinals are
     * dropped.
     */
    public static List<String> getDayNameList(List<ZRecur.ZWeekDayNum> byDayList) {
        List<String> dayNameList = new ArrayList<String>();
        for(ZRecur.ZWeekDayNum wkDay: byDayList) {
            dayNameList.add(wkDay.mDay.name());
        }
        return dayNameList;
    }

    /**
     * Returns the exception invite whose recurrence-id time equals the requested invite's start
     * time, and reqInv itself when none matches, so callers always get a non-null invite.
     */
    public static Invite getRecurCalItemInstance(CalendarItem zCal, Invite reqInv) {
        Invite invite = reqInv;
        Invite[] invites = zCal.getInvites();
        for(Invite inv: invites) {
            if(inv.getRecurId() != null && reqInv.getStartTime().equals(inv.getRecurId().getDt())) {
                invite = inv;
                break;
            }
        }
        return invite;
    }

    /**
     * Builds an xs:duration base offset with the sign inverted, so a zone east of UTC gets a
     * negative value. The sign follows the standard offset, while the magnitude uses the daylight
     * offset if the zone is in daylight time right now, so the result can change with the date. A
     * standard offset of +3 600 000 ms gives "-PT1H", −5 h gives "PT5H", +5.5 h gives "-PT5H30M"
     * and zero gives "PT0H". Returns null if no DatatypeFactory is available.
     */
    public static  String convertToXsDuration(ICalTimeZone timeZoneId) {
        String xsFormat = null;
        StringBuilder sb = new StringBuilder();
        if(timeZoneId.getStandardOffset() > 0) {
            sb.append("-PT");
        } else {
            sb.append("PT");
        }
        try {
        boolean dayLightOn = timeZoneId.inDaylightTime(new Date());
            Duration d = null;
            if(dayLightOn) {
                d = DatatypeFactory.newInstance().newDuration(timeZoneId.getDaylightOffset());
            } else {
                d = DatatypeFactory.newInstance().newDuration(timeZoneId.getStandardOffset());
            }
            // Duration fields are unsigned, with the sign kept separately, so getHours and
            // getMinutes give the magnitude even for a negative offset.
            if(d.getHours() != 0) {
                sb.append(d.getHours() + "H");
            }
            if(d.getMinutes() != 0) {
                sb.append(d.getMinutes() + "M");
            }
            if(d.getHours() == 0 && d.getMinutes() == 0) {
                sb.append("0H");
            }
            if(timeZoneId.getStandardOffset() < 0) {
            }
            xsFormat = sb.toString();
        } catch(DatatypeConfigurationException e) {
            LorlanixLog.ews.debug("Error converting time zone offset duration to XSDurationType");
        }
        return xsFormat;
    }

    /**
     * Returns the invite for one occurrence of the item, or the default invite when instanceIndex
     * is -1. For an index, an instance invite is made at that occurrence's start, marked as sent
     * by the user, given a copy of the organizer and the item's UID, and given a sequence number
     * above the default's. For example default 2 and instance 0 give 3. The item must have a
     * default invite.
     */
    public static Invite getInviteInstance(int instanceIndex, CalendarItem zCal)
                throws ServiceException {
        Invite defaultInv = zCal.getDefaultInviteOrNull();
        Invite invite = defaultInv;
        if(instanceIndex != -1) {
            ParsedDateTime instance = getRecurCalItemInstance(zCal, instanceIndex, defaultInv);
            invite = defaultInv.makeInstanceInvite(instance);
            invite.setSentByMe(true);
            invite.setOrganizer(defaultInv.hasOrganizer()? new ZOrganizer(defaultInv.getOrganizer()) : null);
            invite.setSeqNo(Math.max(invite.getSeqNo(), defaultInv.getSeqNo() + 1));
            String uid = zCal.getUid();
            invite.setUid(uid);
        }
        // if an exception invite exists for this instance, return it instead
       invite = getRecurCalItemInstance(zCal, invite);
        return invite;
    }

    /**
     * Copies the participation status of the first existing attendee with a matching address onto
     * the given attendee; with no match it is left as it is.
     */
    public static void fixExistingAttendeeStatus(ZAttendee attendee, List<ZAttendee> existingAttendeeList) {
        for(ZAttendee zAttendee: existingAttendeeList) {
            if(attendee.addressesMatch(zAttendee)) {
               attendee.setPartStat(zAttendee.getPartStat());
               break;
            }
        }
    }

    /**
     * Keeps only the invite's current attendees whose email appears in the updated list, in that
     * list's order. Addresses not already on the invite are not added here, and an address listed
     * twice adds the attendee twice. The invite is cleared before the kept attendees are added
     * back, so any attendee missing from the list is removed.
     */
    public static void purgeDeletedAttendees( Invite invite, List<AttendeeType> updatedAttendeeList)
                throws ServiceException {
        List<ZAttendee> attendees = new ArrayList<ZAttendee>();
        for(AttendeeType attendeeType: updatedAttendeeList) {
            String email = attendeeType.getMailbox().getEmailAddress();
            ZAttendee z = invite.getMatchingAttendee(email);
            if(z != null) {
                attendees.add(z);
            }
        }
        invite.clearAttendees();
        for(ZAttendee attendee: attendees) {
            invite.addAttendee(attendee);
        }
    }

    /**
     * Builds an HTML notice for an appointment that could not be sent because of its size. It
     * lists the original subject, the comma-separated recipients and the byte limit, with
     * placeholders when the subject or recipients are missing. The sender is set only when the
     * configured notification address is non-empty. A null limit is printed as "null" by
     * StringBuilder.
     */
    public static MimeMessage generateFailureMessageForLargeAttachment(MimeMessage mm,  Long effectiveLimit) throws Exception {
        Address[] attendee =  mm.getAllRecipients();
        String attendeeList = null;
        if(attendee != null) {
            attendeeList = InternetAddress.toString(attendee);
        }
        MimeMessage failMsg = new Mime.FixedMimeMessage(JMSession.getSession());
        failMsg.setSubject("Undelivered Mail Returned to Sender");
        String email = Provisioning.getInstance().getConfig().getAttr(Provisioning.A_lorlanixVersionCheckNotificationEmail, null);
        if(null != email && !email.isEmpty()) {
            failMsg.setSender(new InternetAddress(email, "System Administrator"));
        }
        StringBuilder contentBuilder = new StringBuilder();
        contentBuilder.append("<p style=\"margin:0 0 12px 0; padding:0;\">Error: This appointment could not be sent.</p>")
              .append("<p style=\"margin:0 0 8px 0; padding:0;\"><b>Subject:</b> ")
              .append(mm.getSubject() != null ? mm.getSubject() : "(no subject)").append("</p>")
              .append("<p style=\"margin:0 0 12px 0; padding:0;\"><b>Attendee:</b> ")
              .append(attendeeList != null ? attendeeList : "(no attendee)").append("</p>")
              .append("<p style=\"margin:0 0 12px 0; padding:0;\"><b>Note:</b> File Upload Fault. Please contact")
              .append(" your system administrator regarding maximum message and attachment sizes.</p>")
              .append("<p style=\"margin:0 0 8px 0; padding:0;\">Error Code: 413</p>")
              .append("<p style=\"margin:0 0 8px 0; padding:0;\">Error Text: appointment is too large</p>")
              .append("<p style=\"margin:0 0 8px 0; padding:0;\">Note: appointment cannot exceed limit (")
              .append(effectiveLimit).append(" bytes).</p>");
        String content = contentBuilder.toString();
        failMsg.setContent(content, "text/html; charset=utf-8");
        return failMsg;
    }
   
    /**
     * Splits milliseconds into whole hours, which are not capped at 24, plus minutes and seconds
     * each reduced modulo 60; anything below a second is dropped. For example 5 430 000 ms gives 1
     * h, 30 min, 30 s.
     */
    public static ParsedDuration calculateDuration(long millis) {
        return ParsedDuration.parse(false, 0, 0, (int) (millis / (1000 * 60 * 60)), (int) ((millis / (1000 * 60)) % 60),
                (int) ((millis / 1000) % 60));
    }

    /**
     * An item counts as orphaned when its default invite carries a recurrence id but the item
     * itself is not recurring. A missing default invite is reported as a failure instead of
     * returning false.
     */
    public static boolean isOrphan(CalendarItem calItem)
           throws ServiceException {
        Invite defaultInvite = calItem.getDefaultInviteOrNull();
        if (defaultInvite == null) {
           throw  ServiceException.FAILURE("Missing default invite", null);
        }
        if (defaultInvite.hasRecurId() && !calItem.isRecurring()) {
            return true;
        }
        return false;
    }
}
