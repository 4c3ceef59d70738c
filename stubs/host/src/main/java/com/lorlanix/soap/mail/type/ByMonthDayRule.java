// Stand-in for the host server's SOAP BYMONTHDAY of a recurrence rule: <bymonthday modaylist="1,-1"/>.
package com.lorlanix.soap.mail.type;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;

@XmlAccessorType(XmlAccessType.NONE)
public class ByMonthDayRule {

    @XmlAttribute(name = "modaylist")
    private String list;

    public ByMonthDayRule() {
    }

    public ByMonthDayRule(String list) {
        this.list = list;
    }

    public String getList() {
        return list;
    }

    public void setList(String list) {
        this.list = list;
    }

    /** The days of the list as numbers. */
    public List<Integer> getAsList() {
        List<Integer> days = new ArrayList<>();
        if (list != null) {
            for (String d : list.split(",")) {
                if (!d.trim().isEmpty()) {
                    days.add(Integer.valueOf(d.trim()));
                }
            }
        }
        return days;
    }

}
