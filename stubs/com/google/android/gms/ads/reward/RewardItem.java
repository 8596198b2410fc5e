// Stands in for the Google Mobile Ads SDK's reward of a watched video. No video plays here, so
// none is ever handed out.
package com.google.android.gms.ads.reward;

/**
 * Empty here; the SDK's RewardItem provides getType and getAmount.
 */
public interface RewardItem {
}
