package com.lorlanix.ews.service;
import com.microsoft.schemas.exchange.services._2006.messages.AttachmentInfoResponseMessageType;
import com.microsoft.schemas.exchange.services._2006.messages.DeleteAttachmentResponseMessageType;
import com.microsoft.schemas.exchange.services._2006.messages.GetInboxRulesResponseType;
import com.microsoft.schemas.exchange.services._2006.messages.ObjectFactory;
import com.microsoft.schemas.exchange.services._2006.messages.ResponseCodeType;
import com.microsoft.schemas.exchange.services._2006.messages.UpdateInboxRulesResponseType;
import com.microsoft.schemas.exchange.services._2006.types.ArrayOfAttachmentsType;
import com.microsoft.schemas.exchange.services._2006.types.ArrayOfRulesType;
import com.microsoft.schemas.exchange.services._2006.types.AttachmentIdType;
import com.microsoft.schemas.exchange.services._2006.types.AttachmentType;
import com.microsoft.schemas.exchange.services._2006.types.FileAttachmentType;
import com.microsoft.schemas.exchange.services._2006.types.FlaggedForActionType;
import com.microsoft.schemas.exchange.services._2006.types.ImportanceChoicesType;
import com.microsoft.schemas.exchange.services._2006.types.ItemAttachmentType;
import com.microsoft.schemas.exchange.services._2006.types.ResponseClassType;
import com.microsoft.schemas.exchange.services._2006.types.RootItemIdType;
import com.microsoft.schemas.exchange.services._2006.types.RuleActionsType;
import com.microsoft.schemas.exchange.services._2006.types.RulePredicateDateRangeType;
import com.microsoft.schemas.exchange.services._2006.types.RulePredicateSizeRangeType;
import com.microsoft.schemas.exchange.services._2006.types.RulePredicatesType;
import com.microsoft.schemas.exchange.services._2006.types.RuleType;
import com.lorlanix.common.service.ServiceException;
import com.lorlanix.common.util.LorlanixLog;
import com.lorlanix.cs.mailbox.Flag.FlagInfo;
import com.lorlanix.cs.mailbox.Folder;
import com.lorlanix.ews.util.EwsResponseUtil;
import com.lorlanix.operation.LorlanixOperationException;
import com.lorlanix.operation.data.MailAttachment;
import com.lorlanix.soap.mail.type.FilterAction;
import com.lorlanix.soap.mail.type.FilterAction.DiscardAction;
import com.lorlanix.soap.mail.type.FilterAction.FileIntoAction;
import com.lorlanix.soap.mail.type.FilterAction.FlagAction;
import com.lorlanix.soap.mail.type.FilterAction.KeepAction;
import com.lorlanix.soap.mail.type.FilterAction.NotifyAction;
import com.lorlanix.soap.mail.type.FilterAction.RedirectAction;
import com.lorlanix.soap.mail.type.FilterAction.ReplyAction;
import com.lorlanix.soap.mail.type.FilterAction.StopAction;
import com.lorlanix.soap.mail.type.FilterAction.TagAction;
import com.lorlanix.soap.mail.type.FilterRule;
import com.lorlanix.soap.mail.type.FilterTest;
import com.lorlanix.soap.mail.type.FilterTest.AddressBookTest;
import com.lorlanix.soap.mail.type.FilterTest.AddressTest;
import com.lorlanix.soap.mail.type.FilterTest.AttachmentTest;
import com.lorlanix.soap.mail.type.FilterTest.BodyTest;
import com.lorlanix.soap.mail.type.FilterTest.BulkTest;
import com.lorlanix.soap.mail.type.FilterTest.ContactRankingTest;
import com.lorlanix.soap.mail.type.FilterTest.ConversationTest;
import com.lorlanix.soap.mail.type.FilterTest.CurrentDayOfWeekTest;
import com.lorlanix.soap.mail.type.FilterTest.CurrentTimeTest;
import com.lorlanix.soap.mail.type.FilterTest.DateTest;
import com.lorlanix.soap.mail.type.FilterTest.FacebookTest;
import com.lorlanix.soap.mail.type.FilterTest.FlaggedTest;
import com.lorlanix.soap.mail.type.FilterTest.HeaderExistsTest;
import com.lorlanix.soap.mail.type.FilterTest.HeaderTest;
import com.lorlanix.soap.mail.type.FilterTest.Importance;
import com.lorlanix.soap.mail.type.FilterTest.ImportanceTest;
import com.lorlanix.soap.mail.type.FilterTest.InviteTest;
import com.lorlanix.soap.mail.type.FilterTest.LinkedInTest;
import com.lorlanix.soap.mail.type.FilterTest.ListTest;
import com.lorlanix.soap.mail.type.FilterTest.MeTest;
import com.lorlanix.soap.mail.type.FilterTest.MimeHeaderTest;
import com.lorlanix.soap.mail.type.FilterTest.SizeTest;
import com.lorlanix.soap.mail.type.FilterTest.SocialcastTest;
import com.lorlanix.soap.mail.type.FilterTest.TrueTest;
import com.lorlanix.soap.mail.type.FilterTest.TwitterTest;
import com.lorlanix.soap.mail.type.FilterTests;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;

