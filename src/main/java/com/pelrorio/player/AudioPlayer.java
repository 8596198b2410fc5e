/*
 * Plays one audio URL through an Android MediaPlayer and tracks it as a PlayerState int. The
 * constructor prepares the player on a background thread, and MediaPlayer callbacks then drive the
 * transitions. Every change passes through setState, which calls the onStateChanged hook first and
 * then stateListener. Entering PLAYING starts a one-second progress loop that feeds onProgress and
 * progressListener.
 */
package com.pelrorio.player;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;

import java.io.IOException;

public class AudioPlayer implements MediaPlayer.OnCompletionListener,
		MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener {

	private static final String TAG = AudioPlayer.class.getSimpleName();

	public StateListener stateListener;
	public ProgressListener progressListener;
	public CompletionListener completionListener;
	public int state;
	protected MediaPlayer player;
	private String url;
	private float volume;
	private boolean autoPlay;
	private Handler handler;

	public interface StateListener {
		void onState(int newState);
	}

	public interface ProgressListener {
		void onTick();
	}

	public interface CompletionListener {
		void onComplete();
	}

	public AudioPlayer(String url, boolean autoPlay) {
		this.url = url;
		this.autoPlay = autoPlay;

		// no state yet, so the switch to PREPARING is reported
		state = 0;
		volume = 1.0f;

		// setup
		player = new MediaPlayer();

		if (player != null)
		{
			player.setAudioStreamType(AudioManager.STREAM_MUSIC);
			player.setVolume(volume, volume);

			player.setOnPreparedListener(this);
			player.setOnCompletionListener(this);
			player.setOnErrorListener(this);
		} else {
			setState(PlayerState.ERROR);
		}

		// prepare
		new Thread(new Runnable() {
			@Override
			public void run() {
				setState(PlayerState.PREPARING);

				try {
					player.setDataSource(url);
					player.prepare();
				} catch (IOException ignored) {
					setState(PlayerState.ERROR);
				}
			}
		}).start();
	}

	/**
	 * Does nothing when newState equals the current state, so listeners see each transition once.
	 * onStateChanged still sees the old value because state is assigned after it.
	 */
	private void setState(int newState)
	{
		if (state != newState)
		{
			onStateChanged(state, newState);

			state = newState;

			if (stateListener != null)
				stateListener.onState(newState);
		}
	}

	public void onStateChanged(int oldState, int newState)
	{
		if (newState == PlayerState.PLAYING)
			updateProgress();
	}

	public void onProgress(int position, int duration)
	{
		// noop
	}

	/**
	 * Reposts itself every 1000 ms while isPlaying() is true and stops once it is false; it
	 * restarts only on the next change to PLAYING. The Handler binds to the Looper of the thread
	 * that first calls this.
	 */
	private void updateProgress()
	{
		if (player != null && player.isPlaying())
		{
			Runnable runnable = new Runnable() {
				@Override
				public void run() {
					updateProgress();
				}
			};

			if (handler == null)
				handler = new Handler();

			handler.postDelayed(runnable, 1000);

			// MediaPlayer reports both values in milliseconds.
			onProgress(player.getCurrentPosition(), player.getDuration());

			if (progressListener != null) {
				player.getCurrentPosition();
				player.getDuration();
				progressListener.onTick();
			}
		}
	}

	public final void pause()
	{
		if (state == PlayerState.PLAYING) {
			player.pause();
			setState(PlayerState.PAUSED);
		}
	}

	public final void play()
	{
		if (state == PlayerState.PAUSED) {
			// start() runs before setState so isPlaying() is already true when onStateChanged
			// starts the progress loop.
			player.start();
			setState(PlayerState.PLAYING);
		}
	}

	public final void rewind()
	{
		if (state == PlayerState.PLAYING || state == PlayerState.PAUSED)
			player.seekTo(0);
	}

	public final void stop()
	{
		if (state == PlayerState.PLAYING || state == PlayerState.PAUSED)
		{
			player.stop();
			setState(PlayerState.COMPLETED);
		}
	}

	/**
	 * stop() runs first so a playing or paused player reports COMPLETED to stateListener before
	 * the listeners are cleared. Afterwards player is null, so getDuration and getPosition must
	 * not be called.
	 */
	public final void release()
	{
		stop();

		if (player != null) {
			player.reset();
			player.release();
			player = null;
		}

		stateListener = null;
		progressListener = null;
		completionListener = null;
	}

	public final int getDuration() {
		return player.getDuration();
	}

	public final int getPosition() {
		return player.getCurrentPosition();
	}

	@Override
	public void onCompletion(MediaPlayer player) {
		setState(PlayerState.COMPLETED);
		if (completionListener != null)
			completionListener.onComplete();
	}

	/**
	 * Returning false tells MediaPlayer the error was not handled, which makes it call
	 * onCompletion, so ERROR is followed by COMPLETED and completionListener.
	 */
	@Override
	public boolean onError(MediaPlayer player, int what, int extra) {
		setState(PlayerState.ERROR);
		return false;
	}

	@Override
	public void onPrepared(MediaPlayer player) {
		setState(PlayerState.PREPARED);

		if (autoPlay) {
			if (state == PlayerState.PAUSED)
				play();
			else if (state == PlayerState.PREPARED)
			{
				this.player.start();
				setState(PlayerState.PLAYING);
			}
		}
	}

	public static final class PlayerState {
		public static final int PREPARING = 1;
		public static final int PREPARED = 2;
		public static final int COMPLETED = 3;
		public static final int PLAYING = 4;
		public static final int PAUSED = 5;
		public static final int ERROR = 6;

		private static final int[] VALUES = {PREPARING, PREPARED, COMPLETED, PLAYING, PAUSED, ERROR};

		/**
		 * Returns a copy so callers cannot alter VALUES.
		 */
		public static int[] values() {
			return VALUES.clone();
		}

		protected PlayerState() {}
	}
}
