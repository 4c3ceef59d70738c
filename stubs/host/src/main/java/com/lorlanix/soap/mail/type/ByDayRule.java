// Stand-in for the host server's SOAP BYDAY of a recurrence rule: <byday><wkday/>...</byday>.
package com.lorlanix.soap.mail.type;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

@XmlAccessorType(XmlAccessType.NONE)
public class ByDayRule {

    @XmlElement(name = "wkday")
    private List<WkDay> days = new ArrayList<>();

    public List<WkDay> getDays() {
        return days;
    }

    public void addDay(WkDay value) {
        days.add(value);
    }

    public void setDays(List<WkDay> values) {
        days.clear();
        if (values != null) {
            days.addAll(values);
        }
    }

}
