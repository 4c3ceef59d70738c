/*
 * Implements each operation of the web-service port with the same handling. The JAX-WS runtime
 * builds the typed request object and the other typed inputs, then calls the matching method here.
 * Every method writes an INFO record naming the operation and prints each input object to standard
 * output in the order the parameters are declared. It then sets its two output holders, the
 * operation's response and the ServerVersionInfo value, to null before returning. The only shared
 * state is one static logger, so the operations need no call order and do not affect one another.
 */
package com.microsoft.schemas.exchange.services._2006.messages;

import java.util.logging.Logger;

/**
 * Registers this class as the implementation of the named endpoint interface. Because
 * endpointInterface is set, the JAX-WS runtime takes operation names, parameter mapping and holder
 * directions from that interface rather than from this class. The service name, port name and
 * target namespace given here have to agree with EWS.wsdl, which the runtime loads from
 * wsdlLocation instead of generating its own description.
 */
@javax.jws.WebService(serviceName = "ExchangeService",
					  portName = "ExchangeServicePort",
					  targetNamespace = "http://schemas.microsoft.com/exchange/services/2006/messages",
                      wsdlLocation = "EWS.wsdl",
                      endpointInterface = "com.microsoft.schemas.exchange.services._2006.messages.ExchangeServicePortType")
                      
public class ExchangeServicePortTypeImpl implements ExchangeServicePortType {

    /**
     * One logger shared by every operation and named after this class, so logging configuration
     * can select it by that name. It receives only the opening INFO record of each method. The
     * request objects go to System.out instead, so the two kinds of output land in separate
     * streams and need not appear interleaved in call order.
     */
    private static final Logger LOG = Logger
        .getLogger(ExchangeServicePortTypeImpl.class.getName());

    /**
     * Takes the attachment request and three context values (culture, server version, time zone)
     * and prints all four in that order. It then answers with both output holders set to null. The
     * runtime builds the reply from those holders after this method returns.
     */
    public void createAttachment(com.microsoft.schemas.exchange.services._2006.messages.CreateAttachmentType parameters,
         com.microsoft.schemas.exchange.services._2006.types.MailboxCultureType mailboxCulture,com.microsoft.schemas.exchange.services._2006.types.RequestServerVersion requestServerVersion,com.microsoft.schemas.exchange.services._2006.types.TimeZoneContextType timeZoneContext,javax.xml.ws.Holder<com.microsoft.schemas.exchange.services._2006.messages.CreateAttachmentResponseType> createAttachmentResponse,javax.xml.ws.Holder<com.microsoft.schemas.exchange.services._2006.types.ServerVersionInfo> serverVersionInfo) { 
        // This runs first, so the operation name is logged even when a later print or holder write
        // throws.
        LOG.info("Executing operation createAttachment");
        // println(Object) goes through String.valueOf, so an absent input prints the word null
        // instead of failing. For example, a call with no culture prints four lines: the request
        // text, null, the version text and the time zone text. A toString that throws escapes
        // unwrapped, because these prints sit outside the try block.
        System.out.println(parameters);
        System.out.println(mailboxCulture);
        System.out.println(requestServerVersion);
        System.out.println(timeZoneContext);
        // The try covers only the two holder writes and the return. Anything that reaches the
        // catch comes from those writes, for instance a NullPointerException when a holder itself
        // is null.
        try {
            // An output reaches the caller by writing value, not by replacing the holder. The
            // runtime keeps its own reference to this Holder and reads value after the call, so
            // here it reads null.
            createAttachmentResponse.value = null;
            // The version holder is cleared the same way, so no server version object is returned
            // either.
            serverVersionInfo.value = null;
            // The explicit return has no effect beyond ending the try, because the method would
            // end here anyway.
            return ;
        } catch (Exception ex) {
            // The stack trace goes to standard error, a third channel separate from the logger and
            // from the standard-output prints.
            ex.printStackTrace();
            // Wrapping the exception in an unchecked RuntimeException lets any Exception leave a
            // method that declares no checked exceptions. The original is kept as the cause, so
            // getCause() on the thrown exception returns it.
            throw new RuntimeException(ex);
        }
    }

    /**
     * Has the largest input list in this class, shared only with getItem. Besides the request it
     * takes culture, version, time zone, date-time precision and management role, and prints all
     * six in declaration order. It then clears findItemResponse and serverVersionInfo.
     */
    public void findItem(com.microsoft.schemas.exchange.services._2006.messages.FindItemType parameters,
         com.microsoft.schemas.exchange.services._2006.types.MailboxCultureType mailboxCulture,com.microsoft.schemas.exchange.services._2006.types.RequestServerVersion requestServerVersion,com.microsoft.schemas.exchange.services._2006.types.TimeZoneContextType timeZoneContext,com.microsoft.schemas.exchange.services._2006.types.DateTimePrecisionType dateTimePrecision,com.microsoft.schemas.exchange.services._2006.types.ManagementRoleType managementRole,javax.xml.ws.Holder<com.microsoft.schemas.exchange.services._2006.messages.FindItemResponseType> findItemResponse,javax.xml.ws.Holder<com.microsoft.schemas.exchange.services._2006.types.ServerVersionInfo> serverVersionInfo) { 
        LOG.info("Executing operation findItem");
        System.out.println(parameters);
        System.out.println(mailboxCulture);
        System.out.println(requestServerVersion);
        System.out.println(timeZoneContext);
        // dateTimePrecision is printed only here and in getItem. No other code in this class reads
        // it.
        System.out.println(dateTimePrecision);
        System.out.println(managementRole);
        try {
            // The holder's incoming value is never read or printed. It is overwritten with null
            // whatever the runtime put there.
            findItemResponse.value = null;
            serverVersionInfo.value = null;
            return ;
        } catch (Exception ex) {
            ex.printStackTrace();
            throw new RuntimeException(ex);
        }
    }

    /**
     * Receives only the request and the server version, so it prints two lines. No culture or time
     * zone is passed in. The people response holder and the version holder are both left null.
     */
    public void findPeople(com.microsoft.schemas.exchange.services._2006.messages.FindPeopleType parameters,
         com.microsoft.schemas.exchange.services._2006.types.RequestServerVersion requestServerVersion,javax.xml.ws.Holder<com.microsoft.schemas.exchange.services._2006.messages.FindPeopleResponseMessageType> findPeopleResponseMessage,javax.xml.ws.Holder<com.microsoft.schemas.exchange.services._2006.types.ServerVersionInfo> serverVersionInfo) { 
        // The message names the operation as a literal, so renaming the method does not change
        // what gets logged.
        LOG.info("Executing operation findPeople");
        System.out.println(parameters);
        System.out.println(requestServerVersion);
        try {
            findPeopleResponseMessage.value = null;
            serverVersionInfo.value = null;
            return ;
        } catch (Exception ex) {
            ex.printStackTrace();
            throw new RuntimeException(ex);
        }
    }

    /**
     * Mirrors findItem's input list exactly and prints the same six values in the same order. The
     * only differences are the request type and the getItemResponse holder it sets to null.
     */
    public void getItem(com.microsoft.schemas.exchange.services._2006.messages.GetItemType parameters,
         com.microsoft.schemas.exchange.services._2006.types.MailboxCultureType mailboxCulture,com.microsoft.schemas.exchange.services._2006.types.RequestServerVersion requestServerVersion,com.microsoft.schemas.exchange.services._2006.types.TimeZoneContextType timeZoneContext,com.microsoft.schemas.exchange.services._2006.types.DateTimePrecisionType dateTimePrecision,com.microsoft.schemas.exchange.services._2006.types.ManagementRoleType managementRole,javax.xml.ws.Holder<com.microsoft.schemas.exchange.services._2006.messages.GetItemResponseType> getItemResponse,javax.xml.ws.Holder<com.microsoft.schemas.exchange.services._2006.types.ServerVersionInfo> serverVersionInfo) { 
        LOG.info("Executing operation getItem");
        System.out.println(parameters);
        System.out.println(mailboxCulture);
        System.out.println(requestServerVersion);
        System.out.println(timeZoneContext);
        System.out.println(dateTimePrecision);
        System.out.println(managementRole);
        try {
            // The response holder is written before the version holder. If this write throws, the
            // version holder keeps whatever value it arrived with.
            getItemResponse.value = null;
            serverVersionInfo.value = null;
            return ;
        } catch (Exception ex) {
            ex.printStackTrace();
            throw new RuntimeException(ex);
        }
    }

    /**
     * Prints the request, culture and version, then sets its response-message holder and the
     * version holder to null. As in every method here, only the holder writes can send control
     * into the catch, because the prints happen before the try.
     */
    public void addNewImContactToGroup(com.microsoft.schemas.exchange.services._2006.messages.AddNewImContactToGroupType parameters,
         com.microsoft.schemas.exchange.services._2006.types.MailboxCultureType mailboxCulture,com.microsoft.schemas.exchange.services._2006.types.RequestServerVersion requestServerVersion,javax.xml.ws.Holder<com.microsoft.schemas.exchange.services._2006.messages.AddNewImContactToGroupResponseMessageType> addNewImContactToGroupResponseMessage,javax.xml.ws.Holder<com.microsoft.schemas.exchange.services._2006.types.ServerVersionInfo> serverVersionInfo) { 
        LOG.info("Executing operation addNewImContactToGroup");
        System.out.println(parameters);
        System.out.println(mailboxCulture);
        System.out.println(requestServerVersion);
        try {
            addNewImContactToGroupResponseMessage.value = null;
            serverVersionInfo.value = null;
            return ;
        } catch (Exception ex) {
            ex.printStackTrace();
            throw new RuntimeException(ex);
        }
    }

    /**
     * Takes no timeZoneContext value despite its name. It prints the request, culture and version
     * and returns null in both holders.
     */
    public void getServerTimeZones(com.microsoft.schemas.exchange.services._2006.messages.GetServerTimeZonesType parameters,
         com.microsoft.schemas.exchange.services._2006.types.MailboxCultureType mailboxCulture,com.microsoft.schemas.exchange.services._2006.types.RequestServerVersion requestServerVersion,javax.xml.ws.Holder<com.microsoft.schemas.exchange.services._2006.messages.GetServerTimeZonesResponseType> getServerTimeZonesResponse,javax.xml.ws.Holder<com.microsoft.schemas.exchange.services._2006.types.ServerVersionInfo> serverVersionInfo) { 
        LOG.info("Executing operation getServerTimeZones");
        System.out.println(parameters);
        System.out.println(mailboxCulture);
        System.out.println(requestServerVersion);
        try {
            getServerTimeZonesResponse.value = null;
            serverVersionInfo.value = null;
            return ;
        } catch (Exception ex) {
            ex.printStackTrace();
            throw new RuntimeException(ex);
        }
    }

    /**
     * Takes only the request and the server version. It prints their two toString results, and
     * unpinTeamMailboxResponseMessage and serverVersionInfo both end up null.
     */
    public void unpinTeamMailbox(com.microsoft.schemas.exchange.services._2006.messages.UnpinTeamMailboxRequestType parameters,
         com.microsoft.schemas.exchange.services._2006.types.RequestServerVersion requestServerVersion,javax.xml.ws.Holder<com.microsoft.schemas.exchange.services._2006.messages.UnpinTeamMailboxResponseMessageType> unpinTeamMailboxResponseMessage,javax.xml.ws.Holder<com.microsoft.schemas.exchange.services._2006.types.ServerVersionInfo> serverVersionInfo) { 
        LOG.info("Executing operation unpinTeamMailbox");
        System.out.println(parameters);
        System.out.println(requestServerVersion);
        try {
            unpinTeamMailboxResponseMessage.value = null;
            serverVersionInfo.value = null;
            return ;
        } catch (Exception ex) {
            ex.printStackTrace();
            throw new RuntimeException(ex);
        }
    }

    /**
     * Has the same input shape as createAttachment: request, culture, version and time zone,
     * printed in that order as four lines per call. Both output holders are cleared before the
     * explicit return.
     */
    public void createFolderPath(com.microsoft.schemas.exchange.services._2006.messages.CreateFolderPathType parameters,
         com.microsoft.schemas.exchange.services._2006.types.MailboxCultureType mailboxCulture,com.microsoft.schemas.exchange.services._2006.types.RequestServerVersion requestServerVersion,com.microsoft.schemas.exchange.services._2006.types.TimeZoneContextType timeZoneContext,javax.xml.ws.Holder<com.microsoft.schemas.exchange.services._2006.messages.CreateFolderPathResponseType> createFolderPathResponse,javax.xml.ws.Holder<com.microsoft.schemas.exchange.services._2006.types.ServerVersionInfo> serverVersionInfo) { 
        LOG.info("Executing operation createFolderPath");
        System.out.println(parameters);
        System.out.println(mailboxCulture);
        System.out.println(requestServerVersion);
        // A missing time zone prints as null and changes nothing else in the method.
        System.out.println(timeZoneContext);
        try {
            createFolderPathResponse.value = null;
            serverVersionInfo.value = null;
            return ;
        } catch (Exception ex) {
            ex.printStackTrace();
            throw new RuntimeException(ex);
        }
    }

    /**
     * Prints its two inputs, the request and the server version; no culture or role is passed in.
     * The install response holder is set to null along with the version holder.
     */
    public void installApp(com.microsoft.schemas.exchange.services._2006.messages.InstallAppType parameters,
         com.microsoft.schemas.exchange.services._2006.types.RequestServerVersion requestServerVersion,javax.xml.ws.Holder<com.microsoft.schemas.exchange.services._2006.messages.InstallAppResponseType> installAppResponse,javax.xml.ws.Holder<com.microsoft.schemas.exchange.services._2006.types.ServerVersionInfo> serverVersionInfo) { 
        LOG.info("Executing operation installApp");
        System.out.println(parameters);
        System.out.println(requestServerVersion);
        try {
            installAppResponse.value = null;
            serverVersionInfo.value = null;
            return ;
        } catch (Exception ex) {
            ex.printStackTrace();
            throw new RuntimeException(ex);
        }
    }

