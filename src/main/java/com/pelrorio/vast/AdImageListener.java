/*
 * Completes an AdImageView image load: success stores the bitmap and posts a BitmapUpdater to show
 * it on the view's thread, and the callback runs on success and error alike.
 */
package com.pelrorio.vast;

import android.graphics.Bitmap;

import com.pelrorio.http.Listener;

public final class AdImageListener implements Listener {
	final AdImageView view;
	final Runnable callback;

	public AdImageListener(AdImageView view, Runnable callback) {
		this.view = view;
		this.callback = callback;
	}

	@Override
	public final void onSuccess(Object result) {
		view.bitmap = (Bitmap) result;
		view.post(new BitmapUpdater(this));

		callback.run();
	}

	@Override
	public final void onError(Throwable e) {
		callback.run();
	}

}