/**
 * Builds EWS response messages for attachment operations and inbox rules,
 * and converts mail filter rules into EWS rule types.
 */
public class ServiceResponseBuilder
{
    /**
     * Builds an error response for a CreateAttachment request with the given
     * response code and message text.
     */

    public static AttachmentInfoResponseMessageType buildCreateAttachmentFailureResponse(
            ResponseCodeType code, String message)
    {

        ObjectFactory objFactory = new ObjectFactory();
        AttachmentInfoResponseMessageType createAttachResponseMessage = objFactory
                .createAttachmentInfoResponseMessageType();
        createAttachResponseMessage.setResponseCode(code);
        createAttachResponseMessage.setResponseClass(ResponseClassType.ERROR);
        createAttachResponseMessage.setMessageText(message);
        return createAttachResponseMessage;
    }

    /**
     * Builds a success response for CreateAttachment. It holds one attachment id per input
     * attachment, in input order, each tied to the parent item and its change key. An empty list
     * gives an empty attachments array.
     */
    public static AttachmentInfoResponseMessageType buildCreateAttachmentSuccessResponse(
            String itemId, int changeKey, List<MailAttachment> attachments) throws LorlanixOperationException
    {
        ObjectFactory objFactory = new ObjectFactory();
        AttachmentInfoResponseMessageType createAttachResponseMessage = objFactory
                .createAttachmentInfoResponseMessageType();
        com.microsoft.schemas.exchange.services._2006.types.ObjectFactory tObjFactory = new com.microsoft.schemas.exchange.services._2006.types.ObjectFactory();

        createAttachResponseMessage.setResponseClass(ResponseClassType.SUCCESS);
        createAttachResponseMessage.setResponseCode(ResponseCodeType.NO_ERROR);

        com.microsoft.schemas.exchange.services._2006.types.ObjectFactory typeFactory = new com.microsoft.schemas.exchange.services._2006.types.ObjectFactory();
        List<AttachmentType> ewsAttachments = new ArrayList<AttachmentType>();
        for (MailAttachment mailAttachment : attachments)
        {
            try{
                // The content type is compared case-insensitively. Only message/rfc822 becomes an
                // item attachment, and everything else becomes a file attachment. Both carry the
                // same id, root item and change key.
                if (mailAttachment.getContentType().equalsIgnoreCase("message/rfc822")){
                    ItemAttachmentType attachmentType = typeFactory.createItemAttachmentType();
                    AttachmentIdType aId = new AttachmentIdType();
                    aId.setId(mailAttachment.getAttachmentId());
                    aId.setRootItemId(itemId);
                    // The change key is sent as its decimal string, so 42 becomes "42".
                    aId.setRootItemChangeKey(String.valueOf(changeKey));
                    attachmentType.setAttachmentId(aId);
                    ewsAttachments.add(attachmentType);
                }
                else
                {
                    FileAttachmentType attachmentType =  typeFactory.createFileAttachmentType();
                    AttachmentIdType aId  = new AttachmentIdType();
                    aId.setId(mailAttachment.getAttachmentId());
                    aId.setRootItemId(itemId);
                    aId.setRootItemChangeKey(String.valueOf(changeKey));
                    attachmentType.setAttachmentId(aId);
                    ewsAttachments.add(attachmentType);
                }
            } catch (Exception e) {
                LorlanixLog.ews.errorQuietly("Error in buildCreateAttachmentSuccessResponse", e);
                throw new LorlanixOperationException("Error parsing the mime content, " + e.getMessage());
            }
        }
        ArrayOfAttachmentsType attachmentTypes = tObjFactory.createArrayOfAttachmentsType();
        attachmentTypes.getItemAttachmentOrFileAttachment().addAll(ewsAttachments);
        createAttachResponseMessage.setAttachments(attachmentTypes);
        return createAttachResponseMessage;
    }