    /**
     * Receives a management role but no culture, and prints the request, version and role in that
     * order. The role is only printed and never branched on, so every caller gets the same null
     * reply.
     */
    public void getNonIndexableItemStatistics(com.microsoft.schemas.exchange.services._2006.messages.GetNonIndexableItemStatisticsType parameters,
         com.microsoft.schemas.exchange.services._2006.types.RequestServerVersion requestServerVersion,com.microsoft.schemas.exchange.services._2006.types.ManagementRoleType managementRole,javax.xml.ws.Holder<com.microsoft.schemas.exchange.services._2006.messages.GetNonIndexableItemStatisticsResponseMessageType> getNonIndexableItemStatisticsResponseMessage,javax.xml.ws.Holder<com.microsoft.schemas.exchange.services._2006.types.ServerVersionInfo> serverVersionInfo) { 
        LOG.info("Executing operation getNonIndexableItemStatistics");
        System.out.println(parameters);
        System.out.println(requestServerVersion);
        // managementRole is the last input printed, after requestServerVersion, matching the
        // parameter order.
        System.out.println(managementRole);
        try {
            getNonIndexableItemStatisticsResponseMessage.value = null;
            serverVersionInfo.value = null;
            return ;
        } catch (Exception ex) {
            ex.printStackTrace();
            throw new RuntimeException(ex);
        }
    }

    /**
     * Prints the tracking-report request and the server version. It returns with
     * getMessageTrackingReportResponseMessage.value and serverVersionInfo.value both null.
     */
    public void getMessageTrackingReport(com.microsoft.schemas.exchange.services._2006.messages.GetMessageTrackingReportRequestType parameters,
         com.microsoft.schemas.exchange.services._2006.types.RequestServerVersion requestServerVersion,javax.xml.ws.Holder<com.microsoft.schemas.exchange.services._2006.messages.GetMessageTrackingReportResponseMessageType> getMessageTrackingReportResponseMessage,javax.xml.ws.Holder<com.microsoft.schemas.exchange.services._2006.types.ServerVersionInfo> serverVersionInfo) { 
        LOG.info("Executing operation getMessageTrackingReport");
        System.out.println(parameters);
        System.out.println(requestServerVersion);
        try {
            getMessageTrackingReportResponseMessage.value = null;
            serverVersionInfo.value = null;
            return ;
        } catch (Exception ex) {
            ex.printStackTrace();
            throw new RuntimeException(ex);
        }
    }

    /**
     * Prints three inputs: request, culture and version. If the response holder passed in were
     * null, its write would throw, be printed, and leave as a RuntimeException before the version
     * holder is touched.
     */
    public void getDelegate(com.microsoft.schemas.exchange.services._2006.messages.GetDelegateType parameters,
         com.microsoft.schemas.exchange.services._2006.types.MailboxCultureType mailboxCulture,com.microsoft.schemas.exchange.services._2006.types.RequestServerVersion requestServerVersion,javax.xml.ws.Holder<com.microsoft.schemas.exchange.services._2006.messages.GetDelegateResponseMessageType> getDelegateResponseMessage,javax.xml.ws.Holder<com.microsoft.schemas.exchange.services._2006.types.ServerVersionInfo> serverVersionInfo) { 
        LOG.info("Executing operation getDelegate");
        System.out.println(parameters);
        System.out.println(mailboxCulture);
        System.out.println(requestServerVersion);
        try {
            getDelegateResponseMessage.value = null;
            serverVersionInfo.value = null;
            return ;
        } catch (Exception ex) {
            // The printed trace and the RuntimeException's cause are the same exception object, so
            // both point at the failing holder write.
            ex.printStackTrace();
            throw new RuntimeException(ex);
        }
    }

    /**
     * Takes no culture parameter, so only the request and version lines are printed. The
     * conversation-action response holder and the version holder are both cleared.
     */
    public void applyConversationAction(com.microsoft.schemas.exchange.services._2006.messages.ApplyConversationActionType parameters,
         com.microsoft.schemas.exchange.services._2006.types.RequestServerVersion requestServerVersion,javax.xml.ws.Holder<com.microsoft.schemas.exchange.services._2006.messages.ApplyConversationActionResponseType> applyConversationActionResponse,javax.xml.ws.Holder<com.microsoft.schemas.exchange.services._2006.types.ServerVersionInfo> serverVersionInfo) { 
        LOG.info("Executing operation applyConversationAction");
        System.out.println(parameters);
        System.out.println(requestServerVersion);
        try {
            applyConversationActionResponse.value = null;
            serverVersionInfo.value = null;
            return ;
        } catch (Exception ex) {
            ex.printStackTrace();
            throw new RuntimeException(ex);
        }
    }

    /**
     * Prints the request, culture and version. Every call produces the same null reply whatever
     * the request holds, so repeated calls cannot be told apart by their result.
     */
    public void syncFolderHierarchy(com.microsoft.schemas.exchange.services._2006.messages.SyncFolderHierarchyType parameters,
         com.microsoft.schemas.exchange.services._2006.types.MailboxCultureType mailboxCulture,com.microsoft.schemas.exchange.services._2006.types.RequestServerVersion requestServerVersion,javax.xml.ws.Holder<com.microsoft.schemas.exchange.services._2006.messages.SyncFolderHierarchyResponseType> syncFolderHierarchyResponse,javax.xml.ws.Holder<com.microsoft.schemas.exchange.services._2006.types.ServerVersionInfo> serverVersionInfo) { 
        LOG.info("Executing operation syncFolderHierarchy");
        System.out.println(parameters);
        System.out.println(mailboxCulture);
        System.out.println(requestServerVersion);
        try {
            syncFolderHierarchyResponse.value = null;
            serverVersionInfo.value = null;
            return ;
        } catch (Exception ex) {
            ex.printStackTrace();
            throw new RuntimeException(ex);
        }
    }

    /**
     * Has the same two-input form as getMessageTrackingReport. It prints the request and version,
     * then sets the find-report response holder and the version holder to null.
     */
    public void findMessageTrackingReport(com.microsoft.schemas.exchange.services._2006.messages.FindMessageTrackingReportRequestType parameters,
         com.microsoft.schemas.exchange.services._2006.types.RequestServerVersion requestServerVersion,javax.xml.ws.Holder<com.microsoft.schemas.exchange.services._2006.messages.FindMessageTrackingReportResponseMessageType> findMessageTrackingReportResponseMessage,javax.xml.ws.Holder<com.microsoft.schemas.exchange.services._2006.types.ServerVersionInfo> serverVersionInfo) { 
        LOG.info("Executing operation findMessageTrackingReport");
        System.out.println(parameters);
        System.out.println(requestServerVersion);
        try {
            findMessageTrackingReportResponseMessage.value = null;
            serverVersionInfo.value = null;
            return ;
        } catch (Exception ex) {
            ex.printStackTrace();
            throw new RuntimeException(ex);
        }
    }

    /**
     * Prints the request, culture and version as three lines, then clears syncFolderItemsResponse
     * and serverVersionInfo. The request object is only read through its toString and is never
     * changed.
     */
    public void syncFolderItems(com.microsoft.schemas.exchange.services._2006.messages.SyncFolderItemsType parameters,
         com.microsoft.schemas.exchange.services._2006.types.MailboxCultureType mailboxCulture,com.microsoft.schemas.exchange.services._2006.types.RequestServerVersion requestServerVersion,javax.xml.ws.Holder<com.microsoft.schemas.exchange.services._2006.messages.SyncFolderItemsResponseType> syncFolderItemsResponse,javax.xml.ws.Holder<com.microsoft.schemas.exchange.services._2006.types.ServerVersionInfo> serverVersionInfo) { 
        LOG.info("Executing operation syncFolderItems");
        System.out.println(parameters);
        System.out.println(mailboxCulture);
        System.out.println(requestServerVersion);
        try {
            syncFolderItemsResponse.value = null;
            serverVersionInfo.value = null;
            return ;
        } catch (Exception ex) {
            ex.printStackTrace();
            throw new RuntimeException(ex);
        }
    }

    /**
     * Takes the request, culture and version. It opens nothing else; its only effects are the log
     * record, three printed lines and the two null holder values.
     */
    public void playOnPhone(com.microsoft.schemas.exchange.services._2006.messages.PlayOnPhoneType parameters,
         com.microsoft.schemas.exchange.services._2006.types.MailboxCultureType mailboxCulture,com.microsoft.schemas.exchange.services._2006.types.RequestServerVersion requestServerVersion,javax.xml.ws.Holder<com.microsoft.schemas.exchange.services._2006.messages.PlayOnPhoneResponseMessageType> playOnPhoneResponseMessage,javax.xml.ws.Holder<com.microsoft.schemas.exchange.services._2006.types.ServerVersionInfo> serverVersionInfo) { 
        LOG.info("Executing operation playOnPhone");
        System.out.println(parameters);
        System.out.println(mailboxCulture);
        System.out.println(requestServerVersion);
        try {
            playOnPhoneResponseMessage.value = null;
            serverVersionInfo.value = null;
            return ;
        } catch (Exception ex) {
            ex.printStackTrace();
            throw new RuntimeException(ex);
        }
    }

    /**
     * Prints two lines, one for the request and one for the version. The response-message holder
     * is left null, so the caller receives no value.
     */
    public void getAppMarketplaceUrl(com.microsoft.schemas.exchange.services._2006.messages.GetAppMarketplaceUrlType parameters,
         com.microsoft.schemas.exchange.services._2006.types.RequestServerVersion requestServerVersion,javax.xml.ws.Holder<com.microsoft.schemas.exchange.services._2006.messages.GetAppMarketplaceUrlResponseMessageType> getAppMarketplaceUrlResponseMessage,javax.xml.ws.Holder<com.microsoft.schemas.exchange.services._2006.types.ServerVersionInfo> serverVersionInfo) { 
        LOG.info("Executing operation getAppMarketplaceUrl");
        System.out.println(parameters);
        System.out.println(requestServerVersion);
        try {
            getAppMarketplaceUrlResponseMessage.value = null;
            serverVersionInfo.value = null;
            return ;
        } catch (Exception ex) {
            ex.printStackTrace();
            throw new RuntimeException(ex);
        }
    }

    /**
     * Prints its four inputs in declaration order: request, culture, version, time zone. A null
     * time zone prints as the word null and raises no error.
     */
    public void updateFolder(com.microsoft.schemas.exchange.services._2006.messages.UpdateFolderType parameters,
         com.microsoft.schemas.exchange.services._2006.types.MailboxCultureType mailboxCulture,com.microsoft.schemas.exchange.services._2006.types.RequestServerVersion requestServerVersion,com.microsoft.schemas.exchange.services._2006.types.TimeZoneContextType timeZoneContext,javax.xml.ws.Holder<com.microsoft.schemas.exchange.services._2006.messages.UpdateFolderResponseType> updateFolderResponse,javax.xml.ws.Holder<com.microsoft.schemas.exchange.services._2006.types.ServerVersionInfo> serverVersionInfo) { 
        LOG.info("Executing operation updateFolder");
        System.out.println(parameters);
        System.out.println(mailboxCulture);
        System.out.println(requestServerVersion);
        System.out.println(timeZoneContext);
        try {
            updateFolderResponse.value = null;
            serverVersionInfo.value = null;
            return ;
        } catch (Exception ex) {
            ex.printStackTrace();
            throw new RuntimeException(ex);
        }
    }

    /**
     * Prints the request, culture and version, then sets disconnectPhoneCallResponseMessage and
     * serverVersionInfo to null. Its structure matches playOnPhone apart from the types involved.
     */
    public void disconnectPhoneCall(com.microsoft.schemas.exchange.services._2006.messages.DisconnectPhoneCallType parameters,
         com.microsoft.schemas.exchange.services._2006.types.MailboxCultureType mailboxCulture,com.microsoft.schemas.exchange.services._2006.types.RequestServerVersion requestServerVersion,javax.xml.ws.Holder<com.microsoft.schemas.exchange.services._2006.messages.DisconnectPhoneCallResponseMessageType> disconnectPhoneCallResponseMessage,javax.xml.ws.Holder<com.microsoft.schemas.exchange.services._2006.types.ServerVersionInfo> serverVersionInfo) { 
        LOG.info("Executing operation disconnectPhoneCall");
        System.out.println(parameters);
        System.out.println(mailboxCulture);
        System.out.println(requestServerVersion);
        try {
            disconnectPhoneCallResponseMessage.value = null;
            serverVersionInfo.value = null;
            return ;
        } catch (Exception ex) {
            ex.printStackTrace();
            throw new RuntimeException(ex);
        }
    }

    /**
     * Prints three inputs, then clears both holders. The request's contents are never inspected,
     * so an empty request and a full one give the same result.
     */
    public void copyItem(com.microsoft.schemas.exchange.services._2006.messages.CopyItemType parameters,
         com.microsoft.schemas.exchange.services._2006.types.MailboxCultureType mailboxCulture,com.microsoft.schemas.exchange.services._2006.types.RequestServerVersion requestServerVersion,javax.xml.ws.Holder<com.microsoft.schemas.exchange.services._2006.messages.CopyItemResponseType> copyItemResponse,javax.xml.ws.Holder<com.microsoft.schemas.exchange.services._2006.types.ServerVersionInfo> serverVersionInfo) { 
        LOG.info("Executing operation copyItem");
        System.out.println(parameters);
        System.out.println(mailboxCulture);
        System.out.println(requestServerVersion);
        try {
            copyItemResponse.value = null;
            serverVersionInfo.value = null;
            return ;
        } catch (Exception ex) {
            ex.printStackTrace();
            throw new RuntimeException(ex);
        }
    }

    /**
     * Prints the request, culture and version, then clears both holders. A failing holder write is
     * both printed and carried as the cause of the rethrown exception, so the error shows up
     * twice.
     */
    public void archiveItem(com.microsoft.schemas.exchange.services._2006.messages.ArchiveItemType parameters,
         com.microsoft.schemas.exchange.services._2006.types.MailboxCultureType mailboxCulture,com.microsoft.schemas.exchange.services._2006.types.RequestServerVersion requestServerVersion,javax.xml.ws.Holder<com.microsoft.schemas.exchange.services._2006.messages.ArchiveItemResponseType> archiveItemResponse,javax.xml.ws.Holder<com.microsoft.schemas.exchange.services._2006.types.ServerVersionInfo> serverVersionInfo) { 
        LOG.info("Executing operation archiveItem");
        System.out.println(parameters);
        System.out.println(mailboxCulture);
        System.out.println(requestServerVersion);
        try {
            archiveItemResponse.value = null;
            serverVersionInfo.value = null;
            return ;
        } catch (Exception ex) {
            ex.printStackTrace();
            throw new RuntimeException(ex);
        }
    }

