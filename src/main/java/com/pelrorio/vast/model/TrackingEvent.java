/*
 * Immutable holder; event holds the attribute text that the EventType constant names match.
 */
package com.pelrorio.vast.model;

/**
 * One Tracking URL. event is the VAST event name; offset is set only for progress events.
 */
public final class TrackingEvent {
	public final String event;
	public final String url;
	public final String offset;

	public TrackingEvent(String event, String url, String offset) {
		this.event = event;
		this.url = url;
		this.offset = offset;
	}
}
