// Stand-in for the host server's SOAP fault: a fault that the server answered, with its code.
package com.lorlanix.common.soap;

import com.lorlanix.common.service.ServiceException;

public class SoapFaultException extends ServiceException {

    private static final long serialVersionUID = 1L;

    public SoapFaultException(String message, String code) {
        super(message, code, false);
    }
}
