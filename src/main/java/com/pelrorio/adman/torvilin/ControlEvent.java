/*
 * User playback commands on the bus. Each ControlEvent carries a ControlAction, and the shared
 * type named "control" delivers it by casting the listener to ControlListener and calling
 * onControlEvent.
 */
package com.pelrorio.adman.torvilin;

public final class ControlEvent
  extends Event<ControlEvent.ControlAction, ControlEvent.ControlListener>
{
  /**
   * One instance for the class; EventDispatcher keys listeners by this object, so registration and
   * getType must use the same one.
   */
  public static final EventType<ControlAction, ControlEvent, ControlListener> type = new EventType("control")
  {
    @Override
    public final void dispatch(Event paramAnonymousEvent, EventListener paramAnonymousEventListener)
    {
      ControlEvent localControlEvent = (ControlEvent)paramAnonymousEvent;
      ((ControlEvent.ControlListener)paramAnonymousEventListener).onControlEvent(localControlEvent);
    }
  };
  
  public ControlEvent(ControlAction paramControlAction)
  {
    super(paramControlAction);
  }
  
  @Override
  public final EventType<ControlAction, ControlEvent, ControlListener> getType()
  {
    return type;
  }
  
  public static abstract interface ControlListener
    extends EventListener
  {
    public abstract void onControlEvent(ControlEvent paramControlEvent);
  }
  
  public static enum ControlAction
  {
    /**
     * BaseAdView's pause and play buttons dispatch PAUSE and RESUME.
     */
    PAUSE,  RESUME,  SKIP;
  }
}
