/*
 * Shows end ads in a dialog, one inflated row per ad, before the activity is allowed to close. A
 * row takes its picture from the stored end-ad file, or else from the bundled resource. Tapping a
 * row opens the ad's url. The dialog's buttons decide between finishing the activity and staying.
 */
package com.renberel.adclient;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renberel.adclient.model.AdData;

import java.util.List;

/**
 * The wall of end ads shown when the user leaves: each ad's image and brand name, a tap opening
 * its address; "leave" finishes the activity, "stay" keeps it. Without end ads the activity
 * finishes at once.
 */
public class EndWall {

	public static AlertDialog show(final Activity activity, List<AdData> ads) {
		// Callers get null here, and the activity is already finishing.
		if (ads == null || ads.isEmpty()) {
			activity.finish();
			return null;
		}
		LayoutInflater inflater = LayoutInflater.from(activity);
		LinearLayout list = (LinearLayout) inflater.inflate(R.layout.end_wall, null);
		for (final AdData ad : ads) {
			View item = inflater.inflate(R.layout.item_end_ad, list, false);
			ImageView image = (ImageView) item.findViewById(R.id.end_ad_image);
			// The downloaded file wins. Without one, a resId other than AdData's default of -1
			// supplies a bundled image. Otherwise the row has no picture.
			String path = ad.getImageUrl() == null ? null : AdStorage.getAdFilePath(AdStorage.endAdsDir, ad.getImageUrl());
			if (path != null) {
				image.setImageBitmap(BitmapFactory.decodeFile(path));
			} else if (ad.getResId() != -1) {
				image.setImageResource(ad.getResId());
			}
			((TextView) item.findViewById(R.id.end_ad_name)).setText(ad.getBrandName());
			item.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// ACTION_VIEW on the ad's url lets the system pick the app that opens it.
					activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(ad.getUrl())));
				}
			});
			list.addView(item);
		}
		// The negative button has no listener, so "stay" only dismisses the dialog and the
		// activity keeps running.
		AlertDialog dialog = new AlertDialog.Builder(activity)
				.setTitle(R.string.label_end_wall)
				.setView(list)
				.setPositiveButton(R.string.label_leave, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						activity.finish();
					}
				})
				.setNegativeButton(R.string.label_stay, null)
				.create();
		dialog.show();
		return dialog;
	}
}
