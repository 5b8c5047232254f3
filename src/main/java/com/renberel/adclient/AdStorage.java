/*
 * Parses the server's ad config JSON into AdData lists and stores parts of it under fixed
 * external-storage folders. The parse methods also set the static endWallEnabled and
 * interstitialEnabled flags that AdController reads, and they drop interstitial and end ads for
 * packages that are already installed. The startup ad is kept in launad.json and the raw end ad
 * array in endads.json. Image files are matched by the file name of their URL inside a folder, and
 * pickAd rotates through ads with ready images using each AdData's lastShown flag.
 */
package com.renberel.adclient;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.util.Log;

import com.renberel.adclient.model.AdData;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdStorage {
	
	/**
	 * Built once when the class loads. endAdsDir lies inside adsDir.
	 */
	public static final String adsDir = Environment.getExternalStorageDirectory().toString()+"/dexati/ads/";
	public static final String endAdsDir = Environment.getExternalStorageDirectory().toString()+"/dexati/ads/endads/";
	public static boolean endWallEnabled=false;
	public static boolean interstitialEnabled = false;
	
	/**
	 * If "interstitial" is absent, the flag keeps its earlier value. The method returns an empty
	 * list when the flag is off, and on a JSON error it keeps the ads parsed before the error.
	 * Kept ads get type 1.
	 */
	public static List<AdData> parseInterstitialAds(Context ctx, JSONObject jobj){
		List<AdData> interstitialAds = new ArrayList<AdData>();
		JSONArray jArr;
		try {
			if(jobj.has("interstitial")){
				interstitialEnabled = jobj.getBoolean("interstitial");
			}
			if(jobj.has("ads") && interstitialEnabled){
				jArr = jobj.getJSONArray("ads");
				for(int i=0;i <jArr.length();i++){
					JSONObject jAd = jArr.getJSONObject(i);
					String adUrl = jAd.getString("url");
					String imageUrl = jAd.getString("image");
					String packageName = jAd.getString("package");
					String adName = jAd.getString("adName");
					boolean packageInstalled=false;
					try {
						// A missing package throws NameNotFoundException. The empty catch leaves
						// packageInstalled false, so the finally block keeps the ad.
						packageInstalled = ctx.getPackageManager().getPackageInfo(packageName, 0) != null;
					} catch (PackageManager.NameNotFoundException ne) {
					} finally {
						if (!packageInstalled) {
							AdData adData = new AdData();
							adData.setUrl(adUrl);
							adData.setImageUrl(imageUrl);
							adData.setPackageName(packageName);
							adData.setType(1);
							adData.setAdName(adName);
							interstitialAds.add(adData);
						}
					}
				}
			}
		} catch (JSONException e) {
			Log.v("KM", "Error parsing  ads",e);
		}
		
		return interstitialAds;
	}
	/**
	 * Returns null, not an empty list, when the end wall is off, "endads" is absent, storage
	 * permission is missing, or parsing fails. The raw array is saved before installed packages
	 * are filtered out.
	 */
	public static List<AdData> parseEndAds(Context ctx, JSONObject jobj){
		List<AdData> endAds = null;
		JSONArray jArr;
		try {
			if(jobj.has("endwall")){
				endWallEnabled = jobj.getBoolean("endwall");
			}
			if(jobj.has("endads")  && endWallEnabled && hasStoragePermission(ctx)){
				jArr = jobj.getJSONArray("endads");
				createAdDirs();
				saveEndAds(jArr);
				endAds = parseEndAdArray(ctx, jArr);
			}
		} catch (JSONException e) {
			Log.v("KM", "Error parsing end ads",e);
		}
		return endAds;
	}
	
	/**
	 * The saved launad.json is replaced only when adName differs, so repeating the same ad keeps
	 * its lowered "times" count. The ad is still returned as type 2 so its image gets cached.
	 */
	public static List<AdData> parseStartupAd(Context ctx, JSONObject jobj){
		List<AdData> startupAds = new ArrayList<AdData>();
		try {
			if(jobj.has("initialad") && hasStoragePermission(ctx)){
				File adFile= new File(AdStorage.adsDir, "launad.json");
				JSONObject jAd = jobj.getJSONObject("initialad");
				if(jAd  != null){
					createAdDirs();
					JSONObject current = AdStorage.readStartupAd(adFile);
					if(current == null){
						AdStorage.saveStartupAd(jAd);
					}else{
						// if ad is different update with new ad
						if(!current.getString("adName").equals(jAd.getString("adName"))){
							AdStorage.saveStartupAd(jAd);
						}
					}
					// tell adloader to cache ad image
					AdData ad = new AdData();
					ad.setUrl(jAd.getString("url"));
					ad.setImageUrl(jAd.getString("image"));
					ad.setPackageName(jAd.getString("package"));
					ad.setType(2);
					ad.setAdName(jAd.getString("adName"));
					startupAds.add(ad);
				}
			}	
		}catch (JSONException e) {
			Log.v("KM","Error persisting launch ad" ,e);
		}
		return startupAds;
	}
	public static boolean hasStoragePermission(Context ctx){
		int perm = ctx.checkCallingOrSelfPermission("android.permission.WRITE_EXTERNAL_STORAGE");
		return perm == PackageManager.PERMISSION_GRANTED;
	}
	/**
	 * Kept ads get type 0 and a brand name from "name". Any missing key throws and aborts the
	 * whole list.
	 */
	protected static List<AdData> parseEndAdArray(Context ctx,JSONArray jArr) throws JSONException {
		List<AdData> endAds = new ArrayList<AdData>();
		if(jArr!=null && jArr.length()>0){
			for(int i=0;i <jArr.length();i++){
				JSONObject jAd = jArr.getJSONObject(i);
				String adUrl = jAd.getString("url");
				String imageUrl = jAd.getString("image");
				String adBrand = jAd.getString("name");
				String packageName = jAd.getString("package");
				String adName = jAd.getString("adName");
				boolean packageInstalled=false;
				try{
					packageInstalled = ctx.getPackageManager().getPackageInfo(packageName, 0) != null;
				}catch (PackageManager.NameNotFoundException ne) {
				}finally{
					if(!packageInstalled){
						AdData adData = new AdData();
						adData.setUrl(adUrl);
						adData.setImageUrl(imageUrl);
						adData.setPackageName(packageName);
						adData.setType(0);
						adData.setBrandName(adBrand);
						adData.setAdName(adName);
						endAds.add(adData);
					}
				}
			}
		}
		return endAds;
	}
	/**
	 * Overwrites endads.json with the full array. Write failures are only logged.
	 */
	private static void saveEndAds(JSONArray jArr) {
		try {
			File adFile = new File(AdStorage.endAdsDir, "endads.json");
			if(!adFile.getParentFile().exists()){
				adFile.getParentFile().mkdirs();
			}
			OutputStreamWriter outputStreamWriter = new OutputStreamWriter( new FileOutputStream(adFile));
			try {
				outputStreamWriter.write(jArr.toString());
			} finally {
				outputStreamWriter.close();
			}
			Log.e("KM", "saved endads to file");
		} catch (Exception e) {
			Log.e("KM", "File write failed", e);
		}
	}
	public static void saveStartupAd(JSONObject startupAd) {
		try {
			File adFile = new File(AdStorage.adsDir, "launad.json");
			if(!adFile.getParentFile().exists()){
				adFile.getParentFile().mkdirs();
			}
			OutputStreamWriter outputStreamWriter = new OutputStreamWriter( new FileOutputStream(adFile));
			try {
				outputStreamWriter.write(startupAd.toString());
			} finally {
				outputStreamWriter.close();
			}
			Log.e("KM", "saved StartupAds to file");
		} catch (Exception e) {
			Log.e("KM", "File write failed", e);
		}
	}
	/**
	 * Any failure, including a missing file, for which readFileText gives null, returns null.
	 */
	public static JSONObject readStartupAd(File jsonFile) {
		try{
			return new JSONObject(AdStorage.readFileText(jsonFile));
		}catch (Exception e) {
			Log.e("KM", "File write failed", e);
		}
		return null;
	}
	/**
	 * A .nomedia file is created only when the folder is newly made, which keeps the ad images out
	 * of Android media scanning.
	 */
	public static void createAdDirs() {
		try {
			File adDir = new File(AdStorage.adsDir);
			if(adDir==null || !adDir.exists()){
				adDir.mkdirs();
				// create .nomedia file
				File nomedia = new File(adDir,".nomedia");
				nomedia.createNewFile();
			}
			
			File endAdDir = new File(AdStorage.endAdsDir);
			if(endAdDir==null || !endAdDir.exists()){
				endAdDir.mkdirs();
				// create .nomedia file
				File nomedia = new File(endAdDir,".nomedia");
				nomedia.createNewFile();
			}
			
		} catch (IOException e) {
			Log.v("KM", "Error creating base folders.",e);
		}
	}
	/**
	 * Only the URL's last path part is used. For example, an image URL ending in /img/a.png maps
	 * to dir/a.png.
	 */
	public static boolean isAdFileReady(String dir,String fileUrl) {
		File urlFile = new File(fileUrl);
		File file = new File(dir, urlFile.getName());
		return file !=null && file.exists() && file.canRead();
	}
	/**
	 * Returns null when the file does not exist. Unlike isAdFileReady, it does not check that the
	 * file is readable.
	 */
	public static String getAdFilePath(String dir,String fileUrl) {
		File urlFile = new File(fileUrl);
		File file = new File(dir, urlFile.getName());
		boolean exists =  file !=null && file.exists();
		return exists? file.getPath() : null;
	}
	/**
	 * Example: for ads [A,B,C] with B lastShown, the result is C if C is ready, otherwise A if A
	 * is ready, otherwise B again. A lastShown ad whose image is not ready is skipped, so the
	 * search then starts from index 0.
	 */
	public static AdData pickAd(String adsDir,List<AdData> ads){
		// select the next ready ad after the last shown one, wrapping around
		int lastShownIndex=-1;
		for(int i=0;i<ads.size();i++){
			if(AdStorage.isAdFileReady(adsDir,ads.get(i).getImageUrl()) && ads.get(i).isLastShown()){
				ads.get(i).setLastShown(false);
				lastShownIndex=i;
				break;
			}
		}
		AdData ad=null;
		if (lastShownIndex != -1) {
			for (int i = lastShownIndex + 1; i < ads.size(); i++) {
				if (AdStorage.isAdFileReady(adsDir,ads.get(i).getImageUrl())) {
					ad = ads.get(i);
					ads.get(i).setLastShown(true);
					break;
				}
			}
			if (ad == null) {
				for (int i = 0; i < lastShownIndex; i++) {
					if (AdStorage.isAdFileReady(adsDir,ads.get(i).getImageUrl())) {
						ad = ads.get(i);
						ads.get(i).setLastShown(true);
						break;
					}
				}
			}
			if (ad == null) {
				ad = ads.get(lastShownIndex);
				ads.get(lastShownIndex).setLastShown(true);
			}
		} else {
			for (int i = 0; i < ads.size(); i++) {
				if (AdStorage.isAdFileReady(adsDir,ads.get(i).getImageUrl())) {
					ad = ads.get(i);
					ads.get(i).setLastShown(true);
					break;
				}
			}
		}
		return ad;
	}
	/**
	 * Rewrites every line ending as "\n", adds a trailing newline, and closes the stream.
	 */
	public static String readStream(InputStream in) throws IOException{
		BufferedReader reader = new BufferedReader(new InputStreamReader(in));
		String line;
		StringBuilder sb = new StringBuilder();
		while((line = reader.readLine())!=null){
			sb.append(line).append("\n");
		}
		reader.close();
		return sb.toString();
	}
	/**
	 * Any read error is swallowed and gives null.
	 */
	public static String readFileText(File file) {
		String fileText = null;
		try {
			InputStream fis = new FileInputStream(file);
			try {
				fileText = AdStorage.readStream(fis);
			} finally {
				fis.close();
			}
		} catch (Exception e) {
		}
		return fileText;
	} 
}
