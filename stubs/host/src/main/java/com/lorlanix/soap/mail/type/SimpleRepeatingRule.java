// Stand-in for the host server's SOAP recurrence rule: <rule freq="DAI|WEE|MON|YEA|HOU|MIN|SEC"> with its until, count, interval, byday, bymonthday, bymonth, bysetpos and wkst.
package com.lorlanix.soap.mail.type;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

@XmlAccessorType(XmlAccessType.NONE)
public class SimpleRepeatingRule {

    @XmlAttribute(name = "freq")
    private String frequency;
    @XmlElement(name = "until")
    private DateAttr until;
    @XmlElement(name = "count")
    private NumAttr count;
    @XmlElement(name = "interval")
    private IntervalRule interval;
    @XmlElement(name = "byday")
    private ByDayRule byDay;
    @XmlElement(name = "bymonthday")
    private ByMonthDayRule byMonthDay;
    @XmlElement(name = "bymonth")
    private ByMonthRule byMonth;
    @XmlElement(name = "bysetpos")
    private BySetPosRule bySetPos;
    @XmlAttribute(name = "wkst")
    private String weekStart;

    public SimpleRepeatingRule() {
    }

    public SimpleRepeatingRule(String frequency) {
        this.frequency = frequency;
    }

    public String getFrequency() {
        return frequency;
    }

    public void setFrequency(String frequency) {
        this.frequency = frequency;
    }

    public DateAttr getUntil() {
        return until;
    }

    public void setUntil(DateAttr until) {
        this.until = until;
    }

    public NumAttr getCount() {
        return count;
    }

    public void setCount(NumAttr count) {
        this.count = count;
    }

    public IntervalRule getInterval() {
        return interval;
    }

    public void setInterval(IntervalRule interval) {
        this.interval = interval;
    }

    public ByDayRule getByDay() {
        return byDay;
    }

    public void setByDay(ByDayRule byDay) {
        this.byDay = byDay;
    }

    public ByMonthDayRule getByMonthDay() {
        return byMonthDay;
    }

    public void setByMonthDay(ByMonthDayRule byMonthDay) {
        this.byMonthDay = byMonthDay;
    }

    public ByMonthRule getByMonth() {
        return byMonth;
    }

    public void setByMonth(ByMonthRule byMonth) {
        this.byMonth = byMonth;
    }

    public BySetPosRule getBySetPos() {
        return bySetPos;
    }

    public void setBySetPos(BySetPosRule bySetPos) {
        this.bySetPos = bySetPos;
    }

    public String getWeekStart() {
        return weekStart;
    }

    public void setWeekStart(String weekStart) {
        this.weekStart = weekStart;
    }

}
