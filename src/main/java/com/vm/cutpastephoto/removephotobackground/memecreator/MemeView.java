/*
 * Keeps the strokes in photo pixel coordinates. Touches are mapped from the view into the photo,
 * and onDraw scales the canvas from the photo into its fitted rect. As a result the same
 * drawOverlay serves both the screen and render's full-size copy. Finished and undone strokes sit
 * in two stacks, and a new stroke clears the undone one, so redo only follows undo.
 */
package com.vm.cutpastephoto.removephotobackground.memecreator;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.vm.cutpastephoto.removephotobackground.smartblend.BitmapLoader;

import java.util.ArrayList;
import java.util.List;

/**
 * The meme: the photo, the caption's first line at the top and its second at the bottom in meme
 * style, and the strokes drawn with the finger, which undo and redo take back and give again.
 */
public class MemeView extends View {

    /**
     * One freehand line whose path and width are in photo pixels, so on screen it scales with the
     * photo.
     */
    public static class Stroke {
        public final Path path = new Path();
        public final int color;
        public final int width;

        Stroke(int color, int width) {
            this.color = color;
            this.width = width;
        }
    }

    private Bitmap photo;
    private String topText = "";
    private String bottomText = "";
    private final List<Stroke> strokes = new ArrayList<Stroke>();
    private final List<Stroke> undone = new ArrayList<Stroke>();
    /**
     * Starting brush width and colour; they affect only strokes begun afterwards, since each
     * Stroke copies them.
     */
    private int brushSize = 10;
    private int brushColor = Color.RED;
    private Stroke current;

    public MemeView(Context context) {
        this(context, null);
    }

    public MemeView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPhoto(Bitmap photo) {
        this.photo = photo;
        invalidate();
    }

    public boolean hasPhoto() {
        return photo != null;
    }

    public void setCaption(String caption) {
        // Limit 2 splits at the first newline only: "A\nB\nC" gives top "A" and bottom "B C", with
        // later newlines turned into spaces. An empty caption gives top "" and an empty bottom.
        String[] lines = caption.split("\n", 2);
        topText = lines[0];
        bottomText = lines.length > 1 ? lines[1].replace('\n', ' ') : "";
        invalidate();
    }

    public void setBrushSize(int brushSize) {
        this.brushSize = brushSize;
    }

    public void setBrushColor(int brushColor) {
        this.brushColor = brushColor;
    }

    public int getBrushColor() {
        return brushColor;
    }

    /**
     * Returns the live list, so changes to it show on the next draw.
     */
    public List<Stroke> getStrokes() {
        return strokes;
    }

    public void undo() {
        if (!strokes.isEmpty()) {
            // Moves the newest stroke onto the undone stack; redo takes the newest undone stroke
            // back, so the two pair last in, first out.
            undone.add(strokes.remove(strokes.size() - 1));
            invalidate();
        }
    }

    public void redo() {
        if (!undone.isEmpty()) {
            strokes.add(undone.remove(undone.size() - 1));
            invalidate();
        }
    }

    private RectF getPhotoRect() {
        // Needs photo to be non-null; the callers check it first.
        return BitmapLoader.fitCenter(photo, getWidth(), getHeight());
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (photo == null) {
            return false;
        }
        RectF rect = getPhotoRect();
        // Maps view pixels to photo pixels. For a 1000-wide photo fitted into a 500-wide rect at
        // left 20, a touch at x 270 gives (270-20)*1000/500 = 500.
        float x = (event.getX() - rect.left) * photo.getWidth() / rect.width();
        float y = (event.getY() - rect.top) * photo.getHeight() / rect.height();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                current = new Stroke(brushColor, brushSize);
                current.path.moveTo(x, y);
                // Added at once so the stroke shows while it is drawn; starting a new stroke
                // empties the undone stack, which ends redo.
                strokes.add(current);
                undone.clear();
                break;
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                // Guards a move or up that arrives with no stroke begun in this view.
                if (current != null) {
                    current.path.lineTo(x, y);
                }
                break;
            default:
                break;
        }
        invalidate();
        return true;
    }

    /**
     * The meme at the photo's own size.
     */
    public Bitmap render() {
        // A mutable ARGB copy, so drawing on it leaves the shown photo as it is.
        Bitmap result = photo.copy(Bitmap.Config.ARGB_8888, true);
        drawOverlay(new Canvas(result));
        return result;
    }

    private void drawOverlay(Canvas canvas) {
        Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeCap(Paint.Cap.ROUND);
        strokePaint.setStrokeJoin(Paint.Join.ROUND);
        for (Stroke stroke : strokes) {
            strokePaint.setColor(stroke.color);
            strokePaint.setStrokeWidth(stroke.width);
            canvas.drawPath(stroke.path, strokePaint);
        }
        // Text starts at a tenth of the photo's width, for example 60 for a 600-wide photo.
        float textSize = photo.getWidth() / 10f;
        Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
        fill.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD));
        fill.setTextAlign(Paint.Align.CENTER);
        fill.setTextSize(textSize);
        fill.setColor(Color.WHITE);
        Paint outline = new Paint(fill);
        outline.setStyle(Paint.Style.STROKE);
        outline.setColor(Color.BLACK);
        float x = photo.getWidth() / 2f;
        // The top baseline sits just over one text height down, and the bottom one 0.4 text
        // heights above the bottom edge.
        float[] baselines = {textSize * 1.1f, photo.getHeight() - textSize * 0.4f};
        String[] texts = {topText.toUpperCase(), bottomText.toUpperCase()};
        for (int i = 0; i < 2; i++) {
            // Each line shrinks to fit the photo's width.
            fill.setTextSize(textSize);
            // For a 600-wide photo at size 60 where a line measures 1140, the size becomes
            // 60*570/1140 = 30. Math.max(1) keeps an empty line from dividing by zero.
            float size = Math.min(textSize, textSize * photo.getWidth() * 0.95f / Math.max(1f, fill.measureText(texts[i])));
            fill.setTextSize(size);
            outline.setTextSize(size);
            // The black outline is drawn first and the white fill over it; the outline's stroke is
            // a twelfth of the size.
            outline.setStrokeWidth(size / 12);
            canvas.drawText(texts[i], x, baselines[i], outline);
            canvas.drawText(texts[i], x, baselines[i], fill);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (photo == null) {
            return;
        }
        RectF rect = getPhotoRect();
        canvas.save();
        canvas.translate(rect.left, rect.top);
        // Scales photo pixels into the fitted rect, so drawOverlay's photo coordinates land where
        // the photo shows.
        canvas.scale(rect.width() / photo.getWidth(), rect.height() / photo.getHeight());
        canvas.drawBitmap(photo, 0, 0, null);
        drawOverlay(canvas);
        canvas.restore();
    }
}
