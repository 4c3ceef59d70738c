// Stand-in for the host server's iCalendar model: a VCALENDAR of components, properties and parameters
// (RFC 5545), read from and written to iCalendar text.
package com.lorlanix.common.calendar;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import com.lorlanix.common.service.ServiceException;

public class ZCalendar {

    /** The names of iCalendar that the code uses; a dash in the name is an underscore here. */
    public enum ICalTok {
        VCALENDAR, VEVENT, VTODO, VJOURNAL, VFREEBUSY, VTIMEZONE, VALARM, STANDARD, DAYLIGHT,
        PRODID, VERSION, METHOD, CALSCALE,
        UID, SEQUENCE, DTSTAMP, CREATED, LAST_MODIFIED, DTSTART, DTEND, DUE, DURATION, COMPLETED, PERCENT_COMPLETE,
        SUMMARY, DESCRIPTION, LOCATION, COMMENT, CATEGORIES, CONTACT, URL, GEO, RESOURCES, ATTACH,
        ORGANIZER, ATTENDEE, STATUS, TRANSP, CLASS, PRIORITY, RRULE, RDATE, EXRULE, EXDATE, RECURRENCE_ID,
        RELATED_TO, FREEBUSY, TZID, TZNAME, TZOFFSETFROM, TZOFFSETTO, TZURL, ACTION, TRIGGER, REPEAT,
        X_ALT_DESC, X_MICROSOFT_CDO_ALLDAYEVENT, X_MICROSOFT_CDO_INTENDEDSTATUS, X_MICROSOFT_CDO_BUSYSTATUS,
        // parameters
        CN, CUTYPE, DELEGATED_FROM, DELEGATED_TO, DIR, FMTTYPE, FBTYPE, LANGUAGE, MEMBER, PARTSTAT, RANGE,
        RELATED, RELTYPE, ROLE, RSVP, SENT_BY, VALUE, ENCODING,
        // values
        DATE, DATE_TIME, PERIOD, BINARY, TEXT, CAL_ADDRESS,
        PUBLISH, REQUEST, REPLY, ADD, CANCEL, REFRESH, COUNTER, DECLINECOUNTER,
        TENTATIVE, CONFIRMED, CANCELLED, NEEDS_ACTION, IN_PROCESS, ACCEPTED, DECLINED, DELEGATED,
        OPAQUE, TRANSPARENT, PUBLIC, PRIVATE, CONFIDENTIAL, CHAIR, REQ_PARTICIPANT, OPT_PARTICIPANT,
        NON_PARTICIPANT, INDIVIDUAL, GROUP, RESOURCE, ROOM, UNKNOWN, THISANDFUTURE, THISANDPRIOR, DISPLAY, EMAIL,
        AUDIO, START, END, GREGORIAN;

        /** The token of the iCalendar name, in any case, or null when the name is no token. */
        public static ICalTok lookup(String name) {
            if (name == null) {
                return null;
            }
            String key = name.trim().toUpperCase(Locale.ROOT).replace('-', '_');
            try {
                return valueOf(key);
            } catch (IllegalArgumentException e) {
                return null;
            }
        }

        /** The iCalendar name of the token, such as RECURRENCE-ID. */
        @Override
        public String toString() {
            return name().replace('_', '-');
        }
    }

    /** A calendar: its properties (METHOD, PRODID, ...) and its components. */
    public static class ZVCalendar {
        private final List<ZProperty> properties = new ArrayList<>();
        private final List<ZComponent> components = new ArrayList<>();

        public ZVCalendar() {
        }

        public void addProperty(ZProperty prop) {
            properties.add(prop);
        }

        public ZProperty getProperty(ICalTok tok) {
            return findProperty(properties, tok.toString());
        }

        public String getPropVal(ICalTok tok, String defaultValue) {
            ZProperty prop = getProperty(tok);
            return prop == null || prop.getValue() == null ? defaultValue : prop.getValue();
        }

