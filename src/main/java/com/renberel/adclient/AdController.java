/*
 * Preloads a Google Mobile Ads interstitial, can open a startup cross-promotion screen, and then
 * alternates network interstitials with locally cached cross-promotion ads. All state is held in
 * static fields, so initAdsWithStartupAd must run first to store the application and the ad unit
 * IDs that isInterstitialReady and showInterstitial read later. When the first interstitial loads,
 * MidAdInfoTask fetches the ad config, and its result returns through onAdsLoaded to fill the
 * cross-promotion and end-wall lists. An end wall uses the downloaded end ads when all their
 * images are cached, or otherwise a local list of at least two ads.
 */
package com.renberel.adclient;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.util.Log;

import com.renberel.adclient.model.AdData;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class AdController {

	/**
	 * The current network interstitial. After each shown network ad it is replaced with a fresh
	 * instance so the next ad preloads, and it stays null when no first ad unit ID is found.
	 */
	private static com.google.android.gms.ads.InterstitialAd interstitial;

	/**
	 * Set by onAdsLoaded and read by showCrossPromoAd through pickAd.
	 */
	private static List<AdData> interstitialAds;
	private static List<AdData> endAds;
	
	private static boolean adsDisabled = false;

	/**
	 * Time of the last shown ad, in milliseconds. isInterstitialReady needs more than 60000 ms to
	 * have passed since this time.
	 */
	private static long lastAdShownTime = 0L;

	/**
	 * Ad unit ID read from the string resource "firsttimeadmobad" and used for the first request.
	 */
	private static String firstAdId = null;

	/**
	 * Ad unit ID from "lateradmobad", used for every request made after an interstitial is shown.
	 */
	private static String laterAdId = null;
	/**
	 * Becomes true after the first network interstitial shows. Only after that can a
	 * cross-promotion turn be scheduled.
	 */
	private static boolean firstAdShown = false;
	public static  boolean launchAdEnabled = false;
	public static  boolean crossPromoEnabled = false;

	private static Application application;

	/**
	 * When true, the next showInterstitial call shows a cross-promotion ad instead of the network
	 * ad.
	 */
	private static boolean showingCrossPromo = false;

	public static boolean initialAdsEnabled = false;

	/**
	 * Counts the ads shown since the last init. It is passed as "displaynumber" to the
	 * cross-promotion screen.
	 */
	private static int adShownCount = 0;
	
	
	/**
	 * Runs with no activity and ads enabled, so no startup ad is shown.
	 */
	public static void initAds(Application application){
		initAdsWithActivity(null,application,false);
	}
	
	/**
	 * Call appropriate method from Application onCreate, so that ads get preloaded e.g.
	 *  public void onCreate() {
	        super.onCreate();
	        AdController.initAds(this);
	    }
	 */
	public static void initAdsWithActivity(Activity activity, Application application,boolean disableAds) {		
		initAdsWithStartupAd(activity,application,null,disableAds);
	}
	
	/**
	 * Resets firstAdShown and stores the application before the early return. A later call
	 * therefore restarts the alternation even when no ad unit ID exists.
	 */
	public static void initAdsWithStartupAd(Activity activity, final Application application,AdData startupAd,boolean disableAds) {
		adsDisabled = disableAds;
		firstAdId = getStringResource(application, "firsttimeadmobad");
		laterAdId = getStringResource(application, "lateradmobad");
		Log.v("KM","First ad :"+firstAdId+", Disable Ads="+adsDisabled);
		Log.v("KM","Later ad :"+laterAdId);
		AdController.application = application;
		firstAdShown = false;
		// With no first ad unit ID, interstitial stays null, and each later isInterstitialReady
		// call tries initAds again.
		if(firstAdId==null){
			return;
		}
		if(activity != null){
			// A bundled startup ad is shown at once on this thread. Otherwise a background thread
			// reads the startup ad saved from an earlier config fetch.
			if(startupAd!=null){
				showStartupAd(activity,startupAd);
			}else{
				new Thread(new StartupAdLoader(activity)).start();
				// show startup ad now
			}
		}
		interstitial = new com.google.android.gms.ads.InterstitialAd(application);
		interstitial.setAdUnitId(firstAdId);
		com.google.android.gms.ads.AdRequest adRequest = new com.google.android.gms.ads.AdRequest.Builder().build();
		Log.v("KM","Request to Load First Admob");
		interstitial.setAdListener(new com.google.android.gms.ads.AdListener() {
			@Override
			public void onAdLoaded() {
				Log.v("KM","Loaded First Admob");
				Context ctx = application.getApplicationContext();
				// The ad config fetch starts only after the first interstitial loads, and it leads
				// on to onAdsLoaded.
				new MidAdInfoTask(ctx).execute();
			}
			@Override
			public void onAdClosed() {
			}
		});
		interstitial.loadAd(adRequest);
		adShownCount = 0;
	}

	/**
	 * Reads launad.json off the UI thread. If "times" is above 0 and the promoted package is not
	 * installed, it posts the ad screen to the UI thread and saves the file back with "times"
	 * lowered by one. For example, times=2 shows the ad on this launch and the next one, then
	 * stops.
	 */
	static class StartupAdLoader implements Runnable{

		Activity activity;

		StartupAdLoader(Activity activity){
			this.activity = activity;
		}
		@Override
		public void run() {
			try {
				final JSONObject startupAd = AdStorage.readStartupAd(new File(AdStorage.adsDir, "launad.json"));
				if(startupAd!= null){
					if(startupAd.getInt("times")>0 && isPackageMissing(activity, startupAd.getString("package"))){
						activity.runOnUiThread(new Runnable(){
							@Override
							public void run() {
								Log.d("KM","Launching startup ad");
								try{
									Intent intent = new Intent(activity, DexatiAdActivity.class);
									intent.putExtra("image", AdStorage.getAdFilePath(AdStorage.adsDir,startupAd.getString("image")));
									intent.putExtra("url", startupAd.getString("url"));
									intent.putExtra("adName", startupAd.getString("adName"));
									intent.putExtra("adType", "crosspromotionstartup");
									// ad show count for this type
									intent.putExtra("displaynumber", 1);
									intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
									activity.getApplicationContext().startActivity(intent);
									// Dating the show 30000 ms in the past means that, with the
									// 60000 ms gap in isInterstitialReady, an interstitial can be
									// ready 30 s after the startup ad.
									lastAdShownTime = System.currentTimeMillis() - 30000L;
								}catch(Throwable t){
									Log.v("KM","Error Launching Startupad",t);
								}
							}
						});
						// decrement times in background
						startupAd.put("times", startupAd.getInt("times")-1);
						Log.v("KM","Updating times: "+startupAd);
						AdStorage.saveStartupAd(startupAd);
					}
				}
			} catch (JSONException e) {
				Log.v("KM", "Error background Startupad",e);
		}
		}
	}

	/**
	 * Shows a bundled ad by resource id, and only when its package is not installed. It does not
	 * use or change any "times" count.
	 */
	static void showStartupAd(Activity activity, AdData startupAd){
		if(isPackageMissing(activity, startupAd.getPackageName())){
			Intent intent = new Intent(activity, DexatiAdActivity.class);
			intent.putExtra("resid", startupAd.getResId());
			intent.putExtra("url", startupAd.getUrl());
			intent.putExtra("adName", startupAd.getAdName());
			intent.putExtra("adType", "crosspromotionstartuplocal");
			// ad show count for this type
			intent.putExtra("displaynumber", 1);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			activity.getApplicationContext().startActivity(intent);
			lastAdShownTime = System.currentTimeMillis() - 30000L;
		}
	}

	/**
	 * Returns true only when PackageManager throws NameNotFoundException for the package.
	 */
	private static boolean isPackageMissing(Context ctx, String pkg){
		boolean missing = false;
		try{
			ctx.getPackageManager().getPackageInfo(pkg, 0);
		}catch (PackageManager.NameNotFoundException e) {
			missing = true;
		}
		return missing;
	}
	/**
	 * Use this api, to disable running ads, on runtime, e.g when user buys in-game currency
	 * Next time, on Application create, call AdController.initAds, to re-enable ads
	 */
	public static void setAdsDisabled(boolean disableAds) {
		adsDisabled = disableAds;
	}

	/**
	 * Call this to check if mid roll & other interstitial can be show &
	 * and this method does not disturb, if interstital cannot be shown, just
	 * don't show interstital.
	 */
	public static boolean isInterstitialReady(Application application){
		Log.v("KM","IsReady - interstitial="+(interstitial!=null? "Not null. loaded = "+interstitial.isLoaded() :  "null" )+
				", Time Diff="+(System.currentTimeMillis()-lastAdShownTime)+", disableAds="+adsDisabled);
		// The disabled check comes before the null check, so disabled ads never start a re-init.
		if(adsDisabled)
			return false;
		if(interstitial == null){
			// Starts a lazy re-init and returns false this time, even if the init succeeds.
			initAds(application);
			return false;
		}
		// Example: shown at T and loaded, the result is true at T+61000 and false at T+59000.
		return interstitial.isLoaded() && (System.currentTimeMillis()-lastAdShownTime) > 60000L;
	}


	/**
	 * With cross-promotion enabled in the config, successive calls show network, network, promo,
	 * network, promo, and so on. The second network ad sets the flag, and each promo clears it
	 * again. The promo branch returns early, so the loaded network ad is kept for the next turn.
	 */
	public static void showInterstitial(){
		Log.v("KM","Show Request");
		if(interstitial==null || adsDisabled)
			return;
		if(!showingCrossPromo && interstitial.isLoaded()){
			Log.v("KM","Showing admob ad");
			interstitial.show();
			if(firstAdShown && AdStorage.interstitialEnabled){
				// show cross promotion next time
				showingCrossPromo = true;
			}
			firstAdShown = true;
			adShownCount ++;
		}else if(showingCrossPromo){
			Log.v("KM","Showing cross pormotion ad");
			adShownCount ++;
			if(showCrossPromoAd(application,adShownCount)){
				// The timer is reset only when a cross-promotion screen actually opened.
				lastAdShownTime= System.currentTimeMillis();
			}
			showingCrossPromo = false;
			return;
		}
		// This is also reached when the interstitial has not loaded and no promo is pending. The
		// pending load is then replaced by a new request with the later ID, and the timer
		// restarts.
		lastAdShownTime= System.currentTimeMillis();
		Log.v("KM","Request to Load After First Admob");
		interstitial = new com.google.android.gms.ads.InterstitialAd(application);
		interstitial.setAdUnitId(laterAdId);
		com.google.android.gms.ads.AdRequest adRequest = new com.google.android.gms.ads.AdRequest.Builder().build();
		interstitial.setAdListener(new com.google.android.gms.ads.AdListener() {
			@Override
			public void onAdLoaded() {
				Log.v("KM","Loaded After First Admob");
			}
			@Override
			public void onAdClosed() {
			}
		});
		interstitial.loadAd(adRequest);
	}

	/**
	 * Picks the next cached ad in the rotation whose image file is ready. It returns false,
	 * without starting anything, when no such ad exists.
	 */
	public static boolean showCrossPromoAd(Application application,int adNumber){
		AdData adData = AdStorage.pickAd(AdStorage.adsDir,interstitialAds);
		boolean shown=false;
		if(adData!=null){
			Intent intent = new Intent(application, DexatiAdActivity.class);
			intent.putExtra("image", AdStorage.getAdFilePath(AdStorage.adsDir, adData.getImageUrl()));
			intent.putExtra("url", adData.getUrl());
			intent.putExtra("adName", adData.getAdName());
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.putExtra("adType", "crosspromotionmidinter");
			// ad show count for this type
			intent.putExtra("displaynumber", adNumber);
			application.getApplicationContext().startActivity(intent);
			shown = true;
		}else{
			Log.v("KM","Show Cross promotion but no ad available & loaded");
		}
		return shown;
	}
	/**
	 * A missing resource gives id 0, and getString then throws, so the method returns null.
	 */
	public static String getStringResource(Application application, String name) {
		String pkgName = application.getPackageName();
		int resid;
		try {
			resid = application.getResources().getIdentifier(name, "string", pkgName);
			Log.v("KM","Resid = "+resid);
			return application.getString(resid);
		} catch (Exception e) {
			return null;
		}
	}


	/**
	 * Stores the lists, marks the config as received, and preloads the images of all three lists
	 * in one task. endAds and launchAds may be null, for example when the end wall is off, but
	 * interstitialAds comes from parseInterstitialAds, which never returns null.
	 */
	public static void onAdsLoaded(List<AdData> launchAds, List<AdData> endAds, List<AdData> interstitialAds) {
		Log.e("KM", "End ads loaded: "+endAds);
		Log.e("KM", "Interstitial ads loaded: "+interstitialAds);
		Log.e("KM", "Launch Ads loaded: "+launchAds);
		AdController.endAds = endAds;
		AdController.interstitialAds = interstitialAds;
		initialAdsEnabled = true;
		List<AdData> allAds = new ArrayList<AdData>();
		if(endAds != null){
			allAds.addAll(endAds);
		}
		if(launchAds != null){
			allAds.addAll(launchAds);
		}
		allAds.addAll(interstitialAds);
		new AdListPreloadTask().execute(allAds);
	}

	/**
	 * Returns true only when the end wall is enabled, the config has arrived, and no end ad's
	 * image is missing from endAdsDir. The first missing file returns false at once.
	 */
	public static boolean hasEndAdFiles(Application application){
		boolean hasAll = false;
		if(AdStorage.endWallEnabled && initialAdsEnabled && endAds!=null){
			for(int i=0;i<endAds.size();i++){
				if(!AdStorage.isAdFileReady(AdStorage.endAdsDir,endAds.get(i).getImageUrl())){
					Log.v("KM", "Path = "+endAds.get(i).getImageUrl()+", "+AdStorage.isAdFileReady(AdStorage.endAdsDir,endAds.get(i).getImageUrl()));
					return hasAll;
				}
				else{
					Log.v("KM", "Found Path = "+endAds.get(i).getImageUrl());
				}
			}
		}

		if(AdStorage.endWallEnabled && initialAdsEnabled)
			hasAll = true;
		return hasAll;
	}
	public static boolean canShowEndWall(Application application){
		// Uses the same preference as showEndWall: downloaded end ads first, then at least two
		// local ads.
		return hasEndAdFiles(application) || (LocalEndAds.ads != null && LocalEndAds.ads.size() >= 2);
	}
	
	public static void showEndWall(Activity act){
		if(hasEndAdFiles(act.getApplication())){
			EndWall.show(act, endAds);
		}else if(LocalEndAds.ads!=null && LocalEndAds.ads.size()>=2){
			EndWall.show(act, LocalEndAds.ads);
		}
	}
}
