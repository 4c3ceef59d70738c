// Stand-in for the host server's SOAP mail filter rule: <filterRule name="" active="0|1">
// <filterTests condition="allof|anyof">...</filterTests><filterActions>...</filterActions></filterRule>.
package com.lorlanix.soap.mail.type;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlElements;

@XmlAccessorType(XmlAccessType.NONE)
public class FilterRule {

    @XmlAttribute(name = "name", required = true)
    private String name;
    @XmlAttribute(name = "active", required = true)
    private boolean active;
    @XmlElement(name = "filterTests", required = true)
    private FilterTests filterTests;
    @XmlElementWrapper(name = "filterActions")
    @XmlElements({
        @XmlElement(name = "actionKeep", type = FilterAction.KeepAction.class),
        @XmlElement(name = "actionDiscard", type = FilterAction.DiscardAction.class),
        @XmlElement(name = "actionFileInto", type = FilterAction.FileIntoAction.class),
        @XmlElement(name = "actionFlag", type = FilterAction.FlagAction.class),
        @XmlElement(name = "actionTag", type = FilterAction.TagAction.class),
        @XmlElement(name = "actionRedirect", type = FilterAction.RedirectAction.class),
        @XmlElement(name = "actionReply", type = FilterAction.ReplyAction.class),
        @XmlElement(name = "actionNotify", type = FilterAction.NotifyAction.class),
        @XmlElement(name = "actionStop", type = FilterAction.StopAction.class)
    })
    private List<FilterAction> filterActions = new ArrayList<>();

    FilterRule() {
    }

    public FilterRule(String name, boolean active) {
        this.name = name;
        this.active = active;
    }

    public String getName() {
        return name;
    }

    public boolean isActive() {
        return active;
    }

    public FilterTests getFilterTests() {
        return filterTests;
    }

    public void setFilterTests(FilterTests filterTests) {
        this.filterTests = filterTests;
    }

    public List<FilterAction> getFilterActions() {
        return filterActions;
    }

    public void setFilterActions(List<FilterAction> filterActions) {
        this.filterActions = filterActions;
    }

    public void addFilterAction(FilterAction action) {
        filterActions.add(action);
    }

    public int getActionCount() {
        return filterActions.size();
    }
}
