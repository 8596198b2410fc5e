/*
 * Base logger holding a protected name that getName returns; subclasses may override getName.
 */
package org.alvanex.impl;

import java.io.Serializable;

import org.alvanex.Logger;

abstract class NamedLogger implements Serializable, Logger {

    protected String name;

    public String getName() {
        return name;
    }
}
