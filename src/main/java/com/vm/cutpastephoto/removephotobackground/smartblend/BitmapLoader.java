package com.vm.cutpastephoto.removephotobackground.smartblend;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.util.DisplayMetrics;

/**
 * Decodes pictures scaled down to maxWidth x maxHeight.
 */
public class BitmapLoader {
	private final Context context;
	private final int maxWidth;
	private final int maxHeight;

	public BitmapLoader(Context context, int maxWidth, int maxHeight) {
		this.context = context;
		this.maxWidth = Math.max(1, maxWidth);
		this.maxHeight = Math.max(1, maxHeight);
	}

	/**
	 * A loader bounded by the screen's size.
	 */
	public static BitmapLoader forScreen(Context context) {
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		return new BitmapLoader(context, metrics.widthPixels, metrics.heightPixels);
	}

	/**
	 * The rect where a bitmap shows when fitted and centred in width x height.
	 */
	public static RectF fitCenter(Bitmap bitmap, int width, int height) {
		RectF rect = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
		Matrix matrix = new Matrix();
		matrix.setRectToRect(new RectF(rect), new RectF(0, 0, width, height), Matrix.ScaleToFit.CENTER);
		matrix.mapRect(rect);
		return rect;
	}

	/**
	 * Decodes with the largest power-of-two sample that keeps the picture at least the bounds'
	 * size; fitInside then scales it down to lie within the bounds, keeping its aspect. Null when
	 * the file is no picture.
	 */
	public Bitmap loadBitmap(String path, boolean fitInside) {
		BitmapFactory.Options bounds = new BitmapFactory.Options();
		bounds.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, bounds);
		if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
			return null;
		}
		int sample = 1;
		while (bounds.outWidth / (sample * 2) >= maxWidth && bounds.outHeight / (sample * 2) >= maxHeight) {
			sample *= 2;
		}
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = sample;
		Bitmap bitmap = BitmapFactory.decodeFile(path, options);
		if (bitmap == null || !fitInside || (bitmap.getWidth() <= maxWidth && bitmap.getHeight() <= maxHeight)) {
			return bitmap;
		}
		float scale = Math.min(maxWidth * 1f / bitmap.getWidth(), maxHeight * 1f / bitmap.getHeight());
		Bitmap scaled = Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
				Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
		if (scaled != bitmap) {
			bitmap.recycle();
		}
		return scaled;
	}
}
