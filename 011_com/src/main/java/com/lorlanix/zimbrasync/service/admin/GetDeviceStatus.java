/*
 * Admin handler that lists device statuses, optionally filtered by account, domain, COS, device
 * id, status, name, type, last-used date or sync version. It validates the filters, then reads the
 * local devices through Device.getDevices. Unless the request was itself forwarded by another
 * server, multiServerCall sends a copy of the request to every other mail client server on a
 * thread pool. handleNetworkRequest collects those results with a timeout and encodes them into
 * the response before the local devices. Local devices are then also filtered by domain and COS.
 */
package com.lorlanix.zimbrasync.service.admin;

import com.ibm.icu.text.SimpleDateFormat;
import com.lorlanix.common.localconfig.LC;
import com.lorlanix.common.service.ServiceException;
import com.lorlanix.common.soap.Element;
import com.lorlanix.common.soap.SoapHttpTransport;
import com.lorlanix.common.soap.SyncAdminConstants;
import com.lorlanix.common.util.StringUtil;
import com.lorlanix.common.util.LorlanixLog;
import com.lorlanix.cs.account.Account;
import com.lorlanix.cs.account.Cos;
import com.lorlanix.cs.account.Domain;
import com.lorlanix.cs.account.Provisioning;
import com.lorlanix.cs.account.Server;
import com.lorlanix.cs.account.accesscontrol.AdminRight;
import com.lorlanix.cs.httpclient.URLUtil;
import com.lorlanix.cs.mailbox.MailboxManager;
import com.lorlanix.cs.service.NetworkDocumentHandler;
import com.lorlanix.soap.JaxbUtil;
import com.lorlanix.soap.LorlanixSoapContext;
import com.lorlanix.soap.admin.message.GetDeviceStatusRequest;
import com.lorlanix.soap.admin.message.GetDeviceStatusResponse;
import com.lorlanix.soap.admin.type.CosSelector;
import com.lorlanix.soap.admin.type.DeviceId;
import com.lorlanix.soap.admin.type.DeviceStatusInfo;
import com.lorlanix.zimbrasync.Device;

