/*
 * Ad request progress on the bus, with an optional string map of parameters. The shared type named
 * "request" delivers each event by casting the listener to RequestListener and calling
 * onRequestEvent.
 */
package com.pelrorio.adman.torvilin;

import java.util.Map;

public final class RequestEvent
  extends Event<RequestEvent.RequestState, RequestEvent.RequestListener>
{
  public static final EventType<RequestState, RequestEvent, RequestListener> type = new EventType("request")
  {
    @Override
    public final void dispatch(Event paramAnonymousEvent, EventListener paramAnonymousEventListener)
    {
      RequestEvent localRequestEvent = (RequestEvent)paramAnonymousEvent;
      ((RequestEvent.RequestListener)paramAnonymousEventListener).onRequestEvent(localRequestEvent);
    }
  };
  /**
   * Optional extra parameters; null when built with the one-argument constructor.
   */
  public final Map<String, String> params;
  
  public RequestEvent(RequestState paramRequestState)
  {
    // Delegates with no parameters, leaving params null.
    this(paramRequestState, null);
  }
  
  public RequestEvent(RequestState paramRequestState, Map<String, String> paramMap)
  {
    super(paramRequestState);
    this.params = paramMap;
  }
  
  @Override
  public final EventType<RequestState, RequestEvent, RequestListener> getType()
  {
    return type;
  }
  
  public static abstract interface RequestListener
    extends EventListener
  {
    public abstract void onRequestEvent(RequestEvent paramRequestEvent);
  }
  
  public static enum RequestState
  {
    /**
     * StatisticModule reports LOAD, FAILED and SUCCESS and ignores NONE.
     */
    LOAD,  FAILED,  NONE,  SUCCESS;
  }
}
