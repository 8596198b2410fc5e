/*
 * Prints diagnostics to standard error, either as a prefixed message or as a message followed by a
 * stack trace.
 */
package org.alvanex.impl;

public final class LoggerUtil {

    public static final void report(String msg) {
        System.err.println("SLF4J: " + msg);
    }

    public static final void reportException(String msg, Throwable e) {
        System.err.println(msg);
        System.err.println("Reported exception:");
        e.printStackTrace();
    }
}
