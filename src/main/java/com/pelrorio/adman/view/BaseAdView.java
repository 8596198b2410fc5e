/*
 * Shows the ad's playback controls as an Android view and keeps them in step with the player. It
 * registers for PlayerEvent alone; onPlayerEvent passes each state to onStateChanged. That method
 * re-inflates the layout when playing starts, then posts view work to the main thread: showing the
 * view, swapping play and pause, refreshing times and seek bar, or closing on completion or
 * failure. Clicks turn into ControlEvents or direct player calls. show and close announce
 * themselves with ViewEvents, and setResourceIds supplies the ids that initViews resolves.
 */
package com.pelrorio.adman.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.pelrorio.adman.module.BaseModule;
import com.pelrorio.adman.torvilin.ControlEvent;
import com.pelrorio.adman.torvilin.EventType;
import com.pelrorio.adman.torvilin.PlayerEvent;
import com.pelrorio.thread.MainThread;
import com.pelrorio.player.AudioPlayer;
import com.pelrorio.vast.model.InlineAd;

public abstract class BaseAdView
  extends BaseModule
  implements View.OnClickListener, PlayerEvent.PlayerListener, ViewController
{
  /**
   * Resource ids filled by setResourceIds; an id of 0 marks that view as absent, so initViews
   * neither looks it up nor wires it.
   */
  protected int bannerId;
  protected int closeId;
  protected int currentTimeId;
  /**
   * Used for an orientation whose own layout id is 0.
   */
  protected int defaultLayoutId;
  protected int durationId;
  /**
   * Optional parent; when null, getContainer falls back to the activity's content view.
   */
  protected ViewGroup container;
  protected Context context;
  protected int landscapeLayoutId;
  protected int linkId;
  protected int logoId;
  protected int muteId;
  protected int pauseId;
  protected int playId;
  protected int portraitLayoutId;
  protected int remainingId;
  protected int restartId;
  protected int seekBarId;
  private TextView currentTimeText;
  private TextView durationText;
  /**
   * Root of the latest inflation, replaced each time initViews runs.
   */
  protected View view;
  private ViewGroup bannerContainer;
  private TextView linkText;
  private View restartButton;
  private View playButton;
  private View pauseButton;
  private View logoButton;
  private View muteButton;
  private View closeButton;
  private TextView remainingText;
  private SeekBar seekBar;
  /**
   * Set by show and cleared when the removal posted by close runs; both check it before acting.
   */
  private boolean shown;
  /**
   * Playback seconds after which a skippable ad reveals its close button; updateProgress compares
   * it in milliseconds.
   */
  private int skipOffsetSeconds;
  /**
   * When false, initViews hides the close button with GONE and updateProgress never reveals it.
   */
  private boolean skippable;
  
  public BaseAdView(Context context)
  {
    // The skip fields are set before initViews, which reads skippable for the close button's first
    // visibility, and setResourceIds runs first so the ids it fills exist for the inflation.
    this.skipOffsetSeconds = 5;
    this.context = context;
    this.skippable = true;
    setResourceIds();
    initViews();
  }
  
  /**
   * Splits seconds into zero-padded minutes and seconds: 125 gives "02:05", and 3725 gives "62:05"
   * because minutes are never folded into hours.
   */
  protected static String formatTime(int totalSeconds)
  {
    int minutes = totalSeconds / 60;
    int seconds = totalSeconds % 60;
    return new StringBuilder().append(minutes < 10 ? "0" : "").append(minutes).append(":").append(seconds < 10 ? "0" : "").append(seconds).toString();
  }
  
  private void onStateChanged(PlayerEvent.PlayerState paramPlayerState)
  {
    switch (paramPlayerState)
    {
    case PLAYING:
      // Inflates a fresh layout for the current orientation on the dispatching thread before the
      // view work is posted.
      initViews();
      MainThread.post(new Runnable()
      {
        @Override
        public final void run()
        {
          if (BaseAdView.this.playButton != null) {
            BaseAdView.this.playButton.setVisibility(View.GONE);
          }
          if (BaseAdView.this.pauseButton != null) {
            BaseAdView.this.pauseButton.setVisibility(View.VISIBLE);
          }
          // Only a PLAYING that arrives while the view is not shown adds it; otherwise just the
          // buttons are swapped.
          if (!BaseAdView.this.shown)
          {
            BaseAdView.this.show();
            if (BaseAdView.this.bannerContainer != null)
            {
              // The banner is attached only when the player reports ready; otherwise it stays
              // invisible.
              if (BaseAdView.this.adPlayer.isReady())
              {
                BaseAdView.this.bannerContainer.setVisibility(View.VISIBLE);
                BaseAdView.this.adPlayer.attachView(BaseAdView.this.bannerContainer);
              }
              else
              {
                BaseAdView.this.bannerContainer.setVisibility(View.INVISIBLE);
              }
            }
            if (BaseAdView.this.linkText != null) {
              BaseAdView.this.linkText.setVisibility(View.VISIBLE);
            }
            // Fills the time labels at once instead of waiting for the first PROGRESS event.
            AudioPlayer localAudioPlayer = BaseAdView.this.adPlayer.getMediaPlayer();
            if (localAudioPlayer != null) {
              BaseAdView.this.updateProgress(localAudioPlayer.getPosition(), localAudioPlayer.getDuration());
            }
          }
        }
      });
      break;
    case PLAY:
      MainThread.post(new Runnable()
      {
        @Override
        public final void run()
        {
          if (BaseAdView.this.playButton != null) {
            BaseAdView.this.playButton.setVisibility(View.GONE);
          }
          if (BaseAdView.this.pauseButton != null) {
            BaseAdView.this.pauseButton.setVisibility(View.VISIBLE);
          }
        }
      });
      break;
    case PAUSE:
      MainThread.post(new Runnable()
      {
        @Override
        public final void run()
        {
          if (BaseAdView.this.playButton != null) {
            BaseAdView.this.playButton.setVisibility(View.VISIBLE);
          }
          if (BaseAdView.this.pauseButton != null) {
            BaseAdView.this.pauseButton.setVisibility(View.GONE);
          }
        }
      });
      break;
    // Completion and failure both remove the view.
    case COMPLETE:
    case FAILED:
      close();
      break;
    // A missing media player skips the update; updateProgress posts the view changes itself.
    case PROGRESS:
      {
        AudioPlayer localAudioPlayer = this.adPlayer.getMediaPlayer();
        if (localAudioPlayer != null) {
          updateProgress(localAudioPlayer.getPosition(), localAudioPlayer.getDuration());
        }
        break;
      }
    default:
      break;
    }
  }
  
  /**
   * Called from the constructor, so an override runs before the subclass's own fields are
   * initialized and should only assign the id fields.
   */
  protected abstract void setResourceIds();
  
  /**
   * Resolves each view whose id is above 0; a view whose id is 0 keeps its earlier reference,
   * which is null on the first call.
   */
  private void initViews()
  {
    LayoutInflater localLayoutInflater = LayoutInflater.from(this.context);
    // Portrait uses the portrait layout; anything else the landscape one. Each falls back to
    // defaultLayoutId when unset. The root's layout params are dropped, and show supplies
    // MATCH_PARENT.
    this.view = this.context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT ? localLayoutInflater.inflate(this.portraitLayoutId > 0 ? this.portraitLayoutId : this.defaultLayoutId, null, false) : localLayoutInflater.inflate(this.landscapeLayoutId > 0 ? this.landscapeLayoutId : this.defaultLayoutId, null, false);
    if (this.bannerId > 0) {
      this.bannerContainer = ((ViewGroup)this.view.findViewById(this.bannerId));
    }
    if (this.restartId > 0) {
      this.restartButton = this.view.findViewById(this.restartId);
    }
    if (this.linkId > 0) {
      this.linkText = ((TextView)this.view.findViewById(this.linkId));
    }
    if (this.playId > 0) {
      this.playButton = this.view.findViewById(this.playId);
    }
    if (this.pauseId > 0) {
      this.pauseButton = this.view.findViewById(this.pauseId);
    }
    if (this.remainingId > 0) {
      this.remainingText = ((TextView)this.view.findViewById(this.remainingId));
    }
    if (this.logoId > 0) {
      this.logoButton = this.view.findViewById(this.logoId);
    }
    if (this.restartButton != null) {
      this.restartButton.setOnClickListener(this);
    }
    if (this.playButton != null) {
      this.playButton.setOnClickListener(this);
    }
    if (this.pauseButton != null) {
      this.pauseButton.setOnClickListener(this);
    }
    if (this.logoButton != null) {
      this.logoButton.setOnClickListener(this);
    }
    if (this.linkText != null) {
      this.linkText.setOnClickListener(this);
    }
    if (this.seekBarId > 0) {
      this.seekBar = ((SeekBar)this.view.findViewById(this.seekBarId));
    }
    if (this.currentTimeId > 0) {
      this.currentTimeText = ((TextView)this.view.findViewById(this.currentTimeId));
    }
    if (this.durationId > 0) {
      this.durationText = ((TextView)this.view.findViewById(this.durationId));
    }
    if (this.muteId > 0) {
      this.muteButton = this.view.findViewById(this.muteId);
    }
    if (this.closeId > 0) {
      this.closeButton = this.view.findViewById(this.closeId);
    }
    if (this.muteButton != null) {
      this.muteButton.setOnClickListener(this);
    }
    if (this.closeButton != null) {
      this.closeButton.setOnClickListener(this);
    }
    // Starting state: banner invisible until PLAYING shows it; close button INVISIBLE so it keeps
    // its space until revealed, or GONE when skipping is off; mute and play hidden.
    if (this.bannerContainer != null) {
      this.bannerContainer.setVisibility(View.INVISIBLE);
    }
    if (this.closeButton != null) {
      this.closeButton.setVisibility(this.skippable ? View.INVISIBLE : View.GONE);
    }
    if (this.muteButton != null) {
      this.muteButton.setVisibility(View.GONE);
    }
    if (this.playButton != null) {
      this.playButton.setVisibility(View.GONE);
    }
  }
  
  /**
   * Does nothing unless shown; CLOSE is dispatched without waiting for the posted removal.
   */
  private void close()
  {
    if (this.shown)
    {
      // The shown view is kept, because initViews may replace the view before the removal runs.
      final View localView = this.view;
      MainThread.post(new Runnable()
      {
        @Override
        public final void run()
        {
          BaseAdView.this.getContainer().removeView(localView);
          BaseAdView.this.shown = false;
          localView.destroyDrawingCache();
        }
      });
      this.adPlayer.getEventBus().dispatch(new ViewEvent(ViewEvent.ViewState.CLOSE));
    }
  }
  
  /**
   * Times are in milliseconds. For duration 30500 and position 6200, remaining 24300 shows
   * "00:24", current "00:06" and total "00:30"; as 6200 exceeds 5 * 1000, a skippable ad reveals
   * its close button.
   */
  protected final void updateProgress(final int position, final int duration)
  {
    MainThread.post(new Runnable()
    {
      @Override
      public final void run()
      {
        int remaining = duration - position;
        int remainingSeconds = remaining / 1000;
        if (BaseAdView.this.remainingText != null) {
          BaseAdView.this.remainingText.setText(BaseAdView.formatTime(remainingSeconds));
        }
        if (BaseAdView.this.seekBar != null)
        {
          // The seek bar's range is the raw millisecond duration, so progress needs no scaling.
          BaseAdView.this.seekBar.setMax(duration);
          BaseAdView.this.seekBar.setProgress(position);
        }
        if (BaseAdView.this.currentTimeText != null) {
          BaseAdView.this.currentTimeText.setText(BaseAdView.formatTime(position / 1000));
        }
        if (BaseAdView.this.durationText != null) {
          BaseAdView.this.durationText.setText(BaseAdView.formatTime(duration / 1000));
        }
        // At exactly 5000 ms the button still stays hidden; it appears only once position is
        // strictly greater.
        if ((!BaseAdView.this.skippable) || (position <= BaseAdView.this.skipOffsetSeconds * 1000)) {
          return;
        }
        if ((BaseAdView.this.closeButton != null) && (BaseAdView.this.closeButton.getVisibility() != View.VISIBLE)) {
          BaseAdView.this.closeButton.setVisibility(View.VISIBLE);
        }
      }
    });
  }
  
  @Override
  public final void onPlayerEvent(PlayerEvent paramPlayerEvent)
  {
    onStateChanged(paramPlayerEvent.state);
  }
  
  @Override
  public final String getName()
  {
    return "view";
  }
  
  @Override
  public final EventType[] getEvents()
  {
    return new EventType[] { PlayerEvent.type };
  }
  
  /**
   * Affects only later inflations and progress updates; a close button already made visible stays
   * visible.
   */
  @Override
  public final void disableSkip()
  {
    this.skippable = false;
  }
  
  public final View getView()
  {
    return this.view;
  }
  
  /**
   * Precondition: without a container, context must be an Activity, or the cast fails.
   */
  public final ViewGroup getContainer()
  {
    if (this.container != null) {
      return this.container;
    }
    return (ViewGroup)((Activity)this.context).getWindow().getDecorView().findViewById(android.R.id.content);
  }
  
  /**
   * Must run on the main thread because it adds the view; the PLAYING runnable calls it there. If
   * the current ad has a "linkTxt" extension, its value becomes the link text before the view is
   * added.
   */
  public final void show()
  {
    if (!this.shown)
    {
      InlineAd localInlineAd = this.adPlayer.getCurrentAd();
      if ((this.linkText != null) && (localInlineAd != null) && (localInlineAd.extensions.containsKey("linkTxt")))
      {
        this.linkText.setText(localInlineAd.extensions.get("linkTxt").value);
        this.linkText.setSelected(true);
      }
      getContainer().addView(this.view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
      this.shown = true;
      this.adPlayer.getEventBus().dispatch(new ViewEvent(ViewEvent.ViewState.SHOW));
    }
  }
  
  /**
   * Rebuilds the view: after close, if the media player is PLAYING or PAUSED, replays PLAYING to
   * inflate and show a fresh view, then PAUSE to bring back the play button; close's removal is
   * posted before the PLAYING update.
   */
  @Override
  public final void restore()
  {
    close();
    AudioPlayer localAudioPlayer = this.adPlayer.getMediaPlayer();
    if (localAudioPlayer != null)
    {
      int state = localAudioPlayer.state;
      if ((state == AudioPlayer.PlayerState.PLAYING) || (state == AudioPlayer.PlayerState.PAUSED))
      {
        onStateChanged(PlayerEvent.PlayerState.PLAYING);
        if (state == AudioPlayer.PlayerState.PAUSED) {
          onStateChanged(PlayerEvent.PlayerState.PAUSE);
        }
      }
    }
  }
  
  /**
   * Checks the clicked view's id against the configured ids in turn; only views wired in initViews
   * reach here. Restart and mute use the media player without a null check, so they assume one
   * exists.
   */
  @Override
  public void onClick(View paramView)
  {
    int id = paramView.getId();
    if (id == this.restartId)
    {
      this.adPlayer.getMediaPlayer().rewind();
    }
    else if (id == this.playId)
    {
      this.adPlayer.getEventBus().dispatch(new ControlEvent(ControlEvent.ControlAction.RESUME));
    }
    else if (id == this.pauseId)
    {
      this.adPlayer.getEventBus().dispatch(new ControlEvent(ControlEvent.ControlAction.PAUSE));
    }
    else if (id == this.logoId)
    {
      // Starts an ACTION_VIEW intent for a fixed web address from the view's context.
      this.context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://vendor.example")));
    }
    else if (id == this.muteId)
    {
      this.adPlayer.getMediaPlayer().stop();
    }
    else if (id == this.linkId)
    {
      this.adPlayer.close();
    }
    else if (id == this.closeId)
    {
      // Removes the view, then restarts the media player if it was paused.
      close();
      AudioPlayer localAudioPlayer = this.adPlayer.getMediaPlayer();
      if ((localAudioPlayer != null) && (localAudioPlayer.state == AudioPlayer.PlayerState.PAUSED)) {
        localAudioPlayer.play();
      }
    }
  }
}
