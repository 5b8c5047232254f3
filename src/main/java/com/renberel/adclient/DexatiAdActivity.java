/*
 * Full-screen cross-promotion screen that AdController starts with an image path or resource id, a
 * target URL, an ad name, an ad type and a display number. Tapping the ad opens the URL and closes
 * the screen. If the URL has no "referrer" text, a referrer query made of those extras is appended
 * first.
 */
package com.renberel.adclient;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;


public class DexatiAdActivity extends Activity {
	private String adUrl;
	private String adType;
	private String adName;
	private int displayNumber;
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dexcrossadlayout);
		String imagePath = getIntent().getStringExtra("image");
		// -1 marks a missing resource. An image file path takes priority over a resource id.
		int resid = getIntent().getIntExtra("resid", -1);
		adUrl = getIntent().getStringExtra("url");
		adName = getIntent().getStringExtra("adName");
		adType = getIntent().getStringExtra("adType");
		displayNumber = getIntent().getIntExtra("displaynumber", -1);
		ImageView adImage = (ImageView) findViewById(R.id.imageview_ad);
		if(imagePath!=null){
			adImage.setImageBitmap(BitmapFactory.decodeFile(imagePath));			
		}else if(resid != -1){
			adImage.setImageResource(resid);
		}
		View aboutAds = findViewById(R.id.about_ads);
		if(aboutAds!=null)
			aboutAds.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Uri uri = Uri.parse("");
					Intent intent = new Intent(Intent.ACTION_VIEW, uri);
					startActivity(intent);
				}
			});
	}

	public void onClickAd(View v){
		String pkgName = null;
		try {
			// If the lookup fails, pkgName stays null and appears as the text "null" in the
			// referrer.
			pkgName = getPackageManager().getPackageInfo(getPackageName(), 0).packageName;
		} catch (Exception e) {
			
		}
		if(adUrl.contains("referrer")){
			startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse(adUrl)));
		}else{
			// Example: type crosspromotionmidinter, name X, number 3 gives
			// utm_source%3Dcrosspromotionmidinter, utm_medium%3DX and utm_campaign%3Dpos_3. The
			// values are inserted without any further encoding.
			String referrer = "&referrer=utm_source%3D"+adType+"%26utm_medium%3D"+adName+"%26utm_content%3D"+pkgName+"%26utm_campaign%3Dpos_"+displayNumber;
			startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse(adUrl+referrer)));
		}
		finish();
	}
	
	public void onClose(View v){
		finish();
	}

}
