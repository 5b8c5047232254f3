/*
 * Shows a photo's license page in a title-less WebView with JavaScript enabled, loading the URL
 * passed in the "license" extra. When that extra is missing, the view stays empty. The close
 * button simply finishes the activity.
 */
package com.vm.cutpastephoto.removephotobackground;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;

public class PhotoLicenseActivity extends Activity {
    private WebView licenseView;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_photo_license);

        licenseView = (WebView) findViewById(R.id.webview_license);
        licenseView.getSettings().setJavaScriptEnabled(true);
        licenseView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);

        Intent intent = getIntent();
        String url = intent.getStringExtra("license");
        if(url!=null){
            licenseView.loadUrl(url);
        }
    }

    public void onClickClose(View v){
        finish();
    }
}
