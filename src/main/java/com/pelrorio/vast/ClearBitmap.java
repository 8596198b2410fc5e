/*
 * Removes the view's displayed image when run; clean posts it to the view's thread.
 */
package com.pelrorio.vast;

public final class ClearBitmap implements Runnable {

	final AdImageView view;

	public ClearBitmap(AdImageView imageView) {
		this.view = imageView;
	}

	@Override
	public final void run() {
		this.view.setImageBitmap(null);
	}
}