    /**
     * Builds an error response for a DeleteAttachment request with the given response code and
     * message text.
     */
    public static DeleteAttachmentResponseMessageType buildDeleteAttachmentFailureResponse(
            ResponseCodeType code, String message)
    {
        ObjectFactory objFactory = new ObjectFactory();
        DeleteAttachmentResponseMessageType deleteAttachResponseMessage = objFactory
                .createDeleteAttachmentResponseMessageType();
        deleteAttachResponseMessage.setResponseCode(code);
        deleteAttachResponseMessage.setResponseClass(ResponseClassType.ERROR);
        deleteAttachResponseMessage.setMessageText(message);
        return deleteAttachResponseMessage;
    }

    /**
     * Builds a success response for DeleteAttachment. It reports the parent item's id and change
     * key, both as decimal strings.
     */
    public static DeleteAttachmentResponseMessageType buildDeleteAttachmentSuccessResponse(
            int itemId, int changeKey)
    {
        ObjectFactory objFactory = new ObjectFactory();
        DeleteAttachmentResponseMessageType deleteAttachResponseMessage = objFactory
                .createDeleteAttachmentResponseMessageType();

        deleteAttachResponseMessage.setResponseClass(ResponseClassType.SUCCESS);

        RootItemIdType rootItemId = new RootItemIdType();
        rootItemId.setRootItemId(String.valueOf(itemId));
        rootItemId.setRootItemChangeKey(String.valueOf(changeKey));

        deleteAttachResponseMessage.setRootItemId(rootItemId);
        deleteAttachResponseMessage.setResponseCode(ResponseCodeType.NO_ERROR);
        return deleteAttachResponseMessage;
    }
    
