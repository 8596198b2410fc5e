/*
 * Holds one companion banner as parsed from a VAST response; all fields are final and set once in
 * the constructor.
 */
package com.pelrorio.vast.model;

/**
 * A companion banner: the URL of its static resource, that resource's creative type and the
 * banner's size.
 */
public final class CompanionAd {
	public final String url;
	public final String creativeType;
	public final int width;
	public final int height;

	public CompanionAd(String url, String creativeType, int width, int height) {
		this.url = url;
		this.creativeType = creativeType;
		this.width = width;
		this.height = height;
	}
}
