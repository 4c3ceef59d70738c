/*
 * Command-line driver that chooses a WSDL location, builds the service proxy from it, and then
 * runs one remote operation after another on a single port object, printing two out-values after
 * each. The WSDL comes from args[0] when that names an existing file or parses as a URL, and
 * otherwise from ExchangeService.WSDL_LOCATION. Each operation sits in its own brace block: it
 * declares typed inputs, creates a result Holder and a server-version Holder, calls the port, then
 * prints both holders. Blocks run in document order on the same port, and any exception from setup
 * or a call ends the run before System.exit(0).
 */
package com.microsoft.schemas.exchange.services._2006.messages;

import com.microsoft.schemas.exchange.services._2006.types.DateTimePrecisionType;
import com.microsoft.schemas.exchange.services._2006.types.MailboxCultureType;
import com.microsoft.schemas.exchange.services._2006.types.ManagementRoleType;
import com.microsoft.schemas.exchange.services._2006.types.RequestServerVersion;
import com.microsoft.schemas.exchange.services._2006.types.TimeZoneContextType;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

import javax.xml.namespace.QName;
import javax.xml.ws.Holder;

/**
 * Holds only the static entry point. It is final and has a private constructor, so it is never
 * instantiated or subclassed. Apart from SERVICE_NAME, all state lives in locals of main.
 */
public final class ExchangeServicePortType_ExchangeServicePort_Client {
    /**
     * Qualified name of the service to look up in the chosen WSDL. The namespace and local part
     * must match a service declared in that document, or building the Service object fails. It is
     * used once, when ExchangeService is constructed.
     */
    private static final QName SERVICE_NAME = new QName("http://schemas.microsoft.com/exchange/services/2006/messages", "ExchangeService");

    /**
     * Private and empty so that no instance can be created; the class is used only through main.
     */
    private ExchangeServicePortType_ExchangeServicePort_Client() {
    }

