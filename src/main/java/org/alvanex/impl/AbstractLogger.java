package org.alvanex.impl;

import org.alvanex.Logger;

public abstract class AbstractLogger extends NamedLogger implements Logger {

    @Override
    public String toString() {
        // Renders the full class name plus the logger name, e.g. org.alvanex.impl.NopLogger(NOP).
        return getClass().getName() + "(" + getName() + ")";
    }
}