    /**
     * Prints the request, culture and version in that order. It then sets the update response
     * holder and the version holder to null, so no response object is produced.
     */
    public void updateUserConfiguration(com.microsoft.schemas.exchange.services._2006.messages.UpdateUserConfigurationType parameters,
         com.microsoft.schemas.exchange.services._2006.types.MailboxCultureType mailboxCulture,com.microsoft.schemas.exchange.services._2006.types.RequestServerVersion requestServerVersion,javax.xml.ws.Holder<com.microsoft.schemas.exchange.services._2006.messages.UpdateUserConfigurationResponseType> updateUserConfigurationResponse,javax.xml.ws.Holder<com.microsoft.schemas.exchange.services._2006.types.ServerVersionInfo> serverVersionInfo) { 
        LOG.info("Executing operation updateUserConfiguration");
        System.out.println(parameters);
        System.out.println(mailboxCulture);
        System.out.println(requestServerVersion);
        try {
            updateUserConfigurationResponse.value = null;
            serverVersionInfo.value = null;
            return ;
        } catch (Exception ex) {
            ex.printStackTrace();
            throw new RuntimeException(ex);
        }
    }

    /**
     * Prints three inputs and clears addImGroupResponseMessage and serverVersionInfo. Concurrent
     * calls share no mutable data beyond the static logger and System.out.
     */
    public void addImGroup(com.microsoft.schemas.exchange.services._2006.messages.AddImGroupType parameters,
         com.microsoft.schemas.exchange.services._2006.types.MailboxCultureType mailboxCulture,com.microsoft.schemas.exchange.services._2006.types.RequestServerVersion requestServerVersion,javax.xml.ws.Holder<com.microsoft.schemas.exchange.services._2006.messages.AddImGroupResponseMessageType> addImGroupResponseMessage,javax.xml.ws.Holder<com.microsoft.schemas.exchange.services._2006.types.ServerVersionInfo> serverVersionInfo) { 
        LOG.info("Executing operation addImGroup");
        System.out.println(parameters);
        System.out.println(mailboxCulture);
        System.out.println(requestServerVersion);
        try {
            addImGroupResponseMessage.value = null;
            serverVersionInfo.value = null;
            return ;
        } catch (Exception ex) {
            ex.printStackTrace();
            throw new RuntimeException(ex);
        }
    }

    /**
     * One of two operations here, the other being getUserOofSettings, whose request and response
     * types end in Request and Response rather than Type. The body is the usual one: two printed
     * inputs (request, version) and two null holders.
     */
    public void setUserOofSettings(com.microsoft.schemas.exchange.services._2006.messages.SetUserOofSettingsRequest parameters,
         com.microsoft.schemas.exchange.services._2006.types.RequestServerVersion requestServerVersion,javax.xml.ws.Holder<com.microsoft.schemas.exchange.services._2006.messages.SetUserOofSettingsResponse> setUserOofSettingsResponse,javax.xml.ws.Holder<com.microsoft.schemas.exchange.services._2006.types.ServerVersionInfo> serverVersionInfo) { 
        LOG.info("Executing operation setUserOofSettings");
        System.out.println(parameters);
        System.out.println(requestServerVersion);
        try {
            setUserOofSettingsResponse.value = null;
            serverVersionInfo.value = null;
            return ;
        } catch (Exception ex) {
            ex.printStackTrace();
            throw new RuntimeException(ex);
        }
    }

    /**
     * Takes five inputs (request, culture, version, time zone and management role) and prints them
     * in that order, five lines per call. Its input list is findItem's minus dateTimePrecision.
     */
    public void updateItemInRecoverableItems(com.microsoft.schemas.exchange.services._2006.messages.UpdateItemInRecoverableItemsType parameters,
         com.microsoft.schemas.exchange.services._2006.types.MailboxCultureType mailboxCulture,com.microsoft.schemas.exchange.services._2006.types.RequestServerVersion requestServerVersion,com.microsoft.schemas.exchange.services._2006.types.TimeZoneContextType timeZoneContext,com.microsoft.schemas.exchange.services._2006.types.ManagementRoleType managementRole,javax.xml.ws.Holder<com.microsoft.schemas.exchange.services._2006.messages.UpdateItemInRecoverableItemsResponseType> updateItemInRecoverableItemsResponse,javax.xml.ws.Holder<com.microsoft.schemas.exchange.services._2006.types.ServerVersionInfo> serverVersionInfo) { 
        LOG.info("Executing operation updateItemInRecoverableItems");
        System.out.println(parameters);
        System.out.println(mailboxCulture);
        System.out.println(requestServerVersion);
        System.out.println(timeZoneContext);
        // The role is printed after the time zone here, because it is the last declared input.
        System.out.println(managementRole);
        try {
            updateItemInRecoverableItemsResponse.value = null;
            serverVersionInfo.value = null;
            return ;
        } catch (Exception ex) {
            ex.printStackTrace();
            throw new RuntimeException(ex);
        }
    }

    /**
     * Prints the request, culture and version, then sets sendItemResponse.value and
     * serverVersionInfo.value to null. Nothing is sent or stored; the printed lines and the log
     * record are the only output.
     */
    public void sendItem(com.microsoft.schemas.exchange.services._2006.messages.SendItemType parameters,
         com.microsoft.schemas.exchange.services._2006.types.MailboxCultureType mailboxCulture,com.microsoft.schemas.exchange.services._2006.types.RequestServerVersion requestServerVersion,javax.xml.ws.Holder<com.microsoft.schemas.exchange.services._2006.messages.SendItemResponseType> sendItemResponse,javax.xml.ws.Holder<com.microsoft.schemas.exchange.services._2006.types.ServerVersionInfo> serverVersionInfo) { 
        LOG.info("Executing operation sendItem");
        System.out.println(parameters);
        System.out.println(mailboxCulture);
        System.out.println(requestServerVersion);
        try {
            sendItemResponse.value = null;
            serverVersionInfo.value = null;
            return ;
        } catch (Exception ex) {
            ex.printStackTrace();
            throw new RuntimeException(ex);
        }
    }

    /**
     * Receives a management role instead of a culture. It prints the request, version and role,
     * then clears the hold response-message holder and the version holder.
     */
    public void getHoldOnMailboxes(com.microsoft.schemas.exchange.services._2006.messages.GetHoldOnMailboxesType parameters,
         com.microsoft.schemas.exchange.services._2006.types.RequestServerVersion requestServerVersion,com.microsoft.schemas.exchange.services._2006.types.ManagementRoleType managementRole,javax.xml.ws.Holder<com.microsoft.schemas.exchange.services._2006.messages.GetHoldOnMailboxesResponseMessageType> getHoldOnMailboxesResponseMessage,javax.xml.ws.Holder<com.microsoft.schemas.exchange.services._2006.types.ServerVersionInfo> serverVersionInfo) { 
        LOG.info("Executing operation getHoldOnMailboxes");
        System.out.println(parameters);
        System.out.println(requestServerVersion);
        System.out.println(managementRole);
        try {
            getHoldOnMailboxesResponseMessage.value = null;
            serverVersionInfo.value = null;
            return ;
        } catch (Exception ex) {
            ex.printStackTrace();
            throw new RuntimeException(ex);
        }
    }

    /**
     * Prints four inputs: request, culture, version and time zone. Its response holder is then
     * cleared like all the others before the return.
     */
    public void updateInboxRules(com.microsoft.schemas.exchange.services._2006.messages.UpdateInboxRulesRequestType parameters,
         com.microsoft.schemas.exchange.services._2006.types.MailboxCultureType mailboxCulture,com.microsoft.schemas.exchange.services._2006.types.RequestServerVersion requestServerVersion,com.microsoft.schemas.exchange.services._2006.types.TimeZoneContextType timeZoneContext,javax.xml.ws.Holder<com.microsoft.schemas.exchange.services._2006.messages.UpdateInboxRulesResponseType> updateInboxRulesResponse,javax.xml.ws.Holder<com.microsoft.schemas.exchange.services._2006.types.ServerVersionInfo> serverVersionInfo) { 
        LOG.info("Executing operation updateInboxRules");
        System.out.println(parameters);
        System.out.println(mailboxCulture);
        System.out.println(requestServerVersion);
        System.out.println(timeZoneContext);
        try {
            updateInboxRulesResponse.value = null;
            serverVersionInfo.value = null;
            return ;
        } catch (Exception ex) {
            ex.printStackTrace();
            throw new RuntimeException(ex);
        }
    }

    /**
     * Prints its two inputs, request then version, on separate lines. convertIdResponse and
     * serverVersionInfo come back null whatever the request contains.
     */
    public void convertId(com.microsoft.schemas.exchange.services._2006.messages.ConvertIdType parameters,
         com.microsoft.schemas.exchange.services._2006.types.RequestServerVersion requestServerVersion,javax.xml.ws.Holder<com.microsoft.schemas.exchange.services._2006.messages.ConvertIdResponseType> convertIdResponse,javax.xml.ws.Holder<com.microsoft.schemas.exchange.services._2006.types.ServerVersionInfo> serverVersionInfo) { 
        LOG.info("Executing operation convertId");
        System.out.println(parameters);
        System.out.println(requestServerVersion);
        try {
            convertIdResponse.value = null;
            serverVersionInfo.value = null;
            return ;
        } catch (Exception ex) {
            ex.printStackTrace();
            throw new RuntimeException(ex);
        }
    }

    /**
     * Prints the request, culture and version, then clears createManagedFolderResponse and
     * serverVersionInfo. It returns normally whenever both holders exist.
     */
    public void createManagedFolder(com.microsoft.schemas.exchange.services._2006.messages.CreateManagedFolderRequestType parameters,
         com.microsoft.schemas.exchange.services._2006.types.MailboxCultureType mailboxCulture,com.microsoft.schemas.exchange.services._2006.types.RequestServerVersion requestServerVersion,javax.xml.ws.Holder<com.microsoft.schemas.exchange.services._2006.messages.CreateManagedFolderResponseType> createManagedFolderResponse,javax.xml.ws.Holder<com.microsoft.schemas.exchange.services._2006.types.ServerVersionInfo> serverVersionInfo) { 
        LOG.info("Executing operation createManagedFolder");
        System.out.println(parameters);
        System.out.println(mailboxCulture);
        System.out.println(requestServerVersion);
        try {
            createManagedFolderResponse.value = null;
            serverVersionInfo.value = null;
            return ;
        } catch (Exception ex) {
            ex.printStackTrace();
            throw new RuntimeException(ex);
        }
    }

    /**
     * Prints three inputs and clears both holders. An empty or missing request gives the same
     * outcome as a full one, since the request is only printed.
     */
    public void getRooms(com.microsoft.schemas.exchange.services._2006.messages.GetRoomsType parameters,
         com.microsoft.schemas.exchange.services._2006.types.MailboxCultureType mailboxCulture,com.microsoft.schemas.exchange.services._2006.types.RequestServerVersion requestServerVersion,javax.xml.ws.Holder<com.microsoft.schemas.exchange.services._2006.messages.GetRoomsResponseMessageType> getRoomsResponseMessage,javax.xml.ws.Holder<com.microsoft.schemas.exchange.services._2006.types.ServerVersionInfo> serverVersionInfo) { 
        LOG.info("Executing operation getRooms");
        System.out.println(parameters);
        System.out.println(mailboxCulture);
        System.out.println(requestServerVersion);
        try {
            getRoomsResponseMessage.value = null;
            serverVersionInfo.value = null;
            return ;
        } catch (Exception ex) {
            ex.printStackTrace();
            throw new RuntimeException(ex);
        }
    }

    /**
     * Prints the request, culture and version, then sets the migration response-message holder and
     * the version holder to null. Calling it twice has the same effect as calling it once, apart
     * from the extra output.
     */
    public void setImListMigrationCompleted(com.microsoft.schemas.exchange.services._2006.messages.SetImListMigrationCompletedType parameters,
         com.microsoft.schemas.exchange.services._2006.types.MailboxCultureType mailboxCulture,com.microsoft.schemas.exchange.services._2006.types.RequestServerVersion requestServerVersion,javax.xml.ws.Holder<com.microsoft.schemas.exchange.services._2006.messages.SetImListMigrationCompletedResponseMessageType> setImListMigrationCompletedResponseMessage,javax.xml.ws.Holder<com.microsoft.schemas.exchange.services._2006.types.ServerVersionInfo> serverVersionInfo) { 
        LOG.info("Executing operation setImListMigrationCompleted");
        System.out.println(parameters);
        System.out.println(mailboxCulture);
        System.out.println(requestServerVersion);
        try {
            setImListMigrationCompletedResponseMessage.value = null;
            serverVersionInfo.value = null;
            return ;
        } catch (Exception ex) {
            ex.printStackTrace();
            throw new RuntimeException(ex);
        }
    }

    /**
     * Prints three inputs and clears unsubscribeResponse and serverVersionInfo. The class keeps no
     * records, so nothing is removed by this call.
     */
    public void unsubscribe(com.microsoft.schemas.exchange.services._2006.messages.UnsubscribeType parameters,
         com.microsoft.schemas.exchange.services._2006.types.MailboxCultureType mailboxCulture,com.microsoft.schemas.exchange.services._2006.types.RequestServerVersion requestServerVersion,javax.xml.ws.Holder<com.microsoft.schemas.exchange.services._2006.messages.UnsubscribeResponseType> unsubscribeResponse,javax.xml.ws.Holder<com.microsoft.schemas.exchange.services._2006.types.ServerVersionInfo> serverVersionInfo) { 
        LOG.info("Executing operation unsubscribe");
        System.out.println(parameters);
        System.out.println(mailboxCulture);
        System.out.println(requestServerVersion);
        try {
            unsubscribeResponse.value = null;
            serverVersionInfo.value = null;
            return ;
        } catch (Exception ex) {
            ex.printStackTrace();
            throw new RuntimeException(ex);
        }
    }

