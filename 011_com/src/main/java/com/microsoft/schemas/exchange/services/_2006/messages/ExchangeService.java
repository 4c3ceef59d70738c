/*
 * JAX-WS client entry point for the messages namespace. It locates EWS.wsdl once, when the class
 * loads. Its constructors pass that WSDL and a service name to javax.xml.ws.Service, and it hands
 * out typed ExchangeServicePortType proxies for the ExchangeServicePort endpoint. Constructors
 * that take no URL use WSDL_LOCATION.
 */
package com.microsoft.schemas.exchange.services._2006.messages;

import java.net.URL;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.namespace.QName;
import javax.xml.ws.Service;
import javax.xml.ws.WebEndpoint;
import javax.xml.ws.WebServiceClient;
import javax.xml.ws.WebServiceFeature;

@WebServiceClient(name = "ExchangeService", 
                  wsdlLocation = "EWS.wsdl",
                  targetNamespace = "http://schemas.microsoft.com/exchange/services/2006/messages") 
public class ExchangeService extends Service {
    /**
     * Set once in the static block below. It is null when EWS.wsdl is not found, and the
     * constructors without a URL then pass that null on.
     */
    public static final URL WSDL_LOCATION;

    public static final QName SERVICE = new QName("http://schemas.microsoft.com/exchange/services/2006/messages", "ExchangeService");
    public static final QName ExchangeServicePort = new QName("http://schemas.microsoft.com/exchange/services/2006/messages", "ExchangeServicePort");
    static {
        // A relative name resolves against this class's package, so the first place checked is
        // com/microsoft/schemas/exchange/services/_2006/messages/EWS.wsdl; the class loader lookup
        // below then tries EWS.wsdl at the classpath root.
        URL url = ExchangeService.class.getResource("EWS.wsdl");
        if (url == null) {
            url = ExchangeService.class.getClassLoader().getResource("EWS.wsdl");
        } 
        // A missing file is only logged at INFO, not thrown, so class loading still succeeds.
        if (url == null) {
            Logger.getLogger(ExchangeService.class.getName())
                .log(Level.INFO, 
                     "Can not initialize the default wsdl from {0}", "EWS.wsdl");
        }       
        WSDL_LOCATION = url;
    }

    public ExchangeService(URL wsdlLocation) {
        super(wsdlLocation, SERVICE);
    }

    public ExchangeService(URL wsdlLocation, QName serviceName) {
        super(wsdlLocation, serviceName);
    }

    public ExchangeService() {
        super(WSDL_LOCATION, SERVICE);
    }
    
    public ExchangeService(WebServiceFeature ... features) {
        super(WSDL_LOCATION, SERVICE, features);
    }

    public ExchangeService(URL wsdlLocation, WebServiceFeature ... features) {
        super(wsdlLocation, SERVICE, features);
    }

    public ExchangeService(URL wsdlLocation, QName serviceName, WebServiceFeature ... features) {
        super(wsdlLocation, serviceName, features);
    }




    /**
     *
     * @return
     *     returns ExchangeServicePortType
     */
    @WebEndpoint(name = "ExchangeServicePort")
    public ExchangeServicePortType getExchangeServicePort() {
        // Uses the ExchangeServicePort QName above, which has to match a port declared in the WSDL
        // this service was built from.
        return super.getPort(ExchangeServicePort, ExchangeServicePortType.class);
    }

    /**
     * 
     * @param features
     *     A list of {@link javax.xml.ws.WebServiceFeature} to configure on the proxy.  Supported features not in the <code>features</code> parameter will have their default values.
     * @return
     *     returns ExchangeServicePortType
     */
    @WebEndpoint(name = "ExchangeServicePort")
    public ExchangeServicePortType getExchangeServicePort(WebServiceFeature... features) {
        return super.getPort(ExchangeServicePort, ExchangeServicePortType.class, features);
    }

}
