// Stand-in for the host server's organizer of a calendar component (the ORGANIZER property).
package com.lorlanix.cs.mailbox.calendar;

import com.lorlanix.common.calendar.ZCalendar.ICalTok;
import com.lorlanix.common.calendar.ZCalendar.ZParameter;
import com.lorlanix.common.calendar.ZCalendar.ZProperty;

import java.util.List;

/**
 * Organizer with only CalendarUser's common parameters: it reads no extra parameters and adds
 * none.
 */
public class ZOrganizer extends CalendarUser {

    public ZOrganizer(String address, String cn) {
        super(address, cn, null, null, null, null);
    }

    public ZOrganizer(String address, String cn, String sentBy, String dir, String language, List<ZParameter> xparams) {
        super(address, cn, sentBy, dir, language, xparams);
    }

    public ZOrganizer(ZProperty prop) {
        super(prop);
    }

    public ZOrganizer(ZOrganizer other) {
        super(other.getAddress(), other.getCn(), other.getSentBy(), other.getDir(), other.getLanguage(), null);
    }

    @Override
    boolean readParameter(ICalTok tok, String value) {
        return false;
    }

    @Override
    void addParameters(ZProperty prop) {
    }

    public ZProperty toProperty() {
        return toProperty(ICalTok.ORGANIZER);
    }
}
