/*
 * Maps player callbacks to tracker calls: state changes become start, pause, resume and error
 * events, progress ticks become per-second and per-percent calls, and completion becomes complete.
 * lastSecond and lastPercent hold the last reported position, so each tick reports only what is
 * new, and the tracking flag gates every report.
 */
package com.pelrorio.vast;

import android.media.MediaPlayer;

import com.pelrorio.player.AudioPlayer;
import com.pelrorio.vast.model.EventType;
import com.pelrorio.vast.model.MediaFile;

/**
 * AudioPlayer that reports VAST playback events for one media file through the tracker.
 */
public final class AdMediaPlayer extends AudioPlayer {
	protected final EventTracker tracker;
	protected final MediaFile mediaFile;

	private int lastSecond;
	private int lastPercent;
	/**
	 * Set true in the constructor; every tracker call below checks it first.
	 */
	private boolean tracking;

	public AdMediaPlayer(MediaFile mediaFile, EventTracker tracker, boolean autoPlay) {
		super(mediaFile.url, autoPlay);
		this.mediaFile = mediaFile;
		this.tracker = tracker;

		lastSecond = 0;
		lastPercent = 0;
		tracking = true;
	}

	@Override
	public final void onStateChanged(int oldState, int newState)
	{
		super.onStateChanged(oldState, newState);

		if (tracking)
		{
			// started
			if (oldState == PlayerState.PREPARED && newState == PlayerState.PLAYING) {
				// Only PREPARED to PLAYING counts as the start. Resuming from PAUSED sends resume
				// instead.
				tracker.dispatch(EventType.impression);
				// impression is sent together with start, both on the PREPARED to PLAYING move.
				tracker.dispatch(EventType.start);
			}

			// paused
			if (oldState == PlayerState.PLAYING && newState == PlayerState.PAUSED) {
				tracker.dispatch(EventType.pause);
			}

			// resumed
			if (oldState == PlayerState.PAUSED && newState == PlayerState.PLAYING) {
				tracker.dispatch(EventType.resume);
			}

			// Sent for a move into ERROR from any earlier state.
			if (newState == PlayerState.ERROR)
				tracker.dispatch(EventType.error);
		}
	}

	@Override
	public final void onProgress(int position, int duration)
	{
		super.onProgress(position, duration);

		// Integer division truncates before the rounding, so 2999 ms gives second 2.
		int second = Math.round(player.getCurrentPosition() / 1000);
		// Example: 12500 of 50000 ms gives 25.
		int percent = Math.round(((float) player.getCurrentPosition()) / player.getDuration() * 100);

		if (tracking)
		{
			// Every skipped second and percent since the last tick is reported, so quartiles fire
			// even when a tick jumps past them.
			for (int i = lastSecond + 1; i <= second; i++)
				tracker.trackProgress(i);

			// For example lastPercent 20 and percent 26 call trackPercent for 21 through 26; a
			// tick that goes backwards makes no call.
			for (int i = lastPercent + 1; i <= percent; i++)
				tracker.trackPercent(i);
		}

		// Updated even while tracking is off.
		lastSecond = second;
		lastPercent = percent;
	}

	@Override
	public final void onCompletion(MediaPlayer player)
	{
		// COMPLETED is reported before the complete event is sent.
		super.onCompletion(player);

		if (tracking)
			tracker.dispatch(EventType.complete);
	}

}