    /**
     * Takes the request, version and management role and prints them in that order.
     * searchMailboxesResponse and serverVersionInfo are both left null.
     */
    public void searchMailboxes(com.microsoft.schemas.exchange.services._2006.messages.SearchMailboxesType parameters,
         com.microsoft.schemas.exchange.services._2006.types.RequestServerVersion requestServerVersion,com.microsoft.schemas.exchange.services._2006.types.ManagementRoleType managementRole,javax.xml.ws.Holder<com.microsoft.schemas.exchange.services._2006.messages.SearchMailboxesResponseType> searchMailboxesResponse,javax.xml.ws.Holder<com.microsoft.schemas.exchange.services._2006.types.ServerVersionInfo> serverVersionInfo) { 
        LOG.info("Executing operation searchMailboxes");
        System.out.println(parameters);
        System.out.println(requestServerVersion);
        System.out.println(managementRole);
        try {
            searchMailboxesResponse.value = null;
            serverVersionInfo.value = null;
            return ;
        } catch (Exception ex) {
            ex.printStackTrace();
            throw new RuntimeException(ex);
        }
    }

    /**
     * Prints the request, culture and version on three lines, then clears copyFolderResponse and
     * serverVersionInfo. Its control flow matches moveFolder below.
     */
    public void copyFolder(com.microsoft.schemas.exchange.services._2006.messages.CopyFolderType parameters,
         com.microsoft.schemas.exchange.services._2006.types.MailboxCultureType mailboxCulture,com.microsoft.schemas.exchange.services._2006.types.RequestServerVersion requestServerVersion,javax.xml.ws.Holder<com.microsoft.schemas.exchange.services._2006.messages.CopyFolderResponseType> copyFolderResponse,javax.xml.ws.Holder<com.microsoft.schemas.exchange.services._2006.types.ServerVersionInfo> serverVersionInfo) { 
        LOG.info("Executing operation copyFolder");
        System.out.println(parameters);
        System.out.println(mailboxCulture);
        System.out.println(requestServerVersion);
        try {
            copyFolderResponse.value = null;
            serverVersionInfo.value = null;
            return ;
        } catch (Exception ex) {
            ex.printStackTrace();
            throw new RuntimeException(ex);
        }
    }

    /**
     * Has the same flow as copyFolder: three prints, two null holders, and a catch that reports
     * and rethrows anything those two writes throw.
     */
    public void moveFolder(com.microsoft.schemas.exchange.services._2006.messages.MoveFolderType parameters,
         com.microsoft.schemas.exchange.services._2006.types.MailboxCultureType mailboxCulture,com.microsoft.schemas.exchange.services._2006.types.RequestServerVersion requestServerVersion,javax.xml.ws.Holder<com.microsoft.schemas.exchange.services._2006.messages.MoveFolderResponseType> moveFolderResponse,javax.xml.ws.Holder<com.microsoft.schemas.exchange.services._2006.types.ServerVersionInfo> serverVersionInfo) { 
        LOG.info("Executing operation moveFolder");
        System.out.println(parameters);
        System.out.println(mailboxCulture);
        System.out.println(requestServerVersion);
        try {
            moveFolderResponse.value = null;
            serverVersionInfo.value = null;
            return ;
        } catch (Exception ex) {
            ex.printStackTrace();
            throw new RuntimeException(ex);
        }
    }

    /**
     * Prints the request, culture and version. Because expandDLResponse is set to null, the caller
     * receives no response object whatever the request names.
     */
    public void expandDL(com.microsoft.schemas.exchange.services._2006.messages.ExpandDLType parameters,
         com.microsoft.schemas.exchange.services._2006.types.MailboxCultureType mailboxCulture,com.microsoft.schemas.exchange.services._2006.types.RequestServerVersion requestServerVersion,javax.xml.ws.Holder<com.microsoft.schemas.exchange.services._2006.messages.ExpandDLResponseType> expandDLResponse,javax.xml.ws.Holder<com.microsoft.schemas.exchange.services._2006.types.ServerVersionInfo> serverVersionInfo) { 
        LOG.info("Executing operation expandDL");
        System.out.println(parameters);
        System.out.println(mailboxCulture);
        System.out.println(requestServerVersion);
        try {
            expandDLResponse.value = null;
            serverVersionInfo.value = null;
            return ;
        } catch (Exception ex) {
            ex.printStackTrace();
            throw new RuntimeException(ex);
        }
    }

    /**
     * Prints the request, culture and version. No item is touched, and both deleteItemResponse and
     * serverVersionInfo are set to null before the method returns.
     */
    public void deleteItem(com.microsoft.schemas.exchange.services._2006.messages.DeleteItemType parameters,
         com.microsoft.schemas.exchange.services._2006.types.MailboxCultureType mailboxCulture,com.microsoft.schemas.exchange.services._2006.types.RequestServerVersion requestServerVersion,javax.xml.ws.Holder<com.microsoft.schemas.exchange.services._2006.messages.DeleteItemResponseType> deleteItemResponse,javax.xml.ws.Holder<com.microsoft.schemas.exchange.services._2006.types.ServerVersionInfo> serverVersionInfo) { 
        LOG.info("Executing operation deleteItem");
        System.out.println(parameters);
        System.out.println(mailboxCulture);
        System.out.println(requestServerVersion);
        try {
            deleteItemResponse.value = null;
            serverVersionInfo.value = null;
            return ;
        } catch (Exception ex) {
            ex.printStackTrace();
            throw new RuntimeException(ex);
        }
    }

    /**
     * Prints three inputs and clears two holders. The steps run in a fixed order (log record, then
     * prints, then holder writes), so a print that throws leaves both holders unwritten.
     */
    public void setImGroup(com.microsoft.schemas.exchange.services._2006.messages.SetImGroupType parameters,
         com.microsoft.schemas.exchange.services._2006.types.MailboxCultureType mailboxCulture,com.microsoft.schemas.exchange.services._2006.types.RequestServerVersion requestServerVersion,javax.xml.ws.Holder<com.microsoft.schemas.exchange.services._2006.messages.SetImGroupResponseMessageType> setImGroupResponseMessage,javax.xml.ws.Holder<com.microsoft.schemas.exchange.services._2006.types.ServerVersionInfo> serverVersionInfo) { 
        LOG.info("Executing operation setImGroup");
        System.out.println(parameters);
        System.out.println(mailboxCulture);
        System.out.println(requestServerVersion);
        try {
            setImGroupResponseMessage.value = null;
            serverVersionInfo.value = null;
            return ;
        } catch (Exception ex) {
            ex.printStackTrace();
            throw new RuntimeException(ex);
        }
    }

    /**
     * Receives only the request and version, unlike most item operations here that also take a
     * culture. Both are printed, and the conversation-items response holder and the version holder
     * are set to null.
     */
    public void getConversationItems(com.microsoft.schemas.exchange.services._2006.messages.GetConversationItemsType parameters,
         com.microsoft.schemas.exchange.services._2006.types.RequestServerVersion requestServerVersion,javax.xml.ws.Holder<com.microsoft.schemas.exchange.services._2006.messages.GetConversationItemsResponseType> getConversationItemsResponse,javax.xml.ws.Holder<com.microsoft.schemas.exchange.services._2006.types.ServerVersionInfo> serverVersionInfo) { 
        LOG.info("Executing operation getConversationItems");
        System.out.println(parameters);
        System.out.println(requestServerVersion);
        try {
            getConversationItemsResponse.value = null;
            serverVersionInfo.value = null;
            return ;
        } catch (Exception ex) {
            ex.printStackTrace();
            throw new RuntimeException(ex);
        }
    }

    /**
     * Prints the request, culture and version, then clears emptyFolderResponse and
     * serverVersionInfo. The request is never modified, so the caller's object stays as it was.
     */
    public void emptyFolder(com.microsoft.schemas.exchange.services._2006.messages.EmptyFolderType parameters,
         com.microsoft.schemas.exchange.services._2006.types.MailboxCultureType mailboxCulture,com.microsoft.schemas.exchange.services._2006.types.RequestServerVersion requestServerVersion,javax.xml.ws.Holder<com.microsoft.schemas.exchange.services._2006.messages.EmptyFolderResponseType> emptyFolderResponse,javax.xml.ws.Holder<com.microsoft.schemas.exchange.services._2006.types.ServerVersionInfo> serverVersionInfo) { 
        LOG.info("Executing operation emptyFolder");
        System.out.println(parameters);
        System.out.println(mailboxCulture);
        System.out.println(requestServerVersion);
        try {
            emptyFolderResponse.value = null;
            serverVersionInfo.value = null;
            return ;
        } catch (Exception ex) {
            ex.printStackTrace();
            throw new RuntimeException(ex);
        }
    }

    /**
     * Prints its two inputs, request and version, then sets getAppManifestsResponse and
     * serverVersionInfo to null.
     */
    public void getAppManifests(com.microsoft.schemas.exchange.services._2006.messages.GetAppManifestsType parameters,
         com.microsoft.schemas.exchange.services._2006.types.RequestServerVersion requestServerVersion,javax.xml.ws.Holder<com.microsoft.schemas.exchange.services._2006.messages.GetAppManifestsResponseType> getAppManifestsResponse,javax.xml.ws.Holder<com.microsoft.schemas.exchange.services._2006.types.ServerVersionInfo> serverVersionInfo) { 
        LOG.info("Executing operation getAppManifests");
        System.out.println(parameters);
        System.out.println(requestServerVersion);
        try {
            getAppManifestsResponse.value = null;
            serverVersionInfo.value = null;
            return ;
        } catch (Exception ex) {
            ex.printStackTrace();
            throw new RuntimeException(ex);
        }
    }

    /**
     * Prints four inputs (request, culture, version, time zone) in the same order as updateFolder.
     * It then clears updateItemResponse and serverVersionInfo.
     */
    public void updateItem(com.microsoft.schemas.exchange.services._2006.messages.UpdateItemType parameters,
         com.microsoft.schemas.exchange.services._2006.types.MailboxCultureType mailboxCulture,com.microsoft.schemas.exchange.services._2006.types.RequestServerVersion requestServerVersion,com.microsoft.schemas.exchange.services._2006.types.TimeZoneContextType timeZoneContext,javax.xml.ws.Holder<com.microsoft.schemas.exchange.services._2006.messages.UpdateItemResponseType> updateItemResponse,javax.xml.ws.Holder<com.microsoft.schemas.exchange.services._2006.types.ServerVersionInfo> serverVersionInfo) { 
        LOG.info("Executing operation updateItem");
        System.out.println(parameters);
        System.out.println(mailboxCulture);
        System.out.println(requestServerVersion);
        System.out.println(timeZoneContext);
        try {
            updateItemResponse.value = null;
            serverVersionInfo.value = null;
            return ;
        } catch (Exception ex) {
            ex.printStackTrace();
            throw new RuntimeException(ex);
        }
    }

    /**
     * Prints the request, culture and version, then clears uploadItemsResponse and
     * serverVersionInfo. However large the request is, it is only converted to text once and
     * printed.
     */
    public void uploadItems(com.microsoft.schemas.exchange.services._2006.messages.UploadItemsType parameters,
         com.microsoft.schemas.exchange.services._2006.types.MailboxCultureType mailboxCulture,com.microsoft.schemas.exchange.services._2006.types.RequestServerVersion requestServerVersion,javax.xml.ws.Holder<com.microsoft.schemas.exchange.services._2006.messages.UploadItemsResponseType> uploadItemsResponse,javax.xml.ws.Holder<com.microsoft.schemas.exchange.services._2006.types.ServerVersionInfo> serverVersionInfo) { 
        LOG.info("Executing operation uploadItems");
        System.out.println(parameters);
        System.out.println(mailboxCulture);
        System.out.println(requestServerVersion);
        try {
            uploadItemsResponse.value = null;
            serverVersionInfo.value = null;
            return ;
        } catch (Exception ex) {
            ex.printStackTrace();
            throw new RuntimeException(ex);
        }
    }

    /**
     * Has the same inputs (request, culture, version) and the same flow as addNewImContactToGroup.
     * Only the request type and the response-message holder differ.
     */
    public void addImContactToGroup(com.microsoft.schemas.exchange.services._2006.messages.AddImContactToGroupType parameters,
         com.microsoft.schemas.exchange.services._2006.types.MailboxCultureType mailboxCulture,com.microsoft.schemas.exchange.services._2006.types.RequestServerVersion requestServerVersion,javax.xml.ws.Holder<com.microsoft.schemas.exchange.services._2006.messages.AddImContactToGroupResponseMessageType> addImContactToGroupResponseMessage,javax.xml.ws.Holder<com.microsoft.schemas.exchange.services._2006.types.ServerVersionInfo> serverVersionInfo) { 
        LOG.info("Executing operation addImContactToGroup");
        System.out.println(parameters);
        System.out.println(mailboxCulture);
        System.out.println(requestServerVersion);
        try {
            addImContactToGroupResponseMessage.value = null;
            serverVersionInfo.value = null;
            return ;
        } catch (Exception ex) {
            ex.printStackTrace();
            throw new RuntimeException(ex);
        }
    }

    /**
     * Prints the request and version only. Both outputs, getPersonaResponseMessage and
     * serverVersionInfo, are set to null.
     */
    public void getPersona(com.microsoft.schemas.exchange.services._2006.messages.GetPersonaType parameters,
         com.microsoft.schemas.exchange.services._2006.types.RequestServerVersion requestServerVersion,javax.xml.ws.Holder<com.microsoft.schemas.exchange.services._2006.messages.GetPersonaResponseMessageType> getPersonaResponseMessage,javax.xml.ws.Holder<com.microsoft.schemas.exchange.services._2006.types.ServerVersionInfo> serverVersionInfo) { 
        LOG.info("Executing operation getPersona");
        System.out.println(parameters);
        System.out.println(requestServerVersion);
        try {
            getPersonaResponseMessage.value = null;
            serverVersionInfo.value = null;
            return ;
        } catch (Exception ex) {
            ex.printStackTrace();
            throw new RuntimeException(ex);
        }
    }

