/*
 * Covers the mirror, blend and smart-blend tools, the help video screen and BitmapLoader scaling.
 * setUp writes a green 300x200 background. It also writes one 30x20 cut whose left 10 columns are
 * red and the rest blue, so mirroring and placement can be checked by pixel. The viewer helper
 * opens the cut list in a mode chosen by a boolean extra, and tap selects its only cut; what
 * follows depends on the mode. The smart-blend tests drive the sticker view, opacity bar, paste
 * panel and save, including after the activity is recreated.
 */
package com.vm.cutpastephoto.removephotobackground.smartblend;

import static com.vm.cutpastephoto.removephotobackground.TestSupport.app;
import static com.vm.cutpastephoto.removephotobackground.TestSupport.nextStarted;
import static com.vm.cutpastephoto.removephotobackground.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.RectF;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.GridView;

import com.vm.cutpastephoto.removephotobackground.MoreToolsActivity;
import com.vm.cutpastephoto.removephotobackground.R;
import com.vm.cutpastephoto.removephotobackground.ShareActivity;
import com.vm.cutpastephoto.removephotobackground.StartScreen;
import com.vm.cutpastephoto.removephotobackground.TestSupport;
import com.vm.cutpastephoto.removephotobackground.advanceedit.CutPhotoListViewerScreen;
import com.vm.cutpastephoto.removephotobackground.cut.CutPhotoScreen;
import com.vm.cutpastephoto.removephotobackground.gallerywithflicker.GalleryTabsPagerActivity;
import com.vm.cutpastephoto.removephotobackground.util.youtubeplayer.FullscreenPlayerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class BlendTest {
    private File background, cut;

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        TestSupport.grantStorage();
        background = TestSupport.makePhoto(new File(app().getCacheDir(), "background.png"), 300, 200, Color.GREEN);
        int[] pixels = new int[30 * 20];
        // i % 30 is the column of pixel i in a 30-wide row. Index 35 is column 5, so red; index 45
        // is column 15, so blue.
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] = i % 30 < 10 ? Color.RED : Color.BLUE;
        }
        Bitmap halves = Bitmap.createBitmap(30, 20, Bitmap.Config.ARGB_8888);
        halves.setPixels(pixels, 0, 30, 0, 0, 30, 20);
        cut = TestSupport.cutFile("cut_1.png");
        // FileOutputStream fails when the folder is missing, so the cut folder is created first.
        cut.getParentFile().mkdirs();
        halves.compress(Bitmap.CompressFormat.PNG, 100, new java.io.FileOutputStream(cut));
    }

    /**
     * flag names a boolean extra set to true, such as "isMirror" or "isBlend". Null leaves the
     * default mode, in which tapping a cut opens it for refining.
     */
    private static CutPhotoListViewerScreen viewer(String flag) {
        Intent intent = new Intent(app(), CutPhotoListViewerScreen.class).putExtra("title", "Cuts");
        if (flag != null) {
            intent.putExtra(flag, true);
        }
        return Robolectric.buildActivity(CutPhotoListViewerScreen.class, intent).setup().get();
    }

    /**
     * Clicks position and id 0, since the grid holds only the cut made in setUp.
     */
    private static void tap(CutPhotoListViewerScreen viewer) {
        ((GridView) viewer.findViewById(R.id.grid)).performItemClick(null, 0, 0);
    }

    @Test
    public void moreToolsOpensMirrorBlendAndSmartBlend() {
        MoreToolsActivity tools = Robolectric.buildActivity(MoreToolsActivity.class).setup().get();
        tools.onClickstartMirrorScreen(null);
        assertTrue(nextStarted(tools, CutPhotoListViewerScreen.class).getBooleanExtra("isMirror", false));
        tools.onClickstartBlendScreen(null);
        assertTrue(nextStarted(tools, CutPhotoListViewerScreen.class).getBooleanExtra("isBlend", false));
        tools.onClickstartSmartBlendScreen(null);
        // Smart blend first asks the gallery for a background, then passes its path and licence on
        // as "url" and "licence".
        Intent picker = nextStarted(tools, GalleryTabsPagerActivity.class);
        shadowOf(tools).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra("path", background.getPath()).putExtra("licence", "L"));
        Intent blend = nextStarted(tools, SmartBlendScreen.class);
        assertEquals(background.getPath(), blend.getStringExtra("url"));
        assertEquals("L", blend.getStringExtra("licence"));
        // With the only cut deleted, the mirror tool opens StartScreen instead of the cut list.
        TestSupport.delete(cut);
        tools.onClickstartMirrorScreen(null);
        nextStarted(tools, StartScreen.class);
    }

    @Test
    public void refineOpensTheCutScreenOnTheCut() {
        CutPhotoListViewerScreen viewer = viewer(null);
        // The "title" extra becomes the toolbar title. Tapping in the default mode opens
        // CutPhotoScreen on that cut with result_return set.
        assertEquals("Cuts", ((Toolbar) viewer.findViewById(R.id.toolbar)).getTitle());
        tap(viewer);
        Intent refine = nextStarted(viewer, CutPhotoScreen.class);
        assertEquals(cut.getPath(), refine.getStringExtra("url"));
        assertTrue(refine.getBooleanExtra("result_return", false));
    }

    @Test
    public void mirrorSavesTheCutBesideItsMirrorImage() throws Exception {
        final CutPhotoListViewerScreen viewer = viewer("isMirror");
        tap(viewer);
        waitFor(() -> shadowOf(viewer).peekNextStartedActivity() != null);
        Bitmap mirror = BitmapFactory.decodeFile(nextStarted(viewer, ShareActivity.class).getStringExtra("imageUrl"));
        // The result is 60x20: the cut and a flipped copy side by side. Column x must equal column
        // 59 - x. The original sits on the left, so column 0 is red, column 29 is blue and column
        // 59 is red again.
        assertEquals(60, mirror.getWidth());
        assertEquals(20, mirror.getHeight());
        for (int x = 0; x < 30; x++) {
            assertEquals(mirror.getPixel(59 - x, 7), mirror.getPixel(x, 7));
        }
        assertEquals(Color.RED, mirror.getPixel(0, 0));
        assertEquals(Color.BLUE, mirror.getPixel(29, 0));
    }

    @Test
    public void blendPicksABackgroundThenOpensSmartBlendWithTheCut() {
        CutPhotoListViewerScreen viewer = viewer("isBlend");
        tap(viewer);
        Intent picker = nextStarted(viewer, GalleryTabsPagerActivity.class);
        // In blend mode, once a background is picked, SmartBlendScreen gets it as "url" and the
        // tapped cut as "cutPath".
        shadowOf(viewer).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra("path", background.getPath()));
        Intent blend = nextStarted(viewer, SmartBlendScreen.class);
        assertEquals(background.getPath(), blend.getStringExtra("url"));
        assertEquals(cut.getPath(), blend.getStringExtra("cutPath"));
    }

    @Test
    public void smartBlendPlacesTheCutChangesOpacityAndSaves() throws Exception {
        Intent intent = new Intent(app(), SmartBlendScreen.class).putExtra("url", background.getPath()).putExtra("cutPath", cut.getPath());
        final SmartBlendScreen screen = Robolectric.buildActivity(SmartBlendScreen.class, intent).setup().get();
        final StickerView stickers = screen.findViewById(R.id.sticker);
        // The cut passed as "cutPath" is placed as a sticker once loading finishes, which is
        // awaited here.
        waitFor(() -> stickers.hasStickers());
        BlendSticker placed = stickers.getStickers().get(0);
        // Opacity starts at 100 and then takes the vertical bar's progress value unchanged, 200
        // here.
        assertEquals(100, placed.getOpacity());
        ((VerticalSeekBar) screen.findViewById(R.id.seekBarOpacity)).setProgress(200);
        assertEquals(200, placed.getOpacity());

        // Picking from the paste list replaces the placed sticker: one sticker remains, but it is
        // a new object.
        screen.findViewById(R.id.imageButtonIcPaste).performClick();
        waitFor(() -> screen.findViewById(R.id.list) != null
                && ((RecyclerView) screen.findViewById(R.id.list)).getAdapter().getItemCount() == 1);
        RecyclerView list = screen.findViewById(R.id.list);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.iv_photo).performClick();
        assertEquals(1, stickers.getStickers().size());
        assertFalse(placed == stickers.getStickers().get(0));
        screen.findViewById(R.id.textViewOk).performClick();

        // No licence extra was given, so the licence item is hidden, and help opens the player
        // keyed by the smartblendphotos string.
        assertFalse(((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.imgShowLicence).isVisible());
        shadowOf(screen).clickMenuItem(R.id.action_help);
        assertEquals(app().getString(R.string.smartblendphotos), nextStarted(screen, FullscreenPlayerActivity.class).getStringExtra("KEY"));
        RectF bounds = stickers.getStickers().get(0).getBounds();
        // Touching the sticker centre selects it; after the save the selection must be cleared.
        stickers.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, bounds.centerX(), bounds.centerY(), 0));
        assertTrue(stickers.getSelected() != null);
        shadowOf(screen).clickMenuItem(R.id.action_save);
        waitFor(() -> shadowOf(screen).peekNextStartedActivity() != null);
        assertTrue(new File(nextStarted(screen, ShareActivity.class).getStringExtra("imageUrl")).length() > 0);
        assertNull(stickers.getSelected());
    }

    @Test
    public void aRecreatedSmartBlendKeepsItsPasteListAndEditor() throws Exception {
        Intent intent = new Intent(app(), SmartBlendScreen.class).putExtra("url", background.getPath());
        ActivityController<SmartBlendScreen> controller = Robolectric.buildActivity(SmartBlendScreen.class, intent).setup();
        controller.get().findViewById(R.id.imageButtonIcPaste).performClick();
        TestSupport.idle();
        // Recreating rebuilds the activity, and the paste list must come back holding its one cut.
        final SmartBlendScreen screen = controller.recreate().get();
        final RecyclerView list = screen.findViewById(R.id.list);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 1);
        // Kept so it can later show that adding a cut installs a new adapter rather than growing
        // this one.
        RecyclerView.Adapter shown = list.getAdapter();
        File added = TestSupport.makePhoto(TestSupport.cutFile("cut_2.png"), 10, 10, Color.RED);
        // The result is handed straight to the first fragment with request code 20. It must add
        // the cut to the list and place a sticker.
        screen.getSupportFragmentManager().getFragments().get(0)
                .onActivityResult(20, Activity.RESULT_OK, new Intent().putExtra("path", added.getPath()));
        waitFor(() -> list.getAdapter().getItemCount() == 2 && ((StickerView) screen.findViewById(R.id.sticker)).hasStickers());
        assertEquals(1, shown.getItemCount());
        // Back pressed while the editor is open must not finish the screen, and saving must still
        // reach the share screen.
        screen.onBackPressed();
        assertFalse(screen.isFinishing());
        shadowOf(screen).clickMenuItem(R.id.action_save);
        waitFor(() -> shadowOf(screen).peekNextStartedActivity() != null);
        nextStarted(screen, ShareActivity.class);
    }

    @Test
    public void smartBlendWithoutACutSavesNothing() throws Exception {
        Intent intent = new Intent(app(), SmartBlendScreen.class).putExtra("url", background.getPath()).putExtra("licence", "L");
        final SmartBlendScreen screen = Robolectric.buildActivity(SmartBlendScreen.class, intent).setup().get();
        final StickerView stickers = screen.findViewById(R.id.sticker);
        // No "cutPath" is given, so only the background loads. Saving then shows the add-sticker
        // toast and starts nothing.
        waitFor(() -> stickers.getBackgroundBitmap() != null);
        assertTrue(((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.imgShowLicence).isVisible());
        shadowOf(screen).clickMenuItem(R.id.action_save);
        assertEquals(app().getString(R.string.msg_pls_add_sticker), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(screen).getNextStartedActivity());
    }

    @Test
    public void theHelpVideoScreenLoadsItsVideo() {
        Intent intent = new Intent(app(), FullscreenPlayerActivity.class).putExtra("KEY", "abc123");
        FullscreenPlayerActivity player = Robolectric.buildActivity(FullscreenPlayerActivity.class, intent).setup().get();
        WebView view = (WebView) ((ViewGroup) player.findViewById(android.R.id.content)).getChildAt(0);
        // The key reaches the player as "KEY", and the WebView must load a YouTube embed URL built
        // from it.
        assertTrue(shadowOf(view).getLastLoadedUrl().startsWith("https://www.youtube.com/embed/abc123"));
    }

    @Test
    public void bitmapLoaderKeepsWithinItsBounds() throws Exception {
        File photo = TestSupport.makePhoto(new File(app().getCacheDir(), "big.png"), 400, 300, Color.RED);
        // A 400x300 photo with 100x100 bounds and true is scaled to 100x75, keeping 4:3.
        Bitmap fitted = new BitmapLoader(app(), 100, 100).loadBitmap(photo.getPath(), true);
        assertEquals(100, fitted.getWidth());
        assertEquals(75, fitted.getHeight());
        // With false the result is 200x150, which matches decoding at a sample size of 2. With
        // bounds larger than the photo, the width stays 400, so nothing is enlarged.
        Bitmap sampled = new BitmapLoader(app(), 100, 100).loadBitmap(photo.getPath(), false);
        assertEquals(200, sampled.getWidth());
        assertEquals(150, sampled.getHeight());
        assertEquals(400, new BitmapLoader(app(), 1000, 1000).loadBitmap(photo.getPath(), true).getWidth());
    }
}
