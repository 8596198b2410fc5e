/*
 * Extends VastAd with what only an inline ad has: the media files to play, its companion banners
 * and its extensions by name.
 */
package com.pelrorio.vast.model;

import com.pelrorio.vast.VastExtension;

import java.util.List;
import java.util.Map;

/**
 * An ad that carries its own media files, companions and extensions.
 */
public final class InlineAd extends VastAd {
	public final List<MediaFile> mediaFiles;
	public final List<CompanionAd> companions;
	public final Map<String, VastExtension> extensions;

	public InlineAd(String id, Integer sequence, List<String> impressions, List<String> errors,
			List<TrackingEvent> trackingEvents, VideoClicks videoClicks, List<MediaFile> mediaFiles,
			List<CompanionAd> companions, Map<String, VastExtension> extensions) {
		// The type string "inline" is fixed here, so callers never pass it.
		super("inline", id, sequence, impressions, errors, trackingEvents, videoClicks);
		this.mediaFiles = mediaFiles;
		this.companions = companions;
		this.extensions = extensions;
	}
}
