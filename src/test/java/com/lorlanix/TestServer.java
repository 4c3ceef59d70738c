package com.lorlanix;

import com.lorlanix.cs.server.Launcher;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * The stand-in server, started once for the test JVM as the README starts it, on free local ports
 * named in a local config file of its own (the system property lorlanix.config).
 */
public final class TestServer {

    private static Launcher launcher;
    private static File config;
    private static int httpPort;
    private static int adminPort;
    private static int imapPort;

    private TestServer() {
    }

    public static synchronized Launcher start() throws Exception {
        if (launcher == null) {
            File dir = Files.createTempDirectory("lorlanix-server").toFile();
            httpPort = freePort();
            adminPort = freePort();
            config = new File(dir, "localconfig.xml");
            Files.write(config.toPath(), ("<localconfig>"
                    + key("mailbox_port", httpPort) + key("lorlanix_admin_service_port", adminPort)
                    + key("imap_bind_port", imapPort = freePort()) + key("mailboxd_keystore", new File(dir, "keystore.p12"))
                    + key("lorlanix_store_dir", new File(dir, "store"))
                    + "</localconfig>").getBytes(StandardCharsets.UTF_8));
            System.setProperty("lorlanix.config", config.getPath());
            launcher = Launcher.start();
        }
        return launcher;
    }

    /** The local config file, for programs started beside the server (-Dlorlanix.config=...). */
    public static File config() {
        return config;
    }

    public static String adminUrl() {
        return "https://localhost:" + adminPort + "/service/admin/soap/";
    }

    /** The plain HTTP base, for the extension handlers under /service/extension/. */
    public static String httpUrl() {
        return "http://localhost:" + httpPort;
    }

    public static int imapPort() {
        return imapPort;
    }

    public static String soapUrl() {
        return "http://localhost:" + httpPort + "/service/soap/";
    }

    private static String key(String name, Object value) {
        return "<key name=\"" + name + "\"><value>" + value + "</value></key>";
    }

    /**
     * A port that is free now, below the range the system hands out for outgoing connections, so
     * that no connection takes it before the server binds it.
     */
    public static int freePort() throws IOException {
        java.util.Random random = new java.util.Random();
        for (int i = 0; i < 100; i++) {
            int port = 10000 + random.nextInt(20000);
            try (ServerSocket socket = new ServerSocket(port)) {
                return socket.getLocalPort();
            } catch (IOException e) {
                // taken: try another
            }
        }
        throw new IOException("no free port");
    }
}
