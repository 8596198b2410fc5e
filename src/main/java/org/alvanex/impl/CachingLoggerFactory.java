/*
 * Returns one SubstituteLogger per name, cached in a concurrent map; a null name makes the map
 * throw NullPointerException.
 */
package org.alvanex.impl;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.alvanex.ILoggerFactory;
import org.alvanex.Logger;

public final class CachingLoggerFactory implements ILoggerFactory {

    public final ConcurrentMap<String, SubstituteLogger> loggerMap = new ConcurrentHashMap<>();

    @Override
    public final Logger getLogger(String name) {
        SubstituteLogger logger = loggerMap.get(name);
        if (logger == null) {
            SubstituteLogger newLogger = new SubstituteLogger(name);
            // When another thread stored one first, putIfAbsent returns it and newLogger is
            // discarded, so every caller gets that stored instance.
            logger = loggerMap.putIfAbsent(name, newLogger);
            if (logger == null) {
                logger = newLogger;
            }
        }
        return logger;
    }
}
