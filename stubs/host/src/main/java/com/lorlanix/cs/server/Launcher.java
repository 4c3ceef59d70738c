// Stand-in for the mail server that loads this program's extensions. It does the server's part and
// no more: the licence daemon stand-in on localhost:8081, embedded Jetty on localhost with
// /service/soap, /service/admin/soap, /service/upload and /service/extension/* over HTTP
// (LC mailbox_port) and HTTPS (LC lorlanix_admin_service_port, with a certificate for localhost
// that it makes with keytool into LC mailboxd_keystore), the extensions named in the program's
// resource META-INF/lorlanix/extensions (one class name a line) with init() and then postInit()
// called on each, and a plain IMAP server (LC imap_bind_port) with the filters they added.
package com.lorlanix.cs.server;

import com.lorlanix.common.localconfig.LC;
import com.lorlanix.common.net.SocketFactories;
import com.lorlanix.common.util.CliUtil;
import com.lorlanix.cs.extension.ExtensionDispatcherServlet;
import com.lorlanix.cs.extension.ExtensionUtil;
import com.lorlanix.cs.extension.LorlanixExtension;
import com.lorlanix.cs.extension.LorlanixExtensionPostInit;
import com.lorlanix.cs.imap.NioImapServer;
import com.lorlanix.cs.service.FileUploadServlet;
import com.lorlanix.cs.service.UserServlet;
import com.lorlanix.cs.service.account.AccountService;
import com.lorlanix.cs.service.admin.AdminService;
import com.lorlanix.cs.service.mail.MailService;
import com.lorlanix.soap.SoapServlet;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.MultipartConfigElement;

import org.eclipse.jetty.server.HttpConfiguration;
import org.eclipse.jetty.server.HttpConnectionFactory;
import org.eclipse.jetty.server.SecureRequestCustomizer;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.SslConnectionFactory;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.util.ssl.SslContextFactory;

public final class Launcher {

    public static final String EXTENSIONS = "META-INF/lorlanix/extensions";

    private final Server jetty;
    private final LicenseDaemon daemon;
    private final NioImapServer imap = new NioImapServer();
    /** Each extension class named in the list, and null when it loaded or why it refused. */
    private final Map<String, String> extensions = new LinkedHashMap<>();

    private Launcher(Server jetty, LicenseDaemon daemon) {
        this.jetty = jetty;
        this.daemon = daemon;
    }

    public static void main(String[] args) throws Exception {
        CliUtil.toolSetup("INFO");
        Launcher launcher = start();
        launcher.jetty.join();
    }

    public static Launcher start() throws Exception {
        makeKeystore();
        SocketFactories.registerProtocols();
        SoapServlet.addService("AdminServlet", new AdminService());
        SoapServlet.addService("SoapServlet", new AccountService());
        SoapServlet.addService("SoapServlet", new MailService());

        Launcher launcher = new Launcher(jetty(), LicenseDaemon.start());
        launcher.jetty.start();
        System.out.println("server listening on http://127.0.0.1:" + LC.mailbox_port.value()
                + " and https://127.0.0.1:" + LC.lorlanix_admin_service_port.value());
        launcher.loadExtensions();
        launcher.imap.start(LC.mailbox_bind_address.value(), LC.imap_bind_port.intValue());
        ServerManager.getInstance().add(launcher.imap);
        return launcher;
    }

    /** The extensions named in the list, each with null when it loaded, or the reason it refused. */
    public Map<String, String> getExtensions() {
        return extensions;
    }

    public void stop() throws Exception {
        ServerManager.getInstance().stopServers();
        jetty.stop();
        daemon.stop();
    }

    private void loadExtensions() throws IOException {
        List<LorlanixExtension> loaded = new ArrayList<>();
        Enumeration<URL> lists = Launcher.class.getClassLoader().getResources(EXTENSIONS);
        while (lists.hasMoreElements()) {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(lists.nextElement().openStream(),
                    StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null;) {
                    String name = line.trim();
                    if (name.isEmpty() || name.startsWith("#")) {
                        continue;
                    }
                    try {
                        LorlanixExtension extension = (LorlanixExtension) Class.forName(name)
                                .getDeclaredConstructor().newInstance();
                        extension.init();
                        ExtensionUtil.register(extension);
                        loaded.add(extension);
                        extensions.put(name, null);
                        System.out.println("extension loaded: " + name + " (" + extension.getName() + ")");
                    } catch (Throwable e) {
                        String reason = e.getMessage() != null ? e.getMessage() : e.toString();
                        extensions.put(name, reason);
                        System.out.println("extension refused: " + name + ": " + reason);
                    }
                }
            }
        }
        for (LorlanixExtension extension : loaded) {
            if (extension instanceof LorlanixExtensionPostInit) {
                ((LorlanixExtensionPostInit) extension).postInit();
            }
        }
    }

    private static Server jetty() {
        Server server = new Server();
        ServerConnector http = new ServerConnector(server);
        http.setHost(LC.mailbox_bind_address.value());
        http.setPort(LC.mailbox_port.intValue());

        SslContextFactory.Server ssl = new SslContextFactory.Server();
        ssl.setKeyStorePath(LC.mailboxd_keystore.value());
        ssl.setKeyStorePassword(LC.mailboxd_keystore_password.value());
        HttpConfiguration https = new HttpConfiguration();
        https.addCustomizer(new SecureRequestCustomizer());
        ServerConnector admin = new ServerConnector(server, new SslConnectionFactory(ssl, "http/1.1"),
                new HttpConnectionFactory(https));
        admin.setHost(LC.mailbox_bind_address.value());
        admin.setPort(LC.lorlanix_admin_service_port.intValue());
        server.addConnector(http);
        server.addConnector(admin);

        ServletContextHandler context = new ServletContextHandler(ServletContextHandler.NO_SESSIONS);
        context.setContextPath("/service");
        context.addServlet(new ServletHolder(new SoapServlet("SoapServlet")), "/soap/*");
        context.addServlet(new ServletHolder(new SoapServlet("AdminServlet")), "/admin/soap/*");
        ServletHolder upload = new ServletHolder(new FileUploadServlet());
        upload.getRegistration().setMultipartConfig(new MultipartConfigElement(System.getProperty("java.io.tmpdir")));
        context.addServlet(upload, "/upload");
        ServletHolder extension = new ServletHolder(new ExtensionDispatcherServlet());
        // Extensions may suspend a request and answer it later (the ActiveSync Ping and Sync).
        extension.setAsyncSupported(true);
        context.addServlet(extension, "/extension/*");
        context.addServlet(new ServletHolder(new UserServlet()), "/home/*");
        JspPages.serve(context);
        server.setHandler(context);
        return server;
    }

    /** Makes a keystore with a certificate for localhost, unless the file is there already. */
    private static void makeKeystore() throws IOException, InterruptedException {
        File keystore = new File(LC.mailboxd_keystore.value());
        if (keystore.isFile()) {
            return;
        }
        keystore.getAbsoluteFile().getParentFile().mkdirs();
        Process keytool = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(),
                "-genkeypair", "-alias", "localhost", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                "-dname", "CN=localhost", "-ext", "SAN=dns:localhost,ip:127.0.0.1", "-storetype", "PKCS12",
                "-keystore", keystore.getPath(), "-storepass", LC.mailboxd_keystore_password.value(),
                "-keypass", LC.mailboxd_keystore_password.value()).inheritIO().start();
        if (keytool.waitFor() != 0) {
            throw new IOException("keytool could not make " + keystore);
        }
    }
}
