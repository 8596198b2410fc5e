/*
 * AdMediaPlayer dispatches six of these; progress pairs with TrackingEvent.offset.
 */
package com.pelrorio.vast.model;

/**
 * VAST event names. The constant names are the strings matched in Tracking event attributes.
 */
public enum EventType {
	impression, error, click, start, firstQuartile, midpoint, thirdQuartile, complete, pause, resume, progress
}
