/*
 * Background task that collects the app's package name, version code and advertising ID, then asks
 * AdServerClient.fetchAdInfo for the ad config. On the UI thread it parses the reply with
 * AdStorage into startup, end and interstitial lists and passes them to AdController.onAdsLoaded.
 * AdController starts it once the first interstitial has loaded.
 */
package com.renberel.adclient;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.renberel.adclient.model.AdData;

import java.net.URLEncoder;
import java.util.List;

import org.json.JSONObject;

public class MidAdInfoTask extends AsyncTask<Void, Void, JSONObject> {
	private Context ctx;

	public MidAdInfoTask(Context ctx){
		this.ctx=ctx;
	}
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}

	@Override
	protected JSONObject doInBackground(Void... params) {
		String adId=null;
		int appVersion=0;
		String pckName=null;
		// If any step fails, the defaults remain: pckName and adId null and appVersion 0. The
		// request is still sent, with those values as text.
		try {
			AdStorage.createAdDirs();

			PackageInfo pInfo= ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
			pckName = pInfo.packageName;
			appVersion = pInfo.versionCode;
			AdvertisingIdClient.Info ainfo = AdvertisingIdClient.getAdvertisingIdInfo(ctx);
			// The ID is sent only when the user has not limited ad tracking. Otherwise "null" is
			// sent.
			if(!ainfo.isLimitAdTrackingEnabled()){
				adId = ainfo.getId();
			}
		} catch (Exception e) {
			Log.v("KM", "Error with basic info. something wrong with phone",e);
		}

		// The string starts with the package name value, and the rest are &-joined parameters.
		// Only model, product and manufacturer are URL-encoded.
		return AdServerClient.fetchAdInfo(new StringBuilder().append(pckName).append("&devid=").append(adId).append("&type=mid")
		.append("&clientver=5")
		.append("&model=").append(URLEncoder.encode(Build.MODEL))
		.append("&product=").append(URLEncoder.encode(Build.PRODUCT))
		.append("&manufacturer=").append(URLEncoder.encode(Build.MANUFACTURER))
		.append("&appversion=").append(appVersion)
		.append("&osversion=").append(Build.VERSION.SDK_INT)
		.append("&arch=").append(System.getProperty("os.arch"))
		.toString());
	}

	@Override
	protected void onPostExecute(JSONObject jobj) {
		onAdInfoReceived(jobj);
	}
	
	protected void onAdInfoReceived(JSONObject jobj) {
		// Without a reply or storage permission nothing is parsed and onAdsLoaded never runs, so
		// the cross-promotion and end ad lists stay unset.
		if(jobj!=null && AdStorage.hasStoragePermission(ctx)){
			// All three parse calls set AdStorage's enable flags before onAdsLoaded runs, and
			// hasEndAdFiles and showInterstitial check those flags later.
			List<AdData> launchAds = AdStorage.parseStartupAd(ctx,jobj);
			List<AdData> endAds = AdStorage.parseEndAds(ctx,jobj);
			List<AdData> interstitialAds = AdStorage.parseInterstitialAds(ctx,jobj);
			AdController.onAdsLoaded(launchAds, endAds, interstitialAds);
		}
		super.onPostExecute(jobj);
	}
}