        public Iterator<ZProperty> getPropertyIterator() {
            return properties.iterator();
        }

        public void addComponent(ZComponent comp) {
            components.add(comp);
        }

        /** Adds the component before the others (time zones go first). */
        public void addComponent(ZComponent comp, boolean first) {
            if (first) {
                components.add(0, comp);
            } else {
                components.add(comp);
            }
        }

        /** The first component of the kind, or null. */
        public ZComponent getComponent(ICalTok tok) {
            for (ZComponent comp : components) {
                if (comp.getName().equalsIgnoreCase(tok.toString())) {
                    return comp;
                }
            }
            return null;
        }

        public Iterator<ZComponent> getComponentIterator() {
            return components.iterator();
        }

        public List<ZComponent> getComponents() {
            return Collections.unmodifiableList(components);
        }

        /**
         * Sets the description of each event and to-do of the calendar, in place of the one it had:
         * the text as DESCRIPTION and, when given, the HTML as X-ALT-DESC.
         */
        public void addDescription(String desc, String descHtml) {
            for (ZComponent comp : components) {
                if (comp.getTok() == ICalTok.VEVENT || comp.getTok() == ICalTok.VTODO) {
                    comp.removeProperties(ICalTok.DESCRIPTION.toString());
                    comp.removeProperties(ICalTok.X_ALT_DESC.toString());
                    if (desc != null) {
                        comp.addProperty(new ZProperty(ICalTok.DESCRIPTION, desc));
                    }
                    if (descHtml != null) {
                        ZProperty html = new ZProperty(ICalTok.X_ALT_DESC, descHtml);
                        html.addParameter(new ZParameter(ICalTok.FMTTYPE, "text/html"));
                        comp.addProperty(html);
                    }
                }
            }
        }

        /** The METHOD of the calendar, or PUBLISH when it names none. */
        public String getMethod() {
            return getPropVal(ICalTok.METHOD, ICalTok.PUBLISH.toString());
        }

        public void toICalendar(Writer w) throws IOException {
            toICalendar(w, false);
        }

        public void toICalendar(Writer w, boolean needAppleICalHacks) throws IOException {
            w.write("BEGIN:VCALENDAR\r\n");
            for (ZProperty prop : properties) {
                prop.toICalendar(w);
            }
            for (ZComponent comp : components) {
                comp.toICalendar(w);
            }
            w.write("END:VCALENDAR\r\n");
        }

        @Override
        public String toString() {
            StringWriter w = new StringWriter();
            try {
                toICalendar(w);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            return w.toString();
        }
    }

    /** A component (VEVENT, VTODO, VTIMEZONE, VALARM, ...): its properties and sub-components. */
    public static class ZComponent {
        private final String name;
        private final List<ZProperty> properties = new ArrayList<>();
        private final List<ZComponent> components = new ArrayList<>();

        public ZComponent(String name) {
            this.name = name.toUpperCase(Locale.ROOT);
        }

        public ZComponent(ICalTok tok) {
            this(tok.toString());
        }

        public String getName() {
            return name;
        }

        /** The token of the component's name, or null for an unknown (X-) component. */
        public ICalTok getTok() {
            return ICalTok.lookup(name);
        }

        public void addProperty(ZProperty prop) {
            properties.add(prop);
        }

        /** Takes off every property of the name. */
        public void removeProperties(String propName) {
            properties.removeIf(p -> p.getName().equalsIgnoreCase(propName));
        }

        public ZProperty getProperty(ICalTok tok) {
            return findProperty(properties, tok.toString());
        }

        public ZProperty getProperty(String propName) {
            return findProperty(properties, propName);
        }

        public String getPropVal(ICalTok tok, String defaultValue) {
            ZProperty prop = getProperty(tok);
            return prop == null || prop.getValue() == null ? defaultValue : prop.getValue();
        }

        public long getPropLongVal(ICalTok tok, long defaultValue) {
            String value = getPropVal(tok, null);
            try {
                return value == null ? defaultValue : Long.parseLong(value.trim());
            } catch (NumberFormatException e) {
                return defaultValue;
            }
        }

