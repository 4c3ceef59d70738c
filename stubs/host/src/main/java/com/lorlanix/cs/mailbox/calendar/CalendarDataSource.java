// Stand-in for the host server's data source of a calendar: its iCalendar text as a text/calendar
// body part (UTF-8, with the calendar's METHOD), named after the UID.
package com.lorlanix.cs.mailbox.calendar;

import com.lorlanix.common.calendar.ZCalendar.ZVCalendar;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import javax.activation.DataSource;

public class CalendarDataSource implements DataSource {

    private final byte[] data;
    private final String method;
    private final String name;

    public CalendarDataSource(ZVCalendar cal, String uid) {
        this.data = cal.toString().getBytes(StandardCharsets.UTF_8);
        this.method = cal.getMethod();
        this.name = (uid == null || uid.isEmpty() ? "meeting" : uid.replaceAll("[^A-Za-z0-9._-]", "_")) + ".ics";
    }

    @Override
    public String getContentType() {
        return "text/calendar; charset=utf-8; method=" + method + "; name=" + name;
    }

    @Override
    public InputStream getInputStream() throws IOException {
        return new ByteArrayInputStream(data);
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public OutputStream getOutputStream() throws IOException {
        throw new IOException("a calendar data source cannot be written");
    }
}