    /**
     * Receives the request and version, prints them, and clears findConversationResponseMessage
     * and serverVersionInfo. It has no culture or time zone input to print.
     */
    public void findConversation(com.microsoft.schemas.exchange.services._2006.messages.FindConversationType parameters,
         com.microsoft.schemas.exchange.services._2006.types.RequestServerVersion requestServerVersion,javax.xml.ws.Holder<com.microsoft.schemas.exchange.services._2006.messages.FindConversationResponseMessageType> findConversationResponseMessage,javax.xml.ws.Holder<com.microsoft.schemas.exchange.services._2006.types.ServerVersionInfo> serverVersionInfo) { 
        LOG.info("Executing operation findConversation");
        System.out.println(parameters);
        System.out.println(requestServerVersion);
        try {
            findConversationResponseMessage.value = null;
            serverVersionInfo.value = null;
            return ;
        } catch (Exception ex) {
            ex.printStackTrace();
            throw new RuntimeException(ex);
        }
    }

    /**
     * Prints the request, culture and version. Neither this method nor addImContactToGroup changes
     * any shared data, so add and remove calls can arrive in any order with the same results.
     */
    public void removeImContactFromGroup(com.microsoft.schemas.exchange.services._2006.messages.RemoveImContactFromGroupType parameters,
         com.microsoft.schemas.exchange.services._2006.types.MailboxCultureType mailboxCulture,com.microsoft.schemas.exchange.services._2006.types.RequestServerVersion requestServerVersion,javax.xml.ws.Holder<com.microsoft.schemas.exchange.services._2006.messages.RemoveImContactFromGroupResponseMessageType> removeImContactFromGroupResponseMessage,javax.xml.ws.Holder<com.microsoft.schemas.exchange.services._2006.types.ServerVersionInfo> serverVersionInfo) { 
        LOG.info("Executing operation removeImContactFromGroup");
        System.out.println(parameters);
        System.out.println(mailboxCulture);
        System.out.println(requestServerVersion);
        try {
            removeImContactFromGroupResponseMessage.value = null;
            serverVersionInfo.value = null;
            return ;
        } catch (Exception ex) {
            ex.printStackTrace();
            throw new RuntimeException(ex);
        }
    }

    /**
     * Prints four inputs: request, culture, version and time zone. getFolderResponse and
     * serverVersionInfo are both left null, so no folder object is returned.
     */
    public void getFolder(com.microsoft.schemas.exchange.services._2006.messages.GetFolderType parameters,
         com.microsoft.schemas.exchange.services._2006.types.MailboxCultureType mailboxCulture,com.microsoft.schemas.exchange.services._2006.types.RequestServerVersion requestServerVersion,com.microsoft.schemas.exchange.services._2006.types.TimeZoneContextType timeZoneContext,javax.xml.ws.Holder<com.microsoft.schemas.exchange.services._2006.messages.GetFolderResponseType> getFolderResponse,javax.xml.ws.Holder<com.microsoft.schemas.exchange.services._2006.types.ServerVersionInfo> serverVersionInfo) { 
        LOG.info("Executing operation getFolder");
        System.out.println(parameters);
        System.out.println(mailboxCulture);
        System.out.println(requestServerVersion);
        System.out.println(timeZoneContext);
        try {
            getFolderResponse.value = null;
            serverVersionInfo.value = null;
            return ;
        } catch (Exception ex) {
            ex.printStackTrace();
            throw new RuntimeException(ex);
        }
    }

    /**
     * Prints the request, culture and version, then sets getImItemsResponseMessage and
     * serverVersionInfo to null.
     */
    public void getImItems(com.microsoft.schemas.exchange.services._2006.messages.GetImItemsType parameters,
         com.microsoft.schemas.exchange.services._2006.types.MailboxCultureType mailboxCulture,com.microsoft.schemas.exchange.services._2006.types.RequestServerVersion requestServerVersion,javax.xml.ws.Holder<com.microsoft.schemas.exchange.services._2006.messages.GetImItemsResponseMessageType> getImItemsResponseMessage,javax.xml.ws.Holder<com.microsoft.schemas.exchange.services._2006.types.ServerVersionInfo> serverVersionInfo) { 
        LOG.info("Executing operation getImItems");
        System.out.println(parameters);
        System.out.println(mailboxCulture);
        System.out.println(requestServerVersion);
        try {
            getImItemsResponseMessage.value = null;
            serverVersionInfo.value = null;
            return ;
        } catch (Exception ex) {
            ex.printStackTrace();
            throw new RuntimeException(ex);
        }
    }

    /**
     * Has the same input shape as getNonIndexableItemStatistics. It prints the request, version
     * and management role in that order, then clears both holders.
     */
    public void getNonIndexableItemDetails(com.microsoft.schemas.exchange.services._2006.messages.GetNonIndexableItemDetailsType parameters,
         com.microsoft.schemas.exchange.services._2006.types.RequestServerVersion requestServerVersion,com.microsoft.schemas.exchange.services._2006.types.ManagementRoleType managementRole,javax.xml.ws.Holder<com.microsoft.schemas.exchange.services._2006.messages.GetNonIndexableItemDetailsResponseMessageType> getNonIndexableItemDetailsResponseMessage,javax.xml.ws.Holder<com.microsoft.schemas.exchange.services._2006.types.ServerVersionInfo> serverVersionInfo) { 
        LOG.info("Executing operation getNonIndexableItemDetails");
        System.out.println(parameters);
        System.out.println(requestServerVersion);
        System.out.println(managementRole);
        try {
            getNonIndexableItemDetailsResponseMessage.value = null;
            serverVersionInfo.value = null;
            return ;
        } catch (Exception ex) {
            ex.printStackTrace();
            throw new RuntimeException(ex);
        }
    }

    /**
     * Takes only the request and version. Its reply holder is set to null, so this method creates
     * and returns no value of any kind.
     */
    public void getClientAccessToken(com.microsoft.schemas.exchange.services._2006.messages.GetClientAccessTokenType parameters,
         com.microsoft.schemas.exchange.services._2006.types.RequestServerVersion requestServerVersion,javax.xml.ws.Holder<com.microsoft.schemas.exchange.services._2006.messages.GetClientAccessTokenResponseType> getClientAccessTokenResponse,javax.xml.ws.Holder<com.microsoft.schemas.exchange.services._2006.types.ServerVersionInfo> serverVersionInfo) { 
        LOG.info("Executing operation getClientAccessToken");
        System.out.println(parameters);
        System.out.println(requestServerVersion);
        try {
            getClientAccessTokenResponse.value = null;
            serverVersionInfo.value = null;
            return ;
        } catch (Exception ex) {
            ex.printStackTrace();
            throw new RuntimeException(ex);
        }
    }

    /**
     * Prints the request, version and management role, after which setTeamMailboxResponseMessage
     * and serverVersionInfo end up null.
     */
    public void setTeamMailbox(com.microsoft.schemas.exchange.services._2006.messages.SetTeamMailboxRequestType parameters,
         com.microsoft.schemas.exchange.services._2006.types.RequestServerVersion requestServerVersion,com.microsoft.schemas.exchange.services._2006.types.ManagementRoleType managementRole,javax.xml.ws.Holder<com.microsoft.schemas.exchange.services._2006.messages.SetTeamMailboxResponseMessageType> setTeamMailboxResponseMessage,javax.xml.ws.Holder<com.microsoft.schemas.exchange.services._2006.types.ServerVersionInfo> serverVersionInfo) { 
        LOG.info("Executing operation setTeamMailbox");
        System.out.println(parameters);
        System.out.println(requestServerVersion);
        System.out.println(managementRole);
        try {
            setTeamMailboxResponseMessage.value = null;
            serverVersionInfo.value = null;
            return ;
        } catch (Exception ex) {
            ex.printStackTrace();
            throw new RuntimeException(ex);
        }
    }

    /**
     * Declares requestServerVersion before mailboxCulture, and the prints follow that order. The
     * second printed line is therefore the version, not the culture as in most other operations.
     */
    public void getServiceConfiguration(com.microsoft.schemas.exchange.services._2006.messages.GetServiceConfigurationType parameters,
         com.microsoft.schemas.exchange.services._2006.types.RequestServerVersion requestServerVersion,com.microsoft.schemas.exchange.services._2006.types.MailboxCultureType mailboxCulture,javax.xml.ws.Holder<com.microsoft.schemas.exchange.services._2006.messages.GetServiceConfigurationResponseMessageType> getServiceConfigurationResponse,javax.xml.ws.Holder<com.microsoft.schemas.exchange.services._2006.types.ServerVersionInfo> serverVersionInfo) { 
        LOG.info("Executing operation getServiceConfiguration");
        System.out.println(parameters);
        System.out.println(requestServerVersion);
        // The culture is printed last here, matching its position in this parameter list.
        System.out.println(mailboxCulture);
        try {
            getServiceConfigurationResponse.value = null;
            serverVersionInfo.value = null;
            return ;
        } catch (Exception ex) {
            ex.printStackTrace();
            throw new RuntimeException(ex);
        }
    }

    /**
     * Prints the request, culture and version, then clears removeDelegateResponseMessage and
     * serverVersionInfo. addDelegate and updateDelegate share this exact flow.
     */
    public void removeDelegate(com.microsoft.schemas.exchange.services._2006.messages.RemoveDelegateType parameters,
         com.microsoft.schemas.exchange.services._2006.types.MailboxCultureType mailboxCulture,com.microsoft.schemas.exchange.services._2006.types.RequestServerVersion requestServerVersion,javax.xml.ws.Holder<com.microsoft.schemas.exchange.services._2006.messages.RemoveDelegateResponseMessageType> removeDelegateResponseMessage,javax.xml.ws.Holder<com.microsoft.schemas.exchange.services._2006.types.ServerVersionInfo> serverVersionInfo) { 
        LOG.info("Executing operation removeDelegate");
        System.out.println(parameters);
        System.out.println(mailboxCulture);
        System.out.println(requestServerVersion);
        try {
            removeDelegateResponseMessage.value = null;
            serverVersionInfo.value = null;
            return ;
        } catch (Exception ex) {
            ex.printStackTrace();
            throw new RuntimeException(ex);
        }
    }

    /**
     * Prints the request, culture and version, then sets deleteAttachmentResponse and
     * serverVersionInfo to null. Unlike createAttachment, it receives no time zone.
     */
    public void deleteAttachment(com.microsoft.schemas.exchange.services._2006.messages.DeleteAttachmentType parameters,
         com.microsoft.schemas.exchange.services._2006.types.MailboxCultureType mailboxCulture,com.microsoft.schemas.exchange.services._2006.types.RequestServerVersion requestServerVersion,javax.xml.ws.Holder<com.microsoft.schemas.exchange.services._2006.messages.DeleteAttachmentResponseType> deleteAttachmentResponse,javax.xml.ws.Holder<com.microsoft.schemas.exchange.services._2006.types.ServerVersionInfo> serverVersionInfo) { 
        LOG.info("Executing operation deleteAttachment");
        System.out.println(parameters);
        System.out.println(mailboxCulture);
        System.out.println(requestServerVersion);
        try {
            deleteAttachmentResponse.value = null;
            serverVersionInfo.value = null;
            return ;
        } catch (Exception ex) {
            ex.printStackTrace();
            throw new RuntimeException(ex);
        }
    }

    /**
     * Prints three inputs (request, culture, version) and clears both holders. The catch is
     * reached only if a holder write fails, for instance when a holder is null.
     */
    public void removeContactFromImList(com.microsoft.schemas.exchange.services._2006.messages.RemoveContactFromImListType parameters,
         com.microsoft.schemas.exchange.services._2006.types.MailboxCultureType mailboxCulture,com.microsoft.schemas.exchange.services._2006.types.RequestServerVersion requestServerVersion,javax.xml.ws.Holder<com.microsoft.schemas.exchange.services._2006.messages.RemoveContactFromImListResponseMessageType> removeContactFromImListResponseMessage,javax.xml.ws.Holder<com.microsoft.schemas.exchange.services._2006.types.ServerVersionInfo> serverVersionInfo) { 
        LOG.info("Executing operation removeContactFromImList");
        System.out.println(parameters);
        System.out.println(mailboxCulture);
        System.out.println(requestServerVersion);
        try {
            removeContactFromImListResponseMessage.value = null;
            serverVersionInfo.value = null;
            return ;
        } catch (Exception ex) {
            ex.printStackTrace();
            throw new RuntimeException(ex);
        }
    }

    /**
     * Prints the request, version and management role in that order, then sets both output holders
     * to null.
     */
    public void getSearchableMailboxes(com.microsoft.schemas.exchange.services._2006.messages.GetSearchableMailboxesType parameters,
         com.microsoft.schemas.exchange.services._2006.types.RequestServerVersion requestServerVersion,com.microsoft.schemas.exchange.services._2006.types.ManagementRoleType managementRole,javax.xml.ws.Holder<com.microsoft.schemas.exchange.services._2006.messages.GetSearchableMailboxesResponseMessageType> getSearchableMailboxesResponseMessage,javax.xml.ws.Holder<com.microsoft.schemas.exchange.services._2006.types.ServerVersionInfo> serverVersionInfo) { 
        LOG.info("Executing operation getSearchableMailboxes");
        System.out.println(parameters);
        System.out.println(requestServerVersion);
        System.out.println(managementRole);
        try {
            getSearchableMailboxesResponseMessage.value = null;
            serverVersionInfo.value = null;
            return ;
        } catch (Exception ex) {
            ex.printStackTrace();
            throw new RuntimeException(ex);
        }
    }

    /**
     * Prints the request, culture and version. This method, createUserConfiguration and
     * updateUserConfiguration keep no data, so a getUserConfiguration call after a create still
     * returns null.
     */
    public void deleteUserConfiguration(com.microsoft.schemas.exchange.services._2006.messages.DeleteUserConfigurationType parameters,
         com.microsoft.schemas.exchange.services._2006.types.MailboxCultureType mailboxCulture,com.microsoft.schemas.exchange.services._2006.types.RequestServerVersion requestServerVersion,javax.xml.ws.Holder<com.microsoft.schemas.exchange.services._2006.messages.DeleteUserConfigurationResponseType> deleteUserConfigurationResponse,javax.xml.ws.Holder<com.microsoft.schemas.exchange.services._2006.types.ServerVersionInfo> serverVersionInfo) { 
        LOG.info("Executing operation deleteUserConfiguration");
        System.out.println(parameters);
        System.out.println(mailboxCulture);
        System.out.println(requestServerVersion);
        try {
            deleteUserConfigurationResponse.value = null;
            serverVersionInfo.value = null;
            return ;
        } catch (Exception ex) {
            ex.printStackTrace();
            throw new RuntimeException(ex);
        }
    }

