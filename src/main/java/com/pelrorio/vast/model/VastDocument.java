/*
 * Wraps the parsed ad list and answers, from the first ad alone, which kind of document it is.
 */
package com.pelrorio.vast.model;

import java.util.List;

/**
 * The ads of one VAST response in document order. Only the first ad decides whether the document
 * is a wrapper or holds an inline ad.
 */
public final class VastDocument {
	public final List<VastAd> ads;

	public VastDocument(List<VastAd> ads) {
		this.ads = ads;
	}

	public final boolean isWrapper() {
		// Both checks give false for an empty list, so such a document is neither a wrapper nor
		// inline.
		return !ads.isEmpty() && ads.get(0) instanceof WrapperAd;
	}

	public final boolean hasInline() {
		return !ads.isEmpty() && ads.get(0) instanceof InlineAd;
	}

	/**
	 * The wrapper to follow; call only when isWrapper is true.
	 */
	public final WrapperAd getAd() {
		return (WrapperAd) ads.get(0);
	}
}
