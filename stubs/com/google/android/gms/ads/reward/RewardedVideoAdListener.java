// Stands in for the Google Mobile Ads SDK's rewarded video callbacks.
package com.google.android.gms.ads.reward;

public interface RewardedVideoAdListener {

    void onRewarded(RewardItem reward);

    void onRewardedVideoAdFailedToLoad(int errorCode);

    /** The user left the app from the video. */
    void onRewardedVideoAdLeftApplication();

    /** The video was closed. */
    void onRewardedVideoAdClosed();

    /** A video has loaded. */
    void onRewardedVideoAdLoaded();

    /** The video was opened. */
    void onRewardedVideoAdOpened();

    /** The video started playing. */
    void onRewardedVideoStarted();
}
