// Stand-in for the host server's alarm of a calendar component (VALARM, RFC 5545 3.6.6): what it
// does and when, relative to the start or end of the instance or at a set time.
package com.lorlanix.cs.mailbox.calendar;

import com.lorlanix.common.calendar.ParsedDateTime;
import com.lorlanix.common.calendar.ParsedDuration;
import com.lorlanix.common.calendar.TimeZoneMap;
import com.lorlanix.common.calendar.ZCalendar.ICalTok;
import com.lorlanix.common.calendar.ZCalendar.ZComponent;
import com.lorlanix.common.calendar.ZCalendar.ZParameter;
import com.lorlanix.common.calendar.ZCalendar.ZProperty;
import com.lorlanix.common.service.ServiceException;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public class Alarm {

    public enum Action {
        DISPLAY, AUDIO, EMAIL, PROCEDURE
    }

    public enum TriggerType {
        RELATIVE, ABSOLUTE
    }

    public enum TriggerRelated {
        START, END
    }

    private final Action action;
    private final TriggerType triggerType;
    private final TriggerRelated triggerRelated;
    private final ParsedDuration triggerRelative;
    private final ParsedDateTime triggerAbsolute;
    private final ParsedDuration repeatDuration;
    private final int repeatCount;
    private final String description;
    private final String summary;
    private final List<ZAttendee> attendees = new ArrayList<>();
    private final List<ZProperty> xprops = new ArrayList<>();

    /**
     * The attach argument is dropped in this stub and parse never reads ATTACH, so toZComponent
     * writes no ATTACH; the host server's alarm keeps its attachment and writes it back out.
     */
    public Alarm(Action action, TriggerType triggerType, TriggerRelated triggerRelated, ParsedDuration triggerRelative,
            ParsedDateTime triggerAbsolute, ParsedDuration repeatDuration, int repeatCount, String description,
            String summary, Object attach, List<ZAttendee> attendees, List<ZProperty> xprops) {
        this.action = action == null ? Action.DISPLAY : action;
        this.triggerType = triggerType == null ? TriggerType.RELATIVE : triggerType;
        this.triggerRelated = triggerRelated;
        this.triggerRelative = triggerRelative;
        this.triggerAbsolute = triggerAbsolute;
        this.repeatDuration = repeatDuration;
        this.repeatCount = repeatCount;
        this.description = description;
        this.summary = summary;
        if (attendees != null) {
            this.attendees.addAll(attendees);
        }
        if (xprops != null) {
            this.xprops.addAll(xprops);
        }
    }

    /** A display alarm the minutes before the start. */
    public static Alarm minutesBeforeStart(int minutes) {
        return new Alarm(Action.DISPLAY, TriggerType.RELATIVE, TriggerRelated.START,
                ParsedDuration.parse(true, 0, 0, 0, minutes, 0), null, null, 0, "Reminder", null, null, null, null);
    }

    public static Alarm parse(ZComponent comp, TimeZoneMap tzmap) throws ServiceException {
        Action action = Action.DISPLAY;
        try {
            action = Action.valueOf(comp.getPropVal(ICalTok.ACTION, "DISPLAY").toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            // an X- action is shown as a display alarm
        }
        ZProperty trigger = comp.getProperty(ICalTok.TRIGGER);
        ParsedDuration relative = null;
        ParsedDateTime absolute = null;
        TriggerRelated related = null;
        if (trigger != null) {
            String value = trigger.getValue();
            if ("DATE-TIME".equalsIgnoreCase(trigger.getParameterVal(ICalTok.VALUE, null))
                    || (value != null && !value.trim().startsWith("P") && !value.trim().startsWith("-") && !value.trim().startsWith("+"))) {
                try {
                    absolute = ParsedDateTime.parse(value, tzmap);
                } catch (ParseException e) {
                    throw ServiceException.INVALID_REQUEST("malformed TRIGGER: " + value, e);
                }
            } else {
                relative = ParsedDuration.parse(value);
                related = "END".equalsIgnoreCase(trigger.getParameterVal(ICalTok.RELATED, null)) ? TriggerRelated.END
                        : TriggerRelated.START;
            }
        }
        ZProperty dur = comp.getProperty(ICalTok.DURATION);
        List<ZAttendee> atts = new ArrayList<>();
        List<ZProperty> x = new ArrayList<>();
        for (Iterator<ZProperty> it = comp.getPropertyIterator(); it.hasNext(); ) {
            ZProperty prop = it.next();
            if (prop.getToken() == ICalTok.ATTENDEE) {
                atts.add(new ZAttendee(prop));
            } else if (prop.getName().startsWith("X-")) {
                x.add(prop);
            }
        }
        return new Alarm(action, absolute != null ? TriggerType.ABSOLUTE : TriggerType.RELATIVE, related, relative,
                absolute, dur == null ? null : ParsedDuration.parse(dur.getValue()),
                (int) comp.getPropLongVal(ICalTok.REPEAT, 0), comp.getPropVal(ICalTok.DESCRIPTION, null),
                comp.getPropVal(ICalTok.SUMMARY, null), null, atts, x);
    }

    public ZComponent toZComponent() {
        ZComponent comp = new ZComponent(ICalTok.VALARM);
        comp.addProperty(new ZProperty(ICalTok.ACTION, action.name()));
        ZProperty trigger;
        if (triggerType == TriggerType.ABSOLUTE && triggerAbsolute != null) {
            trigger = new ZProperty(ICalTok.TRIGGER, triggerAbsolute.toUTC().getDateTimePartString());
            trigger.addParameter(new ZParameter(ICalTok.VALUE, ICalTok.DATE_TIME.toString()));
        } else {
            trigger = new ZProperty(ICalTok.TRIGGER, triggerRelative == null ? "PT0S" : triggerRelative.toString());
            if (triggerRelated == TriggerRelated.END) {
                trigger.addParameter(new ZParameter(ICalTok.RELATED, ICalTok.END.toString()));
            }
        }
        comp.addProperty(trigger);
        if (repeatDuration != null) {
            comp.addProperty(new ZProperty(ICalTok.DURATION, repeatDuration.toString()));
            comp.addProperty(new ZProperty(ICalTok.REPEAT, repeatCount));
        }
        comp.addProperty(new ZProperty(ICalTok.DESCRIPTION, description == null ? "Reminder" : description));
        if (summary != null) {
            comp.addProperty(new ZProperty(ICalTok.SUMMARY, summary));
        }
        for (ZAttendee at : attendees) {
            comp.addProperty(at.toProperty());
        }
        for (ZProperty x : xprops) {
            comp.addProperty(x);
        }
        return comp;
    }

    public Action getAction() {
        return action;
    }

    public TriggerType getTriggerType() {
        return triggerType;
    }

    public TriggerRelated getTriggerRelated() {
        return triggerRelated;
    }

    public ParsedDuration getTriggerRelative() {
        return triggerRelative;
    }

    public ParsedDateTime getTriggerAbsolute() {
        return triggerAbsolute;
    }

    public String getDescription() {
        return description;
    }

    public String getSummary() {
        return summary;
    }

    public ParsedDuration getRepeatDuration() {
        return repeatDuration;
    }

    public int getRepeatCount() {
        return repeatCount;
    }

    /** When the alarm goes off for the instance of the start and end (UTC milliseconds). */
    public long getTriggerTime(long instStart, long instEnd) {
        if (triggerType == TriggerType.ABSOLUTE && triggerAbsolute != null) {
            return triggerAbsolute.getUtcTime();
        }
        long base = triggerRelated == TriggerRelated.END ? instEnd : instStart;
        return base + (triggerRelative == null ? 0 : triggerRelative.getDurationAsMsecs());
    }

    public Alarm newCopy() {
        return new Alarm(action, triggerType, triggerRelated, triggerRelative, triggerAbsolute, repeatDuration,
                repeatCount, description, summary, null, attendees, xprops);
    }
}
