/*
 * Runs off the main thread over the first list handed to execute. It makes the ad folders, then
 * takes each ad that has an image address not yet on disk, fetches it over HTTP into a ".part"
 * file beside its target and renames that file into place. The result is how many images were
 * newly stored.
 */
package com.renberel.adclient;

import android.os.AsyncTask;
import android.util.Log;

import com.renberel.adclient.model.AdData;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

/**
 * Downloads each ad's image into adsDir (end ads into endAdsDir) under the last path segment of
 * its address, where isAdFileReady and getAdFilePath look for it. Images already there are kept.
 */
public class AdListPreloadTask extends AsyncTask<List<AdData>, Void, Integer> {

	@Override
	protected Integer doInBackground(List<AdData>... lists) {
		int downloaded = 0;
		AdStorage.createAdDirs();
		for (AdData ad : lists[0]) {
			// Type 0 ads go to the end-ad folder; every other type goes to the main ad folder.
			String dir = ad.getType() == 0 ? AdStorage.endAdsDir : AdStorage.adsDir;
			if (ad.getImageUrl() == null || AdStorage.isAdFileReady(dir, ad.getImageUrl())) {
				continue;
			}
			if (download(ad.getImageUrl(), new File(dir, new File(ad.getImageUrl()).getName()))) {
				downloaded++;
			}
		}
		return downloaded;
	}

	static boolean download(String address, File target) {
		// Writing to the target name plus ".part" and renaming only after the body is fully read
		// means the target name only appears for a complete image.
		File part = new File(target.getPath() + ".part");
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(15000);
			try {
				// Any status other than 200 gives false, and nothing is written.
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
					return false;
				}
				InputStream in = connection.getInputStream();
				OutputStream out = new FileOutputStream(part);
				byte[] buffer = new byte[8192];
				int read;
				while ((read = in.read(buffer)) != -1) {
					out.write(buffer, 0, read);
				}
				out.close();
				in.close();
			} finally {
				connection.disconnect();
			}
			return part.renameTo(target);
		} catch (Exception e) {
			Log.v("KM", "Error downloading ad image " + address, e);
			// On any exception the partial file is removed, so a later run starts again from
			// scratch.
			part.delete();
			return false;
		}
	}
}
