/*
 * Stand-in for the rewarded video service (not rebuilt here). It has no video to show unless a
 * test's own call to setVideoAvailable gives it one; then loadAd loads it and show() plays it
 * through, granting the reward.
 */
package com.google.android.gms.ads.reward;

import com.google.android.gms.ads.AdRequest;

public class StandInRewardedVideoAd implements RewardedVideoAd {
    private static boolean videoAvailable = false;

    private RewardedVideoAdListener listener;
    private boolean loaded;

    public static void setVideoAvailable(boolean available) {
        videoAvailable = available;
    }

    @Override
    public void setRewardedVideoAdListener(RewardedVideoAdListener listener) {
        this.listener = listener;
    }

    @Override
    public void loadAd(String adUnitId, AdRequest request) {
        loaded = videoAvailable;
        if (listener == null) {
            return;
        }
        if (loaded) {
            listener.onRewardedVideoAdLoaded();
        } else {
            listener.onRewardedVideoAdFailedToLoad(3);
        }
    }

    @Override
    public boolean isLoaded() {
        return loaded;
    }

    @Override
    public void show() {
        if (!loaded) {
            return;
        }
        loaded = false;
        listener.onRewardedVideoAdOpened();
        listener.onRewardedVideoStarted();
        listener.onRewarded(new RewardItem() {
            @Override
            public String getType() {
                return "pro";
            }

            @Override
            public int getAmount() {
                return 1;
            }
        });
        listener.onRewardedVideoAdClosed();
    }
}
