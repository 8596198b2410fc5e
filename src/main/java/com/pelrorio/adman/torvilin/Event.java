/*
 * Base of every bus event: a fixed enum state, plus a package-scope stopped flag that
 * EventDispatcher reads to end delivery early.
 */
package com.pelrorio.adman.torvilin;

public abstract class Event<T extends Enum, L extends EventListener>
{
  public final T state;
  boolean stopped;
  
  public Event(T paramT)
  {
    this.state = paramT;
    this.stopped = false;
  }
  
  public abstract EventType<T, ?, L> getType();
}