    /**
     * The failure response always carries ERROR_INTERNAL_SERVER_ERROR whatever the cause. Only the
     * message text varies.
     */
    public static GetInboxRulesResponseType buildGetInboxRulesFailureResponse(String message){
        GetInboxRulesResponseType resp  = new GetInboxRulesResponseType();
        resp.setMessageText(message);
        resp.setResponseClass(ResponseClassType.ERROR);
        resp.setResponseCode(ResponseCodeType.ERROR_INTERNAL_SERVER_ERROR);
        return resp;
    }
    /**
     * Converts filter rules into EWS inbox rules, in input order. Actions and tests with no EWS
     * counterpart add nothing, so a converted rule can match more than its filter does. The folder
     * list is used to resolve file-into targets. Throws ServiceException when a date test cannot
     * be turned into a calendar value.
     */
    public static ArrayOfRulesType buildArrayOfInboxRules(List<FilterRule> filterRules, List<Folder> folderList) throws ServiceException{
        
        com.microsoft.schemas.exchange.services._2006.types.ObjectFactory tObjFactory = new com.microsoft.schemas.exchange.services._2006.types.ObjectFactory(); 
        ArrayOfRulesType rules = tObjFactory.createArrayOfRulesType();
        for(FilterRule filterRule: filterRules){
            RuleType ruleType = tObjFactory.createRuleType();
            // The rule name doubles as the rule id, so two filters with the same name produce the
            // same id.
            ruleType.setDisplayName(filterRule.getName());
            ruleType.setRuleId(filterRule.getName());
            
            List<FilterAction> zActions = filterRule.getFilterActions();
            FilterTests zFilterConditions = filterRule.getFilterTests();
            
            // An anyof rule with exactly one test behaves like allof, so it is converted. With
            // zero or several tests the whole rule is left out of the result rather than converted
            // in part.
            if("anyof".equalsIgnoreCase(zFilterConditions.getCondition())){
                int size = (null == zFilterConditions.getTests()) ? 0 :zFilterConditions.getTests().size();
                if(size != 1){
                    LorlanixLog.ews.debug("Skipping anyOf rule : %s ,  as outlook doesn't have such type of rule", filterRule.getName());
                    continue;
                }
            }
            
            RuleActionsType actions = tObjFactory.createRuleActionsType();
            // The priority ends up as the index of the last action in the list. It stays -1 for a
            // rule with no actions.
            int priority = -1;
            for(FilterAction action : zActions){
                priority = action.getIndex();
                if(action instanceof FileIntoAction){
                    FileIntoAction fileInto = (FileIntoAction) action;
                    actions.setMoveToFolder(EwsResponseUtil.createTargetFolderIdType(fileInto.getFolder(), folderList));
                } else if(action instanceof DiscardAction){
                    actions.setDelete(Boolean.TRUE);
                } else if((Object) action instanceof KeepAction){
                    KeepAction action1 = (KeepAction) (Object) action;
                } else if(action instanceof StopAction){
                    actions.setStopProcessingRules(true);
                } else if(action instanceof FlagAction){
                    FlagAction flag = (FlagAction) action;
                    String flagType = flag.getFlag();
                    if(flagType.equalsIgnoreCase("read")){
                        actions.setMarkAsRead(Boolean.TRUE);
                    } else if(flagType.equalsIgnoreCase(FlagInfo.FLAGGED.name())){
                    }
                } else if(action instanceof RedirectAction){
                    RedirectAction redirect = (RedirectAction) action;
                    String address = redirect.getAddress();
                    
                    // The existing recipients are passed back in, so several redirect actions add
                    // up in one list.
                    actions.setRedirectToRecipients(EwsResponseUtil.addToEmailAddressesArray(actions.getRedirectToRecipients(), address));
                } else if((Object) action instanceof NotifyAction){
                    NotifyAction notify = (NotifyAction) (Object) action;
                    notify.getAddress();
                    notify.getContent();
                    notify.getMaxBodySize();
                    notify.getOrigHeaders();
                    notify.getSubject();
                } else if(action instanceof TagAction){
                    TagAction tag = (TagAction) action;
                    String tags = tag.getTag();
                    // The current categories are not passed in, so each tag action builds the list
                    // from its own tag alone.
                    actions.setAssignCategories(EwsResponseUtil.setArrayOfStrings(tags));
                } else if((Object) action instanceof ReplyAction){
                    ReplyAction reply = (ReplyAction) (Object) action;
                    reply.getContent();
                } else{
                    LorlanixLog.ews.info(action + " is not supportednot EWS.");
                }
            }
            ruleType.setActions(actions);
            RulePredicatesType conditions = tObjFactory.createRulePredicatesType();
            RulePredicatesType exceptions = tObjFactory.createRulePredicatesType();
            
            List<FilterTest> filterTests = zFilterConditions.getTests();
            RulePredicatesType predicates = null;
            for(FilterTest test : filterTests){
                // Negated tests go into the EWS exceptions and the others into the conditions. The
                // choice is made per test, so one rule can fill both.
                predicates = (test.isNegative()) ? exceptions : conditions;
                if((Object) test instanceof AddressBookTest){
                } else if(test instanceof AddressTest){
                    AddressTest address = (AddressTest) test;
                    // The header is lowercased and then matched by substring. Any header name
                    // containing "to" or "cc" counts as a recipient header. Headers matching
                    // neither that nor "from" add nothing.
                    String header = address.getHeader().toLowerCase();
                    String email = address.getValue();
                    
                    if(header.equalsIgnoreCase("from")){
                         predicates.setFromAddresses(EwsResponseUtil.addToEmailAddressesArray(predicates.getFromAddresses(), email));
                    } else if(header.contains("to") || header.contains("cc") || header.contains("bcc")){
                        predicates.setSentToAddresses(EwsResponseUtil.addToEmailAddressesArray(predicates.getSentToAddresses(),email));
                    } else{
                        
                    }
                } else if(test instanceof AttachmentTest){
                    predicates.setHasAttachments(Boolean.TRUE);
                    continue;
                } else if(test instanceof BodyTest){
                    BodyTest body = (BodyTest) test;
                    String value = body.getValue();
                    predicates.setContainsBodyStrings(EwsResponseUtil.addToArrayOfStrings(predicates.getContainsBodyStrings(), value));
                } else if((Object) test instanceof BulkTest){
                } else if((Object) test instanceof ContactRankingTest){
                } else if((Object) test instanceof ConversationTest){
                } else if((Object) test instanceof CurrentDayOfWeekTest){
                } else if((Object) test instanceof CurrentTimeTest){
                } else if(test instanceof DateTest){
                    DateTest dateTest = (DateTest) test;
                    
                    // If we already have a DateRange predicate, add the next param to it
                    RulePredicateDateRangeType withinDateRange = predicates.getWithinDateRange();
                    RulePredicateDateRangeType dateRangePredicate;
                    
                    // If we don't have a DateRange predicate, create a new one
                    if(null == withinDateRange){
                        com.microsoft.schemas.exchange.services._2006.types.ObjectFactory typeFactory = new com.microsoft.schemas.exchange.services._2006.types.ObjectFactory();
                        dateRangePredicate = typeFactory.createRulePredicateDateRangeType(); 
                    } else{
                        dateRangePredicate = withinDateRange;
                    }
                    
                    XMLGregorianCalendar gregCalDate;
                    try
                    {
                        // Test.getDate is seconds, but conversion to XMLGregorianCalendar expects milliseconds
                        gregCalDate = toXMLGregorianCalendar(dateTest.getDate() * 1000L);
                    }
                    catch (DatatypeConfigurationException e)
                    {
                        throw ServiceException.FAILURE("Error instantiating XmlGregorianCalendar", e);
                    }
                    
                    String dateComparison = dateTest.getDateComparison();
                    // Every date test on the same side writes into one shared range. "after" fills
                    // the start and "before" fills the end, and a later test of the same kind
                    // overwrites the earlier value.
                    if("after".equalsIgnoreCase(dateComparison)){
                        dateRangePredicate.setStartDateTime(gregCalDate);
                    } else if("before".equalsIgnoreCase(dateComparison)){
                        dateRangePredicate.setEndDateTime(gregCalDate);
                    } else{
                        // An unknown comparison is only logged. The range is still stored below,
                        // possibly with no bounds.
                        LorlanixLog.ews.error("Invalid date comparison string: %s in date test.", dateComparison );
                    }
                    predicates.setWithinDateRange(dateRangePredicate);
                } else if((Object) test instanceof FacebookTest){
                } else if((Object) test instanceof FlaggedTest){
                    FlaggedTest flagged = (FlaggedTest) (Object) test;
                    // Flag names are compared case-sensitively. Any flag other than "read" or
                    // "flagged" sets nothing.
                    if(flagged.getFlag().equals("read")){
                        predicates.setFlaggedForAction(FlaggedForActionType.READ);
                    } else if(flagged.getFlag().equals("flagged")){
                        predicates.setFlaggedForAction(FlaggedForActionType.FOLLOW_UP);
                    }
                } else if(test instanceof HeaderExistsTest){
                    HeaderExistsTest headerExist = (HeaderExistsTest) test;
                    String header = headerExist.getHeader();
                    // The existing header strings are not passed in, so each header-exists test
                    // builds the list from its own header alone.
                    predicates.setContainsHeaderStrings(EwsResponseUtil.setArrayOfStrings(header));
                } else if(test instanceof HeaderTest){
                    HeaderTest header = (HeaderTest) test;
                    String hdr = header.getHeaders();
                    hdr = hdr.toLowerCase();
                    String comparator = ((HeaderTest) test).getStringComparison();
                    // Subject matches with any comparator. The address headers need "is" or
                    // "contains": "is" feeds the address lists and "contains" feeds the substring
                    // lists. Other headers and comparators add nothing.
                    if(hdr.equalsIgnoreCase("subject")){
                        predicates.setContainsSubjectStrings(EwsResponseUtil.addToArrayOfStrings(predicates.getContainsSubjectStrings(),
                                                                                          header.getValue()));
                     } else if((hdr.equalsIgnoreCase("to") || hdr.equalsIgnoreCase("cc") ||  hdr.equalsIgnoreCase("bcc")) && comparator.equalsIgnoreCase("is")){
                         predicates.setSentToAddresses(EwsResponseUtil.addToEmailAddressesArray(predicates.getSentToAddresses(), header.getValue()));
                     } else if(hdr.equalsIgnoreCase("from") && comparator.equalsIgnoreCase("is")){
                         predicates.setFromAddresses(EwsResponseUtil.addToEmailAddressesArray(predicates.getFromAddresses(),
                                                                                          header.getValue()));
                     } else if(hdr.equalsIgnoreCase("from") && comparator.equalsIgnoreCase("contains")){
                         predicates.setContainsSenderStrings(EwsResponseUtil.addToArrayOfStrings(predicates.getContainsSenderStrings(),
                                                                                            header.getValue()));
                     } else if((hdr.equalsIgnoreCase("to") || hdr.equalsIgnoreCase("cc") || hdr.equalsIgnoreCase("bcc")) && comparator.equalsIgnoreCase("contains")){
                         predicates.setContainsRecipientStrings(EwsResponseUtil.addToArrayOfStrings(predicates.getContainsRecipientStrings(), 
                                                                                                 header.getValue()));
                     } else if(hdr.equalsIgnoreCase("content-type") && comparator.equalsIgnoreCase("contains")){
                         predicates.setIsReadReceipt(Boolean.TRUE);
                     }
                } else if(test instanceof ImportanceTest){
                    ImportanceTest impTest = (ImportanceTest) test;
                    Importance imp = impTest.getImportance();
                    // Anything other than high or low, including null, maps to normal importance.
                    if(imp == Importance.high){
                        predicates.setImportance(ImportanceChoicesType.HIGH);
                    } else if(imp == Importance.low){
                        predicates.setImportance(ImportanceChoicesType.LOW);
                    } else{
                        predicates.setImportance(ImportanceChoicesType.NORMAL);
                    }
                } else if(test instanceof BodyTest){
                    BodyTest bodyTest = (BodyTest) test;
                    predicates.setContainsBodyStrings(EwsResponseUtil.addToArrayOfStrings(predicates.getContainsBodyStrings(), bodyTest.getValue()));
                } else if(test instanceof InviteTest){
                    InviteTest invite = (InviteTest) test;
                    List<String> methods = invite.getMethods();
                    // Only "anyreply" and "anyrequest" are mapped, and a test may set both. Other
                    // methods are ignored.
                    for(String s : methods){
                        if(s.equalsIgnoreCase("anyreply"))
                        {
                            predicates.setIsMeetingResponse(Boolean.TRUE);
                        } else if(s.equalsIgnoreCase("anyrequest")){
                            predicates.setIsMeetingRequest(Boolean.TRUE);
                        }
                    }
                } else if((Object) test instanceof LinkedInTest){
                } else if((Object) test instanceof ListTest){
                } else if((Object) test instanceof MeTest){
                    MeTest meTest = (MeTest) (Object) test;
                    @SuppressWarnings("unused")
                    String hdr = meTest.getHeader();
                    // The header named by the test is not consulted. Every MeTest becomes a "sent
                    // to me" condition.
                    predicates.setSentToMe(Boolean.TRUE);
                } else if(test instanceof MimeHeaderTest){
                    MimeHeaderTest mimeHdrTest = (MimeHeaderTest) test;
                    String hdr = mimeHdrTest.getHeaders();
                    String comparator = mimeHdrTest.getStringComparison();
                    
                    hdr = hdr.toLowerCase();
                    if(hdr.equalsIgnoreCase("content-type") && comparator.equalsIgnoreCase("contains")){
                        predicates.setIsReadReceipt(Boolean.TRUE);
                    }
                } else if(test instanceof SizeTest){
                    SizeTest sizeTest =  (SizeTest) test;
                    RulePredicateSizeRangeType sizeRange = new RulePredicateSizeRangeType();
                    String comparison = sizeTest.getNumberComparison();
                    String sizeVal = sizeTest.getSize();
                    // The last character is taken as the unit and the remainder is parsed as an
                    // int, so the size must end in a single unit letter. A remainder that is not
                    // an integer throws NumberFormatException out of this method.
                    String sizeUnit = sizeVal.substring(sizeVal.length() -1);
                    sizeVal = sizeVal.substring(0, sizeVal.length()-1);
                    int temp = Integer.parseInt(sizeVal);
                    // Sizes are brought to kilobytes: "2048B" becomes 2, "500B" becomes 0 by
                    // integer division, "3M" becomes 3072 and "1G" becomes 1048576. "K" or any
                    // other suffix leaves the number as parsed.
                    if (sizeUnit.equals("B"))
                        temp = temp/1024;
                    else if (sizeUnit.equals("M"))
                        temp = temp*1024;
                    else if (sizeUnit.equals("G"))
                        temp = temp*1024*1024;
                    // Only "under" and "over" set a bound. Any other comparison still stores a
                    // size range, with neither bound set.
                    if(comparison.equalsIgnoreCase("under")){
                        sizeRange.setMaximumSize(temp);
                    } else if(comparison.equalsIgnoreCase("over")){
                        sizeRange.setMinimumSize(temp);
                    }
                    predicates.setWithinSizeRange(sizeRange);
                } else if((Object) test instanceof SocialcastTest){
                } else if((Object) test instanceof TrueTest){
                    TrueTest test1 = (TrueTest) (Object) test;
                } else if((Object) test instanceof TwitterTest){
                }
            }
            ruleType.setConditions(conditions);
            ruleType.setExceptions(exceptions);
            // The rule is reported as enabled exactly when the filter is active.
            ruleType.setIsEnabled(filterRule.isActive());
            ruleType.setPriority(priority);
            rules.getRule().add(ruleType);
        }
        return rules;
    }
    
