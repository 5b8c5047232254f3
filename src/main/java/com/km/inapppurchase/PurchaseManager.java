/*
 * Keeps the app's premium state in the private SharedPreferences file "launch_prefs" and talks to
 * billing through IInAppBillingService at API version 3. Two keys are stored: a boolean set once a
 * purchase is confirmed, and the time in milliseconds until which a watched rewarded video grants
 * access. isPremiumActive is true while either applies. purchase first checks for an owned product
 * with hasAnyPurchase and launches a buy flow only when none is found; the result reaches the
 * activity under request code 2001. ServerPostTask sends a JSON payload on a background thread and
 * logs the reply.
 */
package com.km.inapppurchase;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.RemoteException;
import android.util.Log;
import android.widget.Toast;

import com.android.vending.billing.IInAppBillingService;
import com.renberel.adclient.AdController;
import com.vm.cutpastephoto.removephotobackground.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class PurchaseManager {

    private static final String SHARED_PREFS_NAME = "launch_prefs";
    public static final String MONTHLY_SUBSCRIPTION = "cutpaste.subscription.monthly01";
    public static final String YEARLY_SUBSCRIPTION = "cutpaste.subscription.yearly01";
    public static final String ONE_TIME_PUCHASE = "cutpaste.onetime01";

    /**
     * commit writes synchronously. Any failure is only logged, so the flag can stay unchanged
     * without the caller knowing.
     */
    public static void setInAppPurchased(Context context,boolean value){
        try{
            SharedPreferences.Editor prefs = context.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE).edit();
            prefs.putBoolean("inapppurchase", value);
            prefs.commit();
        }catch(Throwable e){
            Log.v("KM", "Error while registering app launch",e);
        }
    }

    /**
     * One hour. A new reward sets the expiry to now plus one hour instead of adding to the time
     * left: a reward at 1,000,000 ms stores 4,600,000, and a second reward at 2,000,000 ms stores
     * 5,600,000.
     */
    private static final Long rewardDurationMs=AlarmManager.INTERVAL_HOUR;
    public static void onRewardAd(Context context){
        try{
            SharedPreferences.Editor prefs = context.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE).edit();
            prefs.putLong("rewardvideo", System.currentTimeMillis()+rewardDurationMs);
            prefs.commit();
        }catch(Throwable e){
            Log.v("KM", "Error while registering app launch",e);
        }
    }

    private static final List<String> indiaRegionCodes= new ArrayList<String>(Arrays.asList("IN"));
    private static final List<String> mexicoRegionCodes= new ArrayList<String>(Arrays.asList("MXXX"));

    public static boolean isInAppPurchased(Context context){
        SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        return prefs.getBoolean("inapppurchase", false);
    }

    /**
     * With no reward stored, the default 0 makes rewardLeftMs negative, so only the purchase flag
     * counts. For example, an expiry of 4,600,000 with the clock at 4,000,000 leaves 600,000 ms,
     * so premium is active.
     */
    public static boolean isPremiumActive(Context context){
        SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        boolean inappPurchased=prefs.getBoolean("inapppurchase", false);
        long rewardLeftMs=prefs.getLong("rewardvideo",0)-System.currentTimeMillis();

        if(inappPurchased || rewardLeftMs>0){
           return true;
        }
        return false;
    }

    public static boolean shouldShowRewardAd(Context context){
        return false;
    }


    /**
     * When a product is already owned, the local flag and the ad switch are updated and no buy
     * flow starts. Otherwise the one-time product is bought as type "inapp" and the subscriptions
     * as "subs", with the activity's class name as the developer payload. Only RemoteException and
     * SendIntentException are caught here.
     */
    public static void purchase(IInAppBillingService billingService,Activity activity,String purchaseType){
        Bundle buyIntentBundle= null;
        try {
            if(hasAnyPurchase(billingService,activity)){
                Log.v("KM", "Already purchased so updating profile");
                setInAppPurchased(activity,true);
                AdController.setAdsDisabled(true);
                Toast.makeText(activity,activity.getString(R.string.already_purcahsed),Toast.LENGTH_LONG).show();
                return;
            }

            if(ONE_TIME_PUCHASE.equals(purchaseType)){
                buyIntentBundle = billingService.getBuyIntent(3, activity.getPackageName(),
                        purchaseType, "inapp", activity.getLocalClassName());
            }else{
                buyIntentBundle = billingService.getBuyIntent(3, activity.getPackageName(),
                    purchaseType, "subs", activity.getLocalClassName());
            }

            // Without a BUY_INTENT nothing is started and the user sees no message.
            PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
            if(pendingIntent!=null) {
                Log.v("KM", "starting  Purchase  request:");
                activity.startIntentSenderForResult(pendingIntent.getIntentSender(),
                        2001, new Intent(), Integer.valueOf(0), Integer.valueOf(0),
                        Integer.valueOf(0));
            }
        } catch (RemoteException e) {
            Log.v("KM", "Error while trying to buy",e);
        } catch (IntentSender.SendIntentException e) {
            Log.v("KM", "Error while trying to buy with send intent",e);
        }
    }

    /**
     * Checks subscriptions first, then one-time products, each in its own try block so that a
     * failure in the first still lets the second run. Any error or non-zero response code counts
     * as not owned, so a false result does not prove the user never paid.
     */
    public static boolean hasAnyPurchase(IInAppBillingService billingService,Activity activity) {
        try {
            Bundle activeSubs = billingService.getPurchases(3,activity.getPackageName(), "subs", null);
            int response = activeSubs.getInt("RESPONSE_CODE");
            if (response == 0) {
                ArrayList<String> ownedSkus =  activeSubs.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
                Log.v("KM", "ownedSkus ==" + ownedSkus );

                for (int i = 0; i < ownedSkus.size(); ++i) {
                    String sku = ownedSkus.get(i);
                    Log.v("KM", "Owned sku=" + sku );
                    // Only the two known subscription ids count; any other owned id is ignored.
                    if(MONTHLY_SUBSCRIPTION.equalsIgnoreCase(sku) || YEARLY_SUBSCRIPTION.equalsIgnoreCase(sku)){
                       return true;
                    }
                }
            }
        }catch(Throwable e){
            Log.v("KM", "Error while trying to check active subscription.",e);
        }

        // check if one time products are purchased.
        try {
            Bundle activeSubs = billingService.getPurchases(3,activity.getPackageName(), "inapp", null);
            int response = activeSubs.getInt("RESPONSE_CODE");
            if (response == 0) {
                ArrayList<String> ownedSkus =  activeSubs.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
                Log.v("KM", "ownedSkus ==" + ownedSkus );

                for (int i = 0; i < ownedSkus.size(); ++i) {
                    String sku = ownedSkus.get(i);
                    Log.v("KM", "Owned sku=" + sku );
                    if(ONE_TIME_PUCHASE.equalsIgnoreCase(sku) ){
                        return true;
                    }
                }
            }
        }catch(Throwable e){
            Log.v("KM", "Error while trying to check active subscription.",e);
        }

        return false;
    }

    /**
     * Makes a blocking network call and returns null if sending, reading or parsing fails. Android
     * rejects network calls on the main thread, so this runs inside ServerPostTask.
     */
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
     * doInBackground runs postJson on a worker thread. onPostExecute runs on the UI thread and
     * logs the reply, which is null after any failure. Subclasses can override logResponse to use
     * the reply.
     */
    public static class ServerPostTask extends AsyncTask<Void, Void, JSONObject>{
        private JSONObject payload;
        public ServerPostTask(JSONObject payload){
            this.payload=payload;
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected JSONObject doInBackground(Void...arg0){
            JSONObject object =null;
            try {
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
