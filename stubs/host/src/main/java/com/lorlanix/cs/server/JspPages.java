// Stand-in for the host server's JSP engine: the program's pages (its resource folder webapp/, such
// as webapp/document/editor.jsp) served as *.jsp of the /service context, compiled by Jetty's
// Apache Jasper.
package com.lorlanix.cs.server;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;

import org.apache.tomcat.InstanceManager;
import org.apache.tomcat.SimpleInstanceManager;
import org.eclipse.jetty.apache.jsp.JettyJasperInitializer;
import org.eclipse.jetty.jsp.JettyJspServlet;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.util.component.AbstractLifeCycle;
import org.eclipse.jetty.util.resource.Resource;

final class JspPages {

    static final String PAGES = "webapp";

    private JspPages() {
    }

    /** Serves the program's pages in the context, when it has any. */
    static void serve(ServletContextHandler context) {
        URL pages = JspPages.class.getClassLoader().getResource(PAGES);
        if (pages == null) {
            return;
        }
        File scratch;
        try {
            context.setBaseResource(Resource.newResource(pages));
            scratch = Files.createTempDirectory("lorlanix-jsp").toFile();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        // Jasper loads the compiled pages with a class loader below the context's own.
        context.setClassLoader(new URLClassLoader(new URL[0], JspPages.class.getClassLoader()));
        context.setAttribute("javax.servlet.context.tempdir", scratch);
        context.setAttribute(InstanceManager.class.getName(), new SimpleInstanceManager());
        context.addBean(new JasperStarter(context), true);
        ServletHolder jsp = new ServletHolder("jsp", JettyJspServlet.class);
        jsp.setInitOrder(0);
        jsp.setInitParameter("scratchdir", scratch.getPath());
        jsp.setInitParameter("compilerSourceVM", "1.8");
        jsp.setInitParameter("compilerTargetVM", "1.8");
        context.addServlet(jsp, "*.jsp");
    }

    /** Starts Jasper in the context as a web application's container would. */
    private static final class JasperStarter extends AbstractLifeCycle
            implements ServletContextHandler.ServletContainerInitializerCaller {

        private final ServletContextHandler context;

        JasperStarter(ServletContextHandler context) {
            this.context = context;
        }

        @Override
        protected void doStart() throws Exception {
            ClassLoader old = Thread.currentThread().getContextClassLoader();
            Thread.currentThread().setContextClassLoader(context.getClassLoader());
            try {
                new JettyJasperInitializer().onStartup(null, context.getServletContext());
                super.doStart();
            } finally {
                Thread.currentThread().setContextClassLoader(old);
            }
        }
    }
}