    /**
     * Converts epoch milliseconds to an XMLGregorianCalendar. For example, 1000 is one second
     * after the epoch.
     */
    private static XMLGregorianCalendar toXMLGregorianCalendar(Long dateInMillis) throws DatatypeConfigurationException{
        // GregorianCalendar() uses the JVM default time zone, so the offset written to XML follows
        // the server's zone. The instant itself does not change.
        GregorianCalendar calendar = new GregorianCalendar();
        calendar.setTime(new Date(dateInMillis));
        XMLGregorianCalendar gregCalDate = DatatypeFactory.newInstance().newXMLGregorianCalendar(calendar);
        // Clearing the fractional second keeps the serialized value to whole seconds. Filter dates
        // arrive in seconds, so no precision is lost.
        gregCalDate.setFractionalSecond(null);
        return gregCalDate;
    }
    
    /**
     * Wraps the converted rules in a success response with NO_ERROR.
     */
    public static GetInboxRulesResponseType buildGetInboxRulesSuccessResponse(ArrayOfRulesType inboxRules){
        GetInboxRulesResponseType resp  = new GetInboxRulesResponseType();
        resp.setInboxRules(inboxRules);
        resp.setResponseClass(ResponseClassType.SUCCESS);
        resp.setResponseCode(ResponseCodeType.NO_ERROR);
        return resp;
    }
    
    /**
     * An UpdateInboxRules success carries no payload, only the class and code.
     */
    public static UpdateInboxRulesResponseType buildUpdateInboxRulesSuccessResponse(){
        UpdateInboxRulesResponseType resp = new UpdateInboxRulesResponseType();
        resp.setResponseClass(ResponseClassType.SUCCESS);
        resp.setResponseCode(ResponseCodeType.NO_ERROR);
        return resp;
    }
}
