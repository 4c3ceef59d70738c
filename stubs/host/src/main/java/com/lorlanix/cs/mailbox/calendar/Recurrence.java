// Stand-in for the host server's recurrence of a calendar component: the rules (RRULE, RDATE) that
// add instances and those (EXRULE, EXDATE) that take them away, and the instance starts they give.
package com.lorlanix.cs.mailbox.calendar;

import com.lorlanix.common.calendar.ParsedDateTime;
import com.lorlanix.common.calendar.ParsedDuration;
import com.lorlanix.common.calendar.ZCalendar.ICalTok;
import com.lorlanix.common.calendar.ZCalendar.ZProperty;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.TreeSet;

/**
 * Models a recurrence as a tree of IRecurrence rules: SingleDates holds fixed dates,
 * SimpleRepeatingRule hands expansion to a ZRecur, and RecurrenceRule combines add rules with
 * subtract rules. RecurrenceRule.expandInstances puts its own start and every add rule's starts in
 * [start, end) into a sorted set, then removes each start that a subtract rule gives, so an EXDATE
 * removes an instance only when its UTC millisecond value matches exactly.
 * RecurrenceRule.toZProperties ignores its own flag and writes add rules as RDATE or RRULE and
 * subtract rules as EXDATE or EXRULE. clone copies the rule lists and each rule in them, but
 * passes on the same ParsedDateTime and ParsedDuration references. getFirstRule searches nested
 * add rules depth first and returns the first ZRecur it finds.
 */
public final class Recurrence {

    private Recurrence() {
    }

    /** A rule of a recurrence: it gives instance starts from its start. */
    public interface IRecurrence {
        ParsedDateTime getStartTime();

        ParsedDuration getDuration();

        /** The starts (UTC milliseconds) of the instances in [start, end), in order. */
        List<Long> expandInstances(long start, long end);

        /** The iCalendar properties that state the rule (RRULE, RDATE, EXDATE, ...). */
        List<ZProperty> toZProperties(boolean subtract);

        IRecurrence clone();
    }

    /** RDATE or EXDATE: a list of set times. */
    public static class SingleDates implements IRecurrence {
        private final List<ParsedDateTime> dates;
        private final ParsedDuration duration;

        public SingleDates(List<ParsedDateTime> dates, ParsedDuration duration) {
            this.dates = new ArrayList<>(dates);
            this.duration = duration;
        }

        public List<ParsedDateTime> getDates() {
            return Collections.unmodifiableList(dates);
        }

        @Override
        public ParsedDateTime getStartTime() {
            return dates.isEmpty() ? null : dates.get(0);
        }

        @Override
        public ParsedDuration getDuration() {
            return duration;
        }

        @Override
        public List<Long> expandInstances(long start, long end) {
            List<Long> list = new ArrayList<>();
            for (ParsedDateTime dt : dates) {
                if (dt.getUtcTime() >= start && dt.getUtcTime() < end) {
                    list.add(dt.getUtcTime());
                }
            }
            Collections.sort(list);
            return list;
        }

        @Override
        public List<ZProperty> toZProperties(boolean subtract) {
            List<ZProperty> props = new ArrayList<>();
            for (ParsedDateTime dt : dates) {
                props.add(dt.toProperty(subtract ? ICalTok.EXDATE.toString() : ICalTok.RDATE.toString()));
            }
            return props;
        }

        @Override
        public SingleDates clone() {
            return new SingleDates(dates, duration);
        }
    }

    /** An RRULE (or EXRULE) from a start. */
    public static class SimpleRepeatingRule implements IRecurrence {
        private final ParsedDateTime dtStart;
        private final ParsedDuration duration;
        private final ZRecur rule;
        private final String invId;

        public SimpleRepeatingRule(ParsedDateTime dtStart, ParsedDuration duration, ZRecur rule, String invId) {
            this.dtStart = dtStart;
            this.duration = duration;
            this.rule = rule;
            this.invId = invId;
        }

        public ZRecur getRule() {
            return rule;
        }

