/*
 * Shared singleton logger that discards every message, reports both levels disabled, and names
 * itself NOP whatever the inherited name field holds.
 */
package org.alvanex.impl;

public final class NopLogger extends AbstractLogger {

    public static final NopLogger INSTANCE = new NopLogger();

    protected NopLogger() {
    }

    @Override
    public final void debug(String msg) {
    }

    @Override
    public final boolean isDebugEnabled() {
        return false;
    }

    @Override
    public final void info(String msg) {
    }

    @Override
    public final boolean isInfoEnabled() {
        return false;
    }

    @Override
    public final String getName() {
        return "NOP";
    }
}