        public Iterator<ZProperty> getPropertyIterator() {
            return properties.iterator();
        }

        public List<ZProperty> getProperties() {
            return Collections.unmodifiableList(properties);
        }

        public void addComponent(ZComponent comp) {
            components.add(comp);
        }

        public ZComponent getComponent(ICalTok tok) {
            for (ZComponent comp : components) {
                if (comp.getName().equalsIgnoreCase(tok.toString())) {
                    return comp;
                }
            }
            return null;
        }

        public Iterator<ZComponent> getComponentIterator() {
            return components.iterator();
        }

        public void toICalendar(Writer w) throws IOException {
            w.write("BEGIN:" + name + "\r\n");
            for (ZProperty prop : properties) {
                prop.toICalendar(w);
            }
            for (ZComponent comp : components) {
                comp.toICalendar(w);
            }
            w.write("END:" + name + "\r\n");
        }

        @Override
        public String toString() {
            StringWriter w = new StringWriter();
            try {
                toICalendar(w);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            return w.toString();
        }
    }

    /** A property: a name, parameters and a value (text values are kept unescaped). */
    public static class ZProperty {
        private final String name;
        private String value;
        private final List<ZParameter> parameters = new ArrayList<>();

        public ZProperty(String name) {
            this.name = name.toUpperCase(Locale.ROOT);
        }

        public ZProperty(ICalTok tok) {
            this(tok.toString());
        }

        public ZProperty(ICalTok tok, String value) {
            this(tok.toString());
            this.value = value;
        }

        public ZProperty(String name, String value) {
            this(name);
            this.value = value;
        }

        public ZProperty(ICalTok tok, long value) {
            this(tok, Long.toString(value));
        }

        public ZProperty(ICalTok tok, boolean value) {
            this(tok, value ? "TRUE" : "FALSE");
        }

        public String getName() {
            return name;
        }

        /** The token of the property's name, or null for an X- property that is no token. */
        public ICalTok getToken() {
            return ICalTok.lookup(name);
        }

        public String getValue() {
            return value;
        }

        public void setValue(String value) {
            this.value = value;
        }

        /** The comma-separated values of the property (EXDATE, CATEGORIES, ...). */
        public List<String> getValueList() {
            List<String> values = new ArrayList<>();
            if (value != null) {
                for (String v : value.split(",")) {
                    if (!v.isEmpty()) {
                        values.add(v);
                    }
                }
            }
            return values;
        }

        public long getLongValue() {
            return Long.parseLong(value.trim());
        }

        public int getIntValue() {
            return Integer.parseInt(value.trim());
        }

        public boolean getBoolValue() {
            return "TRUE".equalsIgnoreCase(value);
        }

        public void addParameter(ZParameter param) {
            parameters.removeIf(p -> p.getName().equalsIgnoreCase(param.getName()));
            parameters.add(param);
        }

        public ZParameter getParameter(ICalTok tok) {
            for (ZParameter param : parameters) {
                if (param.getName().equalsIgnoreCase(tok.toString())) {
                    return param;
                }
            }
            return null;
        }

        public String getParameterVal(ICalTok tok, String defaultValue) {
            ZParameter param = getParameter(tok);
            return param == null || param.getValue() == null ? defaultValue : param.getValue();
        }

        public Iterator<ZParameter> parameterIterator() {
            return parameters.iterator();
        }

        public int getNumParameters() {
            return parameters.size();
        }

        public void toICalendar(Writer w) throws IOException {
            StringBuilder line = new StringBuilder(name);
            for (ZParameter param : parameters) {
                line.append(';').append(param.getName()).append('=').append(quoteParam(param.getValue()));
            }
            line.append(':').append(isTextProperty(name) ? escape(value) : (value == null ? "" : value));
            fold(w, line.toString());
        }

