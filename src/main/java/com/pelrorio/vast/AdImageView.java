/*
 * Shows one companion ad image filling its parent and reports clicks on it. prepare loads the
 * image through BitmapRequest with an AdImageListener, which stores the bitmap here and posts it
 * to the view; clean clears it the same way.
 */
package com.pelrorio.vast;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.pelrorio.thread.decode.BitmapRequest;
import com.pelrorio.vast.model.CompanionAd;
import com.pelrorio.vast.model.EventType;

public class AdImageView extends ImageView implements View.OnClickListener {
	final static String TAG = AdImageView.class.getSimpleName();

	public final CompanionAd companion;

	public Bitmap bitmap;
	
	protected final EventTracker tracker;

	public AdImageView(Context context, CompanionAd companion, EventTracker tracker) {
		super(context);

		this.companion = companion;
		this.tracker = tracker;

		ViewGroup.LayoutParams params =
				new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

		setLayoutParams(params);
		setScaleType(ScaleType.FIT_CENTER);
		setOnClickListener(this);
	}

	/**
	 * Loads the companion image, then runs the callback whether or not it loaded. Without a
	 * companion the callback runs at once.
	 */
	public final void prepare(Runnable callback) {
		if (companion != null)
			new BitmapRequest().getAsync(companion.url, new AdImageListener(this, callback));
		else
			callback.run();
	}

	/**
	 * bitmap is cleared at once so isEmpty reports true immediately, while the displayed image is
	 * removed later on the view's thread.
	 */
	public final void clean() {
		bitmap = null;
		post(new ClearBitmap(this));
	}

	public final boolean isEmpty() {
		return bitmap == null;
	}

	/**
	 * Click-tracking URLs are requested before the click-through page opens.
	 */
	@Override
	public void onClick(View view) {
		tracker.dispatch(EventType.click);
		tracker.openClickThrough(this.getContext());
	}

}
