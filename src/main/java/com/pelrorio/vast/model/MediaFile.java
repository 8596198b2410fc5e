/*
 * Holds one playable media file; AdMediaPlayer hands its url to the AudioPlayer it extends.
 */
package com.pelrorio.vast.model;

public final class MediaFile {
	public final String url;
	public final String mimeType;
	public final int width;
	public final int height;

	public MediaFile(String url, String mimeType, int width, int height) {
		this.url = url;
		this.mimeType = mimeType;
		this.width = width;
		this.height = height;
	}
}
