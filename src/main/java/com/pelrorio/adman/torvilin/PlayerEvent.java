/*
 * Player state changes on the bus. Each PlayerEvent carries a PlayerState, and the shared type
 * named "player" delivers it by casting the listener to PlayerListener and calling onPlayerEvent.
 */
package com.pelrorio.adman.torvilin;

public final class PlayerEvent
  extends Event<PlayerEvent.PlayerState, PlayerEvent.PlayerListener>
{
  public static final EventType<PlayerState, PlayerEvent, PlayerListener> type = new EventType("player")
  {
    @Override
    public final void dispatch(Event paramAnonymousEvent, EventListener paramAnonymousEventListener)
    {
      PlayerEvent localPlayerEvent = (PlayerEvent)paramAnonymousEvent;
      ((PlayerEvent.PlayerListener)paramAnonymousEventListener).onPlayerEvent(localPlayerEvent);
    }
  };
  
  public PlayerEvent(PlayerState paramPlayerState)
  {
    super(paramPlayerState);
  }
  
  @Override
  public final EventType<PlayerState, PlayerEvent, PlayerListener> getType()
  {
    return type;
  }
  
  public static abstract interface PlayerListener
    extends EventListener
  {
    public abstract void onPlayerEvent(PlayerEvent paramPlayerEvent);
  }
  
  public static enum PlayerState
  {
    /**
     * BaseAdView acts on PLAYING, PLAY, PAUSE, PROGRESS, COMPLETE and FAILED; PREPARE and READY
     * reach it but change nothing.
     */
    PREPARE,  READY,  FAILED,  PLAYING,  PLAY,  PAUSE,  PROGRESS,  COMPLETE;
  }
}
