/*
 * Forwards Play Store INSTALL_REFERRER broadcasts that carry a non-null referrer to
 * DexatiCampaignTrackingService, which reports it.
 */
package com.renberel.adclient;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class DexatiCampaignTrackingReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
        String referrer = intent.getStringExtra("referrer");
        Log.i("KM", "onReceive: " +referrer);
        // start IntentService to report the install referrer
        if ("com.android.vending.INSTALL_REFERRER".equals(intent.getAction()) && referrer != null) {
            Intent service = new Intent(context, DexatiCampaignTrackingService.class);
            service.putExtra("referrer", referrer);
            context.startService(service);
        }
	}

}