        public String getInviteId() {
            return invId;
        }

        @Override
        public ParsedDateTime getStartTime() {
            return dtStart;
        }

        @Override
        public ParsedDuration getDuration() {
            return duration;
        }

        @Override
        public List<Long> expandInstances(long start, long end) {
            List<Long> list = new ArrayList<>();
            for (Date d : rule.expandRecurrenceOverRange(dtStart, start, end)) {
                list.add(d.getTime());
            }
            return list;
        }

        @Override
        public List<ZProperty> toZProperties(boolean subtract) {
            return Collections.singletonList(new ZProperty(subtract ? ICalTok.EXRULE : ICalTok.RRULE, rule.toString()));
        }

        @Override
        public SimpleRepeatingRule clone() {
            return new SimpleRepeatingRule(dtStart, duration, rule.clone(), invId);
        }
    }

    /** The whole recurrence of a series: the instances its add rules give less those its subtract rules give. */
    public static class RecurrenceRule implements IRecurrence {
        private final ParsedDateTime dtStart;
        private final ParsedDuration duration;
        private final String invId;
        private final List<IRecurrence> addRules;
        private final List<IRecurrence> subRules;

        public RecurrenceRule(ParsedDateTime dtStart, ParsedDuration duration, String invId, List<IRecurrence> addRules,
                List<IRecurrence> subRules) {
            this.dtStart = dtStart;
            this.duration = duration;
            this.invId = invId;
            this.addRules = addRules == null ? new ArrayList<>() : new ArrayList<>(addRules);
            this.subRules = subRules == null ? new ArrayList<>() : new ArrayList<>(subRules);
        }

        public Iterator<IRecurrence> addRulesIterator() {
            return addRules.iterator();
        }

        public Iterator<IRecurrence> subRulesIterator() {
            return subRules.iterator();
        }

        public void addRule(IRecurrence rule) {
            addRules.add(rule);
        }

        public void subtractRule(IRecurrence rule) {
            subRules.add(rule);
        }

        @Override
        public ParsedDateTime getStartTime() {
            return dtStart;
        }

        @Override
        public ParsedDuration getDuration() {
            return duration;
        }

        @Override
        public List<Long> expandInstances(long start, long end) {
            TreeSet<Long> starts = new TreeSet<>();
            if (dtStart != null && dtStart.getUtcTime() >= start && dtStart.getUtcTime() < end) {
                starts.add(dtStart.getUtcTime());
            }
            for (IRecurrence rule : addRules) {
                starts.addAll(rule.expandInstances(start, end));
            }
            for (IRecurrence rule : subRules) {
                starts.removeAll(rule.expandInstances(start, end));
            }
            return new ArrayList<>(starts);
        }

        @Override
        public List<ZProperty> toZProperties(boolean subtract) {
            List<ZProperty> props = new ArrayList<>();
            for (IRecurrence rule : addRules) {
                props.addAll(rule.toZProperties(false));
            }
            for (IRecurrence rule : subRules) {
                props.addAll(rule.toZProperties(true));
            }
            return props;
        }

        @Override
        public RecurrenceRule clone() {
            List<IRecurrence> add = new ArrayList<>();
            for (IRecurrence r : addRules) {
                add.add(r.clone());
            }
            List<IRecurrence> sub = new ArrayList<>();
            for (IRecurrence r : subRules) {
                sub.add(r.clone());
            }
            return new RecurrenceRule(dtStart, duration, invId, add, sub);
        }
    }

    /** The ZRecur of the first RRULE of the recurrence, or null. */
    public static ZRecur getFirstRule(IRecurrence recur) {
        if (recur instanceof SimpleRepeatingRule) {
            return ((SimpleRepeatingRule) recur).getRule();
        }
        if (recur instanceof RecurrenceRule) {
            for (Iterator<IRecurrence> it = ((RecurrenceRule) recur).addRulesIterator(); it.hasNext(); ) {
                ZRecur rule = getFirstRule(it.next());
                if (rule != null) {
                    return rule;
                }
            }
        }
        return null;
    }

}