    /**
     * Like getServiceConfiguration, declares requestServerVersion ahead of mailboxCulture and
     * prints in that order: request, version, culture.
     */
    public void getMailTips(com.microsoft.schemas.exchange.services._2006.messages.GetMailTipsType parameters,
         com.microsoft.schemas.exchange.services._2006.types.RequestServerVersion requestServerVersion,com.microsoft.schemas.exchange.services._2006.types.MailboxCultureType mailboxCulture,javax.xml.ws.Holder<com.microsoft.schemas.exchange.services._2006.messages.GetMailTipsResponseMessageType> getMailTipsResponseMessage,javax.xml.ws.Holder<com.microsoft.schemas.exchange.services._2006.types.ServerVersionInfo> serverVersionInfo) { 
        LOG.info("Executing operation getMailTips");
        System.out.println(parameters);
        System.out.println(requestServerVersion);
        System.out.println(mailboxCulture);
        try {
            getMailTipsResponseMessage.value = null;
            serverVersionInfo.value = null;
            return ;
        } catch (Exception ex) {
            ex.printStackTrace();
            throw new RuntimeException(ex);
        }
    }

    /**
     * Prints the request, culture and version, then sets getImItemListResponseMessage and
     * serverVersionInfo to null.
     */
    public void getImItemList(com.microsoft.schemas.exchange.services._2006.messages.GetImItemListType parameters,
         com.microsoft.schemas.exchange.services._2006.types.MailboxCultureType mailboxCulture,com.microsoft.schemas.exchange.services._2006.types.RequestServerVersion requestServerVersion,javax.xml.ws.Holder<com.microsoft.schemas.exchange.services._2006.messages.GetImItemListResponseMessageType> getImItemListResponseMessage,javax.xml.ws.Holder<com.microsoft.schemas.exchange.services._2006.types.ServerVersionInfo> serverVersionInfo) { 
        LOG.info("Executing operation getImItemList");
        System.out.println(parameters);
        System.out.println(mailboxCulture);
        System.out.println(requestServerVersion);
        try {
            getImItemListResponseMessage.value = null;
            serverVersionInfo.value = null;
            return ;
        } catch (Exception ex) {
            ex.printStackTrace();
            throw new RuntimeException(ex);
        }
    }

    /**
     * Prints three inputs, then clears both holders. No date is computed, so the caller receives a
     * null response message.
     */
    public void getPasswordExpirationDate(com.microsoft.schemas.exchange.services._2006.messages.GetPasswordExpirationDateType parameters,
         com.microsoft.schemas.exchange.services._2006.types.MailboxCultureType mailboxCulture,com.microsoft.schemas.exchange.services._2006.types.RequestServerVersion requestServerVersion,javax.xml.ws.Holder<com.microsoft.schemas.exchange.services._2006.messages.GetPasswordExpirationDateResponseMessageType> getPasswordExpirationDateResponseMessage,javax.xml.ws.Holder<com.microsoft.schemas.exchange.services._2006.types.ServerVersionInfo> serverVersionInfo) { 
        LOG.info("Executing operation getPasswordExpirationDate");
        System.out.println(parameters);
        System.out.println(mailboxCulture);
        System.out.println(requestServerVersion);
        try {
            getPasswordExpirationDateResponseMessage.value = null;
            serverVersionInfo.value = null;
            return ;
        } catch (Exception ex) {
            ex.printStackTrace();
            throw new RuntimeException(ex);
        }
    }

    /**
     * Prints the request, culture and version and sets both holders to null. Its body is identical
     * to addDistributionGroupToImList apart from the types.
     */
    public void removeDistributionGroupFromImList(com.microsoft.schemas.exchange.services._2006.messages.RemoveDistributionGroupFromImListType parameters,
         com.microsoft.schemas.exchange.services._2006.types.MailboxCultureType mailboxCulture,com.microsoft.schemas.exchange.services._2006.types.RequestServerVersion requestServerVersion,javax.xml.ws.Holder<com.microsoft.schemas.exchange.services._2006.messages.RemoveDistributionGroupFromImListResponseMessageType> removeDistributionGroupFromImListResponseMessage,javax.xml.ws.Holder<com.microsoft.schemas.exchange.services._2006.types.ServerVersionInfo> serverVersionInfo) { 
        LOG.info("Executing operation removeDistributionGroupFromImList");
        System.out.println(parameters);
        System.out.println(mailboxCulture);
        System.out.println(requestServerVersion);
        try {
            removeDistributionGroupFromImListResponseMessage.value = null;
            serverVersionInfo.value = null;
            return ;
        } catch (Exception ex) {
            ex.printStackTrace();
            throw new RuntimeException(ex);
        }
    }

    /**
     * Prints the request, culture and version, then sets updateDelegateResponseMessage and
     * serverVersionInfo to null before the explicit return.
     */
    public void updateDelegate(com.microsoft.schemas.exchange.services._2006.messages.UpdateDelegateType parameters,
         com.microsoft.schemas.exchange.services._2006.types.MailboxCultureType mailboxCulture,com.microsoft.schemas.exchange.services._2006.types.RequestServerVersion requestServerVersion,javax.xml.ws.Holder<com.microsoft.schemas.exchange.services._2006.messages.UpdateDelegateResponseMessageType> updateDelegateResponseMessage,javax.xml.ws.Holder<com.microsoft.schemas.exchange.services._2006.types.ServerVersionInfo> serverVersionInfo) { 
        LOG.info("Executing operation updateDelegate");
        System.out.println(parameters);
        System.out.println(mailboxCulture);
        System.out.println(requestServerVersion);
        try {
            updateDelegateResponseMessage.value = null;
            serverVersionInfo.value = null;
            return ;
        } catch (Exception ex) {
            ex.printStackTrace();
            throw new RuntimeException(ex);
        }
    }

    /**
     * Prints three inputs and returns with null holders without waiting. The call completes as
     * soon as the two holder writes finish.
     */
    public void getStreamingEvents(com.microsoft.schemas.exchange.services._2006.messages.GetStreamingEventsType parameters,
         com.microsoft.schemas.exchange.services._2006.types.MailboxCultureType mailboxCulture,com.microsoft.schemas.exchange.services._2006.types.RequestServerVersion requestServerVersion,javax.xml.ws.Holder<com.microsoft.schemas.exchange.services._2006.messages.GetStreamingEventsResponseType> getStreamingEventsResponse,javax.xml.ws.Holder<com.microsoft.schemas.exchange.services._2006.types.ServerVersionInfo> serverVersionInfo) { 
        LOG.info("Executing operation getStreamingEvents");
        System.out.println(parameters);
        System.out.println(mailboxCulture);
        System.out.println(requestServerVersion);
        try {
            getStreamingEventsResponse.value = null;
            serverVersionInfo.value = null;
            return ;
        } catch (Exception ex) {
            ex.printStackTrace();
            throw new RuntimeException(ex);
        }
    }

    /**
     * Prints four inputs (request, culture, version and time zone), then clears
     * createFolderResponse and serverVersionInfo.
     */
    public void createFolder(com.microsoft.schemas.exchange.services._2006.messages.CreateFolderType parameters,
         com.microsoft.schemas.exchange.services._2006.types.MailboxCultureType mailboxCulture,com.microsoft.schemas.exchange.services._2006.types.RequestServerVersion requestServerVersion,com.microsoft.schemas.exchange.services._2006.types.TimeZoneContextType timeZoneContext,javax.xml.ws.Holder<com.microsoft.schemas.exchange.services._2006.messages.CreateFolderResponseType> createFolderResponse,javax.xml.ws.Holder<com.microsoft.schemas.exchange.services._2006.types.ServerVersionInfo> serverVersionInfo) { 
        LOG.info("Executing operation createFolder");
        System.out.println(parameters);
        System.out.println(mailboxCulture);
        System.out.println(requestServerVersion);
        System.out.println(timeZoneContext);
        try {
            createFolderResponse.value = null;
            serverVersionInfo.value = null;
            return ;
        } catch (Exception ex) {
            ex.printStackTrace();
            throw new RuntimeException(ex);
        }
    }

    /**
     * Prints the request, version and management role, then sets both holders to null.
     */
    public void getDiscoverySearchConfiguration(com.microsoft.schemas.exchange.services._2006.messages.GetDiscoverySearchConfigurationType parameters,
         com.microsoft.schemas.exchange.services._2006.types.RequestServerVersion requestServerVersion,com.microsoft.schemas.exchange.services._2006.types.ManagementRoleType managementRole,javax.xml.ws.Holder<com.microsoft.schemas.exchange.services._2006.messages.GetDiscoverySearchConfigurationResponseMessageType> getDiscoverySearchConfigurationResponseMessage,javax.xml.ws.Holder<com.microsoft.schemas.exchange.services._2006.types.ServerVersionInfo> serverVersionInfo) { 
        LOG.info("Executing operation getDiscoverySearchConfiguration");
        System.out.println(parameters);
        System.out.println(requestServerVersion);
        System.out.println(managementRole);
        try {
            getDiscoverySearchConfigurationResponseMessage.value = null;
            serverVersionInfo.value = null;
            return ;
        } catch (Exception ex) {
            ex.printStackTrace();
            throw new RuntimeException(ex);
        }
    }

    /**
     * Prints the request, culture and version, then clears getEventsResponse and
     * serverVersionInfo. The class tracks no events, so every call returns the same null result.
     */
    public void getEvents(com.microsoft.schemas.exchange.services._2006.messages.GetEventsType parameters,
         com.microsoft.schemas.exchange.services._2006.types.MailboxCultureType mailboxCulture,com.microsoft.schemas.exchange.services._2006.types.RequestServerVersion requestServerVersion,javax.xml.ws.Holder<com.microsoft.schemas.exchange.services._2006.messages.GetEventsResponseType> getEventsResponse,javax.xml.ws.Holder<com.microsoft.schemas.exchange.services._2006.types.ServerVersionInfo> serverVersionInfo) { 
        LOG.info("Executing operation getEvents");
        System.out.println(parameters);
        System.out.println(mailboxCulture);
        System.out.println(requestServerVersion);
        try {
            getEventsResponse.value = null;
            serverVersionInfo.value = null;
            return ;
        } catch (Exception ex) {
            ex.printStackTrace();
            throw new RuntimeException(ex);
        }
    }

    /**
     * Prints the request, culture and version. resolveNamesResponse is left null, so no name in
     * the request is matched against anything.
     */
    public void resolveNames(com.microsoft.schemas.exchange.services._2006.messages.ResolveNamesType parameters,
         com.microsoft.schemas.exchange.services._2006.types.MailboxCultureType mailboxCulture,com.microsoft.schemas.exchange.services._2006.types.RequestServerVersion requestServerVersion,javax.xml.ws.Holder<com.microsoft.schemas.exchange.services._2006.messages.ResolveNamesResponseType> resolveNamesResponse,javax.xml.ws.Holder<com.microsoft.schemas.exchange.services._2006.types.ServerVersionInfo> serverVersionInfo) { 
        LOG.info("Executing operation resolveNames");
        System.out.println(parameters);
        System.out.println(mailboxCulture);
        System.out.println(requestServerVersion);
        try {
            resolveNamesResponse.value = null;
            serverVersionInfo.value = null;
            return ;
        } catch (Exception ex) {
            ex.printStackTrace();
            throw new RuntimeException(ex);
        }
    }

    /**
     * The only operation whose second parameter is timeZoneContext and which takes no culture. It
     * prints the request, time zone, then version, in that order.
     */
    public void getUserAvailability(com.microsoft.schemas.exchange.services._2006.messages.GetUserAvailabilityRequestType parameters,
         com.microsoft.schemas.exchange.services._2006.types.TimeZoneContextType timeZoneContext,com.microsoft.schemas.exchange.services._2006.types.RequestServerVersion requestServerVersion,javax.xml.ws.Holder<com.microsoft.schemas.exchange.services._2006.messages.GetUserAvailabilityResponseType> getUserAvailabilityResponse,javax.xml.ws.Holder<com.microsoft.schemas.exchange.services._2006.types.ServerVersionInfo> serverVersionInfo) { 
        LOG.info("Executing operation getUserAvailability");
        System.out.println(parameters);
        // Here the time zone is the second printed line, ahead of the version.
        System.out.println(timeZoneContext);
        System.out.println(requestServerVersion);
        try {
            getUserAvailabilityResponse.value = null;
            serverVersionInfo.value = null;
            return ;
        } catch (Exception ex) {
            ex.printStackTrace();
            throw new RuntimeException(ex);
        }
    }

    /**
     * Prints the request, culture and version, then sets getRoomListsResponseMessage and
     * serverVersionInfo to null, following the same flow as getRooms.
     */
    public void getRoomLists(com.microsoft.schemas.exchange.services._2006.messages.GetRoomListsType parameters,
         com.microsoft.schemas.exchange.services._2006.types.MailboxCultureType mailboxCulture,com.microsoft.schemas.exchange.services._2006.types.RequestServerVersion requestServerVersion,javax.xml.ws.Holder<com.microsoft.schemas.exchange.services._2006.messages.GetRoomListsResponseMessageType> getRoomListsResponseMessage,javax.xml.ws.Holder<com.microsoft.schemas.exchange.services._2006.types.ServerVersionInfo> serverVersionInfo) { 
        LOG.info("Executing operation getRoomLists");
        System.out.println(parameters);
        System.out.println(mailboxCulture);
        System.out.println(requestServerVersion);
        try {
            getRoomListsResponseMessage.value = null;
            serverVersionInfo.value = null;
            return ;
        } catch (Exception ex) {
            ex.printStackTrace();
            throw new RuntimeException(ex);
        }
    }

