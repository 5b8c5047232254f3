package com.renberel.adclient;

import android.net.Uri;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/**
 * Talks to the ad server. Its address is a setting, the system property "adclient.server"
 * (e.g. http://host:port); the sources hold none, so without it nothing is asked.
 */
public class AdServerClient {

	public static String getServerAddress() {
		return System.getProperty("adclient.server", "");
	}

	/**
	 * The ad config for the query MidAdInfoTask builds (package name first), or null on any
	 * failure.
	 */
	public static JSONObject fetchAdInfo(String query) {
		String address = getServerAddress();
		if (address.length() == 0) {
			return null;
		}
		try {
			return new JSONObject(readUrl(address + "/adinfo?package=" + query));
		} catch (Exception e) {
			Log.v("KM", "Error fetching ad info", e);
			return null;
		}
	}

	/**
	 * Reports the install referrer of this package; false on any failure.
	 */
	public static boolean reportReferrer(String packageName, String referrer) {
		String address = getServerAddress();
		if (address.length() == 0) {
			return false;
		}
		try {
			readUrl(address + "/referrer?package=" + Uri.encode(packageName) + "&referrer=" + Uri.encode(referrer));
			return true;
		} catch (Exception e) {
			Log.v("KM", "Error reporting referrer", e);
			return false;
		}
	}

	static String readUrl(String address) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
		connection.setConnectTimeout(15000);
		connection.setReadTimeout(15000);
		try {
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + connection.getResponseCode() + " for " + address);
			}
			InputStream in = connection.getInputStream();
			return AdStorage.readStream(in);
		} finally {
			connection.disconnect();
		}
	}
}