import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class GetDeviceStatus extends NetworkDocumentHandler {
        
    /**
     * User agent set on calls to other servers. An incoming agent equal to this name, "/" and the
     * version marks a forwarded request, and a forwarded request is not fanned out again.
     */
    public static final String LORLANIX_MAILBOX_APP = "LORLANIX_MAILBOX_APP";
    public static final String LORLANIX_CONSTANT_VERSION = "1.0";
    public static final String HEADER = "Header";
    /**
     * Pattern used only to check that deviceLastUsed parses as year-month-day; the parsed value is
     * discarded.
     */
    private static final String dateFormat = "yyyy-MM-dd";
    /**
     * Returned from getProxiedAccountElementPath so the base handler finds the account under the
     * "account" element.
     */
    private static final String[] TARGET_ACCOUNT_PATH = new String[] { "account" };
    
    /**
     * Make a call to other servers to get the device status. Collect the responses from various servers
     * and add it to the final response.
     */
    private static void multiServerCall(final Element request, final LorlanixSoapContext zsc, final Boolean getAll, ExecutorService executor, List<Future<List<DeviceStatusInfo>>> futures) throws ServiceException {
        // Builds one task per mail client server other than this one. Tasks run on the caller's
        // executor, and each result is read back through the futures list the caller passed in.
        Provisioning prov = Provisioning.getInstance();
        List<Server> serverList = prov.getAllMailClientServers();
        final Server localServer = prov.getLocalServer();
        // Drops the local server so the request is not sent to itself; local devices come from
        // Device.getDevices in handleNetworkRequest instead.
        serverList.remove(localServer);
        for(final Server server: serverList) {
            futures.add(executor.submit(new Callable<List<DeviceStatusInfo>>() {
                @Override
                public List<DeviceStatusInfo> call() throws Exception {
                    List<DeviceStatusInfo> tempDeviceStatusInfos = new ArrayList<DeviceStatusInfo>();
                    // A ServiceException or IOException is logged and yields an empty list, so one
                    // failing server does not fail its future.
                    try {
                        String url = URLUtil.getAdminURL(server, "/service/admin/soap/", true);
                        SoapHttpTransport transport = new SoapHttpTransport(url);
                        transport.setAuthToken(zsc.getRawAuthToken());
                        transport.setUserAgent(LORLANIX_MAILBOX_APP, LORLANIX_CONSTANT_VERSION);
                        Element requestCopy;
                        // All tasks share one request element. Setting the limit, adding this
                        // server's targetServer to the header context and cloning happen under one
                        // lock, so the clone carries this server's name. The request must sit in
                        // an envelope whose Header holds a context element.
                        synchronized (request) {
                            if(!getAll) {
                                // Limit the number of device status to be fetched from other mail server, if option is not set to fetch all device status.
                                request.addAttribute("limit", LC.httpclient_mdm_devices_limit_per_server.intValue());
                            }
                            Element targetServerEle = request.getParent().getParent().getElement(HEADER).getElement("context").addNonUniqueElement("targetServer");
                            targetServerEle.setText(server.getName());
                            requestCopy = request.clone();
                        }
                        // Sent with the caller's raw auth token and the mailbox-app user agent,
                        // which makes the receiving server skip its own fan-out.
                        Element responseEle = transport.invoke(requestCopy);
                        GetDeviceStatusResponse resp = (GetDeviceStatusResponse) JaxbUtil.elementToJaxb(responseEle, GetDeviceStatusResponse.class);
                        if(!resp.getDevices().isEmpty()) {
                            tempDeviceStatusInfos.addAll(resp.getDevices());
                        }
                    } catch (ServiceException | IOException e) {
                        LorlanixLog.sync.error("Error while processing request GetDeviceStatus from server "+ server.getName(), e);
                    }
                    return tempDeviceStatusInfos;
                }
            }));
        }
    }
    
    @Override
    protected String[] getProxiedAccountElementPath() {
        return TARGET_ACCOUNT_PATH;
    }

    public Element handleNetworkRequest(Element request, Map<String, Object> context) throws ServiceException {
                
        LorlanixSoapContext zsc = getLorlanixSoapContext(context);
        // Only system admins may call this; the check runs before the request is parsed.
        checkRight(zsc, context, null, AdminRight.PR_SYSTEM_ADMIN_ONLY);
        GetDeviceStatusRequest gdsr = (GetDeviceStatusRequest) JaxbUtil.elementToJaxb(request, GetDeviceStatusRequest.class);
        
        Account account = null;
        Domain domain = null;
        Cos cos = null;
        DeviceId deviceId = null;
        Byte status = null;
        
        //Fetching Account, Domain, Cos, DeviceId & Status.
        if(gdsr.getAccount() != null) {
            // Lookups that find nothing leave the value null; the checks further down decide
            // whether that ends the request.
            account = Provisioning.getInstance().get(gdsr.getAccount());
        }
        if(gdsr.getDomain() != null) {
            domain = Provisioning.getInstance().get(gdsr.getDomain());
        }
        if(gdsr.getCos() != null) {
            String cosKey = null, cosBy = null;
            cosKey = gdsr.getCos().getKey();
            cosBy = gdsr.getCos().getBy().toString();
            // Only the id and name selectors are handled; any other selector leaves cos null,
            // which later gives an empty response.
            if(cosBy.equals(CosSelector.CosBy.id.toString())) {
                cos = Provisioning.getInstance().getCosById(cosKey);
            }else if(cosBy.equals(CosSelector.CosBy.name.toString())) {
                cos = Provisioning.getInstance().getCosByName(cosKey);
            }
        }
        if(gdsr.getDeviceId() != null) {
            deviceId = gdsr.getDeviceId();
        }
        if(gdsr.getStatus() != null) {
            status = gdsr.getStatus();
        }
        //Offset and limit should be non-negative
        int offset = gdsr.getOffset();
        if(offset < 0)
            throw ServiceException.INVALID_REQUEST("Offset can not be negative.", null);
        int limit = gdsr.getLimit();
        if(limit < 0)
            throw ServiceException.INVALID_REQUEST("Limit can not be negative.", null);
        //Limit should be greater than zero, if offset is greater than zero.
        if((offset > 0) && (limit == 0)) {
            throw ServiceException.INVALID_REQUEST("Limit can not be 0 when offset is greater than 0.", null);
        }
        String deviceName = gdsr.getDeviceName();
        String deviceType = gdsr.getDeviceType();
        String deviceLastUsed = gdsr.getDeviceLastUsed();
        Boolean filterDevicesByAnd = gdsr.getFilterDevicesByAnd();
        Boolean getAll = gdsr.getAll();
        if(!StringUtil.isNullOrEmpty(deviceLastUsed)) {
            try {
                SimpleDateFormat sdf = new SimpleDateFormat(dateFormat);
                sdf.parse(gdsr.getDeviceLastUsed()); //Just to check if received date is in correct format or not. We are not going to use this variable in GetDeviceStatus.
            }catch(ParseException pe) {
                throw ServiceException.INVALID_REQUEST("Invalid date received in request as deviceLastUsed", pe);
            }
        }
        String deviceSyncVersion = gdsr.getDeviceSyncVersion();
        
        Element response = zsc.createElement(SyncAdminConstants.GET_DEVICE_STATUS_RESPONSE);
        
        //Return response if invalid account, domain or cos is received in request.
        if(gdsr.getAccount() != null) {
            // An unknown account gives an empty response only when no device-level filter is set
            // or filters are joined by AND. With OR-joined filters the search goes on with account
            // null, so it is no longer limited to that account.
            if(((status == null) && (deviceId == null) && StringUtil.isNullOrEmpty(deviceName) && StringUtil.isNullOrEmpty(deviceType) && StringUtil.isNullOrEmpty(deviceLastUsed) && StringUtil.isNullOrEmpty(deviceSyncVersion)) || filterDevicesByAnd) {
                if(account == null) {
                    LorlanixLog.sync.info("account could not be found with %s", gdsr.getAccount());
                    return response;
                }
            }
        }
        // A COS or domain that was asked for but not found gives an empty response, even if the
        // other one was found.
        if(gdsr.getCos() != null || gdsr.getDomain() != null) {
            Boolean isInvalid = false;
            if((gdsr.getCos() != null) && (cos == null )) {
                LorlanixLog.sync.info("COS could not be found with %s", gdsr.getCos());
                isInvalid = true;
            }
            if((gdsr.getDomain() != null) && (domain == null)) {
                LorlanixLog.sync.info("Domain could not be found with %s", gdsr.getDomain());
                isInvalid = true;
            }
            if(isInvalid) {
                return response;
            }
        }
        
        // Local devices are read with offset and limit applied; the account, if given, is turned
        // into its mailbox id.
        List<Device> devices = Device.getDevices(account == null ? null : Integer.valueOf(MailboxManager.getInstance().getMailboxByAccount(account).getId()), deviceId == null ? null : deviceId.getId(), status, Boolean.valueOf(true), offset, limit, deviceName, deviceType, deviceLastUsed, deviceSyncVersion, filterDevicesByAnd);
        // Make a multiserver call and add the response to DeviceStatusInfos list.
        List<DeviceStatusInfo> retList = new ArrayList<DeviceStatusInfo>();
        // Pool size comes from the compute_aggregate_quota_threads local config value; tasks are
        // submitted only when the fan-out below runs.
        ExecutorService executor = Executors.newFixedThreadPool(LC.compute_aggregate_quota_threads.intValue());
        List<Future<List<DeviceStatusInfo>>> futures = new LinkedList<Future<List<DeviceStatusInfo>>>();
        // Query the other servers unless this request was itself forwarded from a server.
        if (zsc.getUserAgent() != null) {
            // With a user agent present, fan-out needs it to differ from the mailbox-app agent and
            // no via chain. Without a user agent, the request must also have no proxy target.
            if (!zsc.getUserAgent().equals(LORLANIX_MAILBOX_APP + "/" + LORLANIX_CONSTANT_VERSION) && zsc.getVia() == null) {
                multiServerCall(request, zsc, getAll, executor, futures);
            }
        } else if(zsc.getVia() == null && zsc.getProxyTarget() == null) {
            multiServerCall(request, zsc, getAll, executor, futures);
        }
        // Already submitted tasks still run; the pool's threads end once they are done.
        executor.shutdown();
        for(int i=0; i<futures.size();i++) {
            List<DeviceStatusInfo> result = null;
            try {
                // Each future is waited on for up to the mailbox timeout in seconds. A timeout is
                // logged and that server is skipped, while interruption or a task failure ends the
                // whole request.
                result = futures.get(i).get(LC.httpclient_internal_connmgr_mailbox_timeout.longValue(), TimeUnit.SECONDS);
            } catch(TimeoutException te) {
                LorlanixLog.sync.warn("Timeout while api call to internal server " + te);
            } catch(InterruptedException | ExecutionException e) {
                throw ServiceException.FAILURE("Error in getting task execution result", e);
            } 
            if(result != null) {
                retList.addAll(result);
            }
            // Without getAll the loop stops after the first future. With getAll it stops once the
            // total reaches httpclient_mdm_devices_total_limit, checked after whole lists are
            // added; with a limit of 100 and servers returning 60 and 60, it stops holding 120.
            if(!getAll || retList.size() >= LC.httpclient_mdm_devices_total_limit.intValue()) {
                break;
            }
        }
        //adding device status info received from other servers to final response.
        for(int j=0; j<retList.size(); j++) {
            try {
                com.lorlanix.zimbrasync.service.GetDeviceStatus.encodeDeviceStatus(response, retList.get(j));
            }catch(ServiceException e) {
                LorlanixLog.sync.error("Error while processing device list", e);
            }
        }
        
        //adding device status info from local server.
        if(devices != null) {
            for(Device device : devices) {
                // With no domain or COS filter every local device is kept. Otherwise the device's
                // account must match each filter given; a domain with no COS keeps devices whose
                // account is in that domain, whatever its COS.
                if(domain == null && cos == null) {
                    com.lorlanix.zimbrasync.service.GetDeviceStatus.encodeDeviceStatus(response, device);
                }else {
                    Account deviceAccount = Provisioning.getInstance().getAccount(device.getAccountByMailboxId());
                    String deviceDomainId = deviceAccount.getDomainId();
                    String deviceCosId = deviceAccount.getCOS().getId();
                    if((domain != null && cos != null && domain.getId().equals(deviceDomainId) && cos.getId().equals(deviceCosId)) || (domain == null && cos != null && cos.getId().equals(deviceCosId)) || (cos == null && domain != null && domain.getId().equals(deviceDomainId))) {
                        com.lorlanix.zimbrasync.service.GetDeviceStatus.encodeDeviceStatus(response, device);
                    }
                }
            }
        }
        return response;
    }
     
}
