/*
 * Robolectric tests for the cut screen. They cover reaching it from the home button, and saving
 * with each of four cut styles, with and without returning a result. They also cover rejecting a
 * tiny selection, the hint shown for each style, the magnifier settings, and the edge-labelling
 * helpers. Each test resets shared state and writes a 200 by 150 solid blue photo. The cut style
 * and other settings are stored through ColorPrefs before a screen is opened. The mark helper
 * draws the same box in the way each style expects.
 */
package com.vm.cutpastephoto.removephotobackground.cut;

import static com.vm.cutpastephoto.removephotobackground.TestSupport.app;
import static com.vm.cutpastephoto.removephotobackground.TestSupport.nextStarted;
import static com.vm.cutpastephoto.removephotobackground.TestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.km.edgedetection.EdgeDetectionNative;
import com.km.edgedetection.EdgeMaskBuilder;
import com.vm.cutpastephoto.removephotobackground.MainActivity;
import com.vm.cutpastephoto.removephotobackground.R;
import com.vm.cutpastephoto.removephotobackground.TestSupport;
import com.vm.cutpastephoto.removephotobackground.util.AppStorage;
import com.vm.cutpastephoto.removephotobackground.utility.ColorPrefs;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class CutTest {
    private static final int GREEN = Color.GREEN, RED = Color.RED, YELLOW = Color.YELLOW;
    private File photo;

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        TestSupport.grantStorage();
        photo = TestSupport.makePhoto(new File(app().getCacheDir(), "photo.png"), 200, 150, Color.BLUE);
    }

    /**
     * The result_return flag decides whether the saved path comes back as an activity result or
     * only a toast is shown, as the save tests show.
     */
    private CutPhotoScreen open(String url, boolean resultReturn) {
        Intent intent = new Intent(app(), CutPhotoScreen.class).putExtra("url", url).putExtra("iscut", true)
                .putExtra("result_return", resultReturn);
        return Robolectric.buildActivity(CutPhotoScreen.class, intent).setup().get();
    }

    /**
     * Marks the subject inside (20, 30)-(120, 90) in the style's own way.
     */
    private static void mark(CutView view, int style) {
        // The box is 120 - 20 = 100 wide and 90 - 30 = 60 high, which is the size every saved cut
        // is checked against.
        float[][] corners = {{20, 30}, {120, 30}, {120, 90}, {20, 90}};
        // Style 0 is one continuous stroke (a down, then moves through the corners). Style 1 taps
        // each corner separately. The other styles use one drag from one corner to the opposite
        // corner.
        if (style == 0) {
            for (int i = 0; i < corners.length; i++) {
                view.addPoint(i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, corners[i][0], corners[i][1]);
            }
        } else if (style == 1) {
            for (float[] corner : corners) {
                view.addPoint(MotionEvent.ACTION_DOWN, corner[0], corner[1]);
                view.addPoint(MotionEvent.ACTION_UP, corner[0], corner[1]);
            }
        } else {
            view.addPoint(MotionEvent.ACTION_DOWN, 20, 30);
            view.addPoint(MotionEvent.ACTION_UP, 120, 90);
        }
    }

    @Test
    public void homeCutButtonLeadsToTheCutScreen() throws Exception {
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        home.findViewById(R.id.btn_cut_photo).performClick();
        Intent picker = shadowOf(home).getNextStartedActivity();
        shadowOf(home).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra("path", photo.getPath()));
        Intent cut = nextStarted(home, CutPhotoScreen.class);
        assertEquals(photo.getPath(), cut.getStringExtra("url"));
        assertTrue(cut.getBooleanExtra("iscut", false));
    }

    @Test
    public void eachCutStyleSavesTheOutlineBoundsAndReturnsThePath() throws Exception {
        for (int style = 0; style < 4; style++) {
            // The style is stored before the screen is built, so each new screen reads it at
            // setup.
            ColorPrefs.setCutStyle(app(), style);
            final CutPhotoScreen screen = open(photo.getPath(), true);
            mark((CutView) screen.findViewById(R.id.cut_view), style);
            shadowOf(screen).clickMenuItem(R.id.action_save);
            // Saving finishes the screen after the click, so the looper is run until isFinishing
            // turns true.
            waitFor(() -> screen.isFinishing());
            String path = shadowOf(screen).getResultIntent().getStringExtra("path");
            assertTrue(path.startsWith(AppStorage.cutPhotoFolderPath) && path.endsWith(".png"));
            Bitmap cut = BitmapFactory.decodeFile(path);
            assertEquals("style " + style, 100, cut.getWidth());
            assertEquals("style " + style, 60, cut.getHeight());
            // Style 2 leaves the corner pixel clear but keeps the centre, while style 3 keeps even
            // the corner, so only style 3 keeps the full rectangle.
            if (style == 2) {
                assertEquals(Color.TRANSPARENT, cut.getPixel(1, 1));
                assertEquals(Color.BLUE, cut.getPixel(50, 30));
            } else if (style == 3) {
                assertEquals(Color.BLUE, cut.getPixel(1, 1));
            }
        }
        // Four files for four saves show that each save writes a new file rather than overwriting
        // the last one.
        assertEquals(4, new File(AppStorage.cutPhotoFolderPath).listFiles().length);
    }

    @Test
    public void withoutResultReturnTheCutIsSavedAndTheScreenCloses() throws Exception {
        ColorPrefs.setCutStyle(app(), 3);
        final CutPhotoScreen screen = open(photo.getPath(), false);
        mark((CutView) screen.findViewById(R.id.cut_view), 3);
        screen.saveCut();
        waitFor(() -> screen.isFinishing());
        assertEquals(app().getString(R.string.msg_cut_saved), ShadowToast.getTextOfLatestToast());
        // With result_return false, no result intent is set and the toast is the only outcome.
        assertEquals(null, shadowOf(screen).getResultIntent());
    }

    @Test
    public void aTapIsTooSmallToCut() {
        ColorPrefs.setCutStyle(app(), 3);
        CutPhotoScreen screen = open(photo.getPath(), true);
        CutView view = screen.findViewById(R.id.cut_view);
        view.addPoint(MotionEvent.ACTION_DOWN, 50, 50);
        // A 2 by 1 pixel drag is rejected before anything is written, so not even the cut folder
        // is created.
        view.addPoint(MotionEvent.ACTION_UP, 52, 51);
        screen.saveCut();
        assertEquals(app().getString(R.string.msg_cut_too_small), ShadowToast.getTextOfLatestToast());
        assertTrue(!screen.isFinishing() && !new File(AppStorage.cutPhotoFolderPath).exists());
    }

    @Test
    public void theHintFollowsTheCutStyle() {
        // The array is indexed by style number, so its order must match styles 0 to 3.
        int[] hints = {R.string.hint_text_smart_cut, R.string.hint_text_straight_cut, R.string.hint_text_circle_cut,
                R.string.hint_text_rectangle_cut};
        for (int style = 0; style < 4; style++) {
            ColorPrefs.setCutStyle(app(), style);
            TextView hint = open(photo.getPath(), true).findViewById(R.id.textViewActivityStickerInfoSticker);
            assertEquals(app().getString(hints[style]), hint.getText().toString());
        }
        Intent intent = open(photo.getPath(), true).getIntent();
        // After recreate the container still has exactly one child, so a recreated screen does not
        // add the hint twice.
        ViewGroup shown = Robolectric.buildActivity(CutPhotoScreen.class, intent).setup().recreate().get().findViewById(R.id.instruction_container);
        assertEquals(1, shown.getChildCount());
        ColorPrefs.setScreenHintsEnabled(app(), false);
        assertEquals(null, open(photo.getPath(), true).findViewById(R.id.textViewActivityStickerInfoSticker));
    }

    @Test
    public void theMagnifierFollowsItsSettings() throws Exception {
        CutPhotoScreen screen = open(photo.getPath(), true);
        View magnifier = screen.findViewById(R.id.magnifier);
        // The boolean argument shows the magnifier when true and hides it when false.
        screen.onTouchPoint(60, 60, true);
        assertEquals(View.VISIBLE, magnifier.getVisibility());
        screen.onTouchPoint(60, 60, false);
        assertEquals(View.GONE, magnifier.getVisibility());
        // With this setting off, a screen opened on a file from the cut folder keeps the magnifier
        // hidden even on touch.
        ColorPrefs.setMagnifyAdvEditEnabled(app(), false);
        File cut = TestSupport.makePhoto(TestSupport.cutFile("cut_1.png"), 100, 100, Color.RED);
        CutPhotoScreen refine = open(cut.getPath(), true);
        refine.onTouchPoint(60, 60, true);
        assertEquals(View.GONE, refine.findViewById(R.id.magnifier).getVisibility());
    }

    @Test
    public void edgeColoursBecomeLabels() {
        // GREEN maps to 1, RED to -1, YELLOW and TRANSPARENT to 0. The last colour also maps to 1,
        // so labelling does not need an exact match with GREEN.
        float[] labels = EdgeDetectionNative.createSideArrFromRG(new int[]{GREEN, RED, YELLOW, Color.TRANSPARENT, 0xFF10F020});
        assertArrayEquals(new float[]{1, -1, 0, 0, 1}, labels, 0f);
        // Positive values, including 0.5, become opaque white; zero and negative values become
        // transparent.
        int[] mask = EdgeDetectionNative.getMask(new float[]{1, 0, -1, 0.5f});
        assertArrayEquals(new int[]{Color.WHITE, Color.TRANSPARENT, Color.TRANSPARENT, Color.WHITE}, mask);
    }

    @Test
    public void labelsSpreadThroughEqualBrightnessButNotAcrossAStrongEdge() {
        int white = Color.WHITE, black = Color.BLACK;
        Bitmap original = Bitmap.createBitmap(6, 1, Bitmap.Config.ARGB_8888);
        original.setPixels(new int[]{white, white, white, black, black, black}, 0, 6, 0, 0, 6, 1);
        Bitmap edges = Bitmap.createBitmap(6, 1, Bitmap.Config.ARGB_8888);
        edges.setPixels(new int[]{GREEN, YELLOW, YELLOW, YELLOW, YELLOW, RED}, 0, 6, 0, 0, 6, 1);
        int[] mask = EdgeMaskBuilder.computeMask(original, edges);
        int clear = Color.TRANSPARENT;
        assertArrayEquals(new int[]{white, white, white, clear, clear, clear}, mask);
    }
}
