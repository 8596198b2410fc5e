/*
 * Names one kind of event; each subclass's dispatch casts the event and listener and calls that
 * kind's callback.
 */
package com.pelrorio.adman.torvilin;

public abstract class EventType <T extends Enum, E extends Event<T, L>, L extends EventListener>
{
  public final String name;

  public EventType(String paramString)
  {
    this.name = paramString;
  }

  public abstract void dispatch(E paramE, L paramL);
}
