/*
 * Signals that the ad view was shown or closed: BaseAdView dispatches SHOW from show and CLOSE
 * from close. The type's dispatch calls no listener method, since EventListener declares none.
 */
package com.pelrorio.adman.view;

import com.pelrorio.adman.torvilin.Event;
import com.pelrorio.adman.torvilin.EventListener;
import com.pelrorio.adman.torvilin.EventType;

public final class ViewEvent
  extends Event<ViewEvent.ViewState, EventListener>
{
  public static final EventType<ViewState, ViewEvent, EventListener> type = new EventType("view")
  {
    @Override
    public final void dispatch(Event paramAnonymousEvent, EventListener paramAnonymousEventListener) {}
  };
  
  public ViewEvent(ViewState paramViewState)
  {
    super(paramViewState);
  }
  
  @Override
  public final EventType<ViewState, ViewEvent, EventListener> getType()
  {
    return type;
  }
  
  public static enum ViewState
  {
    SHOW,  CLOSE;
  }
}
