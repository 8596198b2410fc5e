/*
 * Implementations map a name to the Logger for that name.
 */
package org.alvanex;

/**
 * Hands out the logger for a name.
 */
public interface ILoggerFactory {

    Logger getLogger(String name);
}