    /**
     * Declares throws Exception so that any failure from building the service or from a remote
     * call, checked or unchecked, escapes main and skips the remaining blocks. args may be empty,
     * in which case only the default WSDL location is used.
     */
    public static void main(String args[]) throws Exception {
        // Starts from the default location held by ExchangeService. This value survives unless the
        // override below finishes without throwing.
        URL wsdlURL = ExchangeService.WSDL_LOCATION;
        // The override is tried only for a present, non-null and non-empty first argument, and any
        // further arguments are ignored. For example, running with no arguments, or with an empty
        // string, goes straight to building the service with the default URL.
        if (args.length > 0 && args[0] != null && !"".equals(args[0])) {
            // The argument is treated as a local path first, resolved against the working
            // directory when it is not absolute.
            File wsdlFile = new File(args[0]);
            try {
                // An existing file takes priority over URL parsing, so an existing file whose name
                // looks like a URL is still read from disk. Example: args[0] = "service.wsdl",
                // present in the working directory, becomes a file: URL built from the file's
                // absolute path.
                if (wsdlFile.exists()) {
                    // File.toURI yields an absolute URI, so the resulting URL does not depend on
                    // the working directory once it has been built.
                    wsdlURL = wsdlFile.toURI().toURL();
                } else {
                    // The text is parsed as a URL only when no such file exists. Text with a known
                    // protocol prefix such as https: parses, while "missing.wsdl" has no protocol
                    // and throws MalformedURLException.
                    wsdlURL = new URL(args[0]);
                }
            } catch (MalformedURLException e) {
                // A bad argument is only reported: the stack trace goes to standard error and
                // wsdlURL keeps the default, because the failing assignment never completed. The
                // run then continues against the default WSDL instead of stopping.
                e.printStackTrace();
            }
        }

        // Builds the service from the chosen WSDL and SERVICE_NAME. Any failure while creating it
        // propagates out of main before a single "Invoking" line is printed.
        ExchangeService ss = new ExchangeService(wsdlURL, SERVICE_NAME);
        // One port proxy is obtained here and shared by every block below. No block creates
        // another, so any setting applied to this object would affect all later calls.
        ExchangeServicePortType port = ss.getExchangeServicePort();

        {
        // Each block opens with a progress line. In the console output, a final "Invoking" line
        // with no result pair after it marks the call that threw.
        System.out.println("Invoking createAttachment...");
        // Inputs are plain locals initialised to null. To send real data, assign them between
        // their declaration and the call, because the port receives exactly these references.
        CreateAttachmentType _createAttachment_request = null;
        MailboxCultureType _createAttachment_mailboxCulture = null;
        RequestServerVersion _createAttachment_requestVersion = null;
        TimeZoneContextType _createAttachment_timeZoneContext = null;
        // Holder is the JAX-WS out-parameter wrapper. A new one starts with value null, and the
        // port stores the response part in value. Because the raw type is used, value reads back
        // as Object.
        Holder _createAttachment_createAttachmentResult = new Holder<>();
        Holder _createAttachment_serverVersion = new Holder<>();
        // Six arguments: four inputs in the order request, culture, version and time-zone context,
        // then the two holders. The two raw Holders are interchangeable to the compiler, so
        // swapping them would still compile and would mislabel the printed values.
        port.createAttachment(_createAttachment_request, _createAttachment_mailboxCulture, _createAttachment_requestVersion, _createAttachment_timeZoneContext, _createAttachment_createAttachmentResult, _createAttachment_serverVersion);

        // String concatenation turns a null value into the text "null". A line ending in =null
        // therefore means the holder's value is null, whether the port left it unset or stored
        // null.
        System.out.println("createAttachment._createAttachment_createAttachmentResult=" + _createAttachment_createAttachmentResult.value);
        // The server-version holder is printed in the same way. Each block in the class ends with
        // this same pair of result and server-version lines.
        System.out.println("createAttachment._createAttachment_serverVersion=" + _createAttachment_serverVersion.value);

}
        {
        // The label printed here is the only place the operation name appears as text. Keep it in
        // step with the method called below, or the log will name the wrong call.
        System.out.println("Invoking findItem...");
        FindItemType _findItem_request = null;
        MailboxCultureType _findItem_mailboxCulture = null;
        RequestServerVersion _findItem_requestVersion = null;
        TimeZoneContextType _findItem_timeZoneContext = null;
        // DateTimePrecisionType appears only in this block and in getItem. It is imported from the
        // types package together with the other header-style types.
        DateTimePrecisionType _findItem_dateTimePrecision = null;
        ManagementRoleType _findItem_managementRole = null;
        Holder _findItem_findItemResult = new Holder<>();
        Holder _findItem_serverVersion = new Holder<>();
        // Eight arguments: request, culture, version, time-zone context, date-time precision and
        // management role, then the result and server-version holders. This is the longest
        // argument list in the class, shared only with getItem.
        port.findItem(_findItem_request, _findItem_mailboxCulture, _findItem_requestVersion, _findItem_timeZoneContext, _findItem_dateTimePrecision, _findItem_managementRole, _findItem_findItemResult, _findItem_serverVersion);

        System.out.println("findItem._findItem_findItemResult=" + _findItem_findItemResult.value);
        System.out.println("findItem._findItem_serverVersion=" + _findItem_serverVersion.value);

}
        {
        System.out.println("Invoking findPeople...");
        // In this block the request local is named after the operation rather than "request". Only
        // its position as the first argument matters to the port.
        FindPeopleType _findPeople_findPeople = null;
        RequestServerVersion _findPeople_requestServerVersion = null;
        Holder _findPeople_findPeopleResult = new Holder<>();
        Holder _findPeople_serverVersion = new Holder<>();
        // Only four arguments here: the request and a version, then the two holders. This
        // operation takes no culture or time-zone input.
        port.findPeople(_findPeople_findPeople, _findPeople_requestServerVersion, _findPeople_findPeopleResult, _findPeople_serverVersion);

        System.out.println("findPeople._findPeople_findPeopleResult=" + _findPeople_findPeopleResult.value);
        System.out.println("findPeople._findPeople_serverVersion=" + _findPeople_serverVersion.value);

}
        {
        System.out.println("Invoking getItem...");
        GetItemType _getItem_request = null;
        MailboxCultureType _getItem_mailboxCulture = null;
        RequestServerVersion _getItem_requestVersion = null;
        TimeZoneContextType _getItem_timeZoneContext = null;
        DateTimePrecisionType _getItem_dateTimePrecision = null;
        ManagementRoleType _getItem_managementRole = null;
        Holder _getItem_getItemResult = new Holder<>();
        Holder _getItem_serverVersion = new Holder<>();
        // Same eight-argument shape as findItem. The inputs differ only in the request type, so
        // moving code between the two blocks means changing just the request local and the method
        // name.
        port.getItem(_getItem_request, _getItem_mailboxCulture, _getItem_requestVersion, _getItem_timeZoneContext, _getItem_dateTimePrecision, _getItem_managementRole, _getItem_getItemResult, _getItem_serverVersion);

        System.out.println("getItem._getItem_getItemResult=" + _getItem_getItemResult.value);
        System.out.println("getItem._getItem_serverVersion=" + _getItem_serverVersion.value);

}
        {
        // The braces around each block limit its locals to that block, so nothing declared here is
        // visible to later calls.
        System.out.println("Invoking addNewImContactToGroup...");
        AddNewImContactToGroupType _addNewImContactToGroup_request = null;
        MailboxCultureType _addNewImContactToGroup_mailboxCulture = null;
        RequestServerVersion _addNewImContactToGroup_requestVersion = null;
        Holder _addNewImContactToGroup_addNewImContactToGroupResult = new Holder<>();
        Holder _addNewImContactToGroup_serverVersion = new Holder<>();
        // Five arguments: request, culture and version, then the two holders. This is the most
        // common shape in the class.
        port.addNewImContactToGroup(_addNewImContactToGroup_request, _addNewImContactToGroup_mailboxCulture, _addNewImContactToGroup_requestVersion, _addNewImContactToGroup_addNewImContactToGroupResult, _addNewImContactToGroup_serverVersion);

        System.out.println("addNewImContactToGroup._addNewImContactToGroup_addNewImContactToGroupResult=" + _addNewImContactToGroup_addNewImContactToGroupResult.value);
        System.out.println("addNewImContactToGroup._addNewImContactToGroup_serverVersion=" + _addNewImContactToGroup_serverVersion.value);

}
        {
        System.out.println("Invoking getServerTimeZones...");
        GetServerTimeZonesType _getServerTimeZones_request = null;
        MailboxCultureType _getServerTimeZones_mailboxCulture = null;
        RequestServerVersion _getServerTimeZones_requestVersion = null;
        Holder _getServerTimeZones_getServerTimeZonesResult = new Holder<>();
        Holder _getServerTimeZones_serverVersion = new Holder<>();
        // Three inputs, request, culture and version, come ahead of the two holders. Unlike
        // createFolderPath below, no TimeZoneContextType is passed here.
        port.getServerTimeZones(_getServerTimeZones_request, _getServerTimeZones_mailboxCulture, _getServerTimeZones_requestVersion, _getServerTimeZones_getServerTimeZonesResult, _getServerTimeZones_serverVersion);

        System.out.println("getServerTimeZones._getServerTimeZones_getServerTimeZonesResult=" + _getServerTimeZones_getServerTimeZonesResult.value);
        System.out.println("getServerTimeZones._getServerTimeZones_serverVersion=" + _getServerTimeZones_serverVersion.value);

}
        {
        System.out.println("Invoking unpinTeamMailbox...");
        // The request type ends in RequestType rather than Type. The locals use the operation name
        // and requestServerVersion, but the port only sees their positions.
        UnpinTeamMailboxRequestType _unpinTeamMailbox_unpinTeamMailbox = null;
        RequestServerVersion _unpinTeamMailbox_requestServerVersion = null;
        Holder _unpinTeamMailbox_unpinTeamMailboxResult = new Holder<>();
        Holder _unpinTeamMailbox_serverVersion = new Holder<>();
        // Request and version only, then the holders. The result holder receives whatever the port
        // stores for this response, and it is printed without any inspection.
        port.unpinTeamMailbox(_unpinTeamMailbox_unpinTeamMailbox, _unpinTeamMailbox_requestServerVersion, _unpinTeamMailbox_unpinTeamMailboxResult, _unpinTeamMailbox_serverVersion);

        System.out.println("unpinTeamMailbox._unpinTeamMailbox_unpinTeamMailboxResult=" + _unpinTeamMailbox_unpinTeamMailboxResult.value);
        System.out.println("unpinTeamMailbox._unpinTeamMailbox_serverVersion=" + _unpinTeamMailbox_serverVersion.value);

}
        {
        System.out.println("Invoking createFolderPath...");
        CreateFolderPathType _createFolderPath_request = null;
        MailboxCultureType _createFolderPath_mailboxCulture = null;
        RequestServerVersion _createFolderPath_requestVersion = null;
        TimeZoneContextType _createFolderPath_timeZoneContext = null;
        Holder _createFolderPath_createFolderPathResult = new Holder<>();
        Holder _createFolderPath_serverVersion = new Holder<>();
        // Four inputs, with the time-zone context last before the holders. This is the same order
        // as createAttachment at the top of main.
        port.createFolderPath(_createFolderPath_request, _createFolderPath_mailboxCulture, _createFolderPath_requestVersion, _createFolderPath_timeZoneContext, _createFolderPath_createFolderPathResult, _createFolderPath_serverVersion);

        System.out.println("createFolderPath._createFolderPath_createFolderPathResult=" + _createFolderPath_createFolderPathResult.value);
        System.out.println("createFolderPath._createFolderPath_serverVersion=" + _createFolderPath_serverVersion.value);

}
        {
        System.out.println("Invoking installApp...");
        InstallAppType _installApp_request = null;
        RequestServerVersion _installApp_requestVersion = null;
        Holder _installApp_installAppResult = new Holder<>();
        Holder _installApp_serverVersion = new Holder<>();
        // Request and version only, followed by the holders. An exception here skips every block
        // after it, including the final exit call.
        port.installApp(_installApp_request, _installApp_requestVersion, _installApp_installAppResult, _installApp_serverVersion);

        System.out.println("installApp._installApp_installAppResult=" + _installApp_installAppResult.value);
        System.out.println("installApp._installApp_serverVersion=" + _installApp_serverVersion.value);

}
        {
        System.out.println("Invoking getNonIndexableItemStatistics...");
        GetNonIndexableItemStatisticsType _getNonIndexableItemStatistics_request = null;
        RequestServerVersion _getNonIndexableItemStatistics_requestVersion = null;
        ManagementRoleType _getNonIndexableItemStatistics_managementRole = null;
        Holder _getNonIndexableItemStatistics_getNonIndexableItemStatisticsResult = new Holder<>();
        Holder _getNonIndexableItemStatistics_serverVersion = new Holder<>();
        // ManagementRoleType comes directly after the version, with no culture argument. The same
        // request, version and role shape recurs in getHoldOnMailboxes, searchMailboxes and
        // several later blocks.
        port.getNonIndexableItemStatistics(_getNonIndexableItemStatistics_request, _getNonIndexableItemStatistics_requestVersion, _getNonIndexableItemStatistics_managementRole, _getNonIndexableItemStatistics_getNonIndexableItemStatisticsResult, _getNonIndexableItemStatistics_serverVersion);

        System.out.println("getNonIndexableItemStatistics._getNonIndexableItemStatistics_getNonIndexableItemStatisticsResult=" + _getNonIndexableItemStatistics_getNonIndexableItemStatisticsResult.value);
        System.out.println("getNonIndexableItemStatistics._getNonIndexableItemStatistics_serverVersion=" + _getNonIndexableItemStatistics_serverVersion.value);

}
        {
        System.out.println("Invoking getMessageTrackingReport...");
        GetMessageTrackingReportRequestType _getMessageTrackingReport_getMessageTrackingReport = null;
        RequestServerVersion _getMessageTrackingReport_requestServerVersion = null;
        Holder _getMessageTrackingReport_getMessageTrackingReportResult = new Holder<>();
        Holder _getMessageTrackingReport_serverVersion = new Holder<>();
        // The version is the second of two inputs. Its local is called requestServerVersion, a
        // naming that differs from most blocks but has no effect on the call.
        port.getMessageTrackingReport(_getMessageTrackingReport_getMessageTrackingReport, _getMessageTrackingReport_requestServerVersion, _getMessageTrackingReport_getMessageTrackingReportResult, _getMessageTrackingReport_serverVersion);

        System.out.println("getMessageTrackingReport._getMessageTrackingReport_getMessageTrackingReportResult=" + _getMessageTrackingReport_getMessageTrackingReportResult.value);
        System.out.println("getMessageTrackingReport._getMessageTrackingReport_serverVersion=" + _getMessageTrackingReport_serverVersion.value);

}
        {
        System.out.println("Invoking getDelegate...");
        GetDelegateType _getDelegate_request = null;
        MailboxCultureType _getDelegate_mailboxCulture = null;
        RequestServerVersion _getDelegate_requestVersion = null;
        Holder _getDelegate_getDelegateResult = new Holder<>();
        Holder _getDelegate_serverVersion = new Holder<>();
        // Three inputs and two holders. Both holders are printed even if the port sets only one of
        // them, in which case the other prints as null.
        port.getDelegate(_getDelegate_request, _getDelegate_mailboxCulture, _getDelegate_requestVersion, _getDelegate_getDelegateResult, _getDelegate_serverVersion);

        System.out.println("getDelegate._getDelegate_getDelegateResult=" + _getDelegate_getDelegateResult.value);
        System.out.println("getDelegate._getDelegate_serverVersion=" + _getDelegate_serverVersion.value);

}
        {
        System.out.println("Invoking applyConversationAction...");
        ApplyConversationActionType _applyConversationAction_applyConversationAction = null;
        RequestServerVersion _applyConversationAction_requestServerVersion = null;
        Holder _applyConversationAction_applyConversationActionResult = new Holder<>();
        Holder _applyConversationAction_serverVersion = new Holder<>();
        // Four arguments: the request, then the version, then the two holders. There is no culture
        // input in this block.
        port.applyConversationAction(_applyConversationAction_applyConversationAction, _applyConversationAction_requestServerVersion, _applyConversationAction_applyConversationActionResult, _applyConversationAction_serverVersion);

        System.out.println("applyConversationAction._applyConversationAction_applyConversationActionResult=" + _applyConversationAction_applyConversationActionResult.value);
        System.out.println("applyConversationAction._applyConversationAction_serverVersion=" + _applyConversationAction_serverVersion.value);

}
        {
        System.out.println("Invoking syncFolderHierarchy...");
        SyncFolderHierarchyType _syncFolderHierarchy_request = null;
        MailboxCultureType _syncFolderHierarchy_mailboxCulture = null;
        RequestServerVersion _syncFolderHierarchy_requestVersion = null;
        Holder _syncFolderHierarchy_syncFolderHierarchyResult = new Holder<>();
        Holder _syncFolderHierarchy_serverVersion = new Holder<>();
        // Five-argument form. Because the call runs only after every earlier block has returned,
        // its output appears only when all preceding calls succeeded.
        port.syncFolderHierarchy(_syncFolderHierarchy_request, _syncFolderHierarchy_mailboxCulture, _syncFolderHierarchy_requestVersion, _syncFolderHierarchy_syncFolderHierarchyResult, _syncFolderHierarchy_serverVersion);

        System.out.println("syncFolderHierarchy._syncFolderHierarchy_syncFolderHierarchyResult=" + _syncFolderHierarchy_syncFolderHierarchyResult.value);
        System.out.println("syncFolderHierarchy._syncFolderHierarchy_serverVersion=" + _syncFolderHierarchy_serverVersion.value);

}
        {
        System.out.println("Invoking findMessageTrackingReport...");
        // The request type here is a RequestType, like the one used by getMessageTrackingReport
        // above.
        FindMessageTrackingReportRequestType _findMessageTrackingReport_findMessageTrackingReport = null;
        RequestServerVersion _findMessageTrackingReport_requestServerVersion = null;
        Holder _findMessageTrackingReport_findMessageTrackingReportResult = new Holder<>();
        Holder _findMessageTrackingReport_serverVersion = new Holder<>();
        // Request and version, then the holders. Nothing from earlier blocks is passed in, since
        // each block builds its own inputs.
        port.findMessageTrackingReport(_findMessageTrackingReport_findMessageTrackingReport, _findMessageTrackingReport_requestServerVersion, _findMessageTrackingReport_findMessageTrackingReportResult, _findMessageTrackingReport_serverVersion);

        System.out.println("findMessageTrackingReport._findMessageTrackingReport_findMessageTrackingReportResult=" + _findMessageTrackingReport_findMessageTrackingReportResult.value);
        System.out.println("findMessageTrackingReport._findMessageTrackingReport_serverVersion=" + _findMessageTrackingReport_serverVersion.value);

}
        {
        System.out.println("Invoking syncFolderItems...");
        SyncFolderItemsType _syncFolderItems_request = null;
        MailboxCultureType _syncFolderItems_mailboxCulture = null;
        RequestServerVersion _syncFolderItems_requestVersion = null;
        Holder _syncFolderItems_syncFolderItemsResult = new Holder<>();
        Holder _syncFolderItems_serverVersion = new Holder<>();
        // The argument list matches syncFolderHierarchy exactly, apart from the request type:
        // request, culture, version, result holder and server-version holder.
        port.syncFolderItems(_syncFolderItems_request, _syncFolderItems_mailboxCulture, _syncFolderItems_requestVersion, _syncFolderItems_syncFolderItemsResult, _syncFolderItems_serverVersion);

        System.out.println("syncFolderItems._syncFolderItems_syncFolderItemsResult=" + _syncFolderItems_syncFolderItemsResult.value);
        System.out.println("syncFolderItems._syncFolderItems_serverVersion=" + _syncFolderItems_serverVersion.value);

}
        {
        System.out.println("Invoking playOnPhone...");
        PlayOnPhoneType _playOnPhone_request = null;
        MailboxCultureType _playOnPhone_mailboxCulture = null;
        RequestServerVersion _playOnPhone_requestVersion = null;
        Holder _playOnPhone_playOnPhoneResult = new Holder<>();
        Holder _playOnPhone_serverVersion = new Holder<>();
        // Five arguments, with culture ahead of version. A failure here leaves the "Invoking
        // playOnPhone..." line as the last console output before the stack trace.
        port.playOnPhone(_playOnPhone_request, _playOnPhone_mailboxCulture, _playOnPhone_requestVersion, _playOnPhone_playOnPhoneResult, _playOnPhone_serverVersion);

        System.out.println("playOnPhone._playOnPhone_playOnPhoneResult=" + _playOnPhone_playOnPhoneResult.value);
        System.out.println("playOnPhone._playOnPhone_serverVersion=" + _playOnPhone_serverVersion.value);

}
        {
        System.out.println("Invoking getAppMarketplaceUrl...");
        GetAppMarketplaceUrlType _getAppMarketplaceUrl_request = null;
        RequestServerVersion _getAppMarketplaceUrl_requestVersion = null;
        Holder _getAppMarketplaceUrl_getAppMarketplaceUrlResult = new Holder<>();
        Holder _getAppMarketplaceUrl_serverVersion = new Holder<>();
        // Only two inputs, request then version, before the holders.
        port.getAppMarketplaceUrl(_getAppMarketplaceUrl_request, _getAppMarketplaceUrl_requestVersion, _getAppMarketplaceUrl_getAppMarketplaceUrlResult, _getAppMarketplaceUrl_serverVersion);

        System.out.println("getAppMarketplaceUrl._getAppMarketplaceUrl_getAppMarketplaceUrlResult=" + _getAppMarketplaceUrl_getAppMarketplaceUrlResult.value);
        System.out.println("getAppMarketplaceUrl._getAppMarketplaceUrl_serverVersion=" + _getAppMarketplaceUrl_serverVersion.value);

}
        {
        System.out.println("Invoking updateFolder...");
        UpdateFolderType _updateFolder_request = null;
        MailboxCultureType _updateFolder_mailboxCulture = null;
        RequestServerVersion _updateFolder_requestVersion = null;
        TimeZoneContextType _updateFolder_timeZoneContext = null;
        Holder _updateFolder_updateFolderResult = new Holder<>();
        Holder _updateFolder_serverVersion = new Holder<>();
        // Six arguments, with the time-zone context fourth, as in createFolderPath and
        // createAttachment. The result is printed through Object.toString on whatever the port
        // stored.
        port.updateFolder(_updateFolder_request, _updateFolder_mailboxCulture, _updateFolder_requestVersion, _updateFolder_timeZoneContext, _updateFolder_updateFolderResult, _updateFolder_serverVersion);

        System.out.println("updateFolder._updateFolder_updateFolderResult=" + _updateFolder_updateFolderResult.value);
        System.out.println("updateFolder._updateFolder_serverVersion=" + _updateFolder_serverVersion.value);

}
        {
        System.out.println("Invoking disconnectPhoneCall...");
        DisconnectPhoneCallType _disconnectPhoneCall_request = null;
        MailboxCultureType _disconnectPhoneCall_mailboxCulture = null;
        RequestServerVersion _disconnectPhoneCall_requestVersion = null;
        Holder _disconnectPhoneCall_disconnectPhoneCallResult = new Holder<>();
        Holder _disconnectPhoneCall_serverVersion = new Holder<>();
        // Request, culture and version, then the holders. No time-zone or role input is sent.
        port.disconnectPhoneCall(_disconnectPhoneCall_request, _disconnectPhoneCall_mailboxCulture, _disconnectPhoneCall_requestVersion, _disconnectPhoneCall_disconnectPhoneCallResult, _disconnectPhoneCall_serverVersion);

        System.out.println("disconnectPhoneCall._disconnectPhoneCall_disconnectPhoneCallResult=" + _disconnectPhoneCall_disconnectPhoneCallResult.value);
        System.out.println("disconnectPhoneCall._disconnectPhoneCall_serverVersion=" + _disconnectPhoneCall_serverVersion.value);

}
        {
        System.out.println("Invoking copyItem...");
        CopyItemType _copyItem_request = null;
        MailboxCultureType _copyItem_mailboxCulture = null;
        RequestServerVersion _copyItem_requestVersion = null;
        Holder _copyItem_copyItemResult = new Holder<>();
        Holder _copyItem_serverVersion = new Holder<>();
        // Five-argument call. If the result holder is still null afterwards, the printed line ends
        // in =null rather than failing.
        port.copyItem(_copyItem_request, _copyItem_mailboxCulture, _copyItem_requestVersion, _copyItem_copyItemResult, _copyItem_serverVersion);

        System.out.println("copyItem._copyItem_copyItemResult=" + _copyItem_copyItemResult.value);
        System.out.println("copyItem._copyItem_serverVersion=" + _copyItem_serverVersion.value);

}
        {
        System.out.println("Invoking archiveItem...");
        ArchiveItemType _archiveItem_request = null;
        MailboxCultureType _archiveItem_mailboxCulture = null;
        RequestServerVersion _archiveItem_requestVersion = null;
        Holder _archiveItem_archiveItemResult = new Holder<>();
        Holder _archiveItem_serverVersion = new Holder<>();
        // Same request, culture and version shape as copyItem above. Only the request type and the
        // method name differ.
        port.archiveItem(_archiveItem_request, _archiveItem_mailboxCulture, _archiveItem_requestVersion, _archiveItem_archiveItemResult, _archiveItem_serverVersion);

        System.out.println("archiveItem._archiveItem_archiveItemResult=" + _archiveItem_archiveItemResult.value);
        System.out.println("archiveItem._archiveItem_serverVersion=" + _archiveItem_serverVersion.value);

}
        {
        System.out.println("Invoking updateUserConfiguration...");
        UpdateUserConfigurationType _updateUserConfiguration_request = null;
        MailboxCultureType _updateUserConfiguration_mailboxCulture = null;
        RequestServerVersion _updateUserConfiguration_requestVersion = null;
        Holder _updateUserConfiguration_updateUserConfigurationResult = new Holder<>();
        Holder _updateUserConfiguration_serverVersion = new Holder<>();
        // Three inputs, then the two holders. The holders are fresh for this block, so no value
        // can leak in from an earlier call.
        port.updateUserConfiguration(_updateUserConfiguration_request, _updateUserConfiguration_mailboxCulture, _updateUserConfiguration_requestVersion, _updateUserConfiguration_updateUserConfigurationResult, _updateUserConfiguration_serverVersion);

        System.out.println("updateUserConfiguration._updateUserConfiguration_updateUserConfigurationResult=" + _updateUserConfiguration_updateUserConfigurationResult.value);
        System.out.println("updateUserConfiguration._updateUserConfiguration_serverVersion=" + _updateUserConfiguration_serverVersion.value);

}
        {
        System.out.println("Invoking addImGroup...");
        AddImGroupType _addImGroup_request = null;
        MailboxCultureType _addImGroup_mailboxCulture = null;
        RequestServerVersion _addImGroup_requestVersion = null;
        Holder _addImGroup_addImGroupResult = new Holder<>();
        Holder _addImGroup_serverVersion = new Holder<>();
        // Five arguments in the common order: request, culture, version, result, server version.
        port.addImGroup(_addImGroup_request, _addImGroup_mailboxCulture, _addImGroup_requestVersion, _addImGroup_addImGroupResult, _addImGroup_serverVersion);

        System.out.println("addImGroup._addImGroup_addImGroupResult=" + _addImGroup_addImGroupResult.value);
        System.out.println("addImGroup._addImGroup_serverVersion=" + _addImGroup_serverVersion.value);

}
        {
        System.out.println("Invoking setUserOofSettings...");
        // The request type here ends in Request rather than RequestType or Type. Its input list
        // has no culture entry.
        SetUserOofSettingsRequest _setUserOofSettings_request = null;
        RequestServerVersion _setUserOofSettings_requestVersion = null;
        Holder _setUserOofSettings_setUserOofSettingsResult = new Holder<>();
        Holder _setUserOofSettings_serverVersion = new Holder<>();
        // Four arguments: request, version, result holder and server-version holder.
        port.setUserOofSettings(_setUserOofSettings_request, _setUserOofSettings_requestVersion, _setUserOofSettings_setUserOofSettingsResult, _setUserOofSettings_serverVersion);

        System.out.println("setUserOofSettings._setUserOofSettings_setUserOofSettingsResult=" + _setUserOofSettings_setUserOofSettingsResult.value);
        System.out.println("setUserOofSettings._setUserOofSettings_serverVersion=" + _setUserOofSettings_serverVersion.value);

}
        {
        System.out.println("Invoking updateItemInRecoverableItems...");
        UpdateItemInRecoverableItemsType _updateItemInRecoverableItems_request = null;
        MailboxCultureType _updateItemInRecoverableItems_mailboxCulture = null;
        RequestServerVersion _updateItemInRecoverableItems_requestVersion = null;
        TimeZoneContextType _updateItemInRecoverableItems_timeZoneContext = null;
        // This block and findFolder are the only ones that pass both a time-zone context and a
        // management role.
        ManagementRoleType _updateItemInRecoverableItems_managementRole = null;
        Holder _updateItemInRecoverableItems_updateItemInRecoverableItemsResult = new Holder<>();
        Holder _updateItemInRecoverableItems_serverVersion = new Holder<>();
        // Seven arguments: request, culture, version, time-zone context and management role, then
        // the two holders. The role comes after the time-zone context here.
        port.updateItemInRecoverableItems(_updateItemInRecoverableItems_request, _updateItemInRecoverableItems_mailboxCulture, _updateItemInRecoverableItems_requestVersion, _updateItemInRecoverableItems_timeZoneContext, _updateItemInRecoverableItems_managementRole, _updateItemInRecoverableItems_updateItemInRecoverableItemsResult, _updateItemInRecoverableItems_serverVersion);

        System.out.println("updateItemInRecoverableItems._updateItemInRecoverableItems_updateItemInRecoverableItemsResult=" + _updateItemInRecoverableItems_updateItemInRecoverableItemsResult.value);
        System.out.println("updateItemInRecoverableItems._updateItemInRecoverableItems_serverVersion=" + _updateItemInRecoverableItems_serverVersion.value);

}
        {
        System.out.println("Invoking sendItem...");
        SendItemType _sendItem_request = null;
        MailboxCultureType _sendItem_mailboxCulture = null;
        RequestServerVersion _sendItem_requestVersion = null;
        Holder _sendItem_sendItemResult = new Holder<>();
        Holder _sendItem_serverVersion = new Holder<>();
        // The common five-argument shape. The two print lines below run only if this call returns
        // normally.
        port.sendItem(_sendItem_request, _sendItem_mailboxCulture, _sendItem_requestVersion, _sendItem_sendItemResult, _sendItem_serverVersion);

        System.out.println("sendItem._sendItem_sendItemResult=" + _sendItem_sendItemResult.value);
        System.out.println("sendItem._sendItem_serverVersion=" + _sendItem_serverVersion.value);

}
        {
        System.out.println("Invoking getHoldOnMailboxes...");
        GetHoldOnMailboxesType _getHoldOnMailboxes_request = null;
        RequestServerVersion _getHoldOnMailboxes_requestVersion = null;
        ManagementRoleType _getHoldOnMailboxes_managementRole = null;
        Holder _getHoldOnMailboxes_getHoldOnMailboxesResult = new Holder<>();
        Holder _getHoldOnMailboxes_serverVersion = new Holder<>();
        // Request, version and role, then the holders. There is no culture input, unlike
        // exportItems, which sends a role together with a culture.
        port.getHoldOnMailboxes(_getHoldOnMailboxes_request, _getHoldOnMailboxes_requestVersion, _getHoldOnMailboxes_managementRole, _getHoldOnMailboxes_getHoldOnMailboxesResult, _getHoldOnMailboxes_serverVersion);

        System.out.println("getHoldOnMailboxes._getHoldOnMailboxes_getHoldOnMailboxesResult=" + _getHoldOnMailboxes_getHoldOnMailboxesResult.value);
        System.out.println("getHoldOnMailboxes._getHoldOnMailboxes_serverVersion=" + _getHoldOnMailboxes_serverVersion.value);

}
        {
        System.out.println("Invoking updateInboxRules...");
        UpdateInboxRulesRequestType _updateInboxRules_request = null;
        MailboxCultureType _updateInboxRules_mailboxCulture = null;
        RequestServerVersion _updateInboxRules_requestVersion = null;
        TimeZoneContextType _updateInboxRules_timeZoneContext = null;
        Holder _updateInboxRules_updateInboxRulesResult = new Holder<>();
        Holder _updateInboxRules_serverVersion = new Holder<>();
        // Six arguments, with the time-zone context placed after the version. getInboxRules
        // further down uses the same list.
        port.updateInboxRules(_updateInboxRules_request, _updateInboxRules_mailboxCulture, _updateInboxRules_requestVersion, _updateInboxRules_timeZoneContext, _updateInboxRules_updateInboxRulesResult, _updateInboxRules_serverVersion);

        System.out.println("updateInboxRules._updateInboxRules_updateInboxRulesResult=" + _updateInboxRules_updateInboxRulesResult.value);
        System.out.println("updateInboxRules._updateInboxRules_serverVersion=" + _updateInboxRules_serverVersion.value);

}
        {
        System.out.println("Invoking convertId...");
        ConvertIdType _convertId_request = null;
        RequestServerVersion _convertId_requestVersion = null;
        Holder _convertId_convertIdResult = new Holder<>();
        Holder _convertId_serverVersion = new Holder<>();
        // The shortest form: request and version, then the two holders.
        port.convertId(_convertId_request, _convertId_requestVersion, _convertId_convertIdResult, _convertId_serverVersion);

        System.out.println("convertId._convertId_convertIdResult=" + _convertId_convertIdResult.value);
        System.out.println("convertId._convertId_serverVersion=" + _convertId_serverVersion.value);

}
        {
        System.out.println("Invoking createManagedFolder...");
        CreateManagedFolderRequestType _createManagedFolder_request = null;
        MailboxCultureType _createManagedFolder_mailboxCulture = null;
        RequestServerVersion _createManagedFolder_requestVersion = null;
        Holder _createManagedFolder_createManagedFolderResult = new Holder<>();
        Holder _createManagedFolder_serverVersion = new Holder<>();
        // Request, culture and version, then the two holders.
        port.createManagedFolder(_createManagedFolder_request, _createManagedFolder_mailboxCulture, _createManagedFolder_requestVersion, _createManagedFolder_createManagedFolderResult, _createManagedFolder_serverVersion);

        System.out.println("createManagedFolder._createManagedFolder_createManagedFolderResult=" + _createManagedFolder_createManagedFolderResult.value);
        System.out.println("createManagedFolder._createManagedFolder_serverVersion=" + _createManagedFolder_serverVersion.value);

}
        {
        System.out.println("Invoking getRooms...");
        // The request local is named after the operation, while the version local keeps the short
        // name requestVersion. Both are still passed positionally.
        GetRoomsType _getRooms_getRooms = null;
        MailboxCultureType _getRooms_mailboxCulture = null;
        RequestServerVersion _getRooms_requestVersion = null;
        Holder _getRooms_getRoomsResult = new Holder<>();
        Holder _getRooms_serverVersion = new Holder<>();
        // Five arguments in the common order. The printed label repeats the operation name before
        // the local's name.
        port.getRooms(_getRooms_getRooms, _getRooms_mailboxCulture, _getRooms_requestVersion, _getRooms_getRoomsResult, _getRooms_serverVersion);

        System.out.println("getRooms._getRooms_getRoomsResult=" + _getRooms_getRoomsResult.value);
        System.out.println("getRooms._getRooms_serverVersion=" + _getRooms_serverVersion.value);

}
        {
        System.out.println("Invoking setImListMigrationCompleted...");
        SetImListMigrationCompletedType _setImListMigrationCompleted_request = null;
        MailboxCultureType _setImListMigrationCompleted_mailboxCulture = null;
        RequestServerVersion _setImListMigrationCompleted_requestVersion = null;
        Holder _setImListMigrationCompleted_setImListMigrationCompletedResult = new Holder<>();
        Holder _setImListMigrationCompleted_serverVersion = new Holder<>();
        // Three inputs and two holders. Like every other call here, it runs on the single shared
        // port.
        port.setImListMigrationCompleted(_setImListMigrationCompleted_request, _setImListMigrationCompleted_mailboxCulture, _setImListMigrationCompleted_requestVersion, _setImListMigrationCompleted_setImListMigrationCompletedResult, _setImListMigrationCompleted_serverVersion);

        System.out.println("setImListMigrationCompleted._setImListMigrationCompleted_setImListMigrationCompletedResult=" + _setImListMigrationCompleted_setImListMigrationCompletedResult.value);
        System.out.println("setImListMigrationCompleted._setImListMigrationCompleted_serverVersion=" + _setImListMigrationCompleted_serverVersion.value);

}
        {
        System.out.println("Invoking unsubscribe...");
        UnsubscribeType _unsubscribe_request = null;
        MailboxCultureType _unsubscribe_mailboxCulture = null;
        RequestServerVersion _unsubscribe_requestVersion = null;
        Holder _unsubscribe_unsubscribeResult = new Holder<>();
        Holder _unsubscribe_serverVersion = new Holder<>();
        // Five-argument form, with culture second and version third.
        port.unsubscribe(_unsubscribe_request, _unsubscribe_mailboxCulture, _unsubscribe_requestVersion, _unsubscribe_unsubscribeResult, _unsubscribe_serverVersion);

        System.out.println("unsubscribe._unsubscribe_unsubscribeResult=" + _unsubscribe_unsubscribeResult.value);
        System.out.println("unsubscribe._unsubscribe_serverVersion=" + _unsubscribe_serverVersion.value);

}
        {
        System.out.println("Invoking searchMailboxes...");
        SearchMailboxesType _searchMailboxes_request = null;
        RequestServerVersion _searchMailboxes_requestVersion = null;
        ManagementRoleType _searchMailboxes_managementRole = null;
        Holder _searchMailboxes_searchMailboxesResult = new Holder<>();
        Holder _searchMailboxes_serverVersion = new Holder<>();
        // Request, version and role. These match the getHoldOnMailboxes order, so the role is the
        // third argument and culture is absent.
        port.searchMailboxes(_searchMailboxes_request, _searchMailboxes_requestVersion, _searchMailboxes_managementRole, _searchMailboxes_searchMailboxesResult, _searchMailboxes_serverVersion);

        System.out.println("searchMailboxes._searchMailboxes_searchMailboxesResult=" + _searchMailboxes_searchMailboxesResult.value);
        System.out.println("searchMailboxes._searchMailboxes_serverVersion=" + _searchMailboxes_serverVersion.value);

}
        {
        System.out.println("Invoking copyFolder...");
        CopyFolderType _copyFolder_request = null;
        MailboxCultureType _copyFolder_mailboxCulture = null;
        RequestServerVersion _copyFolder_requestVersion = null;
        Holder _copyFolder_copyFolderResult = new Holder<>();
        Holder _copyFolder_serverVersion = new Holder<>();
        // Three inputs, then the holders. The result value is printed as-is, through string
        // concatenation.
        port.copyFolder(_copyFolder_request, _copyFolder_mailboxCulture, _copyFolder_requestVersion, _copyFolder_copyFolderResult, _copyFolder_serverVersion);

        System.out.println("copyFolder._copyFolder_copyFolderResult=" + _copyFolder_copyFolderResult.value);
        System.out.println("copyFolder._copyFolder_serverVersion=" + _copyFolder_serverVersion.value);

}
        {
        System.out.println("Invoking moveFolder...");
        MoveFolderType _moveFolder_request = null;
        MailboxCultureType _moveFolder_mailboxCulture = null;
        RequestServerVersion _moveFolder_requestVersion = null;
        Holder _moveFolder_moveFolderResult = new Holder<>();
        Holder _moveFolder_serverVersion = new Holder<>();
        // The same list as copyFolder, which runs just before it. The two blocks differ only in
        // request type and method name.
        port.moveFolder(_moveFolder_request, _moveFolder_mailboxCulture, _moveFolder_requestVersion, _moveFolder_moveFolderResult, _moveFolder_serverVersion);

        System.out.println("moveFolder._moveFolder_moveFolderResult=" + _moveFolder_moveFolderResult.value);
        System.out.println("moveFolder._moveFolder_serverVersion=" + _moveFolder_serverVersion.value);

}
        {
        System.out.println("Invoking expandDL...");
        ExpandDLType _expandDL_request = null;
        MailboxCultureType _expandDL_mailboxCulture = null;
        RequestServerVersion _expandDL_requestVersion = null;
        Holder _expandDL_expandDLResult = new Holder<>();
        Holder _expandDL_serverVersion = new Holder<>();
        // Request, culture and version, then the holders.
        port.expandDL(_expandDL_request, _expandDL_mailboxCulture, _expandDL_requestVersion, _expandDL_expandDLResult, _expandDL_serverVersion);

        System.out.println("expandDL._expandDL_expandDLResult=" + _expandDL_expandDLResult.value);
        System.out.println("expandDL._expandDL_serverVersion=" + _expandDL_serverVersion.value);

}
        {
        System.out.println("Invoking deleteItem...");
        DeleteItemType _deleteItem_request = null;
        MailboxCultureType _deleteItem_mailboxCulture = null;
        RequestServerVersion _deleteItem_requestVersion = null;
        Holder _deleteItem_deleteItemResult = new Holder<>();
        Holder _deleteItem_serverVersion = new Holder<>();
        // Five arguments. If this call throws, main exits through the exception and System.exit(0)
        // is never reached.
        port.deleteItem(_deleteItem_request, _deleteItem_mailboxCulture, _deleteItem_requestVersion, _deleteItem_deleteItemResult, _deleteItem_serverVersion);

        System.out.println("deleteItem._deleteItem_deleteItemResult=" + _deleteItem_deleteItemResult.value);
        System.out.println("deleteItem._deleteItem_serverVersion=" + _deleteItem_serverVersion.value);

}
        {
        System.out.println("Invoking setImGroup...");
        SetImGroupType _setImGroup_request = null;
        MailboxCultureType _setImGroup_mailboxCulture = null;
        RequestServerVersion _setImGroup_requestVersion = null;
        Holder _setImGroup_setImGroupResult = new Holder<>();
        Holder _setImGroup_serverVersion = new Holder<>();
        // The common shape. Both holder values print as "null" if the port leaves them unset.
        port.setImGroup(_setImGroup_request, _setImGroup_mailboxCulture, _setImGroup_requestVersion, _setImGroup_setImGroupResult, _setImGroup_serverVersion);

        System.out.println("setImGroup._setImGroup_setImGroupResult=" + _setImGroup_setImGroupResult.value);
        System.out.println("setImGroup._setImGroup_serverVersion=" + _setImGroup_serverVersion.value);

}
        {
        System.out.println("Invoking getConversationItems...");
        GetConversationItemsType _getConversationItems_request = null;
        RequestServerVersion _getConversationItems_requestVersion = null;
        Holder _getConversationItems_getConversationItemsResult = new Holder<>();
        Holder _getConversationItems_serverVersion = new Holder<>();
        // Request and version only, with no culture or time-zone input.
        port.getConversationItems(_getConversationItems_request, _getConversationItems_requestVersion, _getConversationItems_getConversationItemsResult, _getConversationItems_serverVersion);

        System.out.println("getConversationItems._getConversationItems_getConversationItemsResult=" + _getConversationItems_getConversationItemsResult.value);
        System.out.println("getConversationItems._getConversationItems_serverVersion=" + _getConversationItems_serverVersion.value);

}
        {
        System.out.println("Invoking emptyFolder...");
        EmptyFolderType _emptyFolder_request = null;
        MailboxCultureType _emptyFolder_mailboxCulture = null;
        RequestServerVersion _emptyFolder_requestVersion = null;
        Holder _emptyFolder_emptyFolderResult = new Holder<>();
        Holder _emptyFolder_serverVersion = new Holder<>();
        // Three inputs and two holders, in the usual order.
        port.emptyFolder(_emptyFolder_request, _emptyFolder_mailboxCulture, _emptyFolder_requestVersion, _emptyFolder_emptyFolderResult, _emptyFolder_serverVersion);

        System.out.println("emptyFolder._emptyFolder_emptyFolderResult=" + _emptyFolder_emptyFolderResult.value);
        System.out.println("emptyFolder._emptyFolder_serverVersion=" + _emptyFolder_serverVersion.value);

}
        {
        System.out.println("Invoking getAppManifests...");
        GetAppManifestsType _getAppManifests_getAppManifests = null;
        RequestServerVersion _getAppManifests_requestServerVersion = null;
        Holder _getAppManifests_getAppManifestsResult = new Holder<>();
        Holder _getAppManifests_serverVersion = new Holder<>();
        // The locals use the operation name and requestServerVersion, but the call still has the
        // four-argument shape: request, version and the two holders.
        port.getAppManifests(_getAppManifests_getAppManifests, _getAppManifests_requestServerVersion, _getAppManifests_getAppManifestsResult, _getAppManifests_serverVersion);

        System.out.println("getAppManifests._getAppManifests_getAppManifestsResult=" + _getAppManifests_getAppManifestsResult.value);
        System.out.println("getAppManifests._getAppManifests_serverVersion=" + _getAppManifests_serverVersion.value);

}
        {
        System.out.println("Invoking updateItem...");
        UpdateItemType _updateItem_request = null;
        MailboxCultureType _updateItem_mailboxCulture = null;
        RequestServerVersion _updateItem_requestVersion = null;
        TimeZoneContextType _updateItem_timeZoneContext = null;
        Holder _updateItem_updateItemResult = new Holder<>();
        Holder _updateItem_serverVersion = new Holder<>();
        // Six arguments, with the time-zone context fourth. This is the same list as updateFolder.
        port.updateItem(_updateItem_request, _updateItem_mailboxCulture, _updateItem_requestVersion, _updateItem_timeZoneContext, _updateItem_updateItemResult, _updateItem_serverVersion);

        System.out.println("updateItem._updateItem_updateItemResult=" + _updateItem_updateItemResult.value);
        System.out.println("updateItem._updateItem_serverVersion=" + _updateItem_serverVersion.value);

}
        {
        System.out.println("Invoking uploadItems...");
        UploadItemsType _uploadItems_request = null;
        MailboxCultureType _uploadItems_mailboxCulture = null;
        RequestServerVersion _uploadItems_requestVersion = null;
        Holder _uploadItems_uploadItemsResult = new Holder<>();
        Holder _uploadItems_serverVersion = new Holder<>();
        // Request, culture and version, then the two holders.
        port.uploadItems(_uploadItems_request, _uploadItems_mailboxCulture, _uploadItems_requestVersion, _uploadItems_uploadItemsResult, _uploadItems_serverVersion);

        System.out.println("uploadItems._uploadItems_uploadItemsResult=" + _uploadItems_uploadItemsResult.value);
        System.out.println("uploadItems._uploadItems_serverVersion=" + _uploadItems_serverVersion.value);

}
        {
        System.out.println("Invoking addImContactToGroup...");
        AddImContactToGroupType _addImContactToGroup_request = null;
        MailboxCultureType _addImContactToGroup_mailboxCulture = null;
        RequestServerVersion _addImContactToGroup_requestVersion = null;
        Holder _addImContactToGroup_addImContactToGroupResult = new Holder<>();
        Holder _addImContactToGroup_serverVersion = new Holder<>();
        // The common five-argument call, run after uploadItems has returned.
        port.addImContactToGroup(_addImContactToGroup_request, _addImContactToGroup_mailboxCulture, _addImContactToGroup_requestVersion, _addImContactToGroup_addImContactToGroupResult, _addImContactToGroup_serverVersion);

        System.out.println("addImContactToGroup._addImContactToGroup_addImContactToGroupResult=" + _addImContactToGroup_addImContactToGroupResult.value);
        System.out.println("addImContactToGroup._addImContactToGroup_serverVersion=" + _addImContactToGroup_serverVersion.value);

}
        {
        System.out.println("Invoking getPersona...");
        GetPersonaType _getPersona_getPersona = null;
        RequestServerVersion _getPersona_requestServerVersion = null;
        Holder _getPersona_getPersonaResult = new Holder<>();
        Holder _getPersona_serverVersion = new Holder<>();
        // Four arguments; the request local is named after the operation.
        port.getPersona(_getPersona_getPersona, _getPersona_requestServerVersion, _getPersona_getPersonaResult, _getPersona_serverVersion);

        System.out.println("getPersona._getPersona_getPersonaResult=" + _getPersona_getPersonaResult.value);
        System.out.println("getPersona._getPersona_serverVersion=" + _getPersona_serverVersion.value);

}
        {
        System.out.println("Invoking findConversation...");
        FindConversationType _findConversation_findConversation = null;
        RequestServerVersion _findConversation_requestServerVersion = null;
        Holder _findConversation_findConversationResult = new Holder<>();
        Holder _findConversation_serverVersion = new Holder<>();
        // Request and version, then the holders. It has the same shape as getPersona just above.
        port.findConversation(_findConversation_findConversation, _findConversation_requestServerVersion, _findConversation_findConversationResult, _findConversation_serverVersion);

        System.out.println("findConversation._findConversation_findConversationResult=" + _findConversation_findConversationResult.value);
        System.out.println("findConversation._findConversation_serverVersion=" + _findConversation_serverVersion.value);

}
        {
        System.out.println("Invoking removeImContactFromGroup...");
        RemoveImContactFromGroupType _removeImContactFromGroup_request = null;
        MailboxCultureType _removeImContactFromGroup_mailboxCulture = null;
        RequestServerVersion _removeImContactFromGroup_requestVersion = null;
        Holder _removeImContactFromGroup_removeImContactFromGroupResult = new Holder<>();
        Holder _removeImContactFromGroup_serverVersion = new Holder<>();
        // Three inputs and two holders, in the common order.
        port.removeImContactFromGroup(_removeImContactFromGroup_request, _removeImContactFromGroup_mailboxCulture, _removeImContactFromGroup_requestVersion, _removeImContactFromGroup_removeImContactFromGroupResult, _removeImContactFromGroup_serverVersion);

        System.out.println("removeImContactFromGroup._removeImContactFromGroup_removeImContactFromGroupResult=" + _removeImContactFromGroup_removeImContactFromGroupResult.value);
        System.out.println("removeImContactFromGroup._removeImContactFromGroup_serverVersion=" + _removeImContactFromGroup_serverVersion.value);

}
        {
        System.out.println("Invoking getFolder...");
        GetFolderType _getFolder_request = null;
        MailboxCultureType _getFolder_mailboxCulture = null;
        RequestServerVersion _getFolder_requestVersion = null;
        TimeZoneContextType _getFolder_timeZoneContext = null;
        Holder _getFolder_getFolderResult = new Holder<>();
        Holder _getFolder_serverVersion = new Holder<>();
        // Six arguments, including a time-zone context as the fourth. The result and
        // server-version holders follow.
        port.getFolder(_getFolder_request, _getFolder_mailboxCulture, _getFolder_requestVersion, _getFolder_timeZoneContext, _getFolder_getFolderResult, _getFolder_serverVersion);

        System.out.println("getFolder._getFolder_getFolderResult=" + _getFolder_getFolderResult.value);
        System.out.println("getFolder._getFolder_serverVersion=" + _getFolder_serverVersion.value);

}
        {
        System.out.println("Invoking getImItems...");
        GetImItemsType _getImItems_request = null;
        MailboxCultureType _getImItems_mailboxCulture = null;
        RequestServerVersion _getImItems_requestVersion = null;
        Holder _getImItems_getImItemsResult = new Holder<>();
        Holder _getImItems_serverVersion = new Holder<>();
        // Five-argument call. Its output appears only after every earlier block has printed its
        // own pair of lines.
        port.getImItems(_getImItems_request, _getImItems_mailboxCulture, _getImItems_requestVersion, _getImItems_getImItemsResult, _getImItems_serverVersion);

        System.out.println("getImItems._getImItems_getImItemsResult=" + _getImItems_getImItemsResult.value);
        System.out.println("getImItems._getImItems_serverVersion=" + _getImItems_serverVersion.value);

}
        {
        System.out.println("Invoking getNonIndexableItemDetails...");
        GetNonIndexableItemDetailsType _getNonIndexableItemDetails_request = null;
        RequestServerVersion _getNonIndexableItemDetails_requestVersion = null;
        ManagementRoleType _getNonIndexableItemDetails_managementRole = null;
        Holder _getNonIndexableItemDetails_getNonIndexableItemDetailsResult = new Holder<>();
        Holder _getNonIndexableItemDetails_serverVersion = new Holder<>();
        // Request, version and role, as in getNonIndexableItemStatistics earlier in main.
        port.getNonIndexableItemDetails(_getNonIndexableItemDetails_request, _getNonIndexableItemDetails_requestVersion, _getNonIndexableItemDetails_managementRole, _getNonIndexableItemDetails_getNonIndexableItemDetailsResult, _getNonIndexableItemDetails_serverVersion);

        System.out.println("getNonIndexableItemDetails._getNonIndexableItemDetails_getNonIndexableItemDetailsResult=" + _getNonIndexableItemDetails_getNonIndexableItemDetailsResult.value);
        System.out.println("getNonIndexableItemDetails._getNonIndexableItemDetails_serverVersion=" + _getNonIndexableItemDetails_serverVersion.value);

}
        {
        System.out.println("Invoking getClientAccessToken...");
        GetClientAccessTokenType _getClientAccessToken_request = null;
        RequestServerVersion _getClientAccessToken_requestVersion = null;
        Holder _getClientAccessToken_getClientAccessTokenResult = new Holder<>();
        Holder _getClientAccessToken_serverVersion = new Holder<>();
        // Only a request and a version are sent, ahead of the two holders.
        port.getClientAccessToken(_getClientAccessToken_request, _getClientAccessToken_requestVersion, _getClientAccessToken_getClientAccessTokenResult, _getClientAccessToken_serverVersion);

        System.out.println("getClientAccessToken._getClientAccessToken_getClientAccessTokenResult=" + _getClientAccessToken_getClientAccessTokenResult.value);
        System.out.println("getClientAccessToken._getClientAccessToken_serverVersion=" + _getClientAccessToken_serverVersion.value);

}
        {
        System.out.println("Invoking setTeamMailbox...");
        SetTeamMailboxRequestType _setTeamMailbox_setTeamMailbox = null;
        RequestServerVersion _setTeamMailbox_requestServerVersion = null;
        ManagementRoleType _setTeamMailbox_managementRole = null;
        Holder _setTeamMailbox_setTeamMailboxResult = new Holder<>();
        Holder _setTeamMailbox_serverVersion = new Holder<>();
        // Request, version and management role, then the holders. Its locals follow the
        // requestServerVersion naming even though the shape matches searchMailboxes.
        port.setTeamMailbox(_setTeamMailbox_setTeamMailbox, _setTeamMailbox_requestServerVersion, _setTeamMailbox_managementRole, _setTeamMailbox_setTeamMailboxResult, _setTeamMailbox_serverVersion);

        System.out.println("setTeamMailbox._setTeamMailbox_setTeamMailboxResult=" + _setTeamMailbox_setTeamMailboxResult.value);
        System.out.println("setTeamMailbox._setTeamMailbox_serverVersion=" + _setTeamMailbox_serverVersion.value);

}
        {
        System.out.println("Invoking getServiceConfiguration...");
        GetServiceConfigurationType _getServiceConfiguration_request = null;
        RequestServerVersion _getServiceConfiguration_requestVersion = null;
        // In this block the culture local is declared after the version, matching the port
        // method's parameter order.
        MailboxCultureType _getServiceConfiguration_mailboxCulture = null;
        Holder _getServiceConfiguration_getServiceConfigurationResult = new Holder<>();
        Holder _getServiceConfiguration_serverVersion = new Holder<>();
        // Here the version comes second and the culture third, the reverse of most blocks. Both
        // are typed inputs, so swapping them would fail to compile rather than send the wrong
        // value.
        port.getServiceConfiguration(_getServiceConfiguration_request, _getServiceConfiguration_requestVersion, _getServiceConfiguration_mailboxCulture, _getServiceConfiguration_getServiceConfigurationResult, _getServiceConfiguration_serverVersion);

        System.out.println("getServiceConfiguration._getServiceConfiguration_getServiceConfigurationResult=" + _getServiceConfiguration_getServiceConfigurationResult.value);
        System.out.println("getServiceConfiguration._getServiceConfiguration_serverVersion=" + _getServiceConfiguration_serverVersion.value);

}
        {
        System.out.println("Invoking removeDelegate...");
        RemoveDelegateType _removeDelegate_request = null;
        MailboxCultureType _removeDelegate_mailboxCulture = null;
        RequestServerVersion _removeDelegate_requestVersion = null;
        Holder _removeDelegate_removeDelegateResult = new Holder<>();
        Holder _removeDelegate_serverVersion = new Holder<>();
        // Request, culture and version, then the holders.
        port.removeDelegate(_removeDelegate_request, _removeDelegate_mailboxCulture, _removeDelegate_requestVersion, _removeDelegate_removeDelegateResult, _removeDelegate_serverVersion);

        System.out.println("removeDelegate._removeDelegate_removeDelegateResult=" + _removeDelegate_removeDelegateResult.value);
        System.out.println("removeDelegate._removeDelegate_serverVersion=" + _removeDelegate_serverVersion.value);

}
        {
        System.out.println("Invoking deleteAttachment...");
        DeleteAttachmentType _deleteAttachment_request = null;
        MailboxCultureType _deleteAttachment_mailboxCulture = null;
        RequestServerVersion _deleteAttachment_requestVersion = null;
        Holder _deleteAttachment_deleteAttachmentResult = new Holder<>();
        Holder _deleteAttachment_serverVersion = new Holder<>();
        // The common five-argument shape, with fresh holders for this block.
        port.deleteAttachment(_deleteAttachment_request, _deleteAttachment_mailboxCulture, _deleteAttachment_requestVersion, _deleteAttachment_deleteAttachmentResult, _deleteAttachment_serverVersion);

        System.out.println("deleteAttachment._deleteAttachment_deleteAttachmentResult=" + _deleteAttachment_deleteAttachmentResult.value);
        System.out.println("deleteAttachment._deleteAttachment_serverVersion=" + _deleteAttachment_serverVersion.value);

}
        {
        System.out.println("Invoking removeContactFromImList...");
        RemoveContactFromImListType _removeContactFromImList_request = null;
        MailboxCultureType _removeContactFromImList_mailboxCulture = null;
        RequestServerVersion _removeContactFromImList_requestVersion = null;
        Holder _removeContactFromImList_removeContactFromImListResult = new Holder<>();
        Holder _removeContactFromImList_serverVersion = new Holder<>();
        // Three inputs and two holders. Nothing from this call is passed on to later blocks.
        port.removeContactFromImList(_removeContactFromImList_request, _removeContactFromImList_mailboxCulture, _removeContactFromImList_requestVersion, _removeContactFromImList_removeContactFromImListResult, _removeContactFromImList_serverVersion);

        System.out.println("removeContactFromImList._removeContactFromImList_removeContactFromImListResult=" + _removeContactFromImList_removeContactFromImListResult.value);
        System.out.println("removeContactFromImList._removeContactFromImList_serverVersion=" + _removeContactFromImList_serverVersion.value);

}
        {
        System.out.println("Invoking getSearchableMailboxes...");
        GetSearchableMailboxesType _getSearchableMailboxes_request = null;
        RequestServerVersion _getSearchableMailboxes_requestVersion = null;
        ManagementRoleType _getSearchableMailboxes_managementRole = null;
        Holder _getSearchableMailboxes_getSearchableMailboxesResult = new Holder<>();
        Holder _getSearchableMailboxes_serverVersion = new Holder<>();
        // Request, version and role. Culture is not part of this operation's arguments.
        port.getSearchableMailboxes(_getSearchableMailboxes_request, _getSearchableMailboxes_requestVersion, _getSearchableMailboxes_managementRole, _getSearchableMailboxes_getSearchableMailboxesResult, _getSearchableMailboxes_serverVersion);

        System.out.println("getSearchableMailboxes._getSearchableMailboxes_getSearchableMailboxesResult=" + _getSearchableMailboxes_getSearchableMailboxesResult.value);
        System.out.println("getSearchableMailboxes._getSearchableMailboxes_serverVersion=" + _getSearchableMailboxes_serverVersion.value);

}
        {
        System.out.println("Invoking deleteUserConfiguration...");
        DeleteUserConfigurationType _deleteUserConfiguration_request = null;
        MailboxCultureType _deleteUserConfiguration_mailboxCulture = null;
        RequestServerVersion _deleteUserConfiguration_requestVersion = null;
        Holder _deleteUserConfiguration_deleteUserConfigurationResult = new Holder<>();
        Holder _deleteUserConfiguration_serverVersion = new Holder<>();
        // Five arguments in the usual order.
        port.deleteUserConfiguration(_deleteUserConfiguration_request, _deleteUserConfiguration_mailboxCulture, _deleteUserConfiguration_requestVersion, _deleteUserConfiguration_deleteUserConfigurationResult, _deleteUserConfiguration_serverVersion);

        System.out.println("deleteUserConfiguration._deleteUserConfiguration_deleteUserConfigurationResult=" + _deleteUserConfiguration_deleteUserConfigurationResult.value);
        System.out.println("deleteUserConfiguration._deleteUserConfiguration_serverVersion=" + _deleteUserConfiguration_serverVersion.value);

}
        {
        System.out.println("Invoking getMailTips...");
        GetMailTipsType _getMailTips_request = null;
        RequestServerVersion _getMailTips_requestVersion = null;
        // As in getServiceConfiguration, the culture local follows the version here.
        MailboxCultureType _getMailTips_mailboxCulture = null;
        Holder _getMailTips_getMailTipsResult = new Holder<>();
        Holder _getMailTips_serverVersion = new Holder<>();
        // The version comes second and the culture third, reversing the order used by most blocks.
        // The two holders still come last.
        port.getMailTips(_getMailTips_request, _getMailTips_requestVersion, _getMailTips_mailboxCulture, _getMailTips_getMailTipsResult, _getMailTips_serverVersion);

        System.out.println("getMailTips._getMailTips_getMailTipsResult=" + _getMailTips_getMailTipsResult.value);
        System.out.println("getMailTips._getMailTips_serverVersion=" + _getMailTips_serverVersion.value);

}
        {
        System.out.println("Invoking getImItemList...");
        GetImItemListType _getImItemList_request = null;
        MailboxCultureType _getImItemList_mailboxCulture = null;
        RequestServerVersion _getImItemList_requestVersion = null;
        Holder _getImItemList_getImItemListResult = new Holder<>();
        Holder _getImItemList_serverVersion = new Holder<>();
        // Request, culture and version, then the two holders.
        port.getImItemList(_getImItemList_request, _getImItemList_mailboxCulture, _getImItemList_requestVersion, _getImItemList_getImItemListResult, _getImItemList_serverVersion);

        System.out.println("getImItemList._getImItemList_getImItemListResult=" + _getImItemList_getImItemListResult.value);
        System.out.println("getImItemList._getImItemList_serverVersion=" + _getImItemList_serverVersion.value);

}
        {
        System.out.println("Invoking getPasswordExpirationDate...");
        GetPasswordExpirationDateType _getPasswordExpirationDate_request = null;
        MailboxCultureType _getPasswordExpirationDate_mailboxCulture = null;
        RequestServerVersion _getPasswordExpirationDate_requestVersion = null;
        Holder _getPasswordExpirationDate_getPasswordExpirationDateResult = new Holder<>();
        Holder _getPasswordExpirationDate_serverVersion = new Holder<>();
        // The common five-argument shape. The result prints through Object.toString on whatever
        // the port stored.
        port.getPasswordExpirationDate(_getPasswordExpirationDate_request, _getPasswordExpirationDate_mailboxCulture, _getPasswordExpirationDate_requestVersion, _getPasswordExpirationDate_getPasswordExpirationDateResult, _getPasswordExpirationDate_serverVersion);

        System.out.println("getPasswordExpirationDate._getPasswordExpirationDate_getPasswordExpirationDateResult=" + _getPasswordExpirationDate_getPasswordExpirationDateResult.value);
        System.out.println("getPasswordExpirationDate._getPasswordExpirationDate_serverVersion=" + _getPasswordExpirationDate_serverVersion.value);

}
        {
        System.out.println("Invoking removeDistributionGroupFromImList...");
        RemoveDistributionGroupFromImListType _removeDistributionGroupFromImList_request = null;
        MailboxCultureType _removeDistributionGroupFromImList_mailboxCulture = null;
        RequestServerVersion _removeDistributionGroupFromImList_requestVersion = null;
        Holder _removeDistributionGroupFromImList_removeDistributionGroupFromImListResult = new Holder<>();
        Holder _removeDistributionGroupFromImList_serverVersion = new Holder<>();
        // Three inputs and two holders. A null result prints as "=null" on the first line of the
        // pair.
        port.removeDistributionGroupFromImList(_removeDistributionGroupFromImList_request, _removeDistributionGroupFromImList_mailboxCulture, _removeDistributionGroupFromImList_requestVersion, _removeDistributionGroupFromImList_removeDistributionGroupFromImListResult, _removeDistributionGroupFromImList_serverVersion);

        System.out.println("removeDistributionGroupFromImList._removeDistributionGroupFromImList_removeDistributionGroupFromImListResult=" + _removeDistributionGroupFromImList_removeDistributionGroupFromImListResult.value);
        System.out.println("removeDistributionGroupFromImList._removeDistributionGroupFromImList_serverVersion=" + _removeDistributionGroupFromImList_serverVersion.value);

}
        {
        System.out.println("Invoking updateDelegate...");
        UpdateDelegateType _updateDelegate_request = null;
        MailboxCultureType _updateDelegate_mailboxCulture = null;
        RequestServerVersion _updateDelegate_requestVersion = null;
        Holder _updateDelegate_updateDelegateResult = new Holder<>();
        Holder _updateDelegate_serverVersion = new Holder<>();
        // Request, culture and version, then the holders.
        port.updateDelegate(_updateDelegate_request, _updateDelegate_mailboxCulture, _updateDelegate_requestVersion, _updateDelegate_updateDelegateResult, _updateDelegate_serverVersion);

        System.out.println("updateDelegate._updateDelegate_updateDelegateResult=" + _updateDelegate_updateDelegateResult.value);
        System.out.println("updateDelegate._updateDelegate_serverVersion=" + _updateDelegate_serverVersion.value);

}
        {
        System.out.println("Invoking getStreamingEvents...");
        GetStreamingEventsType _getStreamingEvents_request = null;
        MailboxCultureType _getStreamingEvents_mailboxCulture = null;
        RequestServerVersion _getStreamingEvents_requestVersion = null;
        Holder _getStreamingEvents_getStreamingEventsResult = new Holder<>();
        Holder _getStreamingEvents_serverVersion = new Holder<>();
        // Five arguments. The call returns before the next block starts, because main makes one
        // call at a time.
        port.getStreamingEvents(_getStreamingEvents_request, _getStreamingEvents_mailboxCulture, _getStreamingEvents_requestVersion, _getStreamingEvents_getStreamingEventsResult, _getStreamingEvents_serverVersion);

        System.out.println("getStreamingEvents._getStreamingEvents_getStreamingEventsResult=" + _getStreamingEvents_getStreamingEventsResult.value);
        System.out.println("getStreamingEvents._getStreamingEvents_serverVersion=" + _getStreamingEvents_serverVersion.value);

}
        {
        System.out.println("Invoking createFolder...");
        CreateFolderType _createFolder_request = null;
        MailboxCultureType _createFolder_mailboxCulture = null;
        RequestServerVersion _createFolder_requestVersion = null;
        TimeZoneContextType _createFolder_timeZoneContext = null;
        Holder _createFolder_createFolderResult = new Holder<>();
        Holder _createFolder_serverVersion = new Holder<>();
        // Six arguments, with the time-zone context fourth, the same list as createFolderPath and
        // getFolder.
        port.createFolder(_createFolder_request, _createFolder_mailboxCulture, _createFolder_requestVersion, _createFolder_timeZoneContext, _createFolder_createFolderResult, _createFolder_serverVersion);

        System.out.println("createFolder._createFolder_createFolderResult=" + _createFolder_createFolderResult.value);
        System.out.println("createFolder._createFolder_serverVersion=" + _createFolder_serverVersion.value);

}
        {
        System.out.println("Invoking getDiscoverySearchConfiguration...");
        GetDiscoverySearchConfigurationType _getDiscoverySearchConfiguration_request = null;
        RequestServerVersion _getDiscoverySearchConfiguration_requestVersion = null;
        ManagementRoleType _getDiscoverySearchConfiguration_managementRole = null;
        Holder _getDiscoverySearchConfiguration_getDiscoverySearchConfigurationResult = new Holder<>();
        Holder _getDiscoverySearchConfiguration_serverVersion = new Holder<>();
        // Request, version and role, then the holders. This is the same shape as
        // getSearchableMailboxes above.
        port.getDiscoverySearchConfiguration(_getDiscoverySearchConfiguration_request, _getDiscoverySearchConfiguration_requestVersion, _getDiscoverySearchConfiguration_managementRole, _getDiscoverySearchConfiguration_getDiscoverySearchConfigurationResult, _getDiscoverySearchConfiguration_serverVersion);

        System.out.println("getDiscoverySearchConfiguration._getDiscoverySearchConfiguration_getDiscoverySearchConfigurationResult=" + _getDiscoverySearchConfiguration_getDiscoverySearchConfigurationResult.value);
        System.out.println("getDiscoverySearchConfiguration._getDiscoverySearchConfiguration_serverVersion=" + _getDiscoverySearchConfiguration_serverVersion.value);

}
        {
        System.out.println("Invoking getEvents...");
        GetEventsType _getEvents_request = null;
        MailboxCultureType _getEvents_mailboxCulture = null;
        RequestServerVersion _getEvents_requestVersion = null;
        Holder _getEvents_getEventsResult = new Holder<>();
        Holder _getEvents_serverVersion = new Holder<>();
        // Request, culture and version, then the two holders.
        port.getEvents(_getEvents_request, _getEvents_mailboxCulture, _getEvents_requestVersion, _getEvents_getEventsResult, _getEvents_serverVersion);

        System.out.println("getEvents._getEvents_getEventsResult=" + _getEvents_getEventsResult.value);
        System.out.println("getEvents._getEvents_serverVersion=" + _getEvents_serverVersion.value);

}
        {
        System.out.println("Invoking resolveNames...");
        ResolveNamesType _resolveNames_request = null;
        MailboxCultureType _resolveNames_mailboxCulture = null;
        RequestServerVersion _resolveNames_requestVersion = null;
        Holder _resolveNames_resolveNamesResult = new Holder<>();
        Holder _resolveNames_serverVersion = new Holder<>();
        // Five-argument call in the common order.
        port.resolveNames(_resolveNames_request, _resolveNames_mailboxCulture, _resolveNames_requestVersion, _resolveNames_resolveNamesResult, _resolveNames_serverVersion);

        System.out.println("resolveNames._resolveNames_resolveNamesResult=" + _resolveNames_resolveNamesResult.value);
        System.out.println("resolveNames._resolveNames_serverVersion=" + _resolveNames_serverVersion.value);

}
        {
        System.out.println("Invoking getUserAvailability...");
        GetUserAvailabilityRequestType _getUserAvailability_getUserAvailabilityRequest = null;
        // Here the time-zone context is declared before the version, and it is passed in that
        // order too.
        TimeZoneContextType _getUserAvailability_timeZoneContext = null;
        RequestServerVersion _getUserAvailability_requestServerVersion = null;
        Holder _getUserAvailability_getUserAvailabilityResult = new Holder<>();
        Holder _getUserAvailability_serverVersion = new Holder<>();
        // Five arguments: request, time-zone context, version, then the holders. This is the only
        // call that puts the time-zone context ahead of the version and has no culture input.
        port.getUserAvailability(_getUserAvailability_getUserAvailabilityRequest, _getUserAvailability_timeZoneContext, _getUserAvailability_requestServerVersion, _getUserAvailability_getUserAvailabilityResult, _getUserAvailability_serverVersion);

        System.out.println("getUserAvailability._getUserAvailability_getUserAvailabilityResult=" + _getUserAvailability_getUserAvailabilityResult.value);
        System.out.println("getUserAvailability._getUserAvailability_serverVersion=" + _getUserAvailability_serverVersion.value);

}
        {
        System.out.println("Invoking getRoomLists...");
        GetRoomListsType _getRoomLists_getRoomLists = null;
        // This block pairs a culture input with the requestServerVersion local name, which is
        // unusual here but changes nothing in the call.
        MailboxCultureType _getRoomLists_mailboxCulture = null;
        RequestServerVersion _getRoomLists_requestServerVersion = null;
        Holder _getRoomLists_getRoomListsResult = new Holder<>();
        Holder _getRoomLists_serverVersion = new Holder<>();
        // Request, culture and version, then the holders, in the common positions despite the
        // different local names.
        port.getRoomLists(_getRoomLists_getRoomLists, _getRoomLists_mailboxCulture, _getRoomLists_requestServerVersion, _getRoomLists_getRoomListsResult, _getRoomLists_serverVersion);

        System.out.println("getRoomLists._getRoomLists_getRoomListsResult=" + _getRoomLists_getRoomListsResult.value);
        System.out.println("getRoomLists._getRoomLists_serverVersion=" + _getRoomLists_serverVersion.value);

}
        {
        System.out.println("Invoking getSharingMetadata...");
        GetSharingMetadataType _getSharingMetadata_getSharingMetadata = null;
        RequestServerVersion _getSharingMetadata_requestServerVersion = null;
        Holder _getSharingMetadata_getSharingMetadataResult = new Holder<>();
        Holder _getSharingMetadata_serverVersion = new Holder<>();
        // Request and version only, then the two holders.
        port.getSharingMetadata(_getSharingMetadata_getSharingMetadata, _getSharingMetadata_requestServerVersion, _getSharingMetadata_getSharingMetadataResult, _getSharingMetadata_serverVersion);

        System.out.println("getSharingMetadata._getSharingMetadata_getSharingMetadataResult=" + _getSharingMetadata_getSharingMetadataResult.value);
        System.out.println("getSharingMetadata._getSharingMetadata_serverVersion=" + _getSharingMetadata_serverVersion.value);

}
        {
        System.out.println("Invoking getSharingFolder...");
        GetSharingFolderType _getSharingFolder_getSharingFolder = null;
        RequestServerVersion _getSharingFolder_requestServerVersion = null;
        Holder _getSharingFolder_getSharingFolderResult = new Holder<>();
        Holder _getSharingFolder_serverVersion = new Holder<>();
        // The same four-argument shape as getSharingMetadata just above.
        port.getSharingFolder(_getSharingFolder_getSharingFolder, _getSharingFolder_requestServerVersion, _getSharingFolder_getSharingFolderResult, _getSharingFolder_serverVersion);

        System.out.println("getSharingFolder._getSharingFolder_getSharingFolderResult=" + _getSharingFolder_getSharingFolderResult.value);
        System.out.println("getSharingFolder._getSharingFolder_serverVersion=" + _getSharingFolder_serverVersion.value);

}
        {
        System.out.println("Invoking disableApp...");
        DisableAppType _disableApp_request = null;
        RequestServerVersion _disableApp_requestVersion = null;
        Holder _disableApp_disableAppResult = new Holder<>();
        Holder _disableApp_serverVersion = new Holder<>();
        // The four-argument form: request, version, result holder and server-version holder.
        port.disableApp(_disableApp_request, _disableApp_requestVersion, _disableApp_disableAppResult, _disableApp_serverVersion);

        System.out.println("disableApp._disableApp_disableAppResult=" + _disableApp_disableAppResult.value);
        System.out.println("disableApp._disableApp_serverVersion=" + _disableApp_serverVersion.value);

}
        {
        System.out.println("Invoking uninstallApp...");
        UninstallAppType _uninstallApp_request = null;
        RequestServerVersion _uninstallApp_requestVersion = null;
        Holder _uninstallApp_uninstallAppResult = new Holder<>();
        Holder _uninstallApp_serverVersion = new Holder<>();
        // Same shape as disableApp. A failure in either one stops the run before the other is
        // reached or resumed.
        port.uninstallApp(_uninstallApp_request, _uninstallApp_requestVersion, _uninstallApp_uninstallAppResult, _uninstallApp_serverVersion);

        System.out.println("uninstallApp._uninstallApp_uninstallAppResult=" + _uninstallApp_uninstallAppResult.value);
        System.out.println("uninstallApp._uninstallApp_serverVersion=" + _uninstallApp_serverVersion.value);

}
        {
        System.out.println("Invoking markAllItemsAsRead...");
        MarkAllItemsAsReadType _markAllItemsAsRead_request = null;
        MailboxCultureType _markAllItemsAsRead_mailboxCulture = null;
        RequestServerVersion _markAllItemsAsRead_requestVersion = null;
        Holder _markAllItemsAsRead_markAllItemsAsReadResult = new Holder<>();
        Holder _markAllItemsAsRead_serverVersion = new Holder<>();
        // Request, culture and version, then the holders.
        port.markAllItemsAsRead(_markAllItemsAsRead_request, _markAllItemsAsRead_mailboxCulture, _markAllItemsAsRead_requestVersion, _markAllItemsAsRead_markAllItemsAsReadResult, _markAllItemsAsRead_serverVersion);

        System.out.println("markAllItemsAsRead._markAllItemsAsRead_markAllItemsAsReadResult=" + _markAllItemsAsRead_markAllItemsAsReadResult.value);
        System.out.println("markAllItemsAsRead._markAllItemsAsRead_serverVersion=" + _markAllItemsAsRead_serverVersion.value);

}
        {
        System.out.println("Invoking addDistributionGroupToImList...");
        AddDistributionGroupToImListType _addDistributionGroupToImList_request = null;
        MailboxCultureType _addDistributionGroupToImList_mailboxCulture = null;
        RequestServerVersion _addDistributionGroupToImList_requestVersion = null;
        Holder _addDistributionGroupToImList_addDistributionGroupToImListResult = new Holder<>();
        Holder _addDistributionGroupToImList_serverVersion = new Holder<>();
        // Three inputs and two holders, in the common order.
        port.addDistributionGroupToImList(_addDistributionGroupToImList_request, _addDistributionGroupToImList_mailboxCulture, _addDistributionGroupToImList_requestVersion, _addDistributionGroupToImList_addDistributionGroupToImListResult, _addDistributionGroupToImList_serverVersion);

        System.out.println("addDistributionGroupToImList._addDistributionGroupToImList_addDistributionGroupToImListResult=" + _addDistributionGroupToImList_addDistributionGroupToImListResult.value);
        System.out.println("addDistributionGroupToImList._addDistributionGroupToImList_serverVersion=" + _addDistributionGroupToImList_serverVersion.value);

}
        {
        System.out.println("Invoking deleteFolder...");
        DeleteFolderType _deleteFolder_request = null;
        MailboxCultureType _deleteFolder_mailboxCulture = null;
        RequestServerVersion _deleteFolder_requestVersion = null;
        Holder _deleteFolder_deleteFolderResult = new Holder<>();
        Holder _deleteFolder_serverVersion = new Holder<>();
        // Five-argument call. Its two print lines run only if it returns normally.
        port.deleteFolder(_deleteFolder_request, _deleteFolder_mailboxCulture, _deleteFolder_requestVersion, _deleteFolder_deleteFolderResult, _deleteFolder_serverVersion);

        System.out.println("deleteFolder._deleteFolder_deleteFolderResult=" + _deleteFolder_deleteFolderResult.value);
        System.out.println("deleteFolder._deleteFolder_serverVersion=" + _deleteFolder_serverVersion.value);

}
        {
        System.out.println("Invoking getUserConfiguration...");
        GetUserConfigurationType _getUserConfiguration_request = null;
        MailboxCultureType _getUserConfiguration_mailboxCulture = null;
        RequestServerVersion _getUserConfiguration_requestVersion = null;
        Holder _getUserConfiguration_getUserConfigurationResult = new Holder<>();
        Holder _getUserConfiguration_serverVersion = new Holder<>();
        // Request, culture and version, followed by the holders.
        port.getUserConfiguration(_getUserConfiguration_request, _getUserConfiguration_mailboxCulture, _getUserConfiguration_requestVersion, _getUserConfiguration_getUserConfigurationResult, _getUserConfiguration_serverVersion);

        System.out.println("getUserConfiguration._getUserConfiguration_getUserConfigurationResult=" + _getUserConfiguration_getUserConfigurationResult.value);
        System.out.println("getUserConfiguration._getUserConfiguration_serverVersion=" + _getUserConfiguration_serverVersion.value);

}
        {
        System.out.println("Invoking removeImGroup...");
        RemoveImGroupType _removeImGroup_request = null;
        MailboxCultureType _removeImGroup_mailboxCulture = null;
        RequestServerVersion _removeImGroup_requestVersion = null;
        Holder _removeImGroup_removeImGroupResult = new Holder<>();
        Holder _removeImGroup_serverVersion = new Holder<>();
        // The common five-argument shape, with fresh holders.
        port.removeImGroup(_removeImGroup_request, _removeImGroup_mailboxCulture, _removeImGroup_requestVersion, _removeImGroup_removeImGroupResult, _removeImGroup_serverVersion);

        System.out.println("removeImGroup._removeImGroup_removeImGroupResult=" + _removeImGroup_removeImGroupResult.value);
        System.out.println("removeImGroup._removeImGroup_serverVersion=" + _removeImGroup_serverVersion.value);

}
        {
        System.out.println("Invoking exportItems...");
        ExportItemsType _exportItems_request = null;
        MailboxCultureType _exportItems_mailboxCulture = null;
        RequestServerVersion _exportItems_requestVersion = null;
        // The role local is declared after the version and is passed in that position.
        ManagementRoleType _exportItems_managementRole = null;
        Holder _exportItems_exportItemsResult = new Holder<>();
        Holder _exportItems_serverVersion = new Holder<>();
        // Six arguments: request, culture, version and management role, then the holders. This is
        // the only call that sends a culture and a role without a time-zone context.
        port.exportItems(_exportItems_request, _exportItems_mailboxCulture, _exportItems_requestVersion, _exportItems_managementRole, _exportItems_exportItemsResult, _exportItems_serverVersion);

        System.out.println("exportItems._exportItems_exportItemsResult=" + _exportItems_exportItemsResult.value);
        System.out.println("exportItems._exportItems_serverVersion=" + _exportItems_serverVersion.value);

}
        {
        System.out.println("Invoking getUserOofSettings...");
        // As with setUserOofSettings, the request type name ends in Request.
        GetUserOofSettingsRequest _getUserOofSettings_request = null;
        RequestServerVersion _getUserOofSettings_requestVersion = null;
        Holder _getUserOofSettings_getUserOofSettingsResult = new Holder<>();
        Holder _getUserOofSettings_serverVersion = new Holder<>();
        // Request and version only, then the two holders.
        port.getUserOofSettings(_getUserOofSettings_request, _getUserOofSettings_requestVersion, _getUserOofSettings_getUserOofSettingsResult, _getUserOofSettings_serverVersion);

        System.out.println("getUserOofSettings._getUserOofSettings_getUserOofSettingsResult=" + _getUserOofSettings_getUserOofSettingsResult.value);
        System.out.println("getUserOofSettings._getUserOofSettings_serverVersion=" + _getUserOofSettings_serverVersion.value);

}
        {
        System.out.println("Invoking getUserPhoto...");
        GetUserPhotoType _getUserPhoto_request = null;
        RequestServerVersion _getUserPhoto_requestVersion = null;
        Holder _getUserPhoto_getUserPhotoResult = new Holder<>();
        Holder _getUserPhoto_serverVersion = new Holder<>();
        // The four-argument form, with no culture input.
        port.getUserPhoto(_getUserPhoto_request, _getUserPhoto_requestVersion, _getUserPhoto_getUserPhotoResult, _getUserPhoto_serverVersion);

        System.out.println("getUserPhoto._getUserPhoto_getUserPhotoResult=" + _getUserPhoto_getUserPhotoResult.value);
        System.out.println("getUserPhoto._getUserPhoto_serverVersion=" + _getUserPhoto_serverVersion.value);

}
        {
        System.out.println("Invoking markAsJunk...");
        MarkAsJunkType _markAsJunk_request = null;
        MailboxCultureType _markAsJunk_mailboxCulture = null;
        RequestServerVersion _markAsJunk_requestVersion = null;
        Holder _markAsJunk_markAsJunkResult = new Holder<>();
        Holder _markAsJunk_serverVersion = new Holder<>();
        // Request, culture and version, then the holders.
        port.markAsJunk(_markAsJunk_request, _markAsJunk_mailboxCulture, _markAsJunk_requestVersion, _markAsJunk_markAsJunkResult, _markAsJunk_serverVersion);

        System.out.println("markAsJunk._markAsJunk_markAsJunkResult=" + _markAsJunk_markAsJunkResult.value);
        System.out.println("markAsJunk._markAsJunk_serverVersion=" + _markAsJunk_serverVersion.value);

}
        {
        System.out.println("Invoking getInboxRules...");
        GetInboxRulesRequestType _getInboxRules_request = null;
        MailboxCultureType _getInboxRules_mailboxCulture = null;
        RequestServerVersion _getInboxRules_requestVersion = null;
        TimeZoneContextType _getInboxRules_timeZoneContext = null;
        Holder _getInboxRules_getInboxRulesResult = new Holder<>();
        Holder _getInboxRules_serverVersion = new Holder<>();
        // Six arguments, the same list as updateInboxRules: request, culture, version, time-zone
        // context and the two holders.
        port.getInboxRules(_getInboxRules_request, _getInboxRules_mailboxCulture, _getInboxRules_requestVersion, _getInboxRules_timeZoneContext, _getInboxRules_getInboxRulesResult, _getInboxRules_serverVersion);

        System.out.println("getInboxRules._getInboxRules_getInboxRulesResult=" + _getInboxRules_getInboxRulesResult.value);
        System.out.println("getInboxRules._getInboxRules_serverVersion=" + _getInboxRules_serverVersion.value);

}
        {
        System.out.println("Invoking getUserRetentionPolicyTags...");
        GetUserRetentionPolicyTagsType _getUserRetentionPolicyTags_request = null;
        RequestServerVersion _getUserRetentionPolicyTags_requestVersion = null;
        Holder _getUserRetentionPolicyTags_getUserRetentionPolicyTagsResult = new Holder<>();
        Holder _getUserRetentionPolicyTags_serverVersion = new Holder<>();
        // Request and version, then the two holders.
        port.getUserRetentionPolicyTags(_getUserRetentionPolicyTags_request, _getUserRetentionPolicyTags_requestVersion, _getUserRetentionPolicyTags_getUserRetentionPolicyTagsResult, _getUserRetentionPolicyTags_serverVersion);

        System.out.println("getUserRetentionPolicyTags._getUserRetentionPolicyTags_getUserRetentionPolicyTagsResult=" + _getUserRetentionPolicyTags_getUserRetentionPolicyTagsResult.value);
        System.out.println("getUserRetentionPolicyTags._getUserRetentionPolicyTags_serverVersion=" + _getUserRetentionPolicyTags_serverVersion.value);

}
        {
        System.out.println("Invoking subscribe...");
        SubscribeType _subscribe_request = null;
        MailboxCultureType _subscribe_mailboxCulture = null;
        RequestServerVersion _subscribe_requestVersion = null;
        Holder _subscribe_subscribeResult = new Holder<>();
        Holder _subscribe_serverVersion = new Holder<>();
        // The common five-argument call.
        port.subscribe(_subscribe_request, _subscribe_mailboxCulture, _subscribe_requestVersion, _subscribe_subscribeResult, _subscribe_serverVersion);

        System.out.println("subscribe._subscribe_subscribeResult=" + _subscribe_subscribeResult.value);
        System.out.println("subscribe._subscribe_serverVersion=" + _subscribe_serverVersion.value);

}
        {
        System.out.println("Invoking addDelegate...");
        AddDelegateType _addDelegate_request = null;
        MailboxCultureType _addDelegate_mailboxCulture = null;
        RequestServerVersion _addDelegate_requestVersion = null;
        Holder _addDelegate_addDelegateResult = new Holder<>();
        Holder _addDelegate_serverVersion = new Holder<>();
        // Three inputs and two holders, in the usual order.
        port.addDelegate(_addDelegate_request, _addDelegate_mailboxCulture, _addDelegate_requestVersion, _addDelegate_addDelegateResult, _addDelegate_serverVersion);

        System.out.println("addDelegate._addDelegate_addDelegateResult=" + _addDelegate_addDelegateResult.value);
        System.out.println("addDelegate._addDelegate_serverVersion=" + _addDelegate_serverVersion.value);

}
        {
        System.out.println("Invoking setHoldOnMailboxes...");
        SetHoldOnMailboxesType _setHoldOnMailboxes_request = null;
        RequestServerVersion _setHoldOnMailboxes_requestVersion = null;
        ManagementRoleType _setHoldOnMailboxes_managementRole = null;
        Holder _setHoldOnMailboxes_setHoldOnMailboxesResult = new Holder<>();
        Holder _setHoldOnMailboxes_serverVersion = new Holder<>();
        // Request, version and role, then the holders. It has the same shape as
        // getHoldOnMailboxes.
        port.setHoldOnMailboxes(_setHoldOnMailboxes_request, _setHoldOnMailboxes_requestVersion, _setHoldOnMailboxes_managementRole, _setHoldOnMailboxes_setHoldOnMailboxesResult, _setHoldOnMailboxes_serverVersion);

        System.out.println("setHoldOnMailboxes._setHoldOnMailboxes_setHoldOnMailboxesResult=" + _setHoldOnMailboxes_setHoldOnMailboxesResult.value);
        System.out.println("setHoldOnMailboxes._setHoldOnMailboxes_serverVersion=" + _setHoldOnMailboxes_serverVersion.value);

}
        {
        System.out.println("Invoking findFolder...");
        FindFolderType _findFolder_request = null;
        MailboxCultureType _findFolder_mailboxCulture = null;
        RequestServerVersion _findFolder_requestVersion = null;
        TimeZoneContextType _findFolder_timeZoneContext = null;
        ManagementRoleType _findFolder_managementRole = null;
        Holder _findFolder_findFolderResult = new Holder<>();
        Holder _findFolder_serverVersion = new Holder<>();
        // Seven arguments: request, culture, version, time-zone context and management role, then
        // the holders. This matches updateItemInRecoverableItems.
        port.findFolder(_findFolder_request, _findFolder_mailboxCulture, _findFolder_requestVersion, _findFolder_timeZoneContext, _findFolder_managementRole, _findFolder_findFolderResult, _findFolder_serverVersion);

        System.out.println("findFolder._findFolder_findFolderResult=" + _findFolder_findFolderResult.value);
        System.out.println("findFolder._findFolder_serverVersion=" + _findFolder_serverVersion.value);

}
        {
        System.out.println("Invoking moveItem...");
        MoveItemType _moveItem_request = null;
        MailboxCultureType _moveItem_mailboxCulture = null;
        RequestServerVersion _moveItem_requestVersion = null;
        Holder _moveItem_moveItemResult = new Holder<>();
        Holder _moveItem_serverVersion = new Holder<>();
        // The five-argument shape. Its results are printed before createUserConfiguration starts.
        port.moveItem(_moveItem_request, _moveItem_mailboxCulture, _moveItem_requestVersion, _moveItem_moveItemResult, _moveItem_serverVersion);

        System.out.println("moveItem._moveItem_moveItemResult=" + _moveItem_moveItemResult.value);
        System.out.println("moveItem._moveItem_serverVersion=" + _moveItem_serverVersion.value);

}
        {
        System.out.println("Invoking createUserConfiguration...");
        CreateUserConfigurationType _createUserConfiguration_request = null;
        MailboxCultureType _createUserConfiguration_mailboxCulture = null;
        RequestServerVersion _createUserConfiguration_requestVersion = null;
        Holder _createUserConfiguration_createUserConfigurationResult = new Holder<>();
        Holder _createUserConfiguration_serverVersion = new Holder<>();
        // Request, culture and version, then the two holders.
        port.createUserConfiguration(_createUserConfiguration_request, _createUserConfiguration_mailboxCulture, _createUserConfiguration_requestVersion, _createUserConfiguration_createUserConfigurationResult, _createUserConfiguration_serverVersion);

        System.out.println("createUserConfiguration._createUserConfiguration_createUserConfigurationResult=" + _createUserConfiguration_createUserConfigurationResult.value);
        System.out.println("createUserConfiguration._createUserConfiguration_serverVersion=" + _createUserConfiguration_serverVersion.value);

}
        {
        System.out.println("Invoking addNewTelUriContactToGroup...");
        AddNewTelUriContactToGroupType _addNewTelUriContactToGroup_request = null;
        MailboxCultureType _addNewTelUriContactToGroup_mailboxCulture = null;
        RequestServerVersion _addNewTelUriContactToGroup_requestVersion = null;
        Holder _addNewTelUriContactToGroup_addNewTelUriContactToGroupResult = new Holder<>();
        Holder _addNewTelUriContactToGroup_serverVersion = new Holder<>();
        // The common five-argument call, with fresh holders.
        port.addNewTelUriContactToGroup(_addNewTelUriContactToGroup_request, _addNewTelUriContactToGroup_mailboxCulture, _addNewTelUriContactToGroup_requestVersion, _addNewTelUriContactToGroup_addNewTelUriContactToGroupResult, _addNewTelUriContactToGroup_serverVersion);

        System.out.println("addNewTelUriContactToGroup._addNewTelUriContactToGroup_addNewTelUriContactToGroupResult=" + _addNewTelUriContactToGroup_addNewTelUriContactToGroupResult.value);
        System.out.println("addNewTelUriContactToGroup._addNewTelUriContactToGroup_serverVersion=" + _addNewTelUriContactToGroup_serverVersion.value);

}
        {
        System.out.println("Invoking createItem...");
        CreateItemType _createItem_request = null;
        MailboxCultureType _createItem_mailboxCulture = null;
        RequestServerVersion _createItem_requestVersion = null;
        TimeZoneContextType _createItem_timeZoneContext = null;
        Holder _createItem_createItemResult = new Holder<>();
        Holder _createItem_serverVersion = new Holder<>();
        // Six arguments, with the time-zone context fourth, as in createFolder and updateItem.
        port.createItem(_createItem_request, _createItem_mailboxCulture, _createItem_requestVersion, _createItem_timeZoneContext, _createItem_createItemResult, _createItem_serverVersion);

        System.out.println("createItem._createItem_createItemResult=" + _createItem_createItemResult.value);
        System.out.println("createItem._createItem_serverVersion=" + _createItem_serverVersion.value);

}
        {
        System.out.println("Invoking getPhoneCallInformation...");
        GetPhoneCallInformationType _getPhoneCallInformation_getPhoneCallInformation = null;
        MailboxCultureType _getPhoneCallInformation_mailboxCulture = null;
        // The version local uses the requestServerVersion name but sits in the usual third
        // position.
        RequestServerVersion _getPhoneCallInformation_requestServerVersion = null;
        Holder _getPhoneCallInformation_getPhoneCallInformationResult = new Holder<>();
        Holder _getPhoneCallInformation_serverVersion = new Holder<>();
        // Request, culture and version, then the holders.
        port.getPhoneCallInformation(_getPhoneCallInformation_getPhoneCallInformation, _getPhoneCallInformation_mailboxCulture, _getPhoneCallInformation_requestServerVersion, _getPhoneCallInformation_getPhoneCallInformationResult, _getPhoneCallInformation_serverVersion);

        System.out.println("getPhoneCallInformation._getPhoneCallInformation_getPhoneCallInformationResult=" + _getPhoneCallInformation_getPhoneCallInformationResult.value);
        System.out.println("getPhoneCallInformation._getPhoneCallInformation_serverVersion=" + _getPhoneCallInformation_serverVersion.value);

}
        {
        System.out.println("Invoking getAttachment...");
        GetAttachmentType _getAttachment_request = null;
        MailboxCultureType _getAttachment_mailboxCulture = null;
        RequestServerVersion _getAttachment_requestVersion = null;
        TimeZoneContextType _getAttachment_timeZoneContext = null;
        Holder _getAttachment_getAttachmentResult = new Holder<>();
        Holder _getAttachment_serverVersion = new Holder<>();
        // Six arguments: four inputs including the time-zone context, then the two holders.
        port.getAttachment(_getAttachment_request, _getAttachment_mailboxCulture, _getAttachment_requestVersion, _getAttachment_timeZoneContext, _getAttachment_getAttachmentResult, _getAttachment_serverVersion);

        System.out.println("getAttachment._getAttachment_getAttachmentResult=" + _getAttachment_getAttachmentResult.value);
        System.out.println("getAttachment._getAttachment_serverVersion=" + _getAttachment_serverVersion.value);

}
        {
        System.out.println("Invoking refreshSharingFolder...");
        RefreshSharingFolderType _refreshSharingFolder_refreshSharingFolder = null;
        RequestServerVersion _refreshSharingFolder_requestServerVersion = null;
        Holder _refreshSharingFolder_refreshSharingFolderResult = new Holder<>();
        Holder _refreshSharingFolder_serverVersion = new Holder<>();
        // The last call in main: request and version, then the two holders. Its printed pair is
        // the last output of a fully successful run.
        port.refreshSharingFolder(_refreshSharingFolder_refreshSharingFolder, _refreshSharingFolder_requestServerVersion, _refreshSharingFolder_refreshSharingFolderResult, _refreshSharingFolder_serverVersion);

        System.out.println("refreshSharingFolder._refreshSharingFolder_refreshSharingFolderResult=" + _refreshSharingFolder_refreshSharingFolderResult.value);
        System.out.println("refreshSharingFolder._refreshSharingFolder_serverVersion=" + _refreshSharingFolder_serverVersion.value);

}

        // Reached only when every block above returned without throwing. It ends the JVM at once
        // with status 0, whatever other threads are still running, so status 0 is reported only
        // after the full sequence has completed.
        System.exit(0);
    }

}
