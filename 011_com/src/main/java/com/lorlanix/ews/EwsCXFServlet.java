/*
 * Publishes the exchange service implementation as a SOAP endpoint on this servlet's CXF bus when
 * the bus is loaded. It then attaches inbound authorization, content-type and logging interceptors
 * and outbound namespace and logging interceptors to that endpoint. Requests go through invoke,
 * which hands them to CXF and always clears the logging context afterwards.
 */
package com.lorlanix.ews;

import com.lorlanix.common.localconfig.LC;
import com.lorlanix.common.util.LorlanixLog;
import com.lorlanix.ews.interceptor.ContentTypeValidationInterceptor;
import com.lorlanix.ews.service.ExchangeServiceImpl;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.ws.Endpoint;

import org.apache.cxf.Bus;
import org.apache.cxf.BusFactory;
import org.apache.cxf.jaxws.EndpointImpl;
import org.apache.cxf.transport.servlet.CXFNonSpringServlet;

public class EwsCXFServlet extends CXFNonSpringServlet {

    private static final long serialVersionUID = 2544122560763247329L;
    public static final String EWS_SERVICE_WSDL = "EWS.wsdl";

    @Override
    public void loadBus(ServletConfig servletConfig) {
        super.loadBus(servletConfig);
        LorlanixLog.ews.info("Publishing CXF webservice 1.0");
        Bus bus = (Bus)this.getBus();
        // Making this bus the default lets the endpoint created below attach to it instead of to
        // some other bus.
        BusFactory.setDefaultBus(bus);

        // Enable large message payloads
        bus.setProperty("org.apache.cxf.stax.maxTextLength", 268435456L);

        Endpoint endpoint = Endpoint.create(new ExchangeServiceImpl());
        EndpointImpl cxfEndpoint = (EndpointImpl)endpoint;
        // The configured location and the file name are joined by plain concatenation, so the
        // configured value must end with a path separator.
        cxfEndpoint.setWsdlLocation(LC.ews_service_wsdl_location.value() + EWS_SERVICE_WSDL);
        cxfEndpoint.publish("/zimbraews");

        // register interceptors
        BasicAuthAuthorizationInterceptor bint = new BasicAuthAuthorizationInterceptor();
        // Interceptors are added after publishing; CXF orders them by phase, not by the order in
        // which they are added here.
        cxfEndpoint.getInInterceptors().add(bint);

        ContentTypeValidationInterceptor csrfInterceptor =
                new ContentTypeValidationInterceptor();
        cxfEndpoint.getInInterceptors().add(csrfInterceptor);

        NamespaceInterceptor nsInterceptor = new NamespaceInterceptor();
        cxfEndpoint.getOutInterceptors().add(nsInterceptor);

        LogInterceptor log = new LogInterceptor("receive");
        cxfEndpoint.getInInterceptors().add(log);

        LogOutZInterceptor logout = new LogOutZInterceptor();
        cxfEndpoint.getOutInterceptors().add(logout);
    }

    @Override
    public void invoke(HttpServletRequest request, HttpServletResponse response)
            throws ServletException {

        try {
            super.invoke(request, response);
        } finally {
            // Runs in finally so that a request that throws still leaves no logging context behind
            // for the next request on the same thread.
            LorlanixLog.clearContext();
        }
    }

    @Override
    public void init() throws ServletException {
        LorlanixLog.ews.info("LorlanixEws service starting up");
        super.init();
    }

    @Override
    public void destroy() {
        LorlanixLog.ews.info("LorlanixEws service shutting down");
        super.destroy();
    }
}
