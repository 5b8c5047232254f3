/*
 * Keeps a cut outline for a bitmap drawn inside the view, in the bitmap's own pixel coordinates.
 * onTouchEvent maps each touch from view to bitmap pixels and passes it to addPoint, which stores
 * either a point list (styles 0 and 1) or a drag start and end (other styles). getOutline,
 * getBounds and isInside all read that stored state, and onDraw maps the outline back onto the
 * drawn image. A bitmap must be set before touches count, and changing the style clears whatever
 * was marked.
 */
package com.vm.cutpastephoto.removephotobackground.cut;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.vm.cutpastephoto.removephotobackground.smartblend.BitmapLoader;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows the photo fitted in the view and lets the user mark the subject in one of four cut
 * styles: 0 smart (a free-hand outline), 1 straight (a polygon from taps), 2 circle and
 * 3 rectangle (dragged). The outline is kept in the photo's own pixel coordinates.
 */
public class CutView extends View {

    /**
     * Receives every touch in bitmap pixels; touching is false only for ACTION_UP and
     * ACTION_CANCEL.
     */
    public interface TouchListener {
        void onTouchPoint(float bitmapX, float bitmapY, boolean touching);
    }

    private Bitmap bitmap;
    /**
     * Defaults to 0, the free-hand style, until setCutStyle is called.
     */
    private int cutStyle;
    /**
     * Used only by styles 0 and 1; isInside treats it as a closed polygon.
     */
    private final List<PointF> points = new ArrayList<PointF>();
    /**
     * Used only by styles 2 and 3. dragStart stays null until an ACTION_DOWN arrives, and
     * getOutline and getBounds check it before building a rectangle.
     */
    private PointF dragStart, dragEnd;
    private final Paint outlinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private TouchListener touchListener;

    public CutView(Context context) {
        this(context, null);
    }

    public CutView(Context context, AttributeSet attrs) {
        super(context, attrs);
        outlinePaint.setStyle(Paint.Style.STROKE);
        // The path is moved into view coordinates before it is drawn, so this width is in view
        // pixels at any photo scale.
        outlinePaint.setStrokeWidth(4);
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
        invalidate();
    }

    public void setCutStyle(int cutStyle) {
        // The points and drag fields mean different things in each style, so they are cleared
        // whenever the style changes.
        this.cutStyle = cutStyle;
        reset();
    }

    public void setOutlineColor(int color) {
        outlinePaint.setColor(color);
    }

    public void setTouchListener(TouchListener touchListener) {
        this.touchListener = touchListener;
    }

    public void reset() {
        points.clear();
        dragStart = null;
        dragEnd = null;
        invalidate();
    }

    /**
     * Where the photo shows in the view.
     */
    RectF getImageRect() {
        return BitmapLoader.fitCenter(bitmap, getWidth(), getHeight());
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Without a bitmap there is no mapping to photo pixels, so the gesture is left to other
        // views.
        if (bitmap == null) {
            return false;
        }
        RectF image = getImageRect();
        // Inverts the fitted placement. For example, a 2000-pixel-wide photo drawn 500 wide from
        // left 100 maps a touch at x = 350 to (350 - 100) * 2000 / 500 = 1000. Touches outside the
        // image give values below 0 or beyond the size, which are not clamped here.
        float x = (event.getX() - image.left) * bitmap.getWidth() / image.width();
        float y = (event.getY() - image.top) * bitmap.getHeight() / image.height();
        int action = event.getActionMasked();
        // The point is stored before the listener is told, so a listener that reads the outline
        // already sees it.
        addPoint(action, x, y);
        if (touchListener != null) {
            touchListener.onTouchPoint(x, y, action != MotionEvent.ACTION_UP && action != MotionEvent.ACTION_CANCEL);
        }
        invalidate();
        return true;
    }

    /**
     * One touch event in photo coordinates, as the cut style reads it.
     */
    public void addPoint(int action, float x, float y) {
        // Each case reads the action differently. Style 0 keeps every event and starts a new
        // outline on each ACTION_DOWN. Style 1 adds one vertex per ACTION_UP, so a drag adds only
        // its end point. Other styles keep the down point and overwrite the end with each event.
        PointF point = new PointF(x, y);
        switch (cutStyle) {
            case 0:
                if (action == MotionEvent.ACTION_DOWN) {
                    points.clear();
                }
                points.add(point);
                break;
            case 1:
                if (action == MotionEvent.ACTION_UP) {
                    points.add(point);
                }
                break;
            default:
                if (action == MotionEvent.ACTION_DOWN) {
                    dragStart = point;
                }
                dragEnd = point;
                break;
        }
    }

