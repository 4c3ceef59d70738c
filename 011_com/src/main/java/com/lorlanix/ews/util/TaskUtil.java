/*
 * Converts a mailbox task into EWS task data and converts an EWS task recurrence back into a
 * mailbox recurrence rule. populateWithTaskData fills one TaskType field per call, chosen by the
 * field URI, mostly from the task's default invite. populateExtPropertiesOfTaskData returns one
 * extended property chosen by a hex tag, built from the task's alarm. parseRecur builds a ZRecur
 * from whichever pattern and range the EWS recurrence carries and wraps it in a rule whose start
 * comes from setParsedDate or the new invite. buildZOrganizer makes an organizer from a single
 * address string.
 */
package com.lorlanix.ews.util;

import com.microsoft.schemas.exchange.services._2006.types.AbsoluteMonthlyRecurrencePatternType;
import com.microsoft.schemas.exchange.services._2006.types.AbsoluteYearlyRecurrencePatternType;
import com.microsoft.schemas.exchange.services._2006.types.BodyType;
import com.microsoft.schemas.exchange.services._2006.types.BodyTypeType;
import com.microsoft.schemas.exchange.services._2006.types.DailyRecurrencePatternType;
import com.microsoft.schemas.exchange.services._2006.types.DayOfWeekType;
import com.microsoft.schemas.exchange.services._2006.types.EndDateRecurrenceRangeType;
import com.microsoft.schemas.exchange.services._2006.types.ExtendedPropertyType;
import com.microsoft.schemas.exchange.services._2006.types.ImportanceChoicesType;
import com.microsoft.schemas.exchange.services._2006.types.NoEndRecurrenceRangeType;
import com.microsoft.schemas.exchange.services._2006.types.NumberedRecurrenceRangeType;
import com.microsoft.schemas.exchange.services._2006.types.PathToExtendedFieldType;
import com.microsoft.schemas.exchange.services._2006.types.RecurrenceType;
import com.microsoft.schemas.exchange.services._2006.types.RelativeMonthlyRecurrencePatternType;
import com.microsoft.schemas.exchange.services._2006.types.RelativeYearlyRecurrencePatternType;
import com.microsoft.schemas.exchange.services._2006.types.SensitivityChoicesType;
import com.microsoft.schemas.exchange.services._2006.types.TaskRecurrenceType;
import com.microsoft.schemas.exchange.services._2006.types.TaskType;
import com.microsoft.schemas.exchange.services._2006.types.WeeklyRecurrencePatternType;
import com.lorlanix.common.calendar.ParsedDateTime;
import com.lorlanix.common.calendar.ParsedDuration;
import com.lorlanix.common.calendar.TimeZoneMap;
import com.lorlanix.common.calendar.ZCalendar;
import com.lorlanix.common.calendar.ZWeekDay;
import com.lorlanix.common.service.ServiceException;
import com.lorlanix.common.util.LorlanixLog;
import com.lorlanix.cs.mailbox.CalendarItem;
import com.lorlanix.cs.mailbox.Flag;
import com.lorlanix.cs.mailbox.Task;
import com.lorlanix.cs.mailbox.calendar.Alarm;
import com.lorlanix.cs.mailbox.calendar.Invite;
import com.lorlanix.cs.mailbox.calendar.Recurrence;
import com.lorlanix.cs.mailbox.calendar.ZOrganizer;
import com.lorlanix.cs.mailbox.calendar.ZRecur;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;

import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.XMLGregorianCalendar;

/**
 * Static helpers that map Lorlanix tasks to and from EWS TaskType objects, one requested field or
 * extended property at a time.
 */
public final class TaskUtil {

