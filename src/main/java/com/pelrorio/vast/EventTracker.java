/*
 * Reports playback events for one VastAd by requesting its tracking URLs. dispatch sends
 * impression, error and click to their own URL lists. Any other EventType goes to the tracking
 * events whose event string equals the enum constant's name. trackProgress and trackPercent match
 * progress events by offset, and every request goes through EmptyParser, which discards the
 * response.
 */
package com.pelrorio.vast;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.pelrorio.http.HttpRequest;
import com.pelrorio.vast.model.EventType;
import com.pelrorio.vast.model.TrackingEvent;
import com.pelrorio.vast.model.VastAd;

import okhttp3.Response;

public class EventTracker {

	private static final String TAG = EventTracker.class.getSimpleName();

	protected final VastAd ad;

	public EventTracker(VastAd ad) {
		this.ad = ad;
	}

	private void trackImpressions() {
		for (String url : this.ad.impressions)
			fire(url);
	}

	/**
	 * Each ping uses a new EmptyParser request.
	 */
	private void fire(String url) {
		new EmptyParser().get(url);
	}

	private void trackErrors() {
		for (String url : this.ad.errors)
			fire(url);
	}

	private void trackEvent(EventType event) {
		String type = event.name();
		for (TrackingEvent e : this.ad.trackingEvents) {
			if (e.event.equals(type))
				fire(e.url);
		}
	}

	private void trackClicks() {
		for (String url : this.ad.videoClicks.clickTracking)
			fire(url);
	}

	@SuppressLint("DefaultLocale")
	public final void trackProgress(int seconds) {
		// Formats as HH:MM:SS, e.g. 3725 becomes "01:02:05", and also accepts "01:02:05.000".
		String tick = String.format("%02d:%02d:%02d", seconds / 3600, (seconds % 3600) / 60, (seconds % 60));
		String tickMs = tick + ".000";

		for (TrackingEvent e : this.ad.trackingEvents) {
			// Only progress events whose offset exactly matches one of the two forms fire; an
			// offset written as a percentage is handled by trackPercent instead.
			if (e.event.equals(EventType.progress.name()) && (tick.equals(e.offset) || tickMs.equals(e.offset)))
				fire(e.url);
		}
	}

	public final void openClickThrough(Context context) {
		String uri = this.ad.videoClicks.clickThrough;
		if (uri != null) {
			Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
			context.startActivity(i);
		}
	}

	public final void dispatch(EventType event) {
		switch (event) {
			case impression:
				trackImpressions();
				break;
			case error:
				trackErrors();
				break;
			case click:
				trackClicks();
				break;
			default:
				trackEvent(event);
		}
	}

	/**
	 * Matches offsets such as "25%" exactly, and at 25, 50 and 75 also fires the quartile events,
	 * so a caller must pass those exact values for the quartiles to fire.
	 */
	public final void trackPercent(int percent) {
		String offset = percent + "%";
		for (TrackingEvent e : this.ad.trackingEvents) {
			if (e.event.equals(EventType.progress.name()) && offset.equals(e.offset))
				fire(e.url);
		}

		if (percent == 25) trackEvent(EventType.firstQuartile);
		if (percent == 50) trackEvent(EventType.midpoint);
		if (percent == 75) trackEvent(EventType.thirdQuartile);
	}

	private final class EmptyParser extends HttpRequest {
		@Override
		protected final Object parse(Response response) {
			return null;
		}
	}
}
