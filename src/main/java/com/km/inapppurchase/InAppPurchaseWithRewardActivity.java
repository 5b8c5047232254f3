/*
 * Offers a rewarded video in exchange for premium access. onRewardAd asks the shared
 * RewardedAdManager to play its ad. When the reward is granted, the manager has already stored the
 * reward expiry through PurchaseManager, and this activity shows a toast and finishes with
 * RESULT_OK. Closing finishes with RESULT_CANCELED.
 */
package com.km.inapppurchase;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.vm.cutpastephoto.removephotobackground.R;

public class InAppPurchaseWithRewardActivity extends Activity{

    private Button rewardButton;
    TextView createText;

    @Override

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_in_app_purchasesrewardvideo);
        rewardButton=(Button)findViewById(R.id.buttonrewardvideo);
        createText=(TextView)findViewById(R.id.txtViewCreate);

        String textCreate=getResources().getString(R.string.to_help_you_create_with_ease);
        // The string resource holds HTML, and LinkMovementMethod makes its links tappable.
        createText.setText(Html.fromHtml(textCreate));
        createText.setMovementMethod(LinkMovementMethod.getInstance());

    }

    /**
     * If no ad has loaded yet, showAd only logs and never stores this callback, so the tap leaves
     * the screen open with no visible response.
     */
    public void onRewardAd(View view) {

        RewardedAdManager.getInstance(InAppPurchaseWithRewardActivity.this).showAd(new RewardCallback() {
            @Override
            public void onRewardGranted() {
                Toast.makeText(InAppPurchaseWithRewardActivity.this, getString(R.string.video_proenabled), Toast.LENGTH_LONG).show();

                Intent returnIntent = new Intent();
                setResult(RESULT_OK, returnIntent);
                finish();

            }
        });
    }

    public void onClickInAppClose(View view){
        setResult(RESULT_CANCELED,new Intent());
        finish();
    }



}
