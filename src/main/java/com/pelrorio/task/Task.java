/*
 * Work that begins running when execute is called.
 */
package com.pelrorio.task;

public interface Task<D> {
    void execute();
}
