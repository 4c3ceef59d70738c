// Stand-in for the host server's command-line setup: log warnings and errors to stderr, not stdout.
package com.lorlanix.common.util;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.core.appender.ConsoleAppender;
import org.apache.logging.log4j.core.config.Configurator;
import org.apache.logging.log4j.core.config.builder.api.ConfigurationBuilder;
import org.apache.logging.log4j.core.config.builder.api.ConfigurationBuilderFactory;
import org.apache.logging.log4j.core.config.builder.impl.BuiltConfiguration;

public final class CliUtil {

    private CliUtil() {
    }

    /** Logs warnings and errors to stderr, and trusts the local server's certificate. */
    public static void toolSetup() {
        toolSetup("WARN");
        com.lorlanix.common.net.SocketFactories.registerProtocols();
    }

    public static void toolSetup(String level) {
        ConfigurationBuilder<BuiltConfiguration> builder = ConfigurationBuilderFactory.newConfigurationBuilder();
        builder.add(builder.newAppender("CONSOLE", "Console")
                .addAttribute("target", ConsoleAppender.Target.SYSTEM_ERR)
                .add(builder.newLayout("PatternLayout").addAttribute("pattern", "%p %m%n")));
        builder.add(builder.newRootLogger(Level.toLevel(level, Level.WARN)).add(builder.newAppenderRef("CONSOLE")));
        Configurator.reconfigure(builder.build());
    }
}
