package com.pelrorio.vast;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.pelrorio.vast.model.CompanionAd;
import com.pelrorio.vast.model.EventType;

/**
 * Full-size companion image. A tap sends the click tracking pings and then opens the click-through
 * URI.
 */
public class AdImageView extends ImageView implements View.OnClickListener {
	final static String TAG = AdImageView.class.getSimpleName();

	public final CompanionAd companion;

	/**
	 * Filled by AdImageListener and shown later by BitmapUpdater on the view's thread.
	 */
	public Bitmap bitmap;
	
	protected final EventTracker tracker;

	public AdImageView(Context context, CompanionAd panion, EventTracker tracker) {
		super(context);

		this.companion = panion;
		this.tracker = tracker;

		ViewGroup.LayoutParams params =
				new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

		setLayoutParams(params);
		setScaleType(ScaleType.FIT_CENTER);
		setOnClickListener(this);
	}

	@Override
	public void onClick(View view) {
		tracker.dispatch(EventType.click);
		tracker.openClickThrough(this.getContext());
	}

}
