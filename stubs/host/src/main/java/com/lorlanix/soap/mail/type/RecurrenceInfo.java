// Stand-in for the host server's SOAP recurrence of a calendar component: <recur><add/>...<exclude/>...</recur>.
package com.lorlanix.soap.mail.type;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

@XmlAccessorType(XmlAccessType.NONE)
public class RecurrenceInfo {

    @XmlElement(name = "add")
    private List<AddRecurrenceInfo> rulesAdd = new ArrayList<>();
    @XmlElement(name = "exclude")
    private List<ExcludeRecurrenceInfo> rulesExclude = new ArrayList<>();

    public List<AddRecurrenceInfo> getRulesAdd() {
        return rulesAdd;
    }

    public void addRuleAdd(AddRecurrenceInfo value) {
        rulesAdd.add(value);
    }

    public void setRulesAdd(List<AddRecurrenceInfo> values) {
        rulesAdd.clear();
        if (values != null) {
            rulesAdd.addAll(values);
        }
    }

    public List<ExcludeRecurrenceInfo> getRulesExclude() {
        return rulesExclude;
    }

    public void addRuleExclude(ExcludeRecurrenceInfo value) {
        rulesExclude.add(value);
    }

    public void setRulesExclude(List<ExcludeRecurrenceInfo> values) {
        rulesExclude.clear();
        if (values != null) {
            rulesExclude.addAll(values);
        }
    }

}
