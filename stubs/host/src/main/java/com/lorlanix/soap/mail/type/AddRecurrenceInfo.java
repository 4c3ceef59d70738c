// Stand-in for the host server's SOAP rules that add instances to a recurrence: <add><rule/>...<dates d=""/>...</add>.
package com.lorlanix.soap.mail.type;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

@XmlAccessorType(XmlAccessType.NONE)
public class AddRecurrenceInfo {

    @XmlElement(name = "rule")
    private List<SimpleRepeatingRule> rulesSimple = new ArrayList<>();
    @XmlElement(name = "dates")
    private List<DtTimeInfo> dates = new ArrayList<>();

    public List<SimpleRepeatingRule> getRulesSimple() {
        return rulesSimple;
    }

    public void addRuleSimple(SimpleRepeatingRule value) {
        rulesSimple.add(value);
    }

    public void setRulesSimple(List<SimpleRepeatingRule> values) {
        rulesSimple.clear();
        if (values != null) {
            rulesSimple.addAll(values);
        }
    }

    public List<DtTimeInfo> getDates() {
        return dates;
    }

    public void addDate(DtTimeInfo value) {
        dates.add(value);
    }

    public void setDates(List<DtTimeInfo> values) {
        dates.clear();
        if (values != null) {
            dates.addAll(values);
        }
    }

}
