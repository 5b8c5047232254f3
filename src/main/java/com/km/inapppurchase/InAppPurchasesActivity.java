/*
 * Presents the single subscribe offer with two HTML-formatted texts whose links can be tapped. It
 * returns the choice to the caller: RESULT_OK with no extras for subscribe, RESULT_CANCELED for
 * close.
 */
package com.km.inapppurchase;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.vm.cutpastephoto.removephotobackground.R;

public class InAppPurchasesActivity extends Activity{

    TextView adFreeText,createText;

    @Override

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_in_app_purchases);

        adFreeText=(TextView)findViewById(R.id.txtViewUnhibitedAdFree);

        String LinkGoogle=getResources().getString(R.string.lt_a_href_http_www_google_com_uninhibited_and_ad_free);
        adFreeText.setText(Html.fromHtml(LinkGoogle));
        adFreeText.setMovementMethod(LinkMovementMethod.getInstance());

        createText=(TextView)findViewById(R.id.txtViewCreate);
        String textCreate=getResources().getString(R.string.to_help_you_create_with_ease);
        createText.setText(Html.fromHtml(textCreate));
        createText.setMovementMethod(LinkMovementMethod.getInstance());

    }

    /**
     * No product id is attached, so the caller decides which product to buy.
     */
    public void onClickSubscribeNow(View view){
        setResult(RESULT_OK,new Intent());
        finish();

    }

    public void onClickInAppClose(View view){
        setResult(RESULT_CANCELED,new Intent());
        finish();
    }



}
