/*
 * Holds the click-tracking ping URLs and the clickThrough URL that a click opens.
 */
package com.pelrorio.vast.model;

import java.util.List;

public final class VideoClicks {
	public final List<String> clickTracking;
	public final String clickThrough;

	public VideoClicks(List<String> clickTracking, String clickThrough) {
		this.clickTracking = clickTracking;
		this.clickThrough = clickThrough;
	}
}
