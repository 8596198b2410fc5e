/*
 * Reports request progress and player loads as statistics hits. Once attached, it hears
 * RequestEvents from the player's event bus and maps each request state to a path segment. It then
 * hands that segment and the player to a new StatisticRequest, which reads its ad and device data
 * from that player.
 */
package com.pelrorio.adman.locale;

import com.pelrorio.adman.AdPlayer;
import com.pelrorio.adman.module.BaseModule;
import com.pelrorio.adman.torvilin.EventType;
import com.pelrorio.adman.torvilin.RequestEvent;

public final class StatisticModule
  extends BaseModule
  implements RequestEvent.RequestListener
{
  public StatisticModule() {}
  
  @Override
  public final void onRequestEvent(RequestEvent paramRequestEvent)
  {
    String path;
    switch (paramRequestEvent.state)
    {
    case LOAD: 
      path = "request";
      break;
    case FAILED: 
      path = "request_error";
      break;
    case SUCCESS: 
      path = "fetched";
      break;
    // NONE, and any other state, sends nothing.
    default: 
      path = null;
      break;
    }
    if (path != null) {
      new StatisticRequest().send(this.adPlayer, path);
    }
  }
  
  @Override
  public final void attach(AdPlayer paramAdPlayer)
  {
    super.attach(paramAdPlayer);
  }
  
  @Override
  public final String getName()
  {
    return "statistic";
  }
  
  @Override
  public final EventType[] getEvents()
  {
    return new EventType[] { RequestEvent.type };
  }
  
  /**
   * Sends the load hit on demand; it needs attach first, since adPlayer is null until then.
   */
  public final void sendLoad()
  {
    new StatisticRequest().send(this.adPlayer, "load");
  }
}