    /**
     * Takes the request and version, prints both, and clears getSharingMetadataResponseMessage and
     * serverVersionInfo.
     */
    public void getSharingMetadata(com.microsoft.schemas.exchange.services._2006.messages.GetSharingMetadataType parameters,
         com.microsoft.schemas.exchange.services._2006.types.RequestServerVersion requestServerVersion,javax.xml.ws.Holder<com.microsoft.schemas.exchange.services._2006.messages.GetSharingMetadataResponseMessageType> getSharingMetadataResponseMessage,javax.xml.ws.Holder<com.microsoft.schemas.exchange.services._2006.types.ServerVersionInfo> serverVersionInfo) { 
        LOG.info("Executing operation getSharingMetadata");
        System.out.println(parameters);
        System.out.println(requestServerVersion);
        try {
            getSharingMetadataResponseMessage.value = null;
            serverVersionInfo.value = null;
            return ;
        } catch (Exception ex) {
            ex.printStackTrace();
            throw new RuntimeException(ex);
        }
    }

    /**
     * Prints two inputs and leaves both holders null, the same shape as getSharingMetadata and
     * refreshSharingFolder.
     */
    public void getSharingFolder(com.microsoft.schemas.exchange.services._2006.messages.GetSharingFolderType parameters,
         com.microsoft.schemas.exchange.services._2006.types.RequestServerVersion requestServerVersion,javax.xml.ws.Holder<com.microsoft.schemas.exchange.services._2006.messages.GetSharingFolderResponseMessageType> getSharingFolderResponseMessage,javax.xml.ws.Holder<com.microsoft.schemas.exchange.services._2006.types.ServerVersionInfo> serverVersionInfo) { 
        LOG.info("Executing operation getSharingFolder");
        System.out.println(parameters);
        System.out.println(requestServerVersion);
        try {
            getSharingFolderResponseMessage.value = null;
            serverVersionInfo.value = null;
            return ;
        } catch (Exception ex) {
            ex.printStackTrace();
            throw new RuntimeException(ex);
        }
    }

    /**
     * Prints the request and version, then sets disableAppResponse and serverVersionInfo to null.
     */
    public void disableApp(com.microsoft.schemas.exchange.services._2006.messages.DisableAppType parameters,
         com.microsoft.schemas.exchange.services._2006.types.RequestServerVersion requestServerVersion,javax.xml.ws.Holder<com.microsoft.schemas.exchange.services._2006.messages.DisableAppResponseType> disableAppResponse,javax.xml.ws.Holder<com.microsoft.schemas.exchange.services._2006.types.ServerVersionInfo> serverVersionInfo) { 
        LOG.info("Executing operation disableApp");
        System.out.println(parameters);
        System.out.println(requestServerVersion);
        try {
            disableAppResponse.value = null;
            serverVersionInfo.value = null;
            return ;
        } catch (Exception ex) {
            ex.printStackTrace();
            throw new RuntimeException(ex);
        }
    }

    /**
     * Has the same two-input form as installApp and disableApp. None of the three stores anything,
     * so their calls have no effect on one another.
     */
    public void uninstallApp(com.microsoft.schemas.exchange.services._2006.messages.UninstallAppType parameters,
         com.microsoft.schemas.exchange.services._2006.types.RequestServerVersion requestServerVersion,javax.xml.ws.Holder<com.microsoft.schemas.exchange.services._2006.messages.UninstallAppResponseType> uninstallAppResponse,javax.xml.ws.Holder<com.microsoft.schemas.exchange.services._2006.types.ServerVersionInfo> serverVersionInfo) { 
        LOG.info("Executing operation uninstallApp");
        System.out.println(parameters);
        System.out.println(requestServerVersion);
        try {
            uninstallAppResponse.value = null;
            serverVersionInfo.value = null;
            return ;
        } catch (Exception ex) {
            ex.printStackTrace();
            throw new RuntimeException(ex);
        }
    }

    /**
     * Prints the request, culture and version, then sets markAllItemsAsReadResponse and
     * serverVersionInfo to null.
     */
    public void markAllItemsAsRead(com.microsoft.schemas.exchange.services._2006.messages.MarkAllItemsAsReadType parameters,
         com.microsoft.schemas.exchange.services._2006.types.MailboxCultureType mailboxCulture,com.microsoft.schemas.exchange.services._2006.types.RequestServerVersion requestServerVersion,javax.xml.ws.Holder<com.microsoft.schemas.exchange.services._2006.messages.MarkAllItemsAsReadResponseType> markAllItemsAsReadResponse,javax.xml.ws.Holder<com.microsoft.schemas.exchange.services._2006.types.ServerVersionInfo> serverVersionInfo) { 
        LOG.info("Executing operation markAllItemsAsRead");
        System.out.println(parameters);
        System.out.println(mailboxCulture);
        System.out.println(requestServerVersion);
        try {
            markAllItemsAsReadResponse.value = null;
            serverVersionInfo.value = null;
            return ;
        } catch (Exception ex) {
            ex.printStackTrace();
            throw new RuntimeException(ex);
        }
    }

    /**
     * Prints the request, culture and version, then sets
     * addDistributionGroupToImListResponseMessage and serverVersionInfo to null.
     */
    public void addDistributionGroupToImList(com.microsoft.schemas.exchange.services._2006.messages.AddDistributionGroupToImListType parameters,
         com.microsoft.schemas.exchange.services._2006.types.MailboxCultureType mailboxCulture,com.microsoft.schemas.exchange.services._2006.types.RequestServerVersion requestServerVersion,javax.xml.ws.Holder<com.microsoft.schemas.exchange.services._2006.messages.AddDistributionGroupToImListResponseMessageType> addDistributionGroupToImListResponseMessage,javax.xml.ws.Holder<com.microsoft.schemas.exchange.services._2006.types.ServerVersionInfo> serverVersionInfo) { 
        LOG.info("Executing operation addDistributionGroupToImList");
        System.out.println(parameters);
        System.out.println(mailboxCulture);
        System.out.println(requestServerVersion);
        try {
            addDistributionGroupToImListResponseMessage.value = null;
            serverVersionInfo.value = null;
            return ;
        } catch (Exception ex) {
            ex.printStackTrace();
            throw new RuntimeException(ex);
        }
    }

    /**
     * Prints three inputs and returns null in deleteFolderResponse and serverVersionInfo. Unlike
     * createFolder, it takes no time zone input.
     */
    public void deleteFolder(com.microsoft.schemas.exchange.services._2006.messages.DeleteFolderType parameters,
         com.microsoft.schemas.exchange.services._2006.types.MailboxCultureType mailboxCulture,com.microsoft.schemas.exchange.services._2006.types.RequestServerVersion requestServerVersion,javax.xml.ws.Holder<com.microsoft.schemas.exchange.services._2006.messages.DeleteFolderResponseType> deleteFolderResponse,javax.xml.ws.Holder<com.microsoft.schemas.exchange.services._2006.types.ServerVersionInfo> serverVersionInfo) { 
        LOG.info("Executing operation deleteFolder");
        System.out.println(parameters);
        System.out.println(mailboxCulture);
        System.out.println(requestServerVersion);
        try {
            deleteFolderResponse.value = null;
            serverVersionInfo.value = null;
            return ;
        } catch (Exception ex) {
            ex.printStackTrace();
            throw new RuntimeException(ex);
        }
    }

    /**
     * Prints the request, culture and version, then clears getUserConfigurationResponse and
     * serverVersionInfo.
     */
    public void getUserConfiguration(com.microsoft.schemas.exchange.services._2006.messages.GetUserConfigurationType parameters,
         com.microsoft.schemas.exchange.services._2006.types.MailboxCultureType mailboxCulture,com.microsoft.schemas.exchange.services._2006.types.RequestServerVersion requestServerVersion,javax.xml.ws.Holder<com.microsoft.schemas.exchange.services._2006.messages.GetUserConfigurationResponseType> getUserConfigurationResponse,javax.xml.ws.Holder<com.microsoft.schemas.exchange.services._2006.types.ServerVersionInfo> serverVersionInfo) { 
        LOG.info("Executing operation getUserConfiguration");
        System.out.println(parameters);
        System.out.println(mailboxCulture);
        System.out.println(requestServerVersion);
        try {
            getUserConfigurationResponse.value = null;
            serverVersionInfo.value = null;
            return ;
        } catch (Exception ex) {
            ex.printStackTrace();
            throw new RuntimeException(ex);
        }
    }

    /**
     * Prints three inputs and leaves two holders null, matching addImGroup and setImGroup.
     */
    public void removeImGroup(com.microsoft.schemas.exchange.services._2006.messages.RemoveImGroupType parameters,
         com.microsoft.schemas.exchange.services._2006.types.MailboxCultureType mailboxCulture,com.microsoft.schemas.exchange.services._2006.types.RequestServerVersion requestServerVersion,javax.xml.ws.Holder<com.microsoft.schemas.exchange.services._2006.messages.RemoveImGroupResponseMessageType> removeImGroupResponseMessage,javax.xml.ws.Holder<com.microsoft.schemas.exchange.services._2006.types.ServerVersionInfo> serverVersionInfo) { 
        LOG.info("Executing operation removeImGroup");
        System.out.println(parameters);
        System.out.println(mailboxCulture);
        System.out.println(requestServerVersion);
        try {
            removeImGroupResponseMessage.value = null;
            serverVersionInfo.value = null;
            return ;
        } catch (Exception ex) {
            ex.printStackTrace();
            throw new RuntimeException(ex);
        }
    }

    /**
     * Takes both a culture and a management role, unlike searchMailboxes, which has a role but no
     * culture. It prints the request, culture, version and role in that order.
     */
    public void exportItems(com.microsoft.schemas.exchange.services._2006.messages.ExportItemsType parameters,
         com.microsoft.schemas.exchange.services._2006.types.MailboxCultureType mailboxCulture,com.microsoft.schemas.exchange.services._2006.types.RequestServerVersion requestServerVersion,com.microsoft.schemas.exchange.services._2006.types.ManagementRoleType managementRole,javax.xml.ws.Holder<com.microsoft.schemas.exchange.services._2006.messages.ExportItemsResponseType> exportItemsResponse,javax.xml.ws.Holder<com.microsoft.schemas.exchange.services._2006.types.ServerVersionInfo> serverVersionInfo) { 
        LOG.info("Executing operation exportItems");
        System.out.println(parameters);
        System.out.println(mailboxCulture);
        System.out.println(requestServerVersion);
        // The role comes fourth here because it follows requestServerVersion in the parameter
        // list.
        System.out.println(managementRole);
        try {
            exportItemsResponse.value = null;
            serverVersionInfo.value = null;
            return ;
        } catch (Exception ex) {
            ex.printStackTrace();
            throw new RuntimeException(ex);
        }
    }

    /**
     * Shares setUserOofSettings' Request/Response naming and its two inputs. It prints the request
     * and version and clears both holders.
     */
    public void getUserOofSettings(com.microsoft.schemas.exchange.services._2006.messages.GetUserOofSettingsRequest parameters,
         com.microsoft.schemas.exchange.services._2006.types.RequestServerVersion requestServerVersion,javax.xml.ws.Holder<com.microsoft.schemas.exchange.services._2006.messages.GetUserOofSettingsResponse> getUserOofSettingsResponse,javax.xml.ws.Holder<com.microsoft.schemas.exchange.services._2006.types.ServerVersionInfo> serverVersionInfo) { 
        LOG.info("Executing operation getUserOofSettings");
        System.out.println(parameters);
        System.out.println(requestServerVersion);
        try {
            getUserOofSettingsResponse.value = null;
            serverVersionInfo.value = null;
            return ;
        } catch (Exception ex) {
            ex.printStackTrace();
            throw new RuntimeException(ex);
        }
    }

    /**
     * Prints the request and version, leaving getUserPhotoResponseMessage and serverVersionInfo
     * null.
     */
    public void getUserPhoto(com.microsoft.schemas.exchange.services._2006.messages.GetUserPhotoType parameters,
         com.microsoft.schemas.exchange.services._2006.types.RequestServerVersion requestServerVersion,javax.xml.ws.Holder<com.microsoft.schemas.exchange.services._2006.messages.GetUserPhotoResponseMessageType> getUserPhotoResponseMessage,javax.xml.ws.Holder<com.microsoft.schemas.exchange.services._2006.types.ServerVersionInfo> serverVersionInfo) { 
        LOG.info("Executing operation getUserPhoto");
        System.out.println(parameters);
        System.out.println(requestServerVersion);
        try {
            getUserPhotoResponseMessage.value = null;
            serverVersionInfo.value = null;
            return ;
        } catch (Exception ex) {
            ex.printStackTrace();
            throw new RuntimeException(ex);
        }
    }

    /**
     * Prints the request, culture and version, then clears markAsJunkResponse and
     * serverVersionInfo.
     */
    public void markAsJunk(com.microsoft.schemas.exchange.services._2006.messages.MarkAsJunkType parameters,
         com.microsoft.schemas.exchange.services._2006.types.MailboxCultureType mailboxCulture,com.microsoft.schemas.exchange.services._2006.types.RequestServerVersion requestServerVersion,javax.xml.ws.Holder<com.microsoft.schemas.exchange.services._2006.messages.MarkAsJunkResponseType> markAsJunkResponse,javax.xml.ws.Holder<com.microsoft.schemas.exchange.services._2006.types.ServerVersionInfo> serverVersionInfo) { 
        LOG.info("Executing operation markAsJunk");
        System.out.println(parameters);
        System.out.println(mailboxCulture);
        System.out.println(requestServerVersion);
        try {
            markAsJunkResponse.value = null;
            serverVersionInfo.value = null;
            return ;
        } catch (Exception ex) {
            ex.printStackTrace();
            throw new RuntimeException(ex);
        }
    }

