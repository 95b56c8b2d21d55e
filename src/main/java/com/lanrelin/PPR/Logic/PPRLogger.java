/*
 * A singleton wraps one java.util.logging Logger named "com.lanrelin.PPR". Each level has a short
 * form that passes an empty info and a full form that calls log. log formats a line such as
 * BRIEF("Server Started", "host: x", "Server") into "[Server] Server Started | host: x".
 */
package com.lanrelin.PPR.Logic;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The one logger every part writes through. Lines go to java.util.logging, so the JDK's logging
 * configuration chooses what shows: ERROR is SEVERE, BRIEF is INFO, NORMAL is FINE and DEBUG is
 * FINEST.
 */
public class PPRLogger {
    private static final PPRLogger instance = new PPRLogger();
    private final Logger logger = Logger.getLogger("com.lanrelin.PPR");

    private PPRLogger() {
    }

    public static PPRLogger getInstance() {
        return instance;
    }

    public void BRIEF(String message, String module) {
        BRIEF(message, "", module);
    }

    public void BRIEF(String message, String info, String module) {
        log(Level.INFO, message, info, module, null);
    }

    public void NORMAL(String message, String module) {
        NORMAL(message, "", module);
    }

    public void NORMAL(String message, String info, String module) {
        log(Level.FINE, message, info, module, null);
    }

    public void DEBUG(String message, String module) {
        DEBUG(message, "", module);
    }

    public void DEBUG(String message, String info, String module) {
        log(Level.FINEST, message, info, module, null);
    }

    public void ERROR(String message, String module) {
        ERROR(message, "", module);
    }

    public void ERROR(String message, String info, String module) {
        log(Level.SEVERE, message, info, module, null);
    }

    public void ERROR(Exception ex, String module) {
        ERROR(ex, "", module);
    }

    public void ERROR(Exception ex, String info, String module) {
        // The message is the exception's toString, and the exception is also passed on so the
        // handler can print its stack trace.
        log(Level.SEVERE, String.valueOf(ex), info, module, ex);
    }

    private void log(Level level, String message, String info, String module, Exception ex) {
        // Lines below the configured level are skipped before the string is built.
        if (logger.isLoggable(level)) {
            // info must be non-null, since isEmpty is called on it; an empty info leaves out the "
            // | " part.
            logger.log(level, "[" + module + "] " + message + (info.isEmpty() ? "" : " | " + info), ex);
        }
    }
}
