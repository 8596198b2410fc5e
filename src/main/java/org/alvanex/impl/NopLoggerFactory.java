/*
 * Ignores the requested name, including null, and returns the one shared NopLogger.
 */
package org.alvanex.impl;

import org.alvanex.ILoggerFactory;
import org.alvanex.Logger;

public final class NopLoggerFactory implements ILoggerFactory {

    @Override
    public final Logger getLogger(String name) {
        return NopLogger.INSTANCE;
    }
}
