// Stand-in for the host server's client GetHsmStatusResponse: the attributes of the response.
package com.lorlanix.cs.client.soap;

import com.lorlanix.common.service.ServiceException;
import com.lorlanix.common.soap.Element;

import java.util.Date;

public class LmcGetHsmStatusResponse extends LmcSoapResponse {

    private final Element response;

    LmcGetHsmStatusResponse(Element response) {
        this.response = response;
    }

    private Date date(String name) throws ServiceException {
        long time = response.getAttributeLong(name, -1);
        return time < 0 ? null : new Date(time);
    }

    public Date getStartDate() throws ServiceException {
        return date("startDate");
    }

    public Date getEndDate() throws ServiceException {
        return date("endDate");
    }

    public String getQuery() {
        return response.getAttribute("query", null);
    }

    public boolean isRunning() {
        return response.getAttributeBool("running", false);
    }

    public boolean isAborting() {
        return response.getAttributeBool("aborting", false);
    }

    public boolean wasAborted() {
        return response.getAttributeBool("wasAborted", false);
    }

    public String getError() {
        return response.getAttribute("error", null);
    }

    public long getNumBlobsMoved() throws ServiceException {
        return response.getAttributeLong("numBlobsMoved", 0);
    }

    public long getDestVolumeId() throws ServiceException {
        return response.getAttributeLong("destVolumeId", 0);
    }

    public long getNumMailboxes() throws ServiceException {
        return response.getAttributeLong("numMailboxes", 0);
    }

    public long getTotalMailboxes() throws ServiceException {
        return response.getAttributeLong("totalMailboxes", 0);
    }
}
