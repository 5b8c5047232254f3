/*
 * Exercises the paste flow and the screens around it. That covers choosing a background, adding
 * cut-outs as stickers from a list, moving and hit-testing stickers, saving to distinct files,
 * listing creations and sharing. setUp makes a green 300x200 background and two cut files whose
 * modification times decide list order, plus an empty subfolder among the cuts. openPaste builds
 * the paste screen and waits until the cut list holds both entries and the main looper has run, so
 * view holders exist before tests click them. Later tests check the start screens, the creations
 * grid and the share intent using the same fixtures.
 */
package com.vm.cutpastephoto.removephotobackground.paste;

import static com.vm.cutpastephoto.removephotobackground.TestSupport.app;
import static com.vm.cutpastephoto.removephotobackground.TestSupport.nextStarted;
import static com.vm.cutpastephoto.removephotobackground.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;

import com.vm.cutpastephoto.removephotobackground.MainActivity;
import com.vm.cutpastephoto.removephotobackground.PhotoLicenseActivity;
import com.vm.cutpastephoto.removephotobackground.R;
import com.vm.cutpastephoto.removephotobackground.ShareActivity;
import com.vm.cutpastephoto.removephotobackground.StartScreen;
import com.vm.cutpastephoto.removephotobackground.StartScreen2;
import com.vm.cutpastephoto.removephotobackground.TestSupport;
import com.vm.cutpastephoto.removephotobackground.cut.CutPhotoScreen;
import com.vm.cutpastephoto.removephotobackground.gallerywithflicker.GalleryTabsPagerActivity;
import com.vm.cutpastephoto.removephotobackground.smartblend.BlendSticker;
import com.vm.cutpastephoto.removephotobackground.smartblend.StickerView;
import com.vm.cutpastephoto.removephotobackground.util.AppStorage;
import com.vm.cutpastephoto.removephotobackground.utility.SaveImageTask;
import com.vm.cutpastephoto.removephotobackground.yourcreation.YourCreationListScreen;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class PasteTest {
    private File background, oldCut, newCut;

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        TestSupport.grantStorage();
        background = TestSupport.makePhoto(new File(app().getCacheDir(), "background.png"), 300, 200, Color.GREEN);
        oldCut = TestSupport.makePhoto(TestSupport.cutFile("cut_old.png"), 40, 40, Color.RED);
        // Back-dated by 100 seconds so the newer cut is listed first.
        oldCut.setLastModified(System.currentTimeMillis() - 100000);
        newCut = TestSupport.makePhoto(TestSupport.cutFile("cut_new.png"), 40, 20, Color.BLUE);
        // A directory inside the cut folder. openPaste still waits for exactly two items, so
        // folders are expected to stay out of the list.
        new File(AppStorage.cutPhotoFolderPath, "folder").mkdirs();
    }

    /**
     * The background path goes in as "url" and the licence, which may be null, as "licence".
     */
    private PasteActivity openPaste(String licence) throws Exception {
        Intent intent = new Intent(app(), PasteActivity.class).putExtra("url", background.getPath()).putExtra("licence", licence);
        PasteActivity paste = Robolectric.buildActivity(PasteActivity.class, intent).setup().get();
        final RecyclerView list = paste.findViewById(R.id.list);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 2);
        // Running the main looper for 100 ms lets the list lay out.
        // findViewHolderForAdapterPosition returns null for a position with no bound view holder.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return paste;
    }

    /**
     * Dispatches one event at the current uptime. Callers must send down before move for a drag to
     * register.
     */
    private static void touch(StickerView view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    @Test
    public void pastingTwoCutsMovingOneAndSavingOpensTheShareScreen() throws Exception {
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        home.findViewById(R.id.btn_paste_photo).performClick();
        shadowOf(home).receiveResult(nextStarted(home, GalleryTabsPagerActivity.class), Activity.RESULT_OK,
                new Intent().putExtra("path", background.getPath()));
        // The home paste button goes through the gallery, and the picked path reaches the paste
        // screen as "url".
        assertEquals(background.getPath(), nextStarted(home, PasteActivity.class).getStringExtra("url"));

        PasteActivity paste = openPaste(null);
        RecyclerView list = paste.findViewById(R.id.list);
        StickerView stickers = paste.findViewById(R.id.sticker);
        // Confirming the panel and then saving with no sticker must show the add-sticker toast
        // instead of saving.
        paste.findViewById(R.id.textViewOk).performClick();
        shadowOf(paste).clickMenuItem(R.id.action_save);
        assertEquals(app().getString(R.string.msg_pls_add_sticker), ShadowToast.getTextOfLatestToast());

        paste.findViewById(R.id.button_paste).performClick();
        TestSupport.idle();
        // Tapping both list entries adds two stickers in tap order, so index 1 is the second one
        // tapped.
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.iv_photo).performClick();
        list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.iv_photo).performClick();
        assertEquals(2, stickers.getStickers().size());
        BlendSticker moved = stickers.getStickers().get(1);
        // Copied so the expected values stay fixed even if getBounds hands back the sticker's own
        // rectangle.
        RectF before = new RectF(moved.getBounds());
        // A drag that starts at the sticker centre and moves by (30,20) must shift left and top by
        // exactly that offset, within 0.01.
        touch(stickers, MotionEvent.ACTION_DOWN, before.centerX(), before.centerY());
        touch(stickers, MotionEvent.ACTION_MOVE, before.centerX() + 30, before.centerY() + 20);
        touch(stickers, MotionEvent.ACTION_UP, before.centerX() + 30, before.centerY() + 20);
        assertEquals(before.left + 30, moved.getBounds().left, 0.01f);
        assertEquals(before.top + 20, moved.getBounds().top, 0.01f);

        shadowOf(paste).clickMenuItem(R.id.action_save);
        waitFor(() -> shadowOf(paste).peekNextStartedActivity() != null);
        File saved = new File(nextStarted(paste, ShareActivity.class).getStringExtra("imageUrl"));
        // The picture is stored under external storage in CutPastePhotos/Creations with a photo_
        // prefix, at the background's 300x200 size.
        assertTrue(saved.getPath().startsWith(Environment.getExternalStorageDirectory() + "/CutPastePhotos/Creations/photo_"));
        Bitmap picture = BitmapFactory.decodeFile(saved.getPath());
        assertEquals(300, picture.getWidth());
        assertEquals(200, picture.getHeight());
    }

    @Test
    public void theListShowsNewestFirstAndAddsANewCut() throws Exception {
        PasteActivity paste = openPaste(null);
        // AppStorage.photoItems must hold the cuts newest first: cut_new, then the back-dated
        // cut_old.
        assertEquals(newCut.getPath(), AppStorage.photoItems.get(0).getPath());
        assertEquals(oldCut.getPath(), AppStorage.photoItems.get(1).getPath());
        // Adding a cut takes two steps. The gallery picker is opened with isCutSelected, then the
        // cut screen with result_return, and each result is fed back in that order.
        paste.findViewById(R.id.imageview_add_cut).performClick();
        Intent picker = nextStarted(paste, GalleryTabsPagerActivity.class);
        assertTrue(picker.getBooleanExtra("isCutSelected", false));
        shadowOf(paste).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra("path", background.getPath()));
        Intent cut = nextStarted(paste, CutPhotoScreen.class);
        assertTrue(cut.getBooleanExtra("result_return", false));
        File added = TestSupport.makePhoto(TestSupport.cutFile("cut_added.png"), 10, 10, Color.RED);
        // Dated one second ahead so it sorts before the other cuts and lands at index 0 once the
        // list grows to three.
        added.setLastModified(System.currentTimeMillis() + 1000);
        shadowOf(paste).receiveResult(cut, Activity.RESULT_OK, new Intent().putExtra("path", added.getPath()));
        final RecyclerView list = paste.findViewById(R.id.list);
        waitFor(() -> list.getAdapter().getItemCount() == 3);
        assertEquals(added.getPath(), AppStorage.photoItems.get(0).getPath());
        // Cancel must remove the panel fragment from its container.
        paste.findViewById(R.id.textViewCancel).performClick();
        TestSupport.idle();
        assertNull(paste.getSupportFragmentManager().findFragmentById(R.id.panel_container));
    }

    @Test
    public void theLicenceItemShowsOnlyWithALicence() throws Exception {
        // With no licence the item is hidden. With one it is shown and opens PhotoLicenseActivity,
        // carrying the same string under the key "license".
        Toolbar bar = openPaste(null).findViewById(R.id.toolbar);
        assertFalse(bar.getMenu().findItem(R.id.imgShowLicence).isVisible());
        PasteActivity licensed = openPaste("https://creativecommons.org/licenses/by/2.0/");
        assertTrue(((Toolbar) licensed.findViewById(R.id.toolbar)).getMenu().findItem(R.id.imgShowLicence).isVisible());
        shadowOf(licensed).clickMenuItem(R.id.imgShowLicence);
        assertEquals("https://creativecommons.org/licenses/by/2.0/",
                nextStarted(licensed, PhotoLicenseActivity.class).getStringExtra("license"));
    }

    @Test
    public void aTouchSelectsTheTopmostStickerUnderTheFinger() {
        StickerView view = new StickerView(app());
        Bitmap bitmap = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
        BlendSticker lower = new BlendSticker(bitmap, app().getResources());
        BlendSticker upper = new BlendSticker(bitmap, app().getResources());
        view.addSticker(lower);
        // Called right after each add. The final bounds check expects the lower sticker to still
        // have (0,0,100,100), so this rectangle stays with it.
        view.setStickerBounds(app(), false, new RectF(0, 0, 100, 100));
        view.addSticker(upper);
        view.setStickerBounds(app(), false, new RectF(50, 50, 150, 150));
        // (75,75) lies inside both rectangles and the sticker added last wins. (25,25) lies only
        // in the lower one. (200,10) lies in neither, which must clear the selection.
        touch(view, MotionEvent.ACTION_DOWN, 75, 75);
        assertSame(upper, view.getSelected());
        touch(view, MotionEvent.ACTION_DOWN, 25, 25);
        assertSame(lower, view.getSelected());
        touch(view, MotionEvent.ACTION_DOWN, 200, 10);
        assertNull(view.getSelected());
        // With nothing selected, a move must leave every sticker where it was.
        touch(view, MotionEvent.ACTION_MOVE, 220, 30);
        assertEquals(new RectF(0, 0, 100, 100), lower.getBounds());
        // Removing null is tolerated and removes nothing; removing the lower sticker leaves one.
        view.removeSticker(null);
        view.removeSticker(lower);
        assertEquals(1, view.getStickers().size());
    }

    @Test
    public void savesNeverOverwriteEachOther() throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(5, 5, Bitmap.Config.ARGB_8888);
        String prefix = AppStorage.cutPhotoFolderPath + "same_";
        // Two saves of the same 5x5 bitmap with the same prefix must yield distinct, non-empty
        // files, so a name cannot come from the prefix alone.
        File first = SaveImageTask.save(bitmap, prefix);
        File second = SaveImageTask.save(bitmap, prefix);
        assertFalse(first.equals(second));
        assertTrue(first.length() > 0 && second.length() > 0);
        assertEquals(5, BitmapFactory.decodeFile(second.getPath()).getWidth());
    }

    @Test
    public void creationsListNewestFirstAndOpenInTheShareScreen() throws Exception {
        // The start button on StartScreen2 opens MainActivity with the QUICKSTARTPASTE action, and
        // the one on StartScreen with QUICKSTARTCUT.
        StartScreen2 empty = Robolectric.buildActivity(StartScreen2.class).setup().get();
        empty.findViewById(R.id.button_start).performClick();
        assertEquals("com.vm.cutpastephoto.removephotobackground.util.QUICKSTARTPASTE", nextStarted(empty, MainActivity.class).getAction());
        StartScreen noCuts = Robolectric.buildActivity(StartScreen.class).setup().get();
        noCuts.findViewById(R.id.button_start).performClick();
        assertEquals("com.vm.cutpastephoto.removephotobackground.util.QUICKSTARTCUT", nextStarted(noCuts, MainActivity.class).getAction());

        File folder = new File(Environment.getExternalStorageDirectory(), "CutPastePhotos/Creations");
        File older = TestSupport.makePhoto(new File(folder, "photo_1.png"), 10, 10, Color.RED);
        // Back-dated by 100 seconds, so grid item 0 is the newer file and position 1 the older.
        older.setLastModified(System.currentTimeMillis() - 100000);
        File newer = TestSupport.makePhoto(new File(folder, "photo_2.png"), 10, 10, Color.BLUE);
        YourCreationListScreen list = Robolectric.buildActivity(YourCreationListScreen.class).setup().get();
        android.widget.GridView grid = list.findViewById(R.id.grid);
        assertEquals(2, grid.getAdapter().getCount());
        assertEquals(newer.getPath(), grid.getAdapter().getItem(0));
        // Passes position 1 and id 1 with no view; the share screen must receive the older path as
        // "imageUrl".
        grid.performItemClick(null, 1, 1);
        assertEquals(older.getPath(), nextStarted(list, ShareActivity.class).getStringExtra("imageUrl"));
    }

    @Test
    public void theShareScreenShowsAndSendsThePicture() {
        Intent intent = new Intent(app(), ShareActivity.class).putExtra("imageUrl", background.getPath());
        ShareActivity share = Robolectric.buildActivity(ShareActivity.class, intent).setup().get();
        assertTrue(((android.widget.ImageView) share.findViewById(R.id.image_share)).getDrawable() != null);
        share.onClickShare(null);
        Intent chooser = shadowOf(share).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/*", send.getType());
        assertEquals("content", ((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getScheme());
    }
}