        @Override
        public String toString() {
            StringWriter w = new StringWriter();
            try {
                toICalendar(w);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            return w.toString();
        }
    }

    /** A parameter of a property, such as TZID=Europe/Paris or PARTSTAT=ACCEPTED. */
    public static class ZParameter {
        private final String name;
        private String value;

        public ZParameter(ICalTok tok, String value) {
            this(tok.toString(), value);
        }

        public ZParameter(ICalTok tok, boolean value) {
            this(tok.toString(), value ? "TRUE" : "FALSE");
        }

        public ZParameter(String name, String value) {
            this.name = name.toUpperCase(Locale.ROOT);
            this.value = value;
        }

        public String getName() {
            return name;
        }

        public ICalTok getToken() {
            return ICalTok.lookup(name);
        }

        public String getValue() {
            return value;
        }

        public void setValue(String value) {
            this.value = value;
        }

        @Override
        public String toString() {
            return name + "=" + value;
        }
    }

    /** Reads iCalendar text: unfolds its lines and builds the calendars it holds. */
    public static class ZCalendarBuilder {

        /** The first calendar of the stream, read in the charset (UTF-8 when null). */
        public static ZVCalendar build(InputStream in, String charset) throws ServiceException {
            try {
                return build(new InputStreamReader(in, charset == null ? StandardCharsets.UTF_8.name() : charset));
            } catch (UnsupportedEncodingException e) {
                throw ServiceException.PARSE_ERROR("unknown charset " + charset, e);
            }
        }

        public static ZVCalendar build(String ical) throws ServiceException {
            return build(new StringReader(ical));
        }

        public static ZVCalendar build(Reader reader) throws ServiceException {
            List<ZVCalendar> cals = buildMulti(reader);
            if (cals.isEmpty()) {
                throw ServiceException.PARSE_ERROR("no VCALENDAR in the iCalendar data", null);
            }
            return cals.get(0);
        }

        /** Every calendar of the text, in order. */
        public static List<ZVCalendar> buildMulti(Reader reader) throws ServiceException {
            List<ZVCalendar> cals = new ArrayList<>();
            List<String> lines;
            try {
                lines = unfold(reader);
            } catch (IOException e) {
                throw ServiceException.PARSE_ERROR("reading iCalendar data", e);
            }
            ZVCalendar cal = null;
            List<ZComponent> stack = new ArrayList<>();
            for (String line : lines) {
                if (line.trim().isEmpty()) {
                    continue;
                }
                ZProperty prop = parseLine(line);
                if ("BEGIN".equals(prop.getName())) {
                    String compName = prop.getValue().trim().toUpperCase(Locale.ROOT);
                    if ("VCALENDAR".equals(compName)) {
                        cal = new ZVCalendar();
                        stack.clear();
                    } else {
                        ZComponent comp = new ZComponent(compName);
                        if (!stack.isEmpty()) {
                            stack.get(stack.size() - 1).addComponent(comp);
                        } else if (cal != null) {
                            cal.addComponent(comp);
                        }
                        stack.add(comp);
                    }
                } else if ("END".equals(prop.getName())) {
                    String compName = prop.getValue().trim().toUpperCase(Locale.ROOT);
                    if ("VCALENDAR".equals(compName)) {
                        if (cal != null) {
                            cals.add(cal);
                        }
                        cal = null;
                        stack.clear();
                    } else if (!stack.isEmpty()) {
                        stack.remove(stack.size() - 1);
                    }
                } else if (!stack.isEmpty()) {
                    stack.get(stack.size() - 1).addProperty(prop);
                } else if (cal != null) {
                    cal.addProperty(prop);
                }
            }
            if (cal != null) {
                cals.add(cal);
            }
            return cals;
        }

        private static List<String> unfold(Reader reader) throws IOException {
            BufferedReader in = new BufferedReader(reader);
            List<String> lines = new ArrayList<>();
            String line;
            while ((line = in.readLine()) != null) {
                if ((line.startsWith(" ") || line.startsWith("\t")) && !lines.isEmpty()) {
                    lines.set(lines.size() - 1, lines.get(lines.size() - 1) + line.substring(1));
                } else {
                    lines.add(line);
                }
            }
            return lines;
        }

