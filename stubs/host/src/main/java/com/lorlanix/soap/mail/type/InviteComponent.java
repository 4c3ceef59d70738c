// Stand-in for the host server's SOAP component of an invite (a VEVENT or VTODO): its attributes, times, organizer, attendees, recurrence and description.
package com.lorlanix.soap.mail.type;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

@XmlAccessorType(XmlAccessType.NONE)
public class InviteComponent {

    @XmlAttribute(name = "method")
    private String method;
    @XmlAttribute(name = "compNum")
    private int componentNum;
    @XmlAttribute(name = "uid")
    private String uid;
    @XmlAttribute(name = "seq")
    private Integer sequence;
    @XmlAttribute(name = "d")
    private Long dateStamp;
    @XmlAttribute(name = "name")
    private String name;
    @XmlAttribute(name = "loc")
    private String location;
    @XmlAttribute(name = "status")
    private String status;
    @XmlAttribute(name = "fb")
    private String freeBusy;
    @XmlAttribute(name = "fba")
    private String freeBusyActual;
    @XmlAttribute(name = "transp")
    private String transparency;
    @XmlAttribute(name = "class")
    private String calClass;
    @XmlAttribute(name = "allDay")
    private Boolean isAllDay;
    @XmlAttribute(name = "isOrg")
    private Boolean isOrganizer;
    @XmlAttribute(name = "ex")
    private Boolean isException;
    @XmlAttribute(name = "ridZ")
    private String recurIdZ;
    @XmlAttribute(name = "priority")
    private String priority;
    @XmlAttribute(name = "percentComplete")
    private String percentComplete;
    @XmlAttribute(name = "completed")
    private String completed;
    @XmlAttribute(name = "calItemId")
    private String calItemId;
    @XmlAttribute(name = "ciFolder")
    private String calItemFolder;
    @XmlAttribute(name = "rsvp")
    private Boolean rsvp;
    @XmlAttribute(name = "ptst")
    private String partStat;
    @XmlAttribute(name = "url")
    private String url;
    @XmlAttribute(name = "alarmMinutes")
    private Integer alarmMinutes;
    @XmlElement(name = "or")
    private CalendarOrganizer organizer;
    @XmlElement(name = "at")
    private List<CalendarAttendee> attendees = new ArrayList<>();
    @XmlElement(name = "s")
    private DtTimeInfo dtStart;
    @XmlElement(name = "e")
    private DtTimeInfo dtEnd;
    @XmlElement(name = "dur")
    private String duration;
    @XmlElement(name = "recur")
    private RecurrenceInfo recurrence;
    @XmlElement(name = "desc")
    private String description;
    @XmlElement(name = "descHtml")
    private String htmlDescription;
    @XmlElement(name = "fr")
    private String fragment;
    @XmlElement(name = "category")
    private List<String> categories = new ArrayList<>();

    public String getMethod() {
        return method;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    public int getComponentNum() {
        return componentNum;
    }

    public void setComponentNum(int componentNum) {
        this.componentNum = componentNum;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public Integer getSequence() {
        return sequence;
    }

    public void setSequence(Integer sequence) {
        this.sequence = sequence;
    }

    public Long getDateStamp() {
        return dateStamp;
    }

    public void setDateStamp(Long dateStamp) {
        this.dateStamp = dateStamp;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getFreeBusy() {
        return freeBusy;
    }

    public void setFreeBusy(String freeBusy) {
        this.freeBusy = freeBusy;
    }

    public String getFreeBusyActual() {
        return freeBusyActual;
    }

    public void setFreeBusyActual(String freeBusyActual) {
        this.freeBusyActual = freeBusyActual;
    }

    public String getTransparency() {
        return transparency;
    }

    public void setTransparency(String transparency) {
        this.transparency = transparency;
    }

    public String getCalClass() {
        return calClass;
    }

    public void setCalClass(String calClass) {
        this.calClass = calClass;
    }

    public Boolean getIsAllDay() {
        return isAllDay;
    }

    public void setIsAllDay(Boolean isAllDay) {
        this.isAllDay = isAllDay;
    }

    public Boolean getIsOrganizer() {
        return isOrganizer;
    }

    public void setIsOrganizer(Boolean isOrganizer) {
        this.isOrganizer = isOrganizer;
    }

    public Boolean getIsException() {
        return isException;
    }

    public void setIsException(Boolean isException) {
        this.isException = isException;
    }

    public String getRecurIdZ() {
        return recurIdZ;
    }

    public void setRecurIdZ(String recurIdZ) {
        this.recurIdZ = recurIdZ;
    }

    public String getPriority() {
        return priority;
    }

    public void setPriority(String priority) {
        this.priority = priority;
    }

    public String getPercentComplete() {
        return percentComplete;
    }

    public void setPercentComplete(String percentComplete) {
        this.percentComplete = percentComplete;
    }

    public String getCompleted() {
        return completed;
    }

    public void setCompleted(String completed) {
        this.completed = completed;
    }

    public String getCalItemId() {
        return calItemId;
    }

    public void setCalItemId(String calItemId) {
        this.calItemId = calItemId;
    }

    public String getCalItemFolder() {
        return calItemFolder;
    }

    public void setCalItemFolder(String calItemFolder) {
        this.calItemFolder = calItemFolder;
    }

    public Boolean getRsvp() {
        return rsvp;
    }

    public void setRsvp(Boolean rsvp) {
        this.rsvp = rsvp;
    }

    public String getPartStat() {
        return partStat;
    }

    public void setPartStat(String partStat) {
        this.partStat = partStat;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public Integer getAlarmMinutes() {
        return alarmMinutes;
    }

    public void setAlarmMinutes(Integer alarmMinutes) {
        this.alarmMinutes = alarmMinutes;
    }

    public CalendarOrganizer getOrganizer() {
        return organizer;
    }

    public void setOrganizer(CalendarOrganizer organizer) {
        this.organizer = organizer;
    }

    public List<CalendarAttendee> getAttendees() {
        return attendees;
    }

    public void addAttendee(CalendarAttendee value) {
        attendees.add(value);
    }

    public void setAttendees(List<CalendarAttendee> values) {
        attendees.clear();
        if (values != null) {
            attendees.addAll(values);
        }
    }

    public DtTimeInfo getDtStart() {
        return dtStart;
    }

    public void setDtStart(DtTimeInfo dtStart) {
        this.dtStart = dtStart;
    }

    public DtTimeInfo getDtEnd() {
        return dtEnd;
    }

    public void setDtEnd(DtTimeInfo dtEnd) {
        this.dtEnd = dtEnd;
    }

    public String getDuration() {
        return duration;
    }

    public void setDuration(String duration) {
        this.duration = duration;
    }

    public RecurrenceInfo getRecurrence() {
        return recurrence;
    }

    public void setRecurrence(RecurrenceInfo recurrence) {
        this.recurrence = recurrence;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getHtmlDescription() {
        return htmlDescription;
    }

    public void setHtmlDescription(String htmlDescription) {
        this.htmlDescription = htmlDescription;
    }

    public String getFragment() {
        return fragment;
    }

    public void setFragment(String fragment) {
        this.fragment = fragment;
    }

    public List<String> getCategories() {
        return categories;
    }

    public void addCategory(String value) {
        categories.add(value);
    }

    public void setCategories(List<String> values) {
        categories.clear();
        if (values != null) {
            categories.addAll(values);
        }
    }

}
