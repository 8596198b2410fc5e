// Stands in for the Google Mobile Ads SDK's rewarded video callbacks, under the short names the
// app implements them by.
package com.google.android.gms.ads.reward;

public interface RewardedVideoAdListener {

    void onRewarded(RewardItem reward);

    void onRewardedVideoAdFailedToLoad(int errorCode);

    /** The user left the app from the video. */
    void a();

    /** The video was closed. */
    void b();

    /** A video has loaded. */
    void c();

    /** The video was opened. */
    void d();

    /** The video started playing. */
    void e();
}
