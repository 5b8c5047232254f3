/*
 * Drives the meme creator and the photo-filter screens under Robolectric, from the tools menu
 * through gallery results to the file handed to the share screen. Each test starts from
 * TestSupport.reset and the solid photo made in setUp, then checks view state, intent extras and
 * decoded pixels. Meme strokes are sent as raw touch sequences. Brush size changes go through the
 * same callback the seek bar fires on release, so the order of brush, colour and stroke calls
 * decides what each stroke records. The filter table pins exact per-channel results for two known
 * pixels.
 */
package com.vm.cutpastephoto.removephotobackground.memecreator;

import static com.vm.cutpastephoto.removephotobackground.TestSupport.app;
import static com.vm.cutpastephoto.removephotobackground.TestSupport.nextStarted;
import static com.vm.cutpastephoto.removephotobackground.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.km.inapppurchase.PurchaseManager;
import com.vm.cutpastephoto.removephotobackground.MoreToolsActivity;
import com.vm.cutpastephoto.removephotobackground.R;
import com.vm.cutpastephoto.removephotobackground.ShareActivity;
import com.vm.cutpastephoto.removephotobackground.TestSupport;
import com.vm.cutpastephoto.removephotobackground.filters.FilterActivity;
import com.vm.cutpastephoto.removephotobackground.fragments.DrawFragment;
import com.vm.cutpastephoto.removephotobackground.gallerywithflicker.GalleryTabsPagerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class MemeFilterTest {
    /**
     * A 200x100 image with every pixel rgb(100,150,200). The filter checks expect that colour as
     * input, and the meme save expects this size back.
     */
    private File photo;

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        TestSupport.grantStorage();
        photo = TestSupport.makePhoto(new File(app().getCacheDir(), "photo.png"), 200, 100, Color.rgb(100, 150, 200));
    }

    /**
     * Sends one down, move and up sequence with a shared timestamp. Down is at y=100 and both
     * later events are at y=120, so each call should add exactly one stroke, as the count
     * assertions expect.
     */
    private static void stroke(MemeView view, float fromX, float toX) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, fromX, 100, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, toX, 120, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, toX, 120, 0));
    }

    /**
     * setProgress called from code does not trigger the listener's stop-tracking callback, so it
     * is invoked directly to make the fragment apply the new size.
     */
    private static void brush(DrawFragment draw, SeekBar bar, int progress) {
        bar.setProgress(progress);
        draw.onStopTrackingTouch(bar);
    }

    @Test
    public void memeCreatorCaptionsDrawsUndoesRedoesAndSaves() throws Exception {
        PurchaseManager.onRewardAd(app());
        MoreToolsActivity tools = Robolectric.buildActivity(MoreToolsActivity.class).setup().get();
        tools.onClickMemeCreator(null);
        MemeCreatorActivity meme = Robolectric.buildActivity(MemeCreatorActivity.class,
                nextStarted(tools, MemeCreatorActivity.class)).setup().get();
        // Answers the gallery request with a photo path and a licence. Any non-null licence is
        // expected to make the licence menu item visible.
        shadowOf(meme).receiveResult(nextStarted(meme, GalleryTabsPagerActivity.class), Activity.RESULT_OK,
                new Intent().putExtra("path", photo.getPath()).putExtra("licence", "L"));
        TestSupport.idle();
        assertTrue(((Toolbar) meme.findViewById(R.id.toolbar)).getMenu().findItem(R.id.imgShowLicence).isVisible());
        ((EditText) meme.findViewById(R.id.edittext_caption)).setText("top line\nbottom line");
        MemeView view = meme.findViewById(R.id.meme_view);
        DrawFragment draw = (DrawFragment) meme.getSupportFragmentManager().findFragmentById(R.id.draw_container);
        SeekBar bar = meme.findViewById(R.id.seekbar_brushsize);

        // The brush is set before each stroke. The first stroke uses progress 4 and the default
        // colour; the second uses progress 30 and the colour typed as #00FF00. The assertions
        // expect widths 10 and 30 and colours red and green, so each stroke keeps the settings in
        // force when it was drawn.
        brush(draw, bar, 4);
        stroke(view, 50, 80);
        brush(draw, bar, 30);
        meme.findViewById(R.id.imageViewColor).performClick();
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(picker).getView()).setText("#00FF00");
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.idle();
        stroke(view, 100, 150);
        assertEquals(2, view.getStrokes().size());
        MemeView.Stroke first = view.getStrokes().get(0);
        MemeView.Stroke second = view.getStrokes().get(1);
        assertEquals(10, first.width);
        assertEquals(Color.RED, first.color);
        assertEquals(30, second.width);
        assertEquals(Color.GREEN, second.color);

        // Two undos empty the list. Each redo must bring back the very same Stroke object in its
        // old place, and a third redo with nothing left changes nothing.
        meme.findViewById(R.id.imageViewUndo).performClick();
        meme.findViewById(R.id.imageViewUndo).performClick();
        assertEquals(0, view.getStrokes().size());
        meme.findViewById(R.id.imageViewRedo).performClick();
        assertTrue(view.getStrokes().get(0) == first);
        meme.findViewById(R.id.imageViewRedo).performClick();
        assertTrue(view.getStrokes().get(1) == second);
        meme.findViewById(R.id.imageViewRedo).performClick();
        assertEquals(2, view.getStrokes().size());

        // The decoded result is compared with the 200x100 source, so saving must keep the photo's
        // resolution.
        shadowOf(meme).clickMenuItem(R.id.action_save);
        // Waits until the save has started the next activity instead of checking right after the
        // menu click.
        waitFor(() -> shadowOf(meme).peekNextStartedActivity() != null);
        Bitmap saved = BitmapFactory.decodeFile(nextStarted(meme, ShareActivity.class).getStringExtra("imageUrl"));
        assertEquals(200, saved.getWidth());
        assertEquals(100, saved.getHeight());
    }

    /**
     * A stroke drawn after an undo discards the undone stroke, so the later redo has nothing to
     * restore and one stroke remains.
     */
    @Test
    public void newStrokeClearsWhatCanBeRedone() {
        MemeView view = new MemeView(app());
        view.setPhoto(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888));
        // Gives the view a 10x10 size before any touch arrives.
        view.layout(0, 0, 10, 10);
        stroke(view, 1, 2);
        view.undo();
        stroke(view, 3, 4);
        view.redo();
        assertEquals(1, view.getStrokes().size());
    }

    @Test
    public void photoFiltersApplyTheirMatrixAndSave() throws Exception {
        MoreToolsActivity tools = Robolectric.buildActivity(MoreToolsActivity.class).setup().get();
        tools.onClickPhotoFilters(null);
        shadowOf(tools).receiveResult(nextStarted(tools, GalleryTabsPagerActivity.class), Activity.RESULT_OK,
                new Intent().putExtra("path", photo.getPath()).putExtra("licence", "L"));
        Intent intent = nextStarted(tools, FilterActivity.class);
        assertEquals("L", intent.getStringExtra("licence"));
        FilterActivity filters = Robolectric.buildActivity(FilterActivity.class, intent).setup().get();
        assertTrue(((Toolbar) filters.findViewById(R.id.toolbar)).getMenu().findItem(R.id.imgShowLicence).isVisible());
        ImageView image = filters.findViewById(R.id.image_filter);
        // Invert maps each channel c to 255 - c, so rgb(100,150,200) becomes rgb(155,105,55). Grey
        // after Invert gives the same 143 grey the table expects from the untouched photo, so each
        // filter starts from the source rather than from the previous result.
        TestSupport.findText(filters.getWindow().getDecorView(), "Invert").performClick();
        assertEquals(Color.rgb(155, 105, 55), ((BitmapDrawable) image.getDrawable()).getBitmap().getPixel(10, 10));
        TestSupport.findText(filters.getWindow().getDecorView(), "Grey").performClick();
        assertEquals(Color.rgb(143, 143, 143), ((BitmapDrawable) image.getDrawable()).getBitmap().getPixel(10, 10));
        shadowOf(filters).clickMenuItem(R.id.action_save);
        waitFor(() -> shadowOf(filters).peekNextStartedActivity() != null);
        Bitmap saved = BitmapFactory.decodeFile(nextStarted(filters, ShareActivity.class).getStringExtra("imageUrl"));
        // The saved file must carry the last chosen filter, here Grey.
        assertEquals(Color.rgb(143, 143, 143), saved.getPixel(0, 0));
    }

    @Test
    public void eachFilterMapsKnownPixels() {
        Bitmap source = Bitmap.createBitmap(2, 1, Bitmap.Config.ARGB_8888);
        // One ordinary colour, plus one whose channels sit at 0 and near 255 so that capping
        // shows.
        source.setPixels(new int[]{Color.rgb(100, 150, 200), Color.rgb(250, 0, 255)}, 0, 2, 0, 0, 2, 1);
        // One row per entry of FILTERS, in order; the loop reads expected[f], so each added filter
        // needs a row. Row 0 agrees with weights 0.2126, 0.7152 and 0.0722: 21.26 + 107.28 + 14.44
        // = 142.98, which rounds to 143. Row 2 is 255 - c. Row 3 adds 40 per channel capped at
        // 255, so 250 becomes 255 and 0 becomes 40.
        int[][] expected = {
                {Color.rgb(143, 143, 143), Color.rgb(72, 72, 72)},
                {Color.rgb(192, 171, 134), Color.rgb(146, 130, 101)},
                {Color.rgb(155, 105, 55), Color.rgb(5, 255, 0)},
                {Color.rgb(140, 190, 240), Color.rgb(255, 40, 255)}};
        for (int f = 0; f < FilterActivity.FILTERS.length; f++) {
            Bitmap result = FilterActivity.applyFilter(source, FilterActivity.FILTERS[f]);
            assertEquals("filter " + f, expected[f][0], result.getPixel(0, 0));
            assertEquals("filter " + f, expected[f][1], result.getPixel(1, 0));
        }
    }
}
