/*
 * Stand-in for the Play Store's billing service (the store is not rebuilt here). It answers
 * unpaid: empty purchase lists and no buy intent. It holds a purchase only when a test's own call
 * to holdPurchase gives it one.
 */
package com.android.vending.billing;

import android.os.Bundle;

import java.util.ArrayList;

public class BillingStandIn extends IInAppBillingService.Stub {
    private static final int RESULT_OK = 0;
    private static final int RESULT_BILLING_UNAVAILABLE = 3;

    private static final ArrayList<String> subscriptions = new ArrayList<String>();
    private static final ArrayList<String> products = new ArrayList<String>();

    public static void holdPurchase(String type, String sku) {
        ("subs".equals(type) ? subscriptions : products).add(sku);
    }

    public static void clearPurchases() {
        subscriptions.clear();
        products.clear();
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", RESULT_BILLING_UNAVAILABLE);
        return bundle;
    }

    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", RESULT_OK);
        bundle.putStringArrayList("INAPP_PURCHASE_ITEM_LIST",
                new ArrayList<String>("subs".equals(type) ? subscriptions : products));
        return bundle;
    }
}