    /**
     * The outline in photo coordinates, closed.
     */
    public Path getOutline() {
        Path path = new Path();
        // Styles 0 and 1, and any lower value, join the points in order and close the shape. An
        // empty list gives an empty path.
        if (cutStyle <= 1) {
            for (int i = 0; i < points.size(); i++) {
                if (i == 0) {
                    path.moveTo(points.get(i).x, points.get(i).y);
                } else {
                    path.lineTo(points.get(i).x, points.get(i).y);
                }
            }
            path.close();
        } else if (dragStart != null) {
            RectF rect = getDragRect();
            // Only style 2 is an oval; any other style above 1 gets a rectangle.
            if (cutStyle == 2) {
                path.addOval(rect, Path.Direction.CW);
            } else {
                path.addRect(rect, Path.Direction.CW);
            }
        }
        return path;
    }

    /**
     * Needs dragStart set. dragEnd is set on the same ACTION_DOWN, so it is never null then.
     */
    private RectF getDragRect() {
        RectF rect = new RectF(dragStart.x, dragStart.y, dragEnd.x, dragEnd.y);
        // Sorting makes left not greater than right whatever the drag direction, so a drag from
        // (300, 200) to (100, 50) gives left 100, top 50, right 300, bottom 200.
        rect.sort();
        return rect;
    }

    /**
     * The outline's bounds in photo pixels, within the photo; empty when nothing is marked.
     */
    public Rect getBounds() {
        RectF bounds;
        if (cutStyle <= 1) {
            // Fewer than three points enclose no area, so they count as nothing marked.
            if (points.size() < 3) {
                return new Rect();
            }
            // Starts from the first point instead of an empty rect, so the union does not also
            // stretch to the origin.
            bounds = new RectF(points.get(0).x, points.get(0).y, points.get(0).x, points.get(0).y);
            for (PointF point : points) {
                bounds.union(point.x, point.y);
            }
        } else {
            if (dragStart == null) {
                return new Rect();
            }
            bounds = getDragRect();
        }
        // floor and ceil widen the box to cover partly touched pixels, so 10.4 to 20.2 becomes 10
        // to 21.
        Rect rect = new Rect((int) Math.floor(bounds.left), (int) Math.floor(bounds.top),
                (int) Math.ceil(bounds.right), (int) Math.ceil(bounds.bottom));
        // Clips to the bitmap, so a bitmap must be set. Returns an empty Rect when the outline
        // lies wholly outside the photo.
        if (!rect.intersect(0, 0, bitmap.getWidth(), bitmap.getHeight())) {
            return new Rect();
        }
        return rect;
    }

    /**
     * Whether the photo pixel centred at (x, y) lies inside the outline.
     */
    public boolean isInside(float x, float y) {
        // Even-odd ray test: each edge that crosses the horizontal line through y, to the right of
        // x, flips the result. For the square (0,0) (10,0) (10,10) (0,10) and the point (5, 5),
        // only the edge at x = 10 flips it, so the result is inside. The crossing check also
        // ensures b.y differs from a.y before the division. Lists of zero, one or two points
        // always give false.
        if (cutStyle <= 1) {
            boolean inside = false;
            for (int i = 0, j = points.size() - 1; i < points.size(); j = i++) {
                PointF a = points.get(i);
                PointF b = points.get(j);
                if ((a.y > y) != (b.y > y) && x < (b.x - a.x) * (y - a.y) / (b.y - a.y) + a.x) {
                    inside = !inside;
                }
            }
            return inside;
        }
        // The drag styles need a drag to have started, since getDragRect reads dragStart.
        RectF rect = getDragRect();
        if (cutStyle == 3) {
            // RectF.contains counts the left and top edges but not the right and bottom ones.
            return rect.contains(x, y);
        }
        // Scales the point into the unit circle of the ellipse. In a box from 0 to 200 by 0 to
        // 100, the point (150, 50) gives dx = 0.5 and dy = 0, so 0.25 is inside.
        float dx = (x - rect.centerX()) / (rect.width() / 2);
        float dy = (y - rect.centerY()) / (rect.height() / 2);
        return dx * dx + dy * dy <= 1;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (bitmap == null) {
            return;
        }
        RectF image = getImageRect();
        canvas.drawBitmap(bitmap, null, image, bitmapPaint);
        Matrix toView = new Matrix();
        // Maps the bitmap's full size onto the same rect used to draw it, which inverts the
        // mapping in onTouchEvent so the outline lines up with the photo.
        toView.setRectToRect(new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight()), image, Matrix.ScaleToFit.FILL);
        // A fresh path is built on each draw, so transforming it leaves the stored photo
        // coordinates unchanged.
        Path outline = getOutline();
        outline.transform(toView);
        canvas.drawPath(outline, outlinePaint);
    }
}
