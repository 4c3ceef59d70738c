/*
 * Runs convertd as a TCP server that creates a TransformationHandler for each connection, using
 * the thread count, bind address, port and idle limit from TransformationConfig. One static
 * instance is started by startupServer on its own thread named "Convertd". shutdownServer stops
 * that instance and ends the VM, whether it is triggered by a client request or by the handler
 * watchdog.
 */
package com.lorlanix.cs.convertd;

import com.lorlanix.common.service.ServiceException;
import com.lorlanix.common.util.Log;
import com.lorlanix.common.util.LogFactory;
import com.lorlanix.common.util.LorlanixLog;
import com.lorlanix.cs.tcpserver.ProtocolHandler;
import com.lorlanix.cs.tcpserver.TcpServer;
import com.lorlanix.cs.util.NetUtil;

import java.net.ServerSocket;
import java.util.Date;

import org.apache.log4j.PropertyConfigurator;

public class TransformationServer extends TcpServer {

    private static Log mLog = LogFactory.getLog(TransformationServer.class);

    private int mMaxIdle;

    TransformationServer(int numThreads, ServerSocket serverSocket, int maxIdle) {
        super("Convertd", numThreads, serverSocket);
        mMaxIdle = maxIdle;
    }

    protected ProtocolHandler newProtocolHandler() {
        return new TransformationHandler(this);
    }
    
    /**
     * Returns the idle limit passed to the constructor, taken from the configuration's maximum
     * idle time in milliseconds.
     */
    public int getConfigMaxIdleMilliSeconds() {
        return mMaxIdle;
    }
    
    public void shutdown(int maxShutdownWait) {
        super.shutdown(maxShutdownWait);
    }

    private static TransformationServer theInstance;

    /**
     * A second call returns without binding another socket while an instance exists.
     */
    public static void startupServer() throws ServiceException {
        if (theInstance != null)
            return;

        String msg = "Starting convertd";
        LorlanixLog.convert.info(msg);
        System.out.format("%s: %s\n", new Date(), msg);

        TransformationConfig config = TransformationConfig.getInstance();
        ServerSocket serverSocket = NetUtil.getTcpServerSocket(config.getBindAddress(), config.getPort());
        // Start server
        theInstance =
            new TransformationServer(config.getNumThreads(), serverSocket, config.getMaxIdleTimeMillis());
        Thread transThread = new Thread(theInstance);
        transThread.setName("Convertd");
        transThread.start();
        msg = "convertd is ready";
        LorlanixLog.convert.info(msg);
        System.out.format("%s: %s\n", new Date(), msg);
    }

    /**
     * Calls System.exit(0) after stopping the server, so the process ends even when called from a
     * handler thread; the 10 is passed to TcpServer.shutdown as the maximum wait.
     */
    public static void shutdownServer() {
        if (theInstance != null) {
            theInstance.shutdown(10);
        }
        theInstance = null;
        LorlanixLog.convert.info("Shutting down convertd");
        System.exit(0);
    }

    /**
     * Convertd server entry point.
     */
    public static void main(String[] args) throws ServiceException {
        // Logging is configured from the properties file, which is watched for changes, before the
        // server starts.
        PropertyConfigurator.configureAndWatch(ConvLC.convertd_log4j_properties.value());
        startupServer();
    }
}
