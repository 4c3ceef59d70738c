// Stand-in for the host server's calendar user (organizer or attendee): a mailto address with its
// common name, sender, directory entry and language, as ORGANIZER and ATTENDEE carry them.
package com.lorlanix.cs.mailbox.calendar;

import com.lorlanix.common.calendar.ZCalendar.ICalTok;
import com.lorlanix.common.calendar.ZCalendar.ZParameter;
import com.lorlanix.common.calendar.ZCalendar.ZProperty;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.mail.Address;
import javax.mail.internet.InternetAddress;

abstract class CalendarUser {

    private String address;
    private String cn;
    private String sentBy;
    private String dir;
    private String language;
    private final List<ZParameter> xparams = new ArrayList<>();

    CalendarUser(String address, String cn, String sentBy, String dir, String language, List<ZParameter> xparams) {
        setAddress(address);
        this.cn = cn;
        this.sentBy = stripMailto(sentBy);
        this.dir = dir;
        this.language = language;
        if (xparams != null) {
            this.xparams.addAll(xparams);
        }
    }

    /** Reads the parameters that every calendar user has from the property. */
    CalendarUser(ZProperty prop) {
        setAddress(prop.getValue());
        for (Iterator<ZParameter> it = prop.parameterIterator(); it.hasNext(); ) {
            ZParameter param = it.next();
            ICalTok tok = param.getToken();
            if (tok == ICalTok.CN) {
                cn = param.getValue();
            } else if (tok == ICalTok.SENT_BY) {
                sentBy = stripMailto(param.getValue());
            } else if (tok == ICalTok.DIR) {
                dir = param.getValue();
            } else if (tok == ICalTok.LANGUAGE) {
                language = param.getValue();
            } else if (tok == null || !readParameter(tok, param.getValue())) {
                if (param.getName().startsWith("X-")) {
                    xparams.add(param);
                }
            }
        }
    }

    /** Takes a parameter of the subclass; false when it is none of its own. */
    abstract boolean readParameter(ICalTok tok, String value);

    static String stripMailto(String address) {
        if (address == null) {
            return null;
        }
        String a = address.trim();
        return a.regionMatches(true, 0, "mailto:", 0, 7) ? a.substring(7) : a;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = stripMailto(address);
    }

    public boolean hasCn() {
        return cn != null && !cn.isEmpty();
    }

    public String getCn() {
        return cn;
    }

    public void setCn(String cn) {
        this.cn = cn;
    }

    public boolean hasSentBy() {
        return sentBy != null && !sentBy.isEmpty();
    }

    public String getSentBy() {
        return sentBy;
    }

    public void setSentBy(String sentBy) {
        this.sentBy = stripMailto(sentBy);
    }

    public String getDir() {
        return dir;
    }

    public void setDir(String dir) {
        this.dir = dir;
    }

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public Iterator<ZParameter> xparamsIterator() {
        return xparams.iterator();
    }

    /** Whether the address is this user's, in any case and with or without mailto:. */
    public boolean addressMatches(String other) {
        return address != null && other != null && address.equalsIgnoreCase(stripMailto(other));
    }

    /** The address with the common name as its personal part. */
    public Address getFriendlyAddress() {
        try {
            return new InternetAddress(address, cn, "utf-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The property of the name with the common parameters and the subclass's own. */
    ZProperty toProperty(ICalTok tok) {
        ZProperty prop = new ZProperty(tok, "mailto:" + address);
        if (hasCn()) {
            prop.addParameter(new ZParameter(ICalTok.CN, cn));
        }
        if (hasSentBy()) {
            prop.addParameter(new ZParameter(ICalTok.SENT_BY, "mailto:" + sentBy));
        }
        if (dir != null) {
            prop.addParameter(new ZParameter(ICalTok.DIR, dir));
        }
        if (language != null) {
            prop.addParameter(new ZParameter(ICalTok.LANGUAGE, language));
        }
        addParameters(prop);
        for (ZParameter x : xparams) {
            prop.addParameter(x);
        }
        return prop;
    }

    abstract void addParameters(ZProperty prop);

    @Override
    public String toString() {
        return (hasCn() ? "\"" + cn + "\" " : "") + "<" + address + ">";
    }
}