	/**
	 * Callers invoke this once per requested URI; a URI matching no case leaves taskType
	 * untouched. Only the Categories, DateTimeCreated, Subject and IsRecurring cases, and
	 * Importance when a flag bit decides it, avoid the default invite. Every other case
	 * dereferences it, so those cases need the task to have one. The tzId argument is used only
	 * for the recurrence case.
	 */
	public static void populateWithTaskData(TaskType taskType, Task zTask, String uri, String tzId) throws ServiceException, DatatypeConfigurationException{
	      Invite defaultInv = zTask.getDefaultInviteOrNull();
		    switch (uri) {
			
			    // Tags go out as EWS categories through EwsResponseUtil.createTagRespObj.
			    case "item:Categories": {
				       String[] categories = zTask.getTags();
				       taskType.setCategories(EwsResponseUtil.createTagRespObj(categories));
			        }
			        break;
			    // Creation time is only logged, and the field stays unset.
			    case "item:DateTimeCreated":
			    	LorlanixLog.ews.info("Task item property " + uri + " is not supported.");
			    	break;
			    case "item:Importance": {
			    	// Task flag bits take precedence over invite priority, and high is tested
			    	// first, so a task with both bits set reports HIGH. The invite is consulted
			    	// only when neither bit is set, and NORMAL is the result when it is neither
			    	// high nor low.
			    	int flags = zTask.getFlagBitmask();
			    	if ((flags & Flag.BITMASK_HIGH_PRIORITY) == Flag.BITMASK_HIGH_PRIORITY) {
			    		taskType.setImportance(ImportanceChoicesType.HIGH);
		        	}
			        else if ((flags & Flag.BITMASK_LOW_PRIORITY) == Flag.BITMASK_LOW_PRIORITY) {
			        	taskType.setImportance(ImportanceChoicesType.LOW);
		        	}
			        else {
			           	if (defaultInv.isHighPriority()) {
			           		taskType.setImportance(ImportanceChoicesType.HIGH);
			        	}
			           	else if (defaultInv.isLowPriority()) {
			           		taskType.setImportance(ImportanceChoicesType.LOW);
		           		
			           	} else {
			           		taskType.setImportance(ImportanceChoicesType.NORMAL);
			           	}  
			        }
			    }
			        break;
			    case "item:Subject": {
			    	// A null subject is skipped so any value already in taskType is not cleared.
			    	if(zTask.getSubject() != null) {
			    		taskType.setSubject(zTask.getSubject());	
			    	}
			    }
			        break;
			    case "item:Body": {
			    	// The HTML description is preferred. When it is null, the plain description is
			    	// used and the type is switched to TEXT. When both are null, no body is
			    	// attached at all.
			    	String desc = defaultInv.getDescriptionHtml();
			    	BodyType body = new BodyType();
			    	body.setBodyType(BodyTypeType.HTML);
			    	if (desc == null) {
			    		desc = defaultInv.getDescription();
			    		body.setBodyType(BodyTypeType.TEXT);
			    	}
			    	if (desc != null) {
			    		body.setValue(desc);
			    		taskType.setBody(body);
			    	}
			    }
			        break;
			    case "item:Sensitivity": {
			    	// The class property maps case-sensitively: "CON" gives CONFIDENTIAL and "PRI"
			    	// gives PRIVATE. Any other value, including null or "con", gives NORMAL.
			    	String value = defaultInv.getClassProp();
        	 	   
			        if (value != null && value.equals("CON"))
			        	taskType.setSensitivity(SensitivityChoicesType.CONFIDENTIAL);
			        else if(value != null && value.equals("PRI"))
			        	taskType.setSensitivity(SensitivityChoicesType.PRIVATE);
			        else
			        	taskType.setSensitivity(SensitivityChoicesType.NORMAL);
			        // categories are returned along with the sensitivity
			        String[] categories = zTask.getTags();
			        taskType.setCategories(EwsResponseUtil.createTagRespObj(categories));
			    }
			        break;
			    case "task:CompleteDate":
			    	{
			    		// Check if Status is completed then populate complete date field from invite
			    		if (defaultInv.getPercentComplete() != null && (defaultInv.getPercentComplete().equalsIgnoreCase("100") )) {
			    			// The completed time is copied only when the percent string is "100".
			    			// A value of "100.0" or "99" leaves CompleteDate unset.
			    			taskType.setCompleteDate(EwsResponseUtil.parseTime(defaultInv.getCompleted()));
			    			LorlanixLog.ews.info("Task item property " + uri + " is not supported.");
			    		}
			    	}
			    	break;
				case "task:DueDate":
					{ 
						// The due date is taken from the invite's end time and is left unset when
						// there is none.
						if (defaultInv.getEndTime() != null)
							taskType.setDueDate(EwsResponseUtil.parseTime(defaultInv.getEndTime(), false)); 
					}
			        break;
			    case "task:IsComplete": {
			    	 // The result defaults to false and becomes true only for the exact string
			    	 // "100", so "100.0" still reports false.
			    	 taskType.setIsComplete(Boolean.FALSE);
			    	 if (defaultInv.getPercentComplete() != null && (defaultInv.getPercentComplete().equals("100")) )
			    		 taskType.setIsComplete(Boolean.TRUE);
			    }
			         break;
			    case "task:IsRecurring":
			    		 taskType.setIsRecurring(zTask.isRecurring());
			         break;
			    case "task:PercentComplete": {
			    	  String percentComplete = defaultInv.getPercentComplete();
			    	  try {
			    		  // A stored "50" becomes 50.0.
			    		  taskType.setPercentComplete(Double.parseDouble(percentComplete));
			    	  } catch (Exception e) {
			    		  // missing or non-numeric value leaves the field unset
			    	  } 
			      }
			         break;
			    case "task:Recurrence": {
			    	// Without an invite recurrence, the field stays unset. Otherwise a fresh
			    	// TaskRecurrenceType is handed to EwsResponseUtil.setRecurData together with a
			    	// null RecurrenceType, and the filled object is then attached.
			    	if(defaultInv.getRecurrence() != null) {
				    	Recurrence.IRecurrence recur = defaultInv.getRecurrence();
				    	TaskRecurrenceType taskRecurType = new TaskRecurrenceType();
				    	RecurrenceType recurType = null;
				    	EwsResponseUtil.setRecurData(recur, defaultInv, recurType, taskRecurType, tzId );
				    	taskType.setRecurrence(taskRecurType);
			    	}
			    } 
			         break;
			    case "task:StartDate":
			    			if(defaultInv.getStartTime() != null) {
			    				 taskType.setStartDate(EwsResponseUtil.parseTime(defaultInv.getStartTime(), false));
			    			}
			         break;
			    case "task:Status": {
			    	// The raw invite status is logged on every call, then translated by
			    	// ItemUtil.mapToEwsStatus.
			    	String status = defaultInv.getStatus();
			    	LorlanixLog.ews.info("Task status : " + status);
			       taskType.setStatus(ItemUtil.mapToEwsStatus(status));
			    }
			         break;
			    // These URIs are recognised but produce no value.
			    case "task:ActualWork":
			    case "task:AssignedTime":
			    case "task:BillingInformation":
			    case "task:ChangeCount":
			    case "task:Companies":
			    case "task:Contacts":
			    case "task:DelegationState":
			    case "task:Delegator":
			    case "task:IsAssignmentEditable":
			    case "task:IsTeamTask":
			    case "task:Mileage":
			    case "task:Owner":
			    case "task:StatusDescription":
			    case "task:TotalWork":
			         break;
		  }
	  }
		
	
		/**
		 * The result is null when the tag matches none of the four cases, or when the case needs
		 * alarm data that is absent. Tags are compared case-sensitively with an upper-case "0X"
		 * prefix, so "0x8560" matches nothing. When the task has no alarm data, the default invite
		 * is required.
		 */
		public static ExtendedPropertyType populateExtPropertiesOfTaskData(TaskType taskType, Task zTask, String tag, 
				PathToExtendedFieldType fieldProp) {
			Invite inv = zTask.getDefaultInviteOrNull();
			CalendarItem.AlarmData alarmData = zTask.getAlarmData();
			Alarm alarm = null;
			// Without alarm data, fall back to the last alarm of the default invite
			if (alarmData == null) {
				List<Alarm> alarmList = inv.getAlarms();
				// Each pass overwrites alarm, so the last alarm in the list wins. An empty list
				// leaves alarm null, which makes IsReminderSet "false".
				for (Alarm reminder : alarmList) {
				alarm = reminder;
				}
			} else {
				alarm = alarmData.getAlarm();
			}
			ExtendedPropertyType extProp = null;
			
			switch (tag ) {
			
			//Get ReminderDueBy (DateTime)
			case "0X8560" : {
				// Only an absolute trigger yields a due-by value. The instant is printed in the
				// invite's local zone with an RFC 822 offset, so 07:00 UTC in a UTC+02:00 zone
				// prints as 09:00 followed by +0200.
				if ( alarm != null && alarm.getTriggerAbsolute() != null) { 
					ParsedDateTime dueBy = alarm.getTriggerAbsolute();  
					Date rmdrTime = dueBy.getCalendarCopy().getTime();
					SimpleDateFormat sdf =  new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
					sdf.setTimeZone(inv.getTimeZoneMap().getLocalTimeZone());
					extProp = ItemUtil.populateExtendedProperty(sdf.format(rmdrTime), fieldProp);
				}
			}
			break;
			// Get IsReminderSet (boolean)
			case "0X8503" : 
				{
					// This is "true" whenever any alarm was found, whether its trigger is absolute
					// or relative.
					if (alarm != null)
						extProp = ItemUtil.populateExtendedProperty("true", fieldProp);
					else
						extProp = ItemUtil.populateExtendedProperty("false", fieldProp);
				}
				break;
			
			//Get task IsDone (boolean)                 
			case "0X10F4" :  
				// IsDone is always reported as "false", whatever the task's completion.
				extProp = ItemUtil.populateExtendedProperty("false", fieldProp);   // Default to false
				break;
				
			//Get ReminderMinutesBeforeStart (string)	
			case "0X8501":
				if ( alarm != null && alarm.getTriggerRelative() != null) {	
					// The relative trigger is made positive before reading minutes, so a trigger
					// of fifteen minutes before start, -PT15M, is sent as "15".
					int reminderTime = alarm.getTriggerRelative().abs().getMins();
					extProp = ItemUtil.populateExtendedProperty(String.valueOf(reminderTime), fieldProp);		
				}
				break;	
			}
		    return extProp;
		}
		/**
		 * Each pattern block replaces zRecur, so if several patterns are set, the last one checked
		 * wins. The order is absolute monthly, relative monthly, absolute yearly, relative yearly,
		 * weekly, then daily. At least one pattern must be present, because the range handling and
		 * setCount below call zRecur without a null check.
		 */
		public static Recurrence.IRecurrence parseRecur(TaskRecurrenceType recurrence, TimeZoneMap tzMap, Invite newInv)throws ServiceException {
			ZRecur zRecur = null;
			long endTime = 0;
			int count = 0;
			if (recurrence.getAbsoluteMonthlyRecurrence() != null) {
			    AbsoluteMonthlyRecurrencePatternType aMType = recurrence.getAbsoluteMonthlyRecurrence();
			    zRecur = new ZRecur("", tzMap);
			    zRecur.setInterval(aMType.getInterval());
			    zRecur.setFrequency(ZRecur.Frequency.MONTHLY);
			    List<Integer> byMonthDayList = new ArrayList<Integer>();
			    // The single day of the month becomes the only BYMONTHDAY entry, so a DayOfMonth
			    // of 15 gives [15].
			    byMonthDayList.add(aMType.getDayOfMonth());
			    zRecur.setByMonthDayList(byMonthDayList);
			}
			        
			if (recurrence.getRelativeMonthlyRecurrence() != null) {
			    RelativeMonthlyRecurrencePatternType rMType = recurrence.getRelativeMonthlyRecurrence();
			    zRecur = new ZRecur("", tzMap);
			    zRecur.setInterval(rMType.getInterval());
			    zRecur.setFrequency(ZRecur.Frequency.MONTHLY);
			    // The week index and weekday are combined into one numbered BYDAY entry, so a
			    // pattern such as the second Tuesday is expressed by the weekday number alone,
			    // without BYSETPOS.
			    int index = ItemUtil.mapToWeekDayIndexZ(rMType.getDayOfWeekIndex());
			    ZWeekDay wkDay = ItemUtil.mapToZWkDay(rMType.getDaysOfWeek());
			    ZRecur.ZWeekDayNum wDNum = new ZRecur.ZWeekDayNum(index, wkDay);
			    List<ZRecur.ZWeekDayNum> byDayList = new ArrayList<ZRecur.ZWeekDayNum>();
			    byDayList.add(wDNum);
			    zRecur.setByDayList(byDayList);
			}
			            
			if (recurrence.getAbsoluteYearlyRecurrence() != null) {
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
			            
			if (recurrence.getRelativeYearlyRecurrence() != null) {
			    RelativeYearlyRecurrencePatternType rYType = recurrence.getRelativeYearlyRecurrence();
			    // The month becomes a single BYMONTH entry alongside the position and weekday
			    // below.
			    int byPos = ItemUtil.mapToWeekDayIndexZ(rYType.getDayOfWeekIndex());
			    int byMonth = ItemUtil.mapToZMonth(rYType.getMonth());
			    ZWeekDay byDay = ItemUtil.mapToZWkDay(rYType.getDaysOfWeek());
			    zRecur = new ZRecur("", tzMap);
			    zRecur.setFrequency(ZRecur.Frequency.YEARLY);
			    List<Integer> byMonthList = new ArrayList<Integer>();
			    byMonthList.add(byMonth);
			    zRecur.setByMonthList(byMonthList);
			    List<Integer> bySetPosList = new ArrayList<Integer>();
			    bySetPosList.add(byPos);
			    zRecur.setBySetPosList(bySetPosList);
			    // The position feeds BYSETPOS only, and the weekday is left unnumbered, so a
			    // position of 2 becomes BYSETPOS 2 over every matching weekday of the month.
			    ZRecur.ZWeekDayNum byDayName = new ZRecur.ZWeekDayNum(0, byDay);
			    List<ZRecur.ZWeekDayNum> byDayList = new ArrayList<ZRecur.ZWeekDayNum>();
			    byDayList.add(byDayName);
			    zRecur.setByDayList(byDayList);
			}
			            
			if (recurrence.getWeeklyRecurrence() != null) {
			    WeeklyRecurrencePatternType rType = recurrence.getWeeklyRecurrence();
			    // Each listed day becomes an unnumbered BYDAY entry, so Monday and Wednesday give
			    // two entries that both carry 0.
			    zRecur = new ZRecur("", tzMap);
			    zRecur.setInterval(rType.getInterval());
			    zRecur.setFrequency(ZRecur.Frequency.WEEKLY);
			    List<ZRecur.ZWeekDayNum> byDayList = new ArrayList<ZRecur.ZWeekDayNum>();
			    List<DayOfWeekType> dayOfWeekList = rType.getDaysOfWeek();
			    for (DayOfWeekType d : dayOfWeekList) {
			        ZWeekDay weekDay = ItemUtil.mapToZWkDay(d);
			        ZRecur.ZWeekDayNum zwdn = new ZRecur.ZWeekDayNum(0, weekDay);
			        byDayList.add(zwdn);
			    }
			    zRecur.setByDayList(byDayList);
			}
			            
			if (recurrence.getDailyRecurrence() != null) {
			    DailyRecurrencePatternType dType = recurrence.getDailyRecurrence();
			    zRecur = new ZRecur("", tzMap);
			    // A daily pattern carries only its interval and frequency.
			    zRecur.setInterval(dType.getInterval());
			    zRecur.setFrequency(ZRecur.Frequency.DAILY);
			}
			            
			if (recurrence.getEndDateRecurrence() != null) {
			    EndDateRecurrenceRangeType recurRangeType = recurrence.getEndDateRecurrence();
			    // The end date is converted to epoch millis using its own offset and then used as
			    // the UTC UNTIL time.
			    endTime = recurRangeType.getEndDate().toGregorianCalendar().getTimeInMillis();
			    zRecur.setUntil(ParsedDateTime.fromUTCTime(endTime));
			}
			        
			// The new invite's start is the default. A numbered or no-end range replaces it with
			// that range's start date, while an end-date range keeps the invite's start.
			ParsedDateTime start = newInv.getStartTime();
			            
			if (recurrence.getNumberedRecurrence() != null) {
			    NumberedRecurrenceRangeType recurRangeType = recurrence.getNumberedRecurrence();
			    count = recurRangeType.getNumberOfOccurrences();
			    XMLGregorianCalendar xgc = recurrence.getNumberedRecurrence().getStartDate();
			    start = setParsedDate(xgc);
			} else if (recurrence.getNoEndRecurrence() != null) {
			    NoEndRecurrenceRangeType recurRangeType = recurrence.getNoEndRecurrence();
			    XMLGregorianCalendar xgc = recurRangeType.getStartDate();
			    start = setParsedDate(xgc);
			   
			}
			        
			ArrayList<Recurrence.IRecurrence> addRules = new ArrayList<Recurrence.IRecurrence>();
			ArrayList<Recurrence.IRecurrence> subRules = new ArrayList<Recurrence.IRecurrence>();
			// The repeating rule uses a one-day duration with the parsed ZRecur. Count stays 0
			// unless a numbered range set it.
			addRules.add(new Recurrence.SimpleRepeatingRule(start, ParsedDuration.ONE_DAY, zRecur, null));
			zRecur.setCount(count);
			// The invite's DTSTART is filled only when it has none, so an existing start is never
			// overwritten by the range's start.
			if(newInv.getStartTime() == null)
				newInv.setDtStart(start);
			// The top-level rule holds the single add rule and an empty list of subtraction rules,
			// so no exceptions are recorded.
			Recurrence.IRecurrence recur = new Recurrence.RecurrenceRule(start, ParsedDuration.ONE_DAY,null, addRules, subRules);
		    return recur;
		}
		/**
		 * The calendar date written in the value is kept, whatever its offset. For example,
		 * 00:30 at +02:00 gives that same date.
		 */
		public static ParsedDateTime setParsedDate(XMLGregorianCalendar xgc) {	
			ParsedDateTime start;
			// A GMT calendar is cleared so that hour, minute and second are zero, then set from
			// the XML date fields. The month is reduced by one because Calendar months count from
			// zero, so month 3 is set as index 2. The resulting instant is marked date-only.
			GregorianCalendar g = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
			g.clear();
			g.set(xgc.getYear(), xgc.getMonth() - 1, xgc.getDay());
			long timeInMillis = g.getTimeInMillis();
			start = ParsedDateTime.fromUTCTime(timeInMillis);
			start.setHasTime(false);
			start.forceDateOnly();
			return start;
		}
		
		/**
		 * The same organizer string serves as both the address and the common name, and no extra
		 * parameters are attached.
		 */
		public static ZOrganizer buildZOrganizer(String organizer, String dir, String lang)  {
	    	String address = organizer;
	    	String cn = organizer;
	    	List<ZCalendar.ZParameter> xparams = null;
	    	ZOrganizer org = new ZOrganizer(address, cn, address, dir, lang, xparams );
	    	return org;
	    }
	
}
