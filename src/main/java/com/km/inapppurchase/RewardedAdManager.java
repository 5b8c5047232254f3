/*
 * Wraps one rewarded video ad in a process-wide singleton. Constructing the manager requests an
 * ad, and showAd plays it only when it has loaded, keeping the caller's RewardCallback. onRewarded
 * then records the reward through PurchaseManager.onRewardAd, notifies that callback and reports
 * the event. Completed-view, left-application, closed and failed-load events are each sent as a
 * status string by StatusReportTask on a background thread.
 */
package com.km.inapppurchase;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;
import com.renberel.adclient.AdController;
import com.vm.cutpastephoto.removephotobackground.MainActivity;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class RewardedAdManager implements RewardedVideoAdListener {

    private RewardedVideoAd rewardedAd;
    /**
     * Because this field is static, it holds a reference to the last Activity passed in for as
     * long as the process runs.
     */
    private static RewardedAdManager instance;
    private Activity activity;
    private RewardCallback listener;

    private RewardedAdManager(Activity activity) {
        this.activity = activity;
        loadAd();
    }

    /**
     * With retry true, a new instance replaces the old one and makes a fresh ad request. This is
     * the only way to load another ad, because loadAd runs only from the constructor.
     */
    public static RewardedAdManager initialize(Activity context,boolean retry){
        if(retry){
            instance=new RewardedAdManager(context);
            return instance;
        }
        return getInstance(context);
    }

    public static RewardedAdManager getInstance(Activity context) {
        if (instance == null) {
            instance = new RewardedAdManager(context);
        }
        // The activity is refreshed on every call, so onRewarded stores the reward through the
        // current screen. The RewardedVideoAd itself stays tied to the activity it was created
        // with.
        instance.activity=context;
        return instance;
    }

    private void loadAd() {
        rewardedAd = MobileAds.getRewardedVideoAdInstance(this.activity);
        rewardedAd.setRewardedVideoAdListener(this);
        String adUnitStringRewardAd=AdController.getStringResource(activity.getApplication(),"reward_video");
        Log.v("KM","Rewarded ad to load:"+adUnitStringRewardAd);
        // When the ad-unit id lookup returns null, no request is sent, isLoaded stays false and
        // showAd only logs.
        if(adUnitStringRewardAd!=null) {
            AdRequest adRequest = new AdRequest.Builder()
                    .addTestDevice("9A7D3441CCFFFACB039F5E4E7614271C").addTestDevice("5430597A118B1E494C76AF2AEBB70A55")
                    .build();
            rewardedAd.loadAd(adUnitStringRewardAd, adRequest);
        }
    }

    public boolean isAdLoaded() {
        return rewardedAd.isLoaded();
    }

    /**
     * The callback is stored only when an ad is actually shown, and it stays set until the next
     * successful showAd.
     */
    public void showAd(RewardCallback callback) {
        if (rewardedAd.isLoaded()) {
            this.listener=callback;
            rewardedAd.show();
        } else {
            Log.v("KM","ad not loaded yet");
        }
    }

    @Override
    public void onRewarded(RewardItem reward) {
        Log.v("KM", "onRewarded! currency: " + reward.getType() + "  amount: " +
                reward.getAmount());
        // The reward is stored before the callback runs, so a screen that finishes and then checks
        // isPremiumActive already sees it.
        PurchaseManager.onRewardAd(this.activity);

        if(listener!=null){
            listener.onRewardGranted();
        }

        StatusReportTask serverPostTask=new StatusReportTask("COMPLETED_VIEW");
        serverPostTask.execute();

    }

    @Override
    public void onRewardedVideoAdLeftApplication() {
        Log.v("KM", "onRewardedVideoAdLeftApplication");
        StatusReportTask serverPostTask=new StatusReportTask("LEFT_APPLICATION");
        serverPostTask.execute();
    }

    @Override
    public void onRewardedVideoAdClosed() {
        Log.v("KM", "onRewardedVideoAdClosed");
        StatusReportTask serverPostTask=new StatusReportTask("REWARD_CLOSED");
        serverPostTask.execute();
    }

    @Override
    public void onRewardedVideoAdFailedToLoad(int errorCode) {
        Log.v("KM", "onRewardedVideoAdFailedToLoad");
        StatusReportTask serverPostTask=new StatusReportTask("FAILED_TOLOAD");
        serverPostTask.execute();
    }

    @Override
    public void onRewardedVideoAdLoaded() {
        Log.v("KM", "onRewardedVideoAdLoaded");
    }

    @Override
    public void onRewardedVideoAdOpened() {
        Log.v("KM", "onRewardedVideoAdOpened");
    }

    @Override
    public void onRewardedVideoStarted() {
        Log.v("KM", "onRewardedVideoStarted");
    }

    private static JSONObject postJson(JSONObject payload) {
        JSONObject object =null;
        try {
            HttpClient httpClient = new DefaultHttpClient();
            StringEntity postingString = new StringEntity(payload.toString());
            HttpPost post = new HttpPost("");
            post.setEntity(postingString);
            post.setHeader("Accept", "application/json");
            post.setHeader("Content-type", "application/json");
            HttpResponse response = httpClient.execute(post);
            String responseText=EntityUtils.toString(response.getEntity());
            object = new JSONObject(responseText);
        }catch(Throwable e){
            Log.v("KM", "Error while creating connection: ", e);
        }
        return object;
    }
    /**
     * Builds the payload from the launch count, a fixed package string and the status, then posts
     * it. Any failure ends as a null reply that is only logged.
     */
    public static class StatusReportTask extends AsyncTask<Void, Void, JSONObject>{
        private String status;
        public StatusReportTask(String status){
            this.status=status;
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected JSONObject doInBackground(Void...arg0){
            JSONObject object =null;
            try {
                JSONObject payload = new JSONObject();
                payload.put("launchNumber", MainActivity.launchCount);
                payload.put("package","com.vm.cutpastephoto.removephotobackground.util");
                payload.put("status",status);
                object = postJson(payload);
            }catch(Throwable e){
                Log.v("KM", "Error while creating connection: ", e);
            }
            return object;
        }
        @Override
        protected void onPostExecute(JSONObject result) {
            logResponse(result);
        }


        protected void logResponse(JSONObject result) {
            Log.v("KM", "Server response: " + result);
        }

    }

}
