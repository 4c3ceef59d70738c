/*
 * Collects stateless helpers used while serving requests: list and string conversions,
 * decimal-to-hex formatting of tags, HTML-to-text extraction, lookup of the requested account and
 * mailbox, mapping of Calendar weekday numbers to the schema's weekday enum, and XML indentation.
 * Apart from the overloads, which delegate with a default argument, the methods are independent of
 * each other. Several return null or an empty string on bad input rather than throwing, so callers
 * have to check results.
 */
package com.lorlanix.ews.util;

import com.microsoft.schemas.exchange.services._2006.types.DayOfWeekType;
import com.lorlanix.common.account.Key;
import com.lorlanix.common.service.ServiceException;
import com.lorlanix.common.util.HtmlBodyTextExtractor;
import com.lorlanix.common.util.StringUtil;
import com.lorlanix.common.util.LorlanixLog;
import com.lorlanix.cs.account.Account;
import com.lorlanix.cs.account.Provisioning;
import com.lorlanix.cs.mailbox.Mailbox;
import com.lorlanix.cs.mailbox.MailboxManager;
import com.lorlanix.cs.mailbox.OperationContext;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.Calendar;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.TransformerFactoryConfigurationError;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stream.StreamResult;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class EwsUtil{

    public static int[] convertToPrimitiveArray(List<Integer> itemIdList){
        // A null list yields null, not an empty array; a null element inside the list throws
        // NullPointerException when it is unboxed.
        if(itemIdList != null){
            int intArray[] = new int[itemIdList.size()];
            int i = 0;
            for(Integer id : itemIdList){
                intArray[i] = id;
                i++;
            }
            return intArray;
        }
        return null;
    }

    public static boolean isMacNativeClient(String userAgent){
        if(!userAgent.contains("MacOutlook"))
            return true;
        return false;
    }

    public static String arrayToString(List<String> list){
        return arrayToString(list, ",");
    }

    public static String arrayToString(List<String> list, String separator){
        StringBuilder data = new StringBuilder();
        // Every element gets a trailing separator, and the last one is cut off afterwards:
        // ["a","b"] builds "a,b," and returns "a,b", while an empty list returns "".
        for(String s : list)
            data.append(s + separator);
        String temp = data.toString();
        if(temp.endsWith(separator)){
            int index = temp.lastIndexOf(separator);
            temp = temp.substring(0, index);
        }
        return temp;
    }

    public static String converToHex(String tag){
        // Upper-casing first lets a lowercase "0x" prefix be found too, so "0x1a" comes back as
        // "0X1A". A decimal such as "255" becomes "0XFF", and "-1" becomes "0XFFFFFFFF" because
        // toHexString uses the two's-complement form. Text that is neither form throws
        // NumberFormatException.
        tag = tag.toUpperCase();
        if(!tag.contains("0X")){
            int temp = Integer.parseInt(tag);
            String hex = Integer.toHexString(temp);
            hex = "0X" + hex.toUpperCase();
            return hex;
        }
        return tag;
    }

    /**
     * Extracts the text of the given HTML string.
     * 
     * @param html
     * @return the extracted text, or null if the input is null or cannot be read
     */
    
    public static String extractBodyText(String html){
        if(html == null)
            return null;
        // Any exception from reading or extracting is caught and dropped, which leads to the null
        // return below with nothing logged.
        try{
            StringReader reader = new StringReader(html);
            String textBody = HtmlBodyTextExtractor.extract(reader, -1);
            return textBody;
        }catch(Exception e){
        }
        return null;
    }

    /**
     * This method returns the account corresponding to the given id.
     * 
     * @param ctxt
     * @param id
     * @throws ServiceException
     */
    public static Account getRequestedAccount(OperationContext ctxt, String id) throws ServiceException{
        // The account is looked up by id using the auth token held in the operation context.
        Account acct = Provisioning.getInstance().get(Key.AccountBy.id, id, ctxt.getAuthToken());
        return acct;
    }

    /**
     * This method returns the destination mailbox for the given account specified by id.
     * 
     */
    public static Mailbox getRequestedMailbox(String ownerId) throws ServiceException{
        // Delegates with autoCreate set to true, so callers of this overload cannot turn it off.
        return getRequestedMailbox(ownerId, true);
    }

    /**
     * This method returns the destination mailbox for the given account specified by id.
     */
    public static Mailbox getRequestedMailbox(String id, boolean autoCreate) throws ServiceException{
        Mailbox mbox = MailboxManager.getInstance().getMailboxByAccountId(id, autoCreate);
        // Only a found mailbox has its id added to the log context; a null result is returned
        // without touching the context.
        if(mbox != null)
            LorlanixLog.addMboxToContext(mbox.getId());
        return mbox;
    }

    /**
     * This method maps week number to week name
     * 
     * @param dow
     */
    public static DayOfWeekType mapToWeekName(int dow){
        DayOfWeekType dowName = null;
        // Relies on Calendar's weekday constants, SUNDAY as 1 through SATURDAY as 7; any other
        // number yields null.
        switch(dow){
            case Calendar.SUNDAY:
                dowName = DayOfWeekType.SUNDAY;
                break;
            case Calendar.MONDAY:
                dowName = DayOfWeekType.MONDAY;
                break;
            case Calendar.TUESDAY:
                dowName = DayOfWeekType.TUESDAY;
                break;
            case Calendar.WEDNESDAY:
                dowName = DayOfWeekType.WEDNESDAY;
                break;
            case Calendar.THURSDAY:
                dowName = DayOfWeekType.THURSDAY;
                break;
            case Calendar.FRIDAY:
                dowName = DayOfWeekType.FRIDAY;
                break;
            case Calendar.SATURDAY:
                dowName = DayOfWeekType.SATURDAY;
                break;
            default:
                dowName = null;
                break;
        }
        return dowName;
    }
    
    /**
     * Pretty-prints a XML.
     *
     * @param source XML
     * @return Returns a formatted XML
     */
    public static String prettyPrintXML(String source){
        // Null or empty input returns "" at once, without building a transformer or parser.
        if(StringUtil.isNullOrEmpty(source)){
            return "";
        }
        StreamResult result = null;
        try{
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            // The indent-amount key sets two spaces per nesting level; indentation itself is
            // turned on by OutputKeys.INDENT before the transform.
            transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
            result = new StreamResult(new StringWriter());

            // parser that rejects DOCTYPE declarations, so no external entities are resolved
            SAXParserFactory parserFactory = SAXParserFactory.newInstance();
            parserFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            XMLReader reader = parserFactory.newSAXParser().getXMLReader();
            SAXSource issource = new SAXSource(reader, new InputSource(new StringReader(source)));
            transformer.setOutputProperty(OutputKeys.INDENT, "yes");
            transformer.transform(issource, result);
        }catch(TransformerException | TransformerFactoryConfigurationError | ParserConfigurationException | SAXException e){
            // On any parse or transform failure, the message is logged at debug level and "" is
            // returned. This is the same result as for empty input, so callers cannot tell the two
            // apart.
            LorlanixLog.ews.debug("Error pretty printing soap response",e.getMessage());
            return "";
        }
        String xmlString = result.getWriter().toString();
        return xmlString;
    }
}
