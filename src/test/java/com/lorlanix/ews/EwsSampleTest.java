package com.lorlanix.ews;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lorlanix.ProgramRun;
import com.microsoft.schemas.exchange.services._2006.messages.ExchangeServicePortType;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

/** The generated sample server and client of the EWS port, run against each other as the README says. */
public class EwsSampleTest {

    private static final String PKG = "com.microsoft.schemas.exchange.services._2006.messages.";

    @Test
    public void sampleClientCallsSampleServer() throws Exception {
        File dir = new File(System.getProperty("user.dir"));
        // The server's implementation names its WSDL as "EWS.wsdl": it starts in the folder that holds it.
        File wsdlDir = new File(dir, "target/classes/" + PKG.replace('.', '/'));
        Process server = new ProcessBuilder(ProgramRun.javaCommand(PKG + "ExchangeServicePortType_ExchangeServicePort_Server"))
                .directory(wsdlDir).redirectErrorStream(true).start();
        try {
            BufferedReader out = new BufferedReader(new InputStreamReader(server.getInputStream(), StandardCharsets.UTF_8));
            StringBuilder seen = new StringBuilder();
            String line;
            while ((line = out.readLine()) != null && !line.contains("Server ready")) {
                seen.append(line).append('\n');
            }
            assertTrue(seen.toString(), line != null);
            ProgramRun client = ProgramRun.java(dir, PKG + "ExchangeServicePortType_ExchangeServicePort_Client");
            assertEquals(client.out + client.err, 0, client.status);
            // every operation of the port, each answered (with the sample implementation's empty result)
            assertEquals(client.out, ExchangeServicePortType.class.getDeclaredMethods().length,
                    client.out.split("\nInvoking ", -1).length);
        } finally {
            server.destroy();
        }
    }
}
