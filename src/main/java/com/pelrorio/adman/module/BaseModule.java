package com.pelrorio.adman.module;

import com.pelrorio.adman.AdPlayer;
import com.pelrorio.adman.torvilin.EventListener;
import com.pelrorio.adman.torvilin.EventType;

/**
 * Holds the player only while attached. After detach, dispatcher is null, so handlers must not use
 * it.
 */
public abstract class BaseModule
  implements Module
{
  protected AdPlayer dispatcher;
  
  public BaseModule() {}
  
  @Override
  public final void detach()
  {
    this.dispatcher = null;
  }
  
  @Override
  public void attach(AdPlayer paramAdPlayer)
  {
    this.dispatcher = paramAdPlayer;
    // getEvents must return at least one type, because an empty array throws at index 0.
    EventType[] arrayOfEventType = getEvents();
    // Only the first event type is registered
    int i = 0;
    if (i > 0) {
      return;
    }
    Object localObject = arrayOfEventType[i];
    // Registers this module itself with priority 1, so it must implement that type's listener
    // interface.
    this.dispatcher.getEventBus().addListener((EventType)localObject, (EventListener)this, 1);
  }
}