    /**
     * Prints four inputs including the time zone, the same list as updateInboxRules. Both holders
     * are then cleared.
     */
    public void getInboxRules(com.microsoft.schemas.exchange.services._2006.messages.GetInboxRulesRequestType parameters,
         com.microsoft.schemas.exchange.services._2006.types.MailboxCultureType mailboxCulture,com.microsoft.schemas.exchange.services._2006.types.RequestServerVersion requestServerVersion,com.microsoft.schemas.exchange.services._2006.types.TimeZoneContextType timeZoneContext,javax.xml.ws.Holder<com.microsoft.schemas.exchange.services._2006.messages.GetInboxRulesResponseType> getInboxRulesResponse,javax.xml.ws.Holder<com.microsoft.schemas.exchange.services._2006.types.ServerVersionInfo> serverVersionInfo) { 
        LOG.info("Executing operation getInboxRules");
        System.out.println(parameters);
        System.out.println(mailboxCulture);
        System.out.println(requestServerVersion);
        System.out.println(timeZoneContext);
        try {
            getInboxRulesResponse.value = null;
            serverVersionInfo.value = null;
            return ;
        } catch (Exception ex) {
            ex.printStackTrace();
            throw new RuntimeException(ex);
        }
    }

    /**
     * Receives the request and version, prints them, and sets both holders to null.
     */
    public void getUserRetentionPolicyTags(com.microsoft.schemas.exchange.services._2006.messages.GetUserRetentionPolicyTagsType parameters,
         com.microsoft.schemas.exchange.services._2006.types.RequestServerVersion requestServerVersion,javax.xml.ws.Holder<com.microsoft.schemas.exchange.services._2006.messages.GetUserRetentionPolicyTagsResponseMessageType> getUserRetentionPolicyTagsResponseMessage,javax.xml.ws.Holder<com.microsoft.schemas.exchange.services._2006.types.ServerVersionInfo> serverVersionInfo) { 
        LOG.info("Executing operation getUserRetentionPolicyTags");
        System.out.println(parameters);
        System.out.println(requestServerVersion);
        try {
            getUserRetentionPolicyTagsResponseMessage.value = null;
            serverVersionInfo.value = null;
            return ;
        } catch (Exception ex) {
            ex.printStackTrace();
            throw new RuntimeException(ex);
        }
    }

    /**
     * Prints the request, culture and version and sets subscribeResponse to null. No subscription
     * is recorded, so later getEvents or unsubscribe calls see nothing from it.
     */
    public void subscribe(com.microsoft.schemas.exchange.services._2006.messages.SubscribeType parameters,
         com.microsoft.schemas.exchange.services._2006.types.MailboxCultureType mailboxCulture,com.microsoft.schemas.exchange.services._2006.types.RequestServerVersion requestServerVersion,javax.xml.ws.Holder<com.microsoft.schemas.exchange.services._2006.messages.SubscribeResponseType> subscribeResponse,javax.xml.ws.Holder<com.microsoft.schemas.exchange.services._2006.types.ServerVersionInfo> serverVersionInfo) { 
        LOG.info("Executing operation subscribe");
        System.out.println(parameters);
        System.out.println(mailboxCulture);
        System.out.println(requestServerVersion);
        try {
            subscribeResponse.value = null;
            serverVersionInfo.value = null;
            return ;
        } catch (Exception ex) {
            ex.printStackTrace();
            throw new RuntimeException(ex);
        }
    }

    /**
     * Prints three inputs and sets both holders to null, the same body as removeDelegate and
     * updateDelegate.
     */
    public void addDelegate(com.microsoft.schemas.exchange.services._2006.messages.AddDelegateType parameters,
         com.microsoft.schemas.exchange.services._2006.types.MailboxCultureType mailboxCulture,com.microsoft.schemas.exchange.services._2006.types.RequestServerVersion requestServerVersion,javax.xml.ws.Holder<com.microsoft.schemas.exchange.services._2006.messages.AddDelegateResponseMessageType> addDelegateResponseMessage,javax.xml.ws.Holder<com.microsoft.schemas.exchange.services._2006.types.ServerVersionInfo> serverVersionInfo) { 
        LOG.info("Executing operation addDelegate");
        System.out.println(parameters);
        System.out.println(mailboxCulture);
        System.out.println(requestServerVersion);
        try {
            addDelegateResponseMessage.value = null;
            serverVersionInfo.value = null;
            return ;
        } catch (Exception ex) {
            ex.printStackTrace();
            throw new RuntimeException(ex);
        }
    }

    /**
     * Prints the request, version and role, matching getHoldOnMailboxes, and clears both holders.
     */
    public void setHoldOnMailboxes(com.microsoft.schemas.exchange.services._2006.messages.SetHoldOnMailboxesType parameters,
         com.microsoft.schemas.exchange.services._2006.types.RequestServerVersion requestServerVersion,com.microsoft.schemas.exchange.services._2006.types.ManagementRoleType managementRole,javax.xml.ws.Holder<com.microsoft.schemas.exchange.services._2006.messages.SetHoldOnMailboxesResponseMessageType> setHoldOnMailboxesResponseMessage,javax.xml.ws.Holder<com.microsoft.schemas.exchange.services._2006.types.ServerVersionInfo> serverVersionInfo) { 
        LOG.info("Executing operation setHoldOnMailboxes");
        System.out.println(parameters);
        System.out.println(requestServerVersion);
        System.out.println(managementRole);
        try {
            setHoldOnMailboxesResponseMessage.value = null;
            serverVersionInfo.value = null;
            return ;
        } catch (Exception ex) {
            ex.printStackTrace();
            throw new RuntimeException(ex);
        }
    }

    /**
     * Takes the request, culture, version, time zone and management role and prints these five
     * values in that order. It lacks findItem's dateTimePrecision.
     */
    public void findFolder(com.microsoft.schemas.exchange.services._2006.messages.FindFolderType parameters,
         com.microsoft.schemas.exchange.services._2006.types.MailboxCultureType mailboxCulture,com.microsoft.schemas.exchange.services._2006.types.RequestServerVersion requestServerVersion,com.microsoft.schemas.exchange.services._2006.types.TimeZoneContextType timeZoneContext,com.microsoft.schemas.exchange.services._2006.types.ManagementRoleType managementRole,javax.xml.ws.Holder<com.microsoft.schemas.exchange.services._2006.messages.FindFolderResponseType> findFolderResponse,javax.xml.ws.Holder<com.microsoft.schemas.exchange.services._2006.types.ServerVersionInfo> serverVersionInfo) { 
        LOG.info("Executing operation findFolder");
        System.out.println(parameters);
        System.out.println(mailboxCulture);
        System.out.println(requestServerVersion);
        System.out.println(timeZoneContext);
        System.out.println(managementRole);
        try {
            findFolderResponse.value = null;
            serverVersionInfo.value = null;
            return ;
        } catch (Exception ex) {
            ex.printStackTrace();
            throw new RuntimeException(ex);
        }
    }

    /**
     * Prints the request, culture and version, then sets moveItemResponse and serverVersionInfo to
     * null.
     */
    public void moveItem(com.microsoft.schemas.exchange.services._2006.messages.MoveItemType parameters,
         com.microsoft.schemas.exchange.services._2006.types.MailboxCultureType mailboxCulture,com.microsoft.schemas.exchange.services._2006.types.RequestServerVersion requestServerVersion,javax.xml.ws.Holder<com.microsoft.schemas.exchange.services._2006.messages.MoveItemResponseType> moveItemResponse,javax.xml.ws.Holder<com.microsoft.schemas.exchange.services._2006.types.ServerVersionInfo> serverVersionInfo) { 
        LOG.info("Executing operation moveItem");
        System.out.println(parameters);
        System.out.println(mailboxCulture);
        System.out.println(requestServerVersion);
        try {
            moveItemResponse.value = null;
            serverVersionInfo.value = null;
            return ;
        } catch (Exception ex) {
            ex.printStackTrace();
            throw new RuntimeException(ex);
        }
    }

    /**
     * Prints three inputs and clears both holders. Since nothing is kept, a later
     * getUserConfiguration still yields null.
     */
    public void createUserConfiguration(com.microsoft.schemas.exchange.services._2006.messages.CreateUserConfigurationType parameters,
         com.microsoft.schemas.exchange.services._2006.types.MailboxCultureType mailboxCulture,com.microsoft.schemas.exchange.services._2006.types.RequestServerVersion requestServerVersion,javax.xml.ws.Holder<com.microsoft.schemas.exchange.services._2006.messages.CreateUserConfigurationResponseType> createUserConfigurationResponse,javax.xml.ws.Holder<com.microsoft.schemas.exchange.services._2006.types.ServerVersionInfo> serverVersionInfo) { 
        LOG.info("Executing operation createUserConfiguration");
        System.out.println(parameters);
        System.out.println(mailboxCulture);
        System.out.println(requestServerVersion);
        try {
            createUserConfigurationResponse.value = null;
            serverVersionInfo.value = null;
            return ;
        } catch (Exception ex) {
            ex.printStackTrace();
            throw new RuntimeException(ex);
        }
    }

    /**
     * Prints the request, culture and version, then sets the response-message holder and the
     * version holder to null.
     */
    public void addNewTelUriContactToGroup(com.microsoft.schemas.exchange.services._2006.messages.AddNewTelUriContactToGroupType parameters,
         com.microsoft.schemas.exchange.services._2006.types.MailboxCultureType mailboxCulture,com.microsoft.schemas.exchange.services._2006.types.RequestServerVersion requestServerVersion,javax.xml.ws.Holder<com.microsoft.schemas.exchange.services._2006.messages.AddNewTelUriContactToGroupResponseMessageType> addNewTelUriContactToGroupResponseMessage,javax.xml.ws.Holder<com.microsoft.schemas.exchange.services._2006.types.ServerVersionInfo> serverVersionInfo) { 
        LOG.info("Executing operation addNewTelUriContactToGroup");
        System.out.println(parameters);
        System.out.println(mailboxCulture);
        System.out.println(requestServerVersion);
        try {
            addNewTelUriContactToGroupResponseMessage.value = null;
            serverVersionInfo.value = null;
            return ;
        } catch (Exception ex) {
            ex.printStackTrace();
            throw new RuntimeException(ex);
        }
    }

    /**
     * Prints four inputs (request, culture, version and time zone), then clears createItemResponse
     * and serverVersionInfo.
     */
    public void createItem(com.microsoft.schemas.exchange.services._2006.messages.CreateItemType parameters,
         com.microsoft.schemas.exchange.services._2006.types.MailboxCultureType mailboxCulture,com.microsoft.schemas.exchange.services._2006.types.RequestServerVersion requestServerVersion,com.microsoft.schemas.exchange.services._2006.types.TimeZoneContextType timeZoneContext,javax.xml.ws.Holder<com.microsoft.schemas.exchange.services._2006.messages.CreateItemResponseType> createItemResponse,javax.xml.ws.Holder<com.microsoft.schemas.exchange.services._2006.types.ServerVersionInfo> serverVersionInfo) { 
        LOG.info("Executing operation createItem");
        System.out.println(parameters);
        System.out.println(mailboxCulture);
        System.out.println(requestServerVersion);
        System.out.println(timeZoneContext);
        try {
            createItemResponse.value = null;
            serverVersionInfo.value = null;
            return ;
        } catch (Exception ex) {
            ex.printStackTrace();
            throw new RuntimeException(ex);
        }
    }

    /**
     * Prints the request, culture and version and clears both holders, like playOnPhone and
     * disconnectPhoneCall.
     */
    public void getPhoneCallInformation(com.microsoft.schemas.exchange.services._2006.messages.GetPhoneCallInformationType parameters,
         com.microsoft.schemas.exchange.services._2006.types.MailboxCultureType mailboxCulture,com.microsoft.schemas.exchange.services._2006.types.RequestServerVersion requestServerVersion,javax.xml.ws.Holder<com.microsoft.schemas.exchange.services._2006.messages.GetPhoneCallInformationResponseMessageType> getPhoneCallInformationResponseMessage,javax.xml.ws.Holder<com.microsoft.schemas.exchange.services._2006.types.ServerVersionInfo> serverVersionInfo) { 
        LOG.info("Executing operation getPhoneCallInformation");
        System.out.println(parameters);
        System.out.println(mailboxCulture);
        System.out.println(requestServerVersion);
        try {
            getPhoneCallInformationResponseMessage.value = null;
            serverVersionInfo.value = null;
            return ;
        } catch (Exception ex) {
            ex.printStackTrace();
            throw new RuntimeException(ex);
        }
    }

    /**
     * Prints four inputs including the time zone, the same list as createAttachment, and leaves
     * getAttachmentResponse and serverVersionInfo null.
     */
    public void getAttachment(com.microsoft.schemas.exchange.services._2006.messages.GetAttachmentType parameters,
         com.microsoft.schemas.exchange.services._2006.types.MailboxCultureType mailboxCulture,com.microsoft.schemas.exchange.services._2006.types.RequestServerVersion requestServerVersion,com.microsoft.schemas.exchange.services._2006.types.TimeZoneContextType timeZoneContext,javax.xml.ws.Holder<com.microsoft.schemas.exchange.services._2006.messages.GetAttachmentResponseType> getAttachmentResponse,javax.xml.ws.Holder<com.microsoft.schemas.exchange.services._2006.types.ServerVersionInfo> serverVersionInfo) { 
        LOG.info("Executing operation getAttachment");
        System.out.println(parameters);
        System.out.println(mailboxCulture);
        System.out.println(requestServerVersion);
        System.out.println(timeZoneContext);
        try {
            getAttachmentResponse.value = null;
            serverVersionInfo.value = null;
            return ;
        } catch (Exception ex) {
            ex.printStackTrace();
            throw new RuntimeException(ex);
        }
    }

    /**
     * Prints the request and version, then sets both holders to null. It is the last operation in
     * the class and follows the same pattern as every method before it.
     */
    public void refreshSharingFolder(com.microsoft.schemas.exchange.services._2006.messages.RefreshSharingFolderType parameters,
         com.microsoft.schemas.exchange.services._2006.types.RequestServerVersion requestServerVersion,javax.xml.ws.Holder<com.microsoft.schemas.exchange.services._2006.messages.RefreshSharingFolderResponseMessageType> refreshSharingFolderResponseMessage,javax.xml.ws.Holder<com.microsoft.schemas.exchange.services._2006.types.ServerVersionInfo> serverVersionInfo) { 
        LOG.info("Executing operation refreshSharingFolder");
        System.out.println(parameters);
        System.out.println(requestServerVersion);
        try {
            refreshSharingFolderResponseMessage.value = null;
            serverVersionInfo.value = null;
            return ;
        } catch (Exception ex) {
            ex.printStackTrace();
            throw new RuntimeException(ex);
        }
    }

}
