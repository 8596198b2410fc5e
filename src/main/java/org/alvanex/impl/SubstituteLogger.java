/*
 * Logger that forwards every call to a replaceable delegate and falls back to NopLogger while none
 * is set, so messages sent before then are dropped and level checks return false. Two instances
 * are equal exactly when their names are equal.
 */
package org.alvanex.impl;

import org.alvanex.Logger;

public final class SubstituteLogger implements Logger {

    public final String name;
    /**
     * volatile so that a delegate assigned on one thread is seen by calls made on other threads.
     */
    public volatile Logger delegate;

    public SubstituteLogger(String name) {
        this.name = name;
    }

    private Logger getDelegate() {
        return this.delegate != null ? this.delegate : NopLogger.INSTANCE;
    }

    @Override
    public final void debug(String msg) {
        getDelegate().debug(msg);
    }

    @Override
    public final boolean isDebugEnabled() {
        return getDelegate().isDebugEnabled();
    }

    @Override
    public final void info(String msg) {
        getDelegate().info(msg);
    }

    @Override
    public final boolean isInfoEnabled() {
        return getDelegate().isInfoEnabled();
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        SubstituteLogger that = (SubstituteLogger) o;
        return name.equals(that.name);
    }

    @Override
    public final int hashCode() {
        return name.hashCode();
    }
}
