/*
 * Holds a bitmap, its destination rect and a paint whose alpha is the opacity. StickerView draws
 * it on screen, and reads its bitmap, bounds and opacity to draw it again into the saved picture.
 */
package com.vm.cutpastephoto.removephotobackground.smartblend;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

/**
 * A picture placed on a StickerView at its bounds (view coordinates), drawn with its opacity.
 */
public class BlendSticker {
	private final Bitmap bitmap;
	private final Resources resources;
	/**
	 * Starts at the bitmap's own size at the origin until setBounds places it.
	 */
	private final RectF bounds = new RectF();
	/**
	 * Filtering smooths the bitmap when the bounds scale it.
	 */
	private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);

	public BlendSticker(Bitmap bitmap, Resources resources) {
		this.bitmap = bitmap;
		this.resources = resources;
		bounds.set(0, 0, bitmap.getWidth(), bitmap.getHeight());
	}

	public Bitmap getBitmap() {
		return bitmap;
	}

	public RectF getBounds() {
		return bounds;
	}

	public void setBounds(RectF rect) {
		// Copies the values, so later changes to rect do not move the sticker.
		bounds.set(rect);
	}

	/**
	 * 0 (transparent) to 255 (opaque).
	 */
	public void setOpacity(int opacity) {
		// Clamped to the range: 300 becomes 255 and -5 becomes 0.
		paint.setAlpha(Math.max(0, Math.min(255, opacity)));
	}

	public int getOpacity() {
		return paint.getAlpha();
	}

	public boolean contains(float x, float y) {
		return bounds.contains(x, y);
	}

	public void moveBy(float dx, float dy) {
		bounds.offset(dx, dy);
	}

	public void draw(Canvas canvas) {
		canvas.drawBitmap(bitmap, null, bounds, paint);
	}
}
