/*
 * Base of InlineAd and WrapperAd, each of which passes its own type string to the protected
 * constructor.
 */
package com.pelrorio.vast.model;

import java.util.List;

/**
 * Fields shared by inline and wrapper ads. type is "inline" or "wrapper". The lists are mutable,
 * because VastParser.merge appends a wrapper's pings to them.
 */
public abstract class VastAd {
	public final String type;
	public final String id;
	/**
	 * Boxed, so it can be null.
	 */
	public final Integer sequence;
	public final List<String> impressions;
	public final List<String> errors;
	public final List<TrackingEvent> trackingEvents;
	public final VideoClicks videoClicks;

	protected VastAd(String type, String id, Integer sequence, List<String> impressions, List<String> errors,
			List<TrackingEvent> trackingEvents, VideoClicks videoClicks) {
		this.type = type;
		this.id = id;
		this.sequence = sequence;
		// The lists are stored as passed, not copied, so appends made by merge show through these
		// fields.
		this.impressions = impressions;
		this.errors = errors;
		this.trackingEvents = trackingEvents;
		this.videoClicks = videoClicks;
	}
}
