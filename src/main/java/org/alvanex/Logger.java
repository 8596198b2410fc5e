/*
 * Logging contract with debug and info output, each paired with a check for whether that level is
 * on.
 */
package org.alvanex;

public interface Logger {

    void debug(String msg);

    boolean isDebugEnabled();

    void info(String msg);

    boolean isInfoEnabled();
}
