/*
 * Contract for player add-ons: attach and detach bind a module to an AdPlayer, getName identifies
 * it and getEvents lists its event types.
 */
package com.pelrorio.adman.module;

import com.pelrorio.adman.AdPlayer;
import com.pelrorio.adman.torvilin.EventType;

public abstract interface Module
{
  public abstract void detach();
  
  public abstract void attach(AdPlayer paramAdPlayer);
  
  public abstract String getName();
  
  public abstract EventType[] getEvents();
}
