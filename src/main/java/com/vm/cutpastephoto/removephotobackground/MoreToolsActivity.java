/*
 * Launches extra editing tools, gating the cover and meme tools behind premium status and sending
 * other users to a rewarded ad or a purchase screen. onCreate binds the Play Store in-app billing
 * service, and billingConnection stores the binder in billingService. onActivityResult later
 * passes that field to PurchaseManager.purchase, and onDestroy checks it to decide whether to
 * unbind. Gallery picks started with request codes 100 and 102 come back through onActivityResult,
 * which forwards the chosen path and licence to the filter or smart blend screen. When the ad
 * client has an interstitial ready, it is shown on entry and on each exit path.
 */
package com.vm.cutpastephoto.removephotobackground;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.android.vending.billing.IInAppBillingService;
import com.km.inapppurchase.InAppPurchaseOptionsActivity;
import com.km.inapppurchase.InAppPurchaseWithRewardActivity;
import com.km.inapppurchase.PurchaseManager;
import com.km.inapppurchase.RewardCallback;
import com.km.inapppurchase.RewardedAdManager;
import com.renberel.adclient.AdController;
import com.vm.cutpastephoto.removephotobackground.advanceedit.CutPhotoListViewerScreen;
import com.vm.cutpastephoto.removephotobackground.util.AppStorage;
import com.vm.cutpastephoto.removephotobackground.covercreation.CoverCreationScreen;
import com.vm.cutpastephoto.removephotobackground.filters.FilterActivity;
import com.vm.cutpastephoto.removephotobackground.gallerywithflicker.GalleryTabsPagerActivity;
import com.vm.cutpastephoto.removephotobackground.memecreator.MemeCreatorActivity;
import com.vm.cutpastephoto.removephotobackground.smartblend.SmartBlendScreen;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class MoreToolsActivity extends AppCompatActivity {
    /**
     * Null until onServiceConnected delivers the binder and again after a disconnect, so any use
     * of it may see null.
     */
    private IInAppBillingService billingService;
    /**
     * Request code for the purchase screen that also offers a rewarded video; a RESULT_OK reply
     * only shows the pro-enabled toast.
     */
    private final int purchaseRewardCode = 20004;
    /**
     * Request code for the plain purchase options screen, whose reply names the product to buy.
     */
    private final int purchaseOptionsCode = 204;
    Toolbar toolbar;

    /**
     * Keeps billingService in step with the binding: the raw binder becomes the billing interface
     * on connect and is cleared on disconnect.
     */
    ServiceConnection billingConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            billingService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            billingService = IInAppBillingService.Stub.asInterface(service);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.more_tool_activity);

        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        // Naming both the action and the Play Store package makes the intent explicit, which
        // bindService requires; BIND_AUTO_CREATE starts the service if it is not already running.
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");
        this.bindService(serviceIntent, billingConnection, Context.BIND_AUTO_CREATE);

        // The interstitial appears only when the ad client reports one ready; otherwise the screen
        // opens with no ad.
        if (AdController.isInterstitialReady(getApplication()))
            AdController.showInterstitial();
    }

    /**
     * Shows a ready interstitial before the default back handling finishes the activity.
     */
    @Override
    public void onBackPressed() {
        if (AdController.isInterstitialReady(getApplication()))
            AdController.showInterstitial();

        super.onBackPressed();
    }

    /**
     * Premium users go straight to the meme creator. Otherwise, a loaded rewarded ad plays when
     * PurchaseManager allows one, and granting the reward only shows a toast, leaving the user on
     * this screen. If neither applies, the purchase options screen opens and its reply is handled
     * under purchaseOptionsCode.
     */
    public void onClickMemeCreator(View vw) {
        if (PurchaseManager.isPremiumActive(this)) {
            startActivity(new Intent(this, MemeCreatorActivity.class));
        } else if (PurchaseManager.shouldShowRewardAd(MoreToolsActivity.this) && RewardedAdManager.getInstance(MoreToolsActivity.this).isAdLoaded()) {
            RewardedAdManager.getInstance(this).showAd(new RewardCallback() {
                @Override
                public void onRewardGranted() {
                    Toast.makeText(MoreToolsActivity.this,
                            getString(R.string.video_proenabled),
                            Toast.LENGTH_LONG).show();
                }
            });
        } else {
            startActivityForResult(new Intent(this, InAppPurchaseOptionsActivity.class), purchaseOptionsCode);
        }
    }

    /**
     * Unbinding is skipped when billingService is null, that is, before the first connection
     * arrives or after a disconnect.
     */
    @Override
    protected void onDestroy() {
        if (billingService != null) {
            this.unbindService(billingConnection);
        }
        super.onDestroy();
    }


    /**
     * Three-way gate shared by all the cover handlers. Premium opens CoverCreationScreen with a
     * title plus a width and height taken from index 0 and 1 of the size array. A loaded rewarded
     * ad opens the reward purchase screen under purchaseRewardCode. Anything else opens the
     * purchase options under purchaseOptionsCode.
     */
    public void onClickFaceBookCover(View vw){
        if(PurchaseManager.isPremiumActive(this)) {
            Intent intent = new Intent(this, CoverCreationScreen.class);
            intent.putExtra("title", this.getString(R.string.facebook_cover_title));
            intent.putExtra("width", CoverCreationScreen.facebookCoverSize[0]);
            intent.putExtra("height", CoverCreationScreen.facebookCoverSize[1]);
            startActivity(intent);
        }else if(PurchaseManager.shouldShowRewardAd(MoreToolsActivity.this) && RewardedAdManager.getInstance(MoreToolsActivity.this).isAdLoaded()){
            startActivityForResult(new Intent(this, InAppPurchaseWithRewardActivity.class), purchaseRewardCode);
        }else{
            startActivityForResult(new Intent(this, InAppPurchaseOptionsActivity.class), purchaseOptionsCode);
        }
    }

    /**
     * Same gate as onClickFaceBookCover, using twitterCoverSize and its own title string.
     */
    public void onClickTwitterCover(View vw){
        if(PurchaseManager.isPremiumActive(this)) {
            Intent intent = new Intent(this, CoverCreationScreen.class);
            intent.putExtra("title", this.getString(R.string.twitter_cover_title));
            intent.putExtra("width", CoverCreationScreen.twitterCoverSize[0]);
            intent.putExtra("height", CoverCreationScreen.twitterCoverSize[1]);
            startActivity(intent);
        }else if(PurchaseManager.shouldShowRewardAd(MoreToolsActivity.this) && RewardedAdManager.getInstance(MoreToolsActivity.this).isAdLoaded()){
            startActivityForResult(new Intent(this, InAppPurchaseWithRewardActivity.class), purchaseRewardCode);
        }else{
            startActivityForResult(new Intent(this, InAppPurchaseOptionsActivity.class), purchaseOptionsCode);
        }
    }

    /**
     * Filters need a source photo first; the pick returns as request 100 and is forwarded to
     * FilterActivity.
     */
    public void onClickPhotoFilters(View vw){
        openPhotoChooser();
    }


    /**
     * Same gate as onClickFaceBookCover, using linkedinCoverSize and its own title string.
     */
    public void onClickLinkedinCover(View vw){
        if(PurchaseManager.isPremiumActive(this)) {
            Intent intent = new Intent(this, CoverCreationScreen.class);
            intent.putExtra("title", this.getString(R.string.linkedin_cover_title));
            intent.putExtra("width", CoverCreationScreen.linkedinCoverSize[0]);
            intent.putExtra("height", CoverCreationScreen.linkedinCoverSize[1]);
            startActivity(intent);
        }else if(PurchaseManager.shouldShowRewardAd(MoreToolsActivity.this) && RewardedAdManager.getInstance(MoreToolsActivity.this).isAdLoaded()){
            startActivityForResult(new Intent(this, InAppPurchaseWithRewardActivity.class), purchaseRewardCode);
        }else{
            startActivityForResult(new Intent(this, InAppPurchaseOptionsActivity.class), purchaseOptionsCode);
        }
    }

    /**
     * Same gate as onClickFaceBookCover, using whatsappCoverSize and its own title string.
     */
    public void onClickWhatsappCover(View vw){
        if(PurchaseManager.isPremiumActive(this)) {
            Intent intent = new Intent(this, CoverCreationScreen.class);
            intent.putExtra("title", this.getString(R.string.whatsapp_cover_title));
            intent.putExtra("width", CoverCreationScreen.whatsappCoverSize[0]);
            intent.putExtra("height", CoverCreationScreen.whatsappCoverSize[1]);
            startActivity(intent);
        }else if(PurchaseManager.shouldShowRewardAd(MoreToolsActivity.this) && RewardedAdManager.getInstance(MoreToolsActivity.this).isAdLoaded()){
            startActivityForResult(new Intent(this, InAppPurchaseWithRewardActivity.class), purchaseRewardCode);
        }else{
            startActivityForResult(new Intent(this, InAppPurchaseOptionsActivity.class), purchaseOptionsCode);
        }
    }

    /**
     * Same gate as onClickFaceBookCover, using youtubeCoverSize and its own title string.
     */
    public void onClickYoutubeCover(View vw){
        if(PurchaseManager.isPremiumActive(this)) {
            Intent intent = new Intent(this, CoverCreationScreen.class);
            intent.putExtra("title", this.getString(R.string.youtube_cover_title));
            intent.putExtra("width", CoverCreationScreen.youtubeCoverSize[0]);
            intent.putExtra("height", CoverCreationScreen.youtubeCoverSize[1]);
            startActivity(intent);
        }else if(PurchaseManager.shouldShowRewardAd(MoreToolsActivity.this) && RewardedAdManager.getInstance(MoreToolsActivity.this).isAdLoaded()){
            startActivityForResult(new Intent(this, InAppPurchaseWithRewardActivity.class), purchaseRewardCode);
        }else{
            startActivityForResult(new Intent(this, InAppPurchaseOptionsActivity.class), purchaseOptionsCode);
        }
    }

    /**
     * Opens the gallery in plain photo mode (isCutSelected false) under request code 100, so
     * onActivityResult routes the result to the filter screen.
     */
    public void openPhotoChooser() {
        Intent intent = new Intent(this, GalleryTabsPagerActivity.class);
        intent.putExtra("isCutSelected", false);
        intent.putExtra("title",this.getString(R.string.choose_photo_title));
        startActivityForResult(intent, 100);
    }

    /**
     * Mirror needs at least one saved cut photo. listFiles returns null for a missing folder or a
     * read error, which the null check covers, and both that case and an empty folder open
     * StartScreen instead.
     */
    public void onClickstartMirrorScreen(View vw) {
        File dir = new File(AppStorage.cutPhotoFolderPath);
        if (dir.exists() && dir.listFiles() != null && dir.listFiles().length > 0) {
            Intent intent = new Intent();
            intent.putExtra("isMirror", true);
            intent.putExtra("title",this.getString(R.string.title_mirror));
            intent.setClass(this, CutPhotoListViewerScreen.class);
            startActivity(intent);
        } else {
            startActivity(new Intent(this, StartScreen.class));
        }
    }



    /**
     * Same folder check as the mirror handler; with at least one file, CutPhotoListViewerScreen
     * opens in blend mode through the isBlend flag.
     */
    public void onClickstartBlendScreen(View vw) {
        File dir = new File(AppStorage.cutPhotoFolderPath);
        if (dir.exists() && dir.listFiles() != null && dir.listFiles().length > 0) {
            Intent intent = new Intent(this, CutPhotoListViewerScreen.class);
            intent.putExtra("isBlend", true);
            intent.putExtra("title", this.getString(R.string.title_blend));
            startActivity(intent);
        } else {
            startActivity(new Intent(this, StartScreen.class));
        }
    }

    /**
     * Also requires a saved cut photo, but then picks a photo from the gallery under request 102;
     * onActivityResult sends that pick to SmartBlendScreen.
     */
    public void onClickstartSmartBlendScreen(View vw){
        File dir = new File(AppStorage.cutPhotoFolderPath);
        if(dir.exists() && dir.listFiles()!=null && dir.listFiles().length >0) {
            Intent intent = new Intent(this,GalleryTabsPagerActivity.class);
            intent.putExtra("isCutSelected", false);
            intent.putExtra("title",this.getString(R.string.title_smart_blend));
            startActivityForResult(intent,102);
        }else{
            startActivity(new Intent(this, StartScreen.class));
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            // The toolbar up arrow shows a ready interstitial and finishes; the item is then still
            // passed to the superclass.
            case android.R.id.home:
                if (AdController.isInterstitialReady(getApplication()))
                    AdController.showInterstitial();
                finish();
                break;
        }
        return (super.onOptionsItemSelected(item));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {

        // Dispatches on request code; purchaseOptionsCode and purchaseRewardCode can serve as case
        // labels because they are final fields initialised with constants.
        switch (requestCode) {
            case 100:
                // A cancelled pick does nothing. A RESULT_OK pick forwards the returned path as
                // "url" along with the licence, which stays null when the gallery sent none.
                try {
                    if (resultCode == RESULT_OK) {
                        if (intent != null) {
                            String url = intent.getStringExtra("path");
                            String licence = null;
                            if(intent.getStringExtra("licence")!=null)
                                licence = intent.getStringExtra("licence");

                            Intent filterIntent =new Intent();
                            filterIntent.setClass(this,FilterActivity.class);
                            filterIntent.putExtra("licence", licence);
                            filterIntent.putExtra("url", url);
                            startActivity(filterIntent);
                        } else {
                            // With no data, this activity's own result is set to cancelled, which
                            // only matters to a caller that started it for a result.
                            setResult(RESULT_CANCELED);
                        }
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            // Same handling as case 100, except that the pick opens SmartBlendScreen.
            case 102:
                try {
                    if (resultCode == RESULT_OK) {
                        if (intent != null) {
                            String url = intent.getStringExtra("path");
                            String licence = null;
                            if(intent.getStringExtra("licence")!=null)
                                licence = intent.getStringExtra("licence");

                            Intent smartBlendIntent =new Intent();
                            smartBlendIntent.setClass(this,SmartBlendScreen.class);
                            smartBlendIntent.putExtra("licence", licence);
                            smartBlendIntent.putExtra("url", url);
                            startActivity(smartBlendIntent);
                        } else {
                            setResult(RESULT_CANCELED);
                        }
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case purchaseOptionsCode:
                try {
                    // The options screen names the product in purcaseType; when that extra is
                    // absent, the monthly subscription id is bought. The purchase goes through
                    // whatever billingService holds at this moment.
                    if (resultCode == RESULT_OK && intent != null) {
                        String purcaseType = intent.getStringExtra("purcaseType");
                        if(purcaseType==null)
                            purcaseType = "cutpaste.subscription.monthly01";

                        PurchaseManager.purchase(billingService, this, purcaseType);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            // Request 2001 returns the Play billing extras. On RESULT_OK the purchase JSON must
            // contain productId; if it does, premium is stored, ads are disabled, and a SUCCESS
            // report with the response code and launch count is posted. A JSONException, such as a
            // missing productId, is logged and leaves premium unset, because the flag is only set
            // after productId is read.
            case 2001:
                try {
                    if (resultCode == RESULT_OK && intent != null) {
                        // Defaults to 0 when the extra is absent.
                        int responseCode = intent.getIntExtra("RESPONSE_CODE", 0);
                        String purchaseData = intent.getStringExtra("INAPP_PURCHASE_DATA");
                        intent.getStringExtra("INAPP_DATA_SIGNATURE");

                        try {
                            JSONObject jo = new JSONObject(purchaseData);
                            String sku = jo.getString("productId");
                            PurchaseManager.setInAppPurchased(this, true);
                            AdController.setAdsDisabled(true);
                            jo.put("RESULT", "SUCCESS");
                            jo.put("RESPONSE_CODE", responseCode);
                            jo.put("launchNumber", MainActivity.launchCount);
                            new PurchaseManager.ServerPostTask(jo).execute();
                            Log.v("KM", "Success in purchasing :" + sku);
                        } catch (JSONException e) {
                            Log.v("KM", "Error finishing purchase", e);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            // RESULT_OK from the reward purchase screen only announces that pro features are
            // enabled; nothing else is done here.
            case purchaseRewardCode:{
                try{
                    if (resultCode == RESULT_OK) {
                        Toast.makeText(this,getString(R.string.video_proenabled),Toast.LENGTH_LONG).show();
                    }
                }catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            }
            default:
                break;
        }

        // Report a purchase that did not complete
        if (requestCode == 2001) {
            if (resultCode != RESULT_OK) {
                try {
                    Log.v("KM", "Second Purchase failed result :" + resultCode + ", data=" + intent.getExtras());
                    JSONObject jo = new JSONObject();
                    jo.put("RESPONSE_CODE", intent.getExtras().getInt("RESPONSE_CODE"));
                    jo.put("RESULT", "FAIL");
                    jo.put("launchNumber", MainActivity.launchCount);
                    new PurchaseManager.ServerPostTask(jo).execute();
                } catch (Throwable e) {
                    Log.v("KM", "Error finishing purchase", e);
                }
            }
        }
    }
}
