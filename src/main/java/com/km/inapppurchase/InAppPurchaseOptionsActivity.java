/*
 * Shows the purchase choices and reports the user's pick to the activity that started it. Each
 * subscribe button finishes with RESULT_OK and a PurchaseManager product id under the extra key
 * "purcaseType". Closing finishes with RESULT_CANCELED and no extra. The caller must read that
 * exact key, spelled as it is here.
 */
package com.km.inapppurchase;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.vm.cutpastephoto.removephotobackground.R;

public class InAppPurchaseOptionsActivity extends AppCompatActivity{
    @Override

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_in_app_purchase_options);
    }

    public void onClickInAppClose(View view){
        setResult(RESULT_CANCELED,new Intent());
        finish();
    }

    public void onClickSubscribeMonthly(View view){
        Intent returnIntent=new Intent();
        // If this id is passed to PurchaseManager.purchase, the product is bought as type "subs";
        // only ONE_TIME_PUCHASE uses "inapp".
        returnIntent.putExtra("purcaseType", PurchaseManager.MONTHLY_SUBSCRIPTION);
        setResult(RESULT_OK,returnIntent);
        finish();
    }

    public void onClickSubscribeYearly(View view){
        Intent returnIntent=new Intent();
        returnIntent.putExtra("purcaseType",PurchaseManager.YEARLY_SUBSCRIPTION);
        setResult(RESULT_OK,returnIntent);
        finish();
    }

    public void onClickSubscribeOneTime(View view){
        Intent returnIntent=new Intent();
        returnIntent.putExtra("purcaseType",PurchaseManager.ONE_TIME_PUCHASE);
        setResult(RESULT_OK,returnIntent);
        finish();
    }


}
