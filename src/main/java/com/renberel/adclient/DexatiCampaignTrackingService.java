/*
 * IntentService that passes each received referrer to ReferrerReporter, starting it from the
 * service's worker thread.
 */
package com.renberel.adclient;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

public class DexatiCampaignTrackingService extends IntentService {

	/**
	 * The platform creates services through this no-argument constructor.
	 */
	public DexatiCampaignTrackingService(){
		super("CampaignIntentService");
	}
	public DexatiCampaignTrackingService(String name) {
		super(name);
	}

	@Override
	public void onHandleIntent(Intent intent) {
        reportReferrer(this, intent);
	}

    public void reportReferrer(Context context, Intent intent) {
        String referrer = intent.getStringExtra("referrer");
        new ReferrerReporter(context, referrer).execute();
    }
}
