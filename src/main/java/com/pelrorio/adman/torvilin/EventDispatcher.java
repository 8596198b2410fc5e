/*
 * Event bus keeping a map from listener to priority for each event type. dispatch finds the
 * event's type, orders its listeners by descending priority and calls the type's dispatch for
 * each. It stops early once the event's stopped flag is set.
 */
package com.pelrorio.adman.torvilin;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

public final class EventDispatcher
{
  /**
   * An inner map is created on the first addListener for a type and stays even after all its
   * listeners are removed.
   */
  public Map<EventType<?, ?, ?>, Map<EventListener, Integer>> listeners = new HashMap();
  
  /**
   * An event whose type has no listener map is dropped silently.
   */
  public final void dispatch(Event paramEvent)
  {
    new StringBuilder("dispatch ").append(paramEvent.getType().name).append(":").append(paramEvent.state.name());
    EventType localEventType = paramEvent.getType();
    if (this.listeners.containsKey(localEventType))
    {
      final Map<EventListener, Integer> localMap = this.listeners.get(localEventType);
      // Higher priority first; equal priorities never compare as equal, so no listener is dropped
      Map sorted = new TreeMap(new Comparator()
      {
        @Override
        public final int compare(Object paramAnonymousObject1, Object paramAnonymousObject2)
        {
          // Compares the second listener's priority with the first's, so order is descending: with
          // A=1 and B=5, compare(A, B) is 5 compared to 1, positive, so B runs first.
          int order = ((Comparable)localMap.get(paramAnonymousObject2)).compareTo(localMap.get(paramAnonymousObject1));
          if (order == 0) {
            return 1;
          }
          return order;
        }
      });
      // A fresh sorted copy each dispatch, so listeners added or removed during delivery do not
      // change this pass; equal priorities keep the HashMap's iteration order.
      sorted.putAll(localMap);
      Iterator localIterator = sorted.keySet().iterator();
      for (;;)
      {
        if (!localIterator.hasNext()) {
          return;
        }
        EventListener localEventListener = (EventListener)localIterator.next();
        new StringBuilder("    dispatch ").append(localEventType.name).append(":").append(paramEvent.state.name()).append(" in ").append(localEventListener).append(" (").append(localMap.get(localEventListener)).append(")");
        localEventType.dispatch(paramEvent, localEventListener);
        // Once a listener sets stopped, lower-priority listeners are skipped.
        if (paramEvent.stopped)
        {
          new StringBuilder("    stopped ").append(paramEvent.getType().name).append(":").append(paramEvent.state.name());
          return;
        }
      }
    }
  }
  
  /**
   * Adding the same listener again replaces its priority rather than registering it twice.
   */
  public final <T extends Enum, E extends Event<T, L>, L extends EventListener> void addListener(EventType<T, E, L> paramEventType, L paramL, int paramInt)
  {
    if (!this.listeners.containsKey(paramEventType)) {
      this.listeners.put(paramEventType, new HashMap());
    }
    this.listeners.get(paramEventType).put(paramL, Integer.valueOf(paramInt));
  }
  
  /**
   * An unknown type or listener is ignored.
   */
  public final <T extends Enum, E extends Event<T, L>, L extends EventListener> void removeListener(EventType<T, E, L> paramEventType, L paramL)
  {
    if (this.listeners.containsKey(paramEventType)) {
      this.listeners.get(paramEventType).remove(paramL);
    }
  }
}
