// Stands in for the Google Mobile Ads SDK's rewarded video. There is no ad network here, so every
// load fails with a network error, reported on the main thread as the SDK does.
package com.google.android.gms.ads.reward;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdRequest;

public final class RewardedVideoAd {
    private static final int ERROR_CODE_NETWORK_ERROR = 2;

    private RewardedVideoAdListener listener;

    public void setRewardedVideoAdListener(RewardedVideoAdListener listener) {
        this.listener = listener;
    }

    public void loadAd(String adUnitId, AdRequest request) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener != null)
                    listener.onRewardedVideoAdFailedToLoad(ERROR_CODE_NETWORK_ERROR);
            }
        });
    }

    /** Whether a video is loaded: never, as no load succeeds. */
    public boolean isLoaded() {
        return false;
    }

    /** Shows the loaded video; there is none to show. */
    public void show() {
    }
}
