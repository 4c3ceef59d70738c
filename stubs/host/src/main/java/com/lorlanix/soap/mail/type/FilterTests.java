// Stand-in for the host server's SOAP filter conditions: <filterTests condition="allof|anyof">
// with the tests, each possibly negated.
package com.lorlanix.soap.mail.type;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElements;

@XmlAccessorType(XmlAccessType.NONE)
public class FilterTests {

    @XmlAttribute(name = "condition", required = true)
    private String condition;
    @XmlElements({
        @XmlElement(name = "addressBookTest", type = FilterTest.AddressBookTest.class),
        @XmlElement(name = "addressTest", type = FilterTest.AddressTest.class),
        @XmlElement(name = "attachmentTest", type = FilterTest.AttachmentTest.class),
        @XmlElement(name = "bodyTest", type = FilterTest.BodyTest.class),
        @XmlElement(name = "bulkTest", type = FilterTest.BulkTest.class),
        @XmlElement(name = "contactRankingTest", type = FilterTest.ContactRankingTest.class),
        @XmlElement(name = "conversationTest", type = FilterTest.ConversationTest.class),
        @XmlElement(name = "currentDayOfWeekTest", type = FilterTest.CurrentDayOfWeekTest.class),
        @XmlElement(name = "currentTimeTest", type = FilterTest.CurrentTimeTest.class),
        @XmlElement(name = "dateTest", type = FilterTest.DateTest.class),
        @XmlElement(name = "facebookTest", type = FilterTest.FacebookTest.class),
        @XmlElement(name = "flaggedTest", type = FilterTest.FlaggedTest.class),
        @XmlElement(name = "headerExistsTest", type = FilterTest.HeaderExistsTest.class),
        @XmlElement(name = "headerTest", type = FilterTest.HeaderTest.class),
        @XmlElement(name = "importanceTest", type = FilterTest.ImportanceTest.class),
        @XmlElement(name = "inviteTest", type = FilterTest.InviteTest.class),
        @XmlElement(name = "linkedinTest", type = FilterTest.LinkedInTest.class),
        @XmlElement(name = "listTest", type = FilterTest.ListTest.class),
        @XmlElement(name = "meTest", type = FilterTest.MeTest.class),
        @XmlElement(name = "mimeHeaderTest", type = FilterTest.MimeHeaderTest.class),
        @XmlElement(name = "sizeTest", type = FilterTest.SizeTest.class),
        @XmlElement(name = "socialcastTest", type = FilterTest.SocialcastTest.class),
        @XmlElement(name = "trueTest", type = FilterTest.TrueTest.class),
        @XmlElement(name = "twitterTest", type = FilterTest.TwitterTest.class)
    })
    private List<FilterTest> tests = new ArrayList<>();

    FilterTests() {
    }

    private FilterTests(String condition) {
        this.condition = condition;
    }

    /** Tests that must all pass (allof) or of which one must (anyof). */
    public static FilterTests createForCondition(String condition) {
        return new FilterTests(condition);
    }

    public String getCondition() {
        return condition;
    }

    public List<FilterTest> getTests() {
        return tests;
    }

    public void addTest(FilterTest test) {
        tests.add(test);
    }
}
