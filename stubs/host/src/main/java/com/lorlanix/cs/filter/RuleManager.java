// Stand-in for the host server's mail filter rules of an account: its incoming rules, kept as XML
// in the account's lorlanixMailIncomingFilterRules and read back as the SOAP rule types.
package com.lorlanix.cs.filter;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import com.lorlanix.common.service.ServiceException;
import com.lorlanix.cs.account.Account;
import com.lorlanix.cs.account.Provisioning;
import com.lorlanix.soap.mail.type.FilterRule;

public final class RuleManager {

    /** The account attribute that holds the incoming rules. */
    static final String A_INCOMING_RULES = "lorlanixMailIncomingFilterRules";

    private RuleManager() {
    }

    /** The account's incoming filter rules, in order (an empty list when it has none). */
    public static List<FilterRule> getIncomingRulesAsXML(Account account) throws ServiceException {
        String xml = account.getAttr(A_INCOMING_RULES);
        if (xml == null || xml.isEmpty()) {
            return new ArrayList<>();
        }
        try {
            Rules rules = (Rules) context().createUnmarshaller().unmarshal(new StringReader(xml));
            return new ArrayList<>(rules.rules);
        } catch (JAXBException e) {
            throw ServiceException.FAILURE("cannot read the filter rules of " + account.getName(), e);
        }
    }

    /** Replaces the account's incoming filter rules with these. */
    public static void setIncomingXMLRules(Account account, List<FilterRule> rules) throws ServiceException {
        Rules all = new Rules();
        all.rules = rules == null ? new ArrayList<>() : rules;
        StringWriter out = new StringWriter();
        try {
            context().createMarshaller().marshal(all, out);
        } catch (JAXBException e) {
            throw ServiceException.FAILURE("cannot write the filter rules of " + account.getName(), e);
        }
        Provisioning.getInstance().modifyAttrs(account, Collections.singletonMap(A_INCOMING_RULES, out.toString()));
    }

    private static JAXBContext context() throws JAXBException {
        return JAXBContext.newInstance(Rules.class);
    }

    /** <filterRules><filterRule .../>...</filterRules>. */
    @XmlRootElement(name = "filterRules", namespace = "urn:lorlanixMail")
    @XmlAccessorType(XmlAccessType.NONE)
    static class Rules {
        @XmlElement(name = "filterRule")
        List<FilterRule> rules = new ArrayList<>();
    }
}
