package com.vm.cutpastephoto.removephotobackground.smartblend;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Draws a background bitmap fitted and letterboxed in the view, with its stickers at their
 * bounds on top. A touch selects the topmost sticker under the finger and a drag moves it.
 */
public class StickerView extends View {
	private Bitmap backgroundBitmap;
	private final List<BlendSticker> stickers = new ArrayList<BlendSticker>();
	private BlendSticker selected;
	private final Paint bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
	private final Paint selectionPaint = new Paint();
	private float lastX, lastY;

	public StickerView(Context context) {
		this(context, null);
	}

	public StickerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		selectionPaint.setStyle(Paint.Style.STROKE);
		selectionPaint.setStrokeWidth(3);
		selectionPaint.setColor(Color.WHITE);
	}

	public void setBackgroundBitmap(Bitmap bitmap) {
		backgroundBitmap = bitmap;
		invalidate();
	}

	public Bitmap getBackgroundBitmap() {
		return backgroundBitmap;
	}

	/**
	 * Where the background shows in the view: fitted, centred, keeping its aspect.
	 */
	public RectF getBackgroundRect() {
		if (backgroundBitmap == null) {
			return new RectF(0, 0, getWidth(), getHeight());
		}
		return BitmapLoader.fitCenter(backgroundBitmap, getWidth(), getHeight());
	}

	public void addSticker(BlendSticker sticker) {
		stickers.add(sticker);
		invalidate();
	}

	public void removeSticker(BlendSticker sticker) {
		if (sticker == null) {
			return;
		}
		stickers.remove(sticker);
		if (selected == sticker) {
			selected = null;
		}
		invalidate();
	}

	public List<BlendSticker> getStickers() {
		return stickers;
	}

	public boolean hasStickers() {
		return !stickers.isEmpty();
	}

	public void clearSelection() {
		selected = null;
		invalidate();
	}

	public BlendSticker getSelected() {
		return selected;
	}

	/**
	 * Places the sticker added last at bounds (view coordinates); select makes it the selected one.
	 */
	public void setStickerBounds(Context context, boolean select, RectF bounds) {
		if (stickers.isEmpty() || bounds == null) {
			return;
		}
		BlendSticker sticker = stickers.get(stickers.size() - 1);
		sticker.setBounds(bounds);
		if (select) {
			selected = sticker;
		}
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (backgroundBitmap != null) {
			canvas.drawBitmap(backgroundBitmap, null, getBackgroundRect(), bitmapPaint);
		}
		for (BlendSticker sticker : stickers) {
			sticker.draw(canvas);
		}
		if (selected != null) {
			canvas.drawRect(selected.getBounds(), selectionPaint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float x = event.getX();
		float y = event.getY();
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				selected = null;
				for (int i = stickers.size() - 1; i >= 0; i--) {
					if (stickers.get(i).contains(x, y)) {
						selected = stickers.get(i);
						break;
					}
				}
				break;
			case MotionEvent.ACTION_MOVE:
				if (selected != null) {
					selected.moveBy(x - lastX, y - lastY);
				}
				break;
			default:
				break;
		}
		lastX = x;
		lastY = y;
		invalidate();
		return true;
	}

	/**
	 * The background and the stickers at width x height: what the background rect of the view
	 * shows, scaled to the size asked.
	 */
	public Bitmap createBitmap(int width, int height) {
		Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(result);
		RectF target = new RectF(0, 0, width, height);
		if (backgroundBitmap != null) {
			canvas.drawBitmap(backgroundBitmap, null, target, bitmapPaint);
		}
		Matrix toOutput = new Matrix();
		toOutput.setRectToRect(getBackgroundRect(), target, Matrix.ScaleToFit.FILL);
		Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
		for (BlendSticker sticker : stickers) {
			RectF bounds = new RectF(sticker.getBounds());
			toOutput.mapRect(bounds);
			paint.setAlpha(sticker.getOpacity());
			canvas.drawBitmap(sticker.getBitmap(), null, bounds, paint);
		}
		return result;
	}
}
