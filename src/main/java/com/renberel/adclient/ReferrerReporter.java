/*
 * Sends the install referrer together with this app's package name through
 * AdServerClient.reportReferrer, then logs whether that worked. Nothing is retried.
 */
package com.renberel.adclient;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

/**
 * Reports the install referrer, with this app's package name, to the ad server.
 */
public class ReferrerReporter extends AsyncTask<Void, Void, Boolean> {
	private final Context context;
	private final String referrer;

	public ReferrerReporter(Context context, String referrer) {
		// The application context is kept, so the running task holds no activity.
		this.context = context.getApplicationContext();
		this.referrer = referrer;
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		return AdServerClient.reportReferrer(context.getPackageName(), referrer);
	}

	@Override
	protected void onPostExecute(Boolean reported) {
		Log.v("KM", "Referrer reported: " + reported);
	}
}
