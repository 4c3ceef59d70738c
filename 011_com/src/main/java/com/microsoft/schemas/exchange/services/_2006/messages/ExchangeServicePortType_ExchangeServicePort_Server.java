/*
 * Publishes an ExchangeServicePortTypeImpl instance as a JAX-WS endpoint on local port 7070 from
 * the constructor; main then keeps the process alive for a fixed time before exiting.
 */
package com.microsoft.schemas.exchange.services._2006.messages;

import javax.xml.ws.Endpoint;

public class ExchangeServicePortType_ExchangeServicePort_Server{

    protected ExchangeServicePortType_ExchangeServicePort_Server() throws Exception {
        System.out.println("Starting Server");
        Object implementor = new com.microsoft.schemas.exchange.services._2006.messages.ExchangeServicePortTypeImpl();
        String address = "http://localhost:7070/ews/ExchangeServicePort";
        Endpoint.publish(address, implementor);
    }
    
    public static void main(String args[]) throws Exception {
        new ExchangeServicePortType_ExchangeServicePort_Server();
        System.out.println("Server ready...");
        
        // 5 * 60 * 1000 = 300000 ms, so the endpoint serves for five minutes before System.exit
        // stops the JVM.
        Thread.sleep(5 * 60 * 1000); 
        System.out.println("Server exiting");
        System.exit(0);
    }
}
