/*
 * Serves convertd clients over a TCP connection with a one-byte command protocol: 'x' extracts
 * text, 'c' converts a document into the conversion cache, and "quit" and "ping" control the
 * process. For each command, processCommand reads the request byte and dispatches; the x and c
 * handlers read UTF-encoded arguments and then take the document from a local file or from
 * length-prefixed chunks on the same socket. Replies start with "OK" or "ERR" written by writeUTF.
 * One TransformationEngine, created lazily on first use, is shared by every handler, and a
 * watchdog shuts the VM down if a request stops making progress.
 */
package com.lorlanix.cs.convertd;

import com.lorlanix.common.util.Log;
import com.lorlanix.common.util.LogFactory;
import com.lorlanix.cs.convert.ConversionException;
import com.lorlanix.cs.convert.DocumentText;
import com.lorlanix.common.util.LorlanixLog;
import com.lorlanix.cs.tcpserver.ProtocolHandler;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class TransformationHandler extends ProtocolHandler {

    private static Log mLog = LogFactory.getLog(TransformationHandler.class);

    /**
     * Two-byte reply to "ping", written without a length prefix, unlike the UTF-encoded "OK" that
     * the x and c commands send.
     */
    private static final byte[] PING_ACK = { 'O', 'K' };
    
    private DataInputStream mInputStream;
    private DataOutputStream mOutputStream;
    /**
     * Dotted host address of the peer, compared by authenticate.
     */
    private String mRemoteAddr;
    private int mRemotePort;
    
    /**
     * Shared across all handler instances and published through double-checked locking in
     * getEngine; volatile makes a fully constructed engine visible to threads that skip the lock.
     */
    private static volatile TransformationEngine sEngine;
    
    TransformationHandler(TransformationServer server) {
        super(server);
    }

    /**
     * @return true if connection established
     */
    protected boolean setupConnection(Socket connection) throws IOException {
        // Both streams wrap the socket directly, so commands and document chunks are read from one
        // ordered byte sequence.
        mInputStream = new DataInputStream(connection.getInputStream());
        mOutputStream = new DataOutputStream(connection.getOutputStream());
        mRemoteAddr = connection.getInetAddress().getHostAddress();
        mRemotePort = connection.getPort();
        LorlanixLog.convert.debug("set up connection to client on port " + mRemotePort);
        return true;
    }
    
    /**
     * Only the exact IPv4 loopback string passes, so a peer that connects over IPv6 loopback
     * ("::1") is refused.
     */
    protected boolean authenticate() throws IOException {
        // Only allow connections from localhost
        return "127.0.0.1".equals(mRemoteAddr);
    }
    
    /**
     * Process a request from the convertd client process.
     * @return true if connection should remain open, or false if it should be closed
     */
    protected boolean processCommand() throws Exception {
        // Read request byte -- just return for EOF
        int req = mInputStream.read();
        // Marks the handler busy once a byte arrives, so the watchdog counts stalled checks only
        // while a command is being processed.
        setIdle(false);
        if (req == -1) {
            LorlanixLog.convert.debug("Got EOF from client");
            return false;
        }
        LorlanixLog.convert.info("Processing command '%c' from client on port %d", (char) req, mRemotePort);
        if ('x' == req) {
            doTextExtraction();
        } else if ('c' == req) {
            doDocConversion();
        } else if ('q' == req) {
            // "quit" is read as 'q' plus three more bytes; any other three bytes produce no reply
            // and the connection stays open.
            byte rest[] = new byte[3];
            mInputStream.readFully(rest);
            if (rest[0] == 'u' && rest[1] == 'i' && rest[2] == 't') {
                doShutdown();
                dropConnection();
                return false;
            }
        } else if ('p' == req) {
            byte rest[] = new byte[3];
            mInputStream.readFully(rest);
            if (rest[0] == 'i' && rest[1] == 'n' && rest[2] == 'g') {
                mOutputStream.write(PING_ACK);
                mOutputStream.flush();
            }
        } else {
            // The request is printed as its int code, so an unknown 'z' is reported as "Unknown
            // request: 122".
            sendErr(new IllegalArgumentException("Unknown request: " + req));
        }
        return true;    
    }
    
    protected Runnable getWatchdogTask() {
        return new ConvertdWatchdogTask();
    }
    
    /**
     * Shuts the VM down if the handler is detected to hang while processing a request.
     */
    private class ConvertdWatchdogTask extends WatchdogTask {
        /**
         * Starts at -1 so the first stalled check only brings it to 0; warnings begin on the
         * second consecutive stalled check.
         */
        private int count = -1;
        private int maxCount = TransformationConfig.getInstance().getMaxCountToQuitVM();
        /**
         * With maxCount 3, stalled checks take count to 0, 1, 2 and 3, and shutdown is requested
         * on the fourth.
         */
        public void run() {
            super.run();
            if (!getIdle() && !getMadeProgress()) {
                count++;
                if (count > 0) {
                    LorlanixLog.convert.warn("Convertd may hang. Countdown=" + count);
                    if (count >= maxCount) {
                        LorlanixLog.convert.warn("Covertd has been found to hang for " + count + " checks. Shutting down convertd VM.");
                        doShutdown();
                    }
                }
            }
        }
    }
    
    private void doDocConversion() throws IOException {
        TransformationEngine engine = getEngine();
        String docId = mInputStream.readUTF();
        String path = mInputStream.readUTF();
        String uri = mInputStream.readUTF();
        String baseURL = mInputStream.readUTF();

        // Option pairs still have to be read so that the stream is positioned at the document data
        // or at the next command.
        int numOptions = mInputStream.readInt();
        for (int i = 0; i < numOptions; i++) {
            // Options are read off the stream and ignored
            mInputStream.readUTF();
            mInputStream.readUTF();
        }

        InputStream docInput = null;
        try {
            if (!"".equals(uri)) {
                // Client and server are on the same host
                docInput = new FileInputStream(uri);
            } else {
                docInput = new ChunkInputStream(mInputStream);
            }
            TransformationConfig config = TransformationConfig.getInstance();
            // The path sent by the client is resolved against the cache directory, then checked
            // after canonicalisation, so a path such as "../x" that resolves outside the directory
            // is rejected before the engine runs.
            String cacheDir = config.getConversionCacheDir() + File.separator;
            String fullPath = cacheDir + path;
            if (!isInsideDir(new File(cacheDir), new File(fullPath))) {
                throw new ConversionException("Invalid conversion path",
                        new IOException("Path is outside the conversion cache directory: " + path));
            }
            String result = engine.convert(docInput, docId, fullPath, baseURL);
            mOutputStream.writeUTF("OK");
            mOutputStream.writeUTF(result);
        } catch (ConversionException e) {
            LorlanixLog.convert.error("HTML conversion failed", e);
            // Consumes any unread document chunks so that the next read in processCommand lands on
            // a request byte and not on leftover data.
            drainInputStream(docInput);
            sendErr(e);
        }
        mOutputStream.flush();
    }

    private void doTextExtraction() throws IOException {
        TransformationEngine engine = getEngine();
        String id = mInputStream.readUTF();
        String uri = mInputStream.readUTF();
        String filename = mInputStream.readUTF();
        // Unlike doDocConversion, the option pairs are kept and passed to the engine.
        int numOptions = mInputStream.readInt();
        Map options = new HashMap();
        for (int i = 0; i < numOptions; i++) {
            options.put(mInputStream.readUTF(), mInputStream.readUTF());
        }

        InputStream docInput = null;
        try {
            if (!"".equals(uri)) {
                // Client and server are on the same host
                docInput = new FileInputStream(uri);
            } else {
                docInput = new ChunkInputStream(mInputStream);
            }
            DocumentText result = engine.extract(docInput, filename, id, options);
            // Reply layout: "OK", content types, attribute count and key/value pairs, character
            // encoding, then an int length followed by the raw content bytes.
            mOutputStream.writeUTF("OK");
            
            // Send the result back to client
            mOutputStream.writeUTF(result.getContentTypes());
            Map attrs = result.getAttrs();
            mOutputStream.writeInt(attrs.size());
            for (Iterator it = attrs.keySet().iterator(); it.hasNext(); ) {
                String k = (String) it.next();
                mOutputStream.writeUTF(k);
                mOutputStream.writeUTF((String) attrs.get(k));
            }
            mOutputStream.writeUTF(result.getCharEncoding());
            byte[] buf = result.getContentBytes();
            mOutputStream.writeInt(buf.length);
            mOutputStream.write(buf);
        } catch (ConversionException e) {
            LorlanixLog.convert.error("Text extraction failed", e);
            drainInputStream(docInput);
            sendErr(e);
        }
        mOutputStream.flush();
    }

    /**
     * Accepts the directory itself or anything under it; the separator added to the prefix stops
     * "/cache2/a" from matching a base of "/cache".
     */
    private static boolean isInsideDir(File dir, File file) throws IOException {
        String base = dir.getCanonicalPath();
        String target = file.getCanonicalPath();
        if (target.equals(base)) {
            return true;
        }
        String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        return target.startsWith(prefix);
    }

    /**
     * Reads until end of stream and discards the data; read errors are only logged, because the
     * error reply still has to be sent.
     */
    private void drainInputStream(InputStream in) {
        if (in == null) return;
        int numRead = 0;
        byte buffer[] = new byte[1024];
        try {
            while (numRead >= 0) {
                numRead = in.read(buffer);
            }
        } catch (IOException e) {
            LorlanixLog.convert.debug("Error while draining input stream", e);
        }
    }
    
    /**
     * Runs the shutdown on a separate named thread, so the handler returns at once; for "quit" it
     * then drops its connection.
     */
    private void doShutdown() {
        mLog.info("Received request to shut down transformation server");
        Thread thread = new Thread() {
            public void run() {
                Thread.currentThread().setName("TransHandler-Shutdown-Thread");
                TransformationServer.shutdownServer();
            }
        };
        thread.start();
    }

    /**
     * Loads the class named by the configured engine name from this package, using its no-argument
     * constructor, and wraps any loading failure in a RuntimeException.
     */
    private static TransformationEngine getEngine() {
        if (sEngine == null) {
            synchronized(TransformationHandler.class) {
                if (sEngine == null) {
                    try {
                        TransformationConfig config = TransformationConfig.getInstance();
                        Class engineClass = Class.forName("com.lorlanix.cs.convertd." + config.getEngineName());
                        sEngine = (TransformationEngine) engineClass.newInstance();
                    } catch (ClassNotFoundException e) {
                        throw (RuntimeException) new RuntimeException("cannot load transformation engine class").initCause(e);
                    } catch (InstantiationException e) {
                        throw (RuntimeException) new RuntimeException("cannot instantiate engine").initCause(e);
                    } catch (IllegalAccessException e) {
                        throw (RuntimeException) new RuntimeException("cannot instantiate engine").initCause(e);
                    }
                }
            }
        }
        return sEngine;
    }

    /**
     * Each stream is set to null after closing, so a repeated call skips it.
     */
    protected void dropConnection() {
        mLog.debug("Closing streams to client on port " + mRemotePort);
        try {
            if (mInputStream != null) {
                mInputStream.close();
                mInputStream = null;
            }
            if (mOutputStream != null) {
                mOutputStream.close();
                mOutputStream = null;
            }
        } catch (IOException e) {
            mLog.warn("Exception while closing connection", e);
        }
    }
    
    protected void notifyIdleConnection() {
        mLog.debug("Handler for client on port %d is found idle", mRemotePort);
    }
    
    /**
     * Writes "ERR" and then the message, with the cause's message appended in parentheses when
     * there is a cause, for example "Unable to read source document (Source document has zero
     * length)".
     */
    private void sendErr(Throwable e) throws IOException {
        mOutputStream.writeUTF("ERR");
        String msg = e.getMessage();
        if (e.getCause() != null) {
            msg = msg + " (" + e.getCause().getMessage() + ")";
        }
        mOutputStream.writeUTF(msg);
    }
    
    /**
     * Rebuilds a document sent as a sequence of int length-prefixed blocks, ending with length -1;
     * a length of -2 means the client aborted. It never closes the shared connection stream.
     */
    static class ChunkInputStream extends InputStream {
        private DataInputStream mIn;
        private byte[] chunk;
        private int bufIndex;
        private int availLen;
        private boolean isEof;
        private int lenRead = -1;
        
        ChunkInputStream(DataInputStream in)
        throws ConversionException {
            chunk = new byte[0];
            bufIndex = 0;
            availLen = 0;
            try {
                // The first length is read eagerly, so a document with no data (-1 first) fails
                // here, before any engine work, and the length is held in lenRead for the first
                // readNextChunk.
                lenRead = in.readInt();
                if (lenRead == -1) {
                    // The source input stream has zero length. Raise exception here.
                    throw new IOException("Source document has zero length");
                }
            } catch (IOException e) {
                throw new ConversionException("Unable to read source document", e);
            }
            mIn = in;
        }
        
        public int read(byte[] b, int off, int len)
        throws IOException {
            // Fetches chunks until len bytes are buffered. For example, a request for 1024 bytes
            // with chunks of 500 and 500 followed by -1 returns 1000 bytes; the next call returns
            // -1.
            while (len > availLen) {
                readNextChunk();
                if (isEof) {
                    if (availLen > 0) {
                        len = availLen;
                        break;
                    } else {
                        return -1;
                    }
                }
            }
            System.arraycopy(chunk, bufIndex, b, off, len);
            bufIndex += len;
            availLen -= len;
            return len;
        }
        
        public int read(byte[] b)
        throws IOException {
            return read(b, 0, b.length);
        }
        
        public int read()
        throws IOException {
            if (availLen == 0) {
                readNextChunk();
                if (isEof) return -1;
            }
            availLen--;
            return chunk[bufIndex++] & 0xFF;
        }
        
        public void close()
        throws IOException {
            // Shared InputStream should never be closed by caller.
            mLog.info("Attempt to close input stream ignored");
        }
        
        /**
         * Uses the length saved by the constructor once, then reads each later length from the
         * stream.
         */
        private void readNextChunk() throws IOException {
            if (isEof) return;
            int len;
            if (lenRead != -1) {
                len = lenRead;
                lenRead = -1;
            } else {
                len = mIn.readInt();
            }
            if (len == -1) {
                // EOF
                isEof = true;
                return;
            } else if (len == -2) {
                // abort received
                throw new IOException("Client aborted data transmission");
            }
            // Joins unconsumed bytes with the new chunk; with 3 bytes left at index 7 and a
            // 10-byte chunk, the new 13-byte buffer holds those 3 bytes followed by the 10 new
            // ones, starting at index 0.
            byte[] buf = new byte[availLen+len];
            System.arraycopy(chunk, bufIndex, buf, 0, availLen);
            mIn.readFully(buf, availLen, len);
            bufIndex = 0;
            availLen += len;
            chunk = buf;
        }
    }
}
