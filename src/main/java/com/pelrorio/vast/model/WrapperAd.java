/*
 * Adds only the URI of the next document to the fields VastAd shares.
 */
package com.pelrorio.vast.model;

import java.util.List;

/**
 * An ad that points at the next VAST document through vastAdTagUri.
 */
public final class WrapperAd extends VastAd {
	public final String vastAdTagUri;

	public WrapperAd(String id, Integer sequence, List<String> impressions, List<String> errors,
			List<TrackingEvent> trackingEvents, VideoClicks videoClicks, String vastAdTagUri) {
		// Passes the fixed type "wrapper" to VastAd.
		super("wrapper", id, sequence, impressions, errors, trackingEvents, videoClicks);
		this.vastAdTagUri = vastAdTagUri;
	}
}
