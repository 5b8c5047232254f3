/*
 * Notified by RewardedAdManager once a rewarded video's reward is stored.
 */
package com.km.inapppurchase;

public interface RewardCallback{
     public void onRewardGranted();
}