        /** NAME;PARAM=value;PARAM="quoted":value */
        private static ZProperty parseLine(String line) throws ServiceException {
            int i = 0;
            int n = line.length();
            while (i < n && line.charAt(i) != ';' && line.charAt(i) != ':') {
                i++;
            }
            if (i == n) {
                throw ServiceException.PARSE_ERROR("malformed iCalendar line: " + line, null);
            }
            ZProperty prop = new ZProperty(line.substring(0, i).trim());
            while (i < n && line.charAt(i) == ';') {
                int eq = line.indexOf('=', i);
                if (eq < 0) {
                    throw ServiceException.PARSE_ERROR("malformed iCalendar parameter: " + line, null);
                }
                String pname = line.substring(i + 1, eq).trim();
                StringBuilder pval = new StringBuilder();
                int j = eq + 1;
                boolean quoted = false;
                for (; j < n; j++) {
                    char c = line.charAt(j);
                    if (c == '"') {
                        quoted = !quoted;
                    } else if (!quoted && (c == ';' || c == ':')) {
                        break;
                    } else {
                        pval.append(c);
                    }
                }
                prop.parameters.add(new ZParameter(pname, pval.toString()));
                i = j;
            }
            String value = i < n ? line.substring(i + 1) : "";
            prop.setValue(isTextProperty(prop.getName()) ? unescape(value) : value);
            return prop;
        }
    }

    private static ZProperty findProperty(List<ZProperty> properties, String name) {
        for (ZProperty prop : properties) {
            if (prop.getName().equalsIgnoreCase(name)) {
                return prop;
            }
        }
        return null;
    }

    /** Properties whose values are TEXT, with \ , ; and newlines escaped in iCalendar. */
    private static boolean isTextProperty(String name) {
        switch (name) {
            case "SUMMARY":
            case "DESCRIPTION":
            case "LOCATION":
            case "COMMENT":
            case "CONTACT":
            case "RESOURCES":
            case "TZNAME":
            case "X-ALT-DESC":
                return true;
            default:
                return false;
        }
    }

    static String escape(String value) {
        if (value == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
                case '\\':
                    sb.append("\\\\");
                    break;
                case ',':
                    sb.append("\\,");
                    break;
                case ';':
                    sb.append("\\;");
                    break;
                case '\n':
                    sb.append("\\n");
                    break;
                case '\r':
                    break;
                default:
                    sb.append(c);
            }
        }
        return sb.toString();
    }

    static String unescape(String value) {
        StringBuilder sb = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c == '\\' && i + 1 < value.length()) {
                char next = value.charAt(++i);
                sb.append(next == 'n' || next == 'N' ? '\n' : next);
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    private static String quoteParam(String value) {
        if (value == null) {
            return "";
        }
        return value.indexOf(':') >= 0 || value.indexOf(';') >= 0 || value.indexOf(',') >= 0 ? "\"" + value + "\"" : value;
    }

    /** Writes the line folded at 75 octets, as RFC 5545 section 3.1 asks. */
    private static void fold(Writer w, String line) throws IOException {
        byte[] bytes = line.getBytes(StandardCharsets.UTF_8);
        if (bytes.length <= 75) {
            w.write(line);
            w.write("\r\n");
            return;
        }
        int octets = 0;
        int limit = 75;
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < line.length(); ) {
            int cp = line.codePointAt(i);
            int len = new String(Character.toChars(cp)).getBytes(StandardCharsets.UTF_8).length;
            if (octets + len > limit) {
                sb.append("\r\n ");
                octets = 1;
                limit = 75;
            }
            sb.appendCodePoint(cp);
            octets += len;
            i += Character.charCount(cp);
        }
        w.write(sb.toString());
        w.write("\r\n");
    }
}
