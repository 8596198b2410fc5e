package com.pelrorio.adman.module;

import com.pelrorio.adman.AdPlayer;
import com.pelrorio.adman.torvilin.EventListener;

/**
 * Holds the player only while attached. Detach takes the module off the player's bus before
 * adPlayer becomes null.
 */
public abstract class BaseModule
  implements Module
{
  protected AdPlayer adPlayer;
  
  public BaseModule() {}
  
  @Override
  public final void detach()
  {
    this.adPlayer.getEventBus().removeListener(getEvents()[0], (EventListener)this);
    this.adPlayer = null;
  }
  
  @Override
  public void attach(AdPlayer paramAdPlayer)
  {
    this.adPlayer = paramAdPlayer;
    // getEvents must return at least one type, because an empty array throws at index 0.
    // Only the first event type is registered
    // Registers this module itself with priority 1, so it must implement that type's listener
    // interface.
    this.adPlayer.getEventBus().addListener(getEvents()[0], (EventListener)this, 1);
  }
}
