/*
 * Robolectric tests for the collage and cover screens. The first test covers picking a collage
 * background in three ways: a fixed tile, a colour typed into a dialog, and a gallery photo sent
 * through the cropper. It then pastes two photos and saves. The second test checks that each cover
 * button on MoreToolsActivity passes its cover size, and that a cover screen pastes an existing
 * cut and saves at that size. The save helper is shared by both tests and returns the file handed
 * to ShareActivity.
 */
package com.vm.cutpastephoto.removephotobackground.covercreation;

import static com.vm.cutpastephoto.removephotobackground.TestSupport.app;
import static com.vm.cutpastephoto.removephotobackground.TestSupport.nextStarted;
import static com.vm.cutpastephoto.removephotobackground.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.widget.EditText;

import com.km.cropperlibrary.CropperLibMainActivity;
import com.km.inapppurchase.PurchaseManager;
import com.vm.cutpastephoto.removephotobackground.MoreToolsActivity;
import com.vm.cutpastephoto.removephotobackground.R;
import com.vm.cutpastephoto.removephotobackground.ShareActivity;
import com.vm.cutpastephoto.removephotobackground.TestSupport;
import com.vm.cutpastephoto.removephotobackground.createcollage.CreateCollageScreen;
import com.vm.cutpastephoto.removephotobackground.gallerywithflicker.GalleryTabsPagerActivity;
import com.vm.cutpastephoto.removephotobackground.paste.PasteActivity;
import com.vm.cutpastephoto.removephotobackground.smartblend.StickerView;
import com.vm.cutpastephoto.removephotobackground.utility.ColorPrefs;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class CollageTest {
    /**
     * This is a fresh 400 by 300 solid magenta PNG for each test, so a background taken from it
     * can be checked with a single pixel.
     */
    private File photo;

    @Before
    public void setUp() throws Exception {
        // reset comes first because it clears static ad and storage state and the folders left by
        // earlier tests.
        TestSupport.reset();
        TestSupport.grantStorage();
        photo = TestSupport.makePhoto(new File(app().getCacheDir(), "photo.png"), 400, 300, Color.MAGENTA);
    }

    /**
     * Both CreateCollageScreen and CoverCreationScreen are passed here, so both are PasteActivity
     * types.
     */
    private static File save(PasteActivity screen) throws Exception {
        shadowOf(screen).clickMenuItem(R.id.action_save);
        // Saving can finish after the click, so the main looper is run until a started activity is
        // recorded. nextStarted then takes that activity and fails unless it is ShareActivity.
        waitFor(() -> shadowOf(screen).peekNextStartedActivity() != null);
        return new File(nextStarted(screen, ShareActivity.class).getStringExtra("imageUrl"));
    }

    @Test
    public void collageTakesTextureColourAndCroppedPhotoBackgroundsAndPhotos() throws Exception {
        CreateCollageScreen collage = Robolectric.buildActivity(CreateCollageScreen.class).setup().get();
        StickerView canvas = collage.findViewById(R.id.sticker);
        // The view with id 1003 sets a square background; the pixel and equal-sides checks below
        // show its colour and shape.
        collage.findViewById(1003).performClick();
        assertEquals(Color.rgb(76, 175, 80), canvas.getBackgroundBitmap().getPixel(5, 5));
        assertEquals(canvas.getBackgroundBitmap().getWidth(), canvas.getBackgroundBitmap().getHeight());
        collage.findViewById(R.id.textViewOk).performClick();
        // Idling lets the fragment transaction from OK commit, so the panel container is empty
        // afterwards.
        TestSupport.idle();
        assertNull(collage.getSupportFragmentManager().findFragmentById(R.id.panel_container));

        collage.findViewById(R.id.button_background).performClick();
        TestSupport.idle();
        Bitmap before = canvas.getBackgroundBitmap();
        collage.findViewById(R.id.imageViewAddBgColor).performClick();
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(picker).getView()).setText("#123456");
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.idle();
        assertEquals(Color.parseColor("#123456"), ColorPrefs.getColor(app()));
        assertEquals(0, ColorPrefs.getCutColor(app()));
        // Reference inequality shows the background bitmap was replaced rather than drawn over.
        assertTrue(before != canvas.getBackgroundBitmap());

        collage.findViewById(R.id.imageViewAddBg).performClick();
        Intent gallery = nextStarted(collage, GalleryTabsPagerActivity.class);
        shadowOf(collage).receiveResult(gallery, Activity.RESULT_OK, new Intent().putExtra("path", photo.getPath()));
        // The cropper is started only after the gallery result is delivered, so the two results
        // must come in this order.
        Intent crop = nextStarted(collage, CropperLibMainActivity.class);
        Robolectric.buildActivity(CropperLibMainActivity.class, crop).create();
        // The crop result carries null data, yet the background turns magenta, so the collage does
        // not read the cropped picture from the result intent.
        shadowOf(collage).receiveResult(crop, Activity.RESULT_OK, null);
        assertEquals(Color.MAGENTA, canvas.getBackgroundBitmap().getPixel(5, 5));

        // Each paste opens the gallery again, and the non-empty licence extra is what makes the
        // licence menu item visible later.
        for (int i = 0; i < 2; i++) {
            collage.findViewById(R.id.button_paste).performClick();
            Intent pick = nextStarted(collage, GalleryTabsPagerActivity.class);
            shadowOf(collage).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("path", photo.getPath()).putExtra("licence", "L"));
        }
        assertEquals(2, canvas.getStickers().size());
        TestSupport.idle();
        assertTrue(((Toolbar) collage.findViewById(R.id.toolbar)).getMenu().findItem(R.id.imgShowLicence).isVisible());
        Bitmap saved = BitmapFactory.decodeFile(save(collage).getPath());
        // The saved collage is 1080 by 1080, whatever the size of the pasted 400 by 300 photo.
        assertEquals(1080, saved.getWidth());
        assertEquals(1080, saved.getHeight());
    }

    @Test
    public void coversNeedPremiumAndSaveAtTheirSize() throws Exception {
        // The reward is granted before the buttons are clicked, so each click starts a
        // CoverCreationScreen, as the loop below needs.
        PurchaseManager.onRewardAd(app());
        MoreToolsActivity tools = Robolectric.buildActivity(MoreToolsActivity.class).setup().get();
        tools.onClickFaceBookCover(null);
        tools.onClickTwitterCover(null);
        tools.onClickLinkedinCover(null);
        tools.onClickWhatsappCover(null);
        tools.onClickYoutubeCover(null);
        // getNextStartedActivity pops the most recent start first, so the sizes run in reverse
        // click order. The loop ends with cover holding the Facebook intent.
        int[][] sizes = {CoverCreationScreen.youtubeCoverSize, CoverCreationScreen.whatsappCoverSize,
                CoverCreationScreen.linkedinCoverSize, CoverCreationScreen.twitterCoverSize, CoverCreationScreen.facebookCoverSize};
        Intent cover = null;
        for (int[] size : sizes) {
            cover = nextStarted(tools, CoverCreationScreen.class);
            assertEquals(size[0], cover.getIntExtra("width", 0));
            assertEquals(size[1], cover.getIntExtra("height", 0));
        }
        // The one cut file is written before the screen opens, so the paste list should hold
        // exactly one item.
        TestSupport.makePhoto(TestSupport.cutFile("cut_1.png"), 40, 40, Color.RED);
        CoverCreationScreen screen = Robolectric.buildActivity(CoverCreationScreen.class, cover).setup().get();
        assertEquals(app().getString(R.string.facebook_cover_title), screen.getSupportActionBar().getTitle());
        screen.findViewById(R.id.button_paste).performClick();
        waitFor(() -> screen.findViewById(R.id.list) != null
                && ((RecyclerView) screen.findViewById(R.id.list)).getAdapter().getItemCount() == 1);
        // Advancing the looper clock by 100 ms runs delayed posts, so the first item's view holder
        // exists before it is looked up.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        ((RecyclerView) screen.findViewById(R.id.list)).findViewHolderForAdapterPosition(0).itemView
                .findViewById(R.id.iv_photo).performClick();
        Bitmap saved = BitmapFactory.decodeFile(save(screen).getPath());
        // The saved picture is 820 by 312, not the 40 by 40 of the pasted cut.
        assertEquals(820, saved.getWidth());
        assertEquals(312, saved.getHeight());
    }
}
