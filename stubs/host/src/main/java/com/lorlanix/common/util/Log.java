// Stand-in for the host server's logger: a log4j2 logger whose formatted calls use String.format.
package com.lorlanix.common.util;

import org.apache.logging.log4j.Logger;

public class Log {

    private final Logger logger;

    Log(Logger logger) {
        this.logger = logger;
    }

    public boolean isDebugEnabled() {
        return logger.isDebugEnabled();
    }

    public void trace(String message) {
        logger.trace(message);
    }

    /** Logs the object's string form, such as a request element. */
    public void trace(Object message) {
        if (logger.isTraceEnabled()) {
            logger.trace(String.valueOf(message));
        }
    }

    public void trace(String format, Object... args) {
        if (logger.isTraceEnabled()) {
            logger.trace(String.format(format, args));
        }
    }

    public void debug(String message) {
        logger.debug(message);
    }

    public void debug(String message, Throwable t) {
        logger.debug(message, t);
    }

    public void debug(String format, Object... args) {
        if (logger.isDebugEnabled()) {
            logger.debug(String.format(format, args));
        }
    }

    /** Logs the object's string form, such as a request's state. */
    public void debug(Object message) {
        logger.debug(message);
    }

    public void info(String message) {
        logger.info(message);
    }

    public void info(String message, Throwable t) {
        logger.info(message, t);
    }

    public void info(String format, Object... args) {
        if (logger.isInfoEnabled()) {
            logger.info(String.format(format, args));
        }
    }

    public void warn(String message) {
        logger.warn(message);
    }

    public void warn(String message, Throwable t) {
        logger.warn(message, t);
    }

    public void warn(String format, Object... args) {
        logger.warn(String.format(format, args));
    }

    /** Logs the failure with its message and stack. */
    public void warn(Throwable t) {
        logger.warn(t.getMessage(), t);
    }

    /** Logs the message and the failure's own message; its stack only when debugging. */
    public void warnQuietly(String message, Throwable t) {
        if (logger.isDebugEnabled()) {
            logger.warn(message, t);
        } else {
            logger.warn(message + ": " + t);
        }
    }

    /** As warnQuietly, with the message formatted of the arguments before the last, the failure. */
    public void warnQuietly(String format, Object... args) {
        Object last = args.length == 0 ? null : args[args.length - 1];
        if (last instanceof Throwable) {
            warnQuietly(String.format(format, java.util.Arrays.copyOf(args, args.length - 1)), (Throwable) last);
        } else {
            logger.warn(String.format(format, args));
        }
    }

    public void error(String message) {
        logger.error(message);
    }

    /** Logs the failure with its message and stack. */
    public void error(Throwable t) {
        logger.error(t.getMessage(), t);
    }

    public void error(String message, Throwable t) {
        logger.error(message, t);
    }

    public void error(String format, Object... args) {
        logger.error(String.format(format, args));
    }

    /** Logs the message and the failure's own message as an error; its stack only when debugging. */
    public void errorQuietly(String message, Throwable t) {
        if (logger.isDebugEnabled()) {
            logger.error(message, t);
        } else {
            logger.error(message + ": " + t);
        }
    }

    public void fatal(String format, Object... args) {
        logger.fatal(String.format(format, args));
    }
}
