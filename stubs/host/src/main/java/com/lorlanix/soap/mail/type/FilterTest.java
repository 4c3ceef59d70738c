// Stand-in for the host server's SOAP filter tests: the condition kinds of a mail filter rule, each
// possibly negated.
package com.lorlanix.soap.mail.type;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlEnum;

@XmlAccessorType(XmlAccessType.NONE)
public abstract class FilterTest {

    @XmlAttribute(name = "negative")
    private Boolean negative;

    public boolean isNegative() {
        return negative != null && negative;
    }

    public void setNegative(Boolean negative) {
        this.negative = negative;
    }

    /** The importance that an ImportanceTest compares with. */
    @XmlEnum
    public enum Importance {
        high, normal, low
    }

    public static class AddressBookTest extends FilterTest {
    }

    public static class AttachmentTest extends FilterTest {
    }

    public static class BulkTest extends FilterTest {
    }

    public static class ContactRankingTest extends FilterTest {
    }

    public static class ConversationTest extends FilterTest {
    }

    public static class CurrentDayOfWeekTest extends FilterTest {
    }

    public static class CurrentTimeTest extends FilterTest {
    }

    public static class FacebookTest extends FilterTest {
    }

    public static class LinkedInTest extends FilterTest {
    }

    public static class ListTest extends FilterTest {
    }

    public static class SocialcastTest extends FilterTest {
    }

    public static class TrueTest extends FilterTest {
    }

    public static class TwitterTest extends FilterTest {
    }

    /** An address in the headers (comma-separated names) compared with the value. */
    public static class AddressTest extends FilterTest {
        @XmlAttribute(name = "header", required = true)
        private String header;
        @XmlAttribute(name = "stringComparison")
        private String stringComparison;
        @XmlAttribute(name = "value")
        private String value;

        public String getHeader() {
            return header;
        }

        public void setHeader(String header) {
            this.header = header;
        }

        public String getStringComparison() {
            return stringComparison;
        }

        public void setStringComparison(String stringComparison) {
            this.stringComparison = stringComparison;
        }

        public String getValue() {
            return value;
        }

        public void setValue(String value) {
            this.value = value;
        }
    }

    /** The body contains the value. */
    public static class BodyTest extends FilterTest {
        @XmlAttribute(name = "value")
        private String value;

        public String getValue() {
            return value;
        }

        public void setValue(String value) {
            this.value = value;
        }
    }

    /** The message's date is before or after the date (seconds since the epoch). */
    public static class DateTest extends FilterTest {
        @XmlAttribute(name = "dateComparison")
        private String dateComparison;
        @XmlAttribute(name = "d")
        private Long date;

        public String getDateComparison() {
            return dateComparison;
        }

        public void setDateComparison(String dateComparison) {
            this.dateComparison = dateComparison;
        }

        public Long getDate() {
            return date;
        }

        public void setDate(Long date) {
            this.date = date;
        }
    }

    /** The message has the flag (read, flagged, priority). */
    public static class FlaggedTest extends FilterTest {
        @XmlAttribute(name = "flagName", required = true)
        private String flag;

        FlaggedTest() {
        }

        public FlaggedTest(String flag) {
            this.flag = flag;
        }

        public String getFlag() {
            return flag;
        }
    }

    /** The message has the headers (comma-separated). */
    public static class HeaderExistsTest extends FilterTest {
        @XmlAttribute(name = "header", required = true)
        private String header;

        HeaderExistsTest() {
        }

        public HeaderExistsTest(String header) {
            this.header = header;
        }

        public String getHeader() {
            return header;
        }
    }

    /** The headers (comma-separated names) compared with the value. */
    public static class HeaderTest extends FilterTest {
        @XmlAttribute(name = "header")
        private String headers;
        @XmlAttribute(name = "stringComparison")
        private String stringComparison;
        @XmlAttribute(name = "caseSensitive")
        private Boolean caseSensitive;
        @XmlAttribute(name = "value")
        private String value;

        public String getHeaders() {
            return headers;
        }

        public void setHeaders(String headers) {
            this.headers = headers;
        }

        public String getStringComparison() {
            return stringComparison;
        }

        public void setStringComparison(String stringComparison) {
            this.stringComparison = stringComparison;
        }

        public void setCaseSensitive(Boolean caseSensitive) {
            this.caseSensitive = caseSensitive;
        }

        public String getValue() {
            return value;
        }

        public void setValue(String value) {
            this.value = value;
        }
    }

    /** The message has the importance. */
    public static class ImportanceTest extends FilterTest {
        @XmlAttribute(name = "imp", required = true)
        private Importance importance;

        ImportanceTest() {
        }

        public ImportanceTest(Importance importance) {
            this.importance = importance;
        }

        public Importance getImportance() {
            return importance;
        }
    }

    /** The message is a calendar invite or reply of the methods (anyrequest, anyreply, ...). */
    public static class InviteTest extends FilterTest {
        @XmlElement(name = "method")
        private List<String> methods = new ArrayList<>();

        public List<String> getMethods() {
            return methods;
        }

        public void setMethods(List<String> methods) {
            this.methods = methods;
        }
    }

    /** The account's own address is in the header. */
    public static class MeTest extends FilterTest {
        @XmlAttribute(name = "header")
        private String header;

        public String getHeader() {
            return header;
        }
    }

    /** The MIME headers (comma-separated names) of any part compared with the value. */
    public static class MimeHeaderTest extends FilterTest {
        @XmlAttribute(name = "header")
        private String headers;
        @XmlAttribute(name = "stringComparison")
        private String stringComparison;
        @XmlAttribute(name = "value")
        private String value;

        public String getHeaders() {
            return headers;
        }

        public void setHeaders(String headers) {
            this.headers = headers;
        }

        public String getStringComparison() {
            return stringComparison;
        }

        public void setStringComparison(String stringComparison) {
            this.stringComparison = stringComparison;
        }

        public void setValue(String value) {
            this.value = value;
        }
    }

    /** The message's size is under or over the size (a number with B, K, M or G). */
    public static class SizeTest extends FilterTest {
        @XmlAttribute(name = "numberComparison")
        private String numberComparison;
        @XmlAttribute(name = "s")
        private String size;

        public String getNumberComparison() {
            return numberComparison;
        }

        public void setNumberComparison(String numberComparison) {
            this.numberComparison = numberComparison;
        }

        public String getSize() {
            return size;
        }

        public void setSize(String size) {
            this.size = size;
        }
    }
}
