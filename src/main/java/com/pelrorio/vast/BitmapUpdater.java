/*
 * Shows the bitmap held on the listener's view when run, reading it at that moment.
 */
package com.pelrorio.vast;

final class BitmapUpdater implements Runnable {
	final AdImageListener listener;

	BitmapUpdater(AdImageListener listener) {
		this.listener = listener;
	}

	@Override
	public final void run() {
		listener.view.setImageBitmap(listener.view.bitmap);
	}
}
