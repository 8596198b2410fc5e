/*
 * Ad lifecycle event on the bus. Each AdEvent carries an AdState, and the shared type named
 * "adman" delivers it by casting the listener to AdListener and calling onAdEvent.
 */
package com.pelrorio.adman.torvilin;

public final class AdEvent
  extends Event<AdEvent.AdState, AdEvent.AdListener>
{
  /**
   * One instance for the class; the dispatcher keys its listener maps by this object, so getType
   * must return it.
   */
  public static final EventType<AdState, AdEvent, AdListener> type = new EventType("adman")
  {
    @Override
    public final void dispatch(Event paramAnonymousEvent, EventListener paramAnonymousEventListener)
    {
      AdEvent localAdEvent = (AdEvent)paramAnonymousEvent;
      ((AdEvent.AdListener)paramAnonymousEventListener).onAdEvent(localAdEvent);
    }
  };
  
  public AdEvent(AdState paramAdState)
  {
    super(paramAdState);
  }
  
  @Override
  public final EventType<AdState, AdEvent, AdListener> getType()
  {
    return type;
  }
  
  public static abstract interface AdListener
    extends EventListener
  {
    public abstract void onAdEvent(AdEvent paramAdEvent);
  }
  
  public static enum AdState
  {
    PREPARE,  NONE,  FAILED,  STARTED,  COMPLETED,  SKIPPED;
  }
}
