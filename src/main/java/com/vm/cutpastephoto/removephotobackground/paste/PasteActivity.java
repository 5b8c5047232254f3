/*
 * The background is decoded in setupScreen, which subclasses may override, and shown in
 * StickerView. The paste list panel supplies paths that become stickers through
 * addStickerFromPath. Adding a new cut runs two activities in turn: the gallery picker, then
 * CutPhotoScreen with the chosen path. When the cut screen returns, the open paste list reloads.
 * Saving renders the sticker view at the background bitmap's own size, which subclasses may change
 * through getOutputWidth and getOutputHeight.
 */
package com.vm.cutpastephoto.removephotobackground.paste;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.Toast;

import com.vm.cutpastephoto.removephotobackground.R;
import com.vm.cutpastephoto.removephotobackground.cut.CutPhotoScreen;
import com.vm.cutpastephoto.removephotobackground.fragments.PhotoGalleryFragment;
import com.vm.cutpastephoto.removephotobackground.gallerywithflicker.GalleryTabsPagerActivity;
import com.vm.cutpastephoto.removephotobackground.smartblend.BitmapLoader;
import com.vm.cutpastephoto.removephotobackground.smartblend.BlendSticker;
import com.vm.cutpastephoto.removephotobackground.smartblend.StickerView;
import com.vm.cutpastephoto.removephotobackground.utility.EditorActivity;
import com.vm.cutpastephoto.removephotobackground.utility.SaveImageTask;


/**
 * Pastes cuts from the paste list on the background in "url" as stickers that the user moves,
 * then saves the picture and opens the share screen. The collage and cover screens build on it.
 */
public class PasteActivity extends EditorActivity implements PhotoGalleryFragment.PhotoPickerListener {
    /**
     * Request codes for the two-step new-cut flow: the picker first, then the cut screen.
     */
    private static final int PICK_PHOTO_TO_CUT = 100;
    private static final int CUT_PHOTO = 20;

    protected StickerView stickerView;
    private PhotoGalleryFragment pasteListFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentWithToolbar(R.layout.activity_paste, R.string.label_paste_photo);
        stickerView = findViewById(R.id.sticker);
        findViewById(R.id.button_paste).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onPasteClicked();
            }
        });
        // Called last, once stickerView is set, because setupScreen uses it.
        setupScreen();
    }

    /**
     * The background from "url", with the paste list open.
     */
    protected void setupScreen() {
        String url = getIntent().getStringExtra("url");
        // A missing url and an undecodable file both end the screen with a message.
        Bitmap background = url == null ? null : BitmapLoader.forScreen(this).loadBitmap(url, true);
        if (background == null) {
            Toast.makeText(this, R.string.unable_to_load, Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        stickerView.setBackgroundBitmap(background);
        showPanel(getPasteList());
    }

    protected void onPasteClicked() {
        showPanel(getPasteList());
    }

    /**
     * Created once and reused, so reopening the panel shows the same list fragment that
     * onActivityResult later reloads.
     */
    private PhotoGalleryFragment getPasteList() {
        if (pasteListFragment == null) {
            pasteListFragment = PhotoGalleryFragment.newInstance();
        }
        return pasteListFragment;
    }

    /**
     * Replaces whatever panel is open, so only one shows in panel_container at a time.
     */
    protected void showPanel(Fragment panel) {
        getSupportFragmentManager().beginTransaction()
                .setCustomAnimations(R.anim.paste_cut_list_slide_in_from_left, R.anim.paste_cut_list_slide_out_to_right)
                .replace(R.id.panel_container, panel).commit();
    }

    protected void closePanel() {
        Fragment panel = getSupportFragmentManager().findFragmentById(R.id.panel_container);
        if (panel != null) {
            getSupportFragmentManager().beginTransaction().remove(panel).commit();
        }
    }

    /**
     * Places the picture as a new selected sticker, fitted into half of the background and
     * shifted a little for each sticker already there.
     */
    public void addStickerFromPath(String path) {
        RectF area = stickerView.getBackgroundRect();
        // Decoded no bigger than the background's on-screen rect, in view pixels.
        Bitmap bitmap = new BitmapLoader(this, (int) area.width(), (int) area.height()).loadBitmap(path, true);
        if (bitmap == null) {
            Toast.makeText(this, R.string.unable_to_load, Toast.LENGTH_LONG).show();
            return;
        }
        // Fits the picture into half the rect each way: an 800x400 bitmap in an 800x600 area gets
        // min(400/800, 300/400) = 0.5, so it becomes 400x200.
        float scale = Math.min(area.width() / 2 / bitmap.getWidth(), area.height() / 2 / bitmap.getHeight());
        float width = bitmap.getWidth() * scale;
        float height = bitmap.getHeight() * scale;
        // The shift grows by a tenth of the width for each sticker already placed and wraps at
        // half the width. In an 800-wide area, stickers 0 to 5 shift by 0, 80, 160, 240, 320 and
        // 0.
        float shift = stickerView.getStickers().size() * area.width() / 10 % (area.width() / 2);
        // Starts a quarter width left of centre, so the shift moves it rightwards across the
        // middle.
        float left = area.centerX() - width / 2 - area.width() / 4 + shift;
        float top = area.centerY() - height / 2;
        // setStickerBounds places the sticker added last, so it must follow addSticker.
        stickerView.clearSelection();
        stickerView.addSticker(new BlendSticker(bitmap, getResources()));
        stickerView.setStickerBounds(this, true, new RectF(left, top, left + width, top + height));
    }

    @Override
    public void onPhotoPicked(String path) {
        addStickerFromPath(path);
    }

    @Override
    public void onAddCutClicked() {
        Intent intent = new Intent(this, GalleryTabsPagerActivity.class);
        intent.putExtra("isCutSelected", true);
        intent.putExtra("title", getString(R.string.title_choose_photo_to_cut));
        startActivityForResult(intent, PICK_PHOTO_TO_CUT);
    }

    @Override
    public void onOkClicked() {
        closePanel();
    }

    @Override
    public void onCancelClicked() {
        closePanel();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick or cut does nothing.
        if (resultCode != RESULT_OK || data == null) {
            return;
        }
        if (requestCode == PICK_PHOTO_TO_CUT) {
            Intent cut = new Intent(this, CutPhotoScreen.class);
            cut.putExtra("result_return", true);
            cut.putExtra("iscut", true);
            // The picked path and licence pass on to the cut screen as url and licence.
            cut.putExtra("url", data.getStringExtra("path"));
            cut.putExtra("licence", data.getStringExtra("licence"));
            startActivityForResult(cut, CUT_PHOTO);
        } else if (requestCode == CUT_PHOTO && pasteListFragment != null && pasteListFragment.isAdded()) {
            pasteListFragment.reloadPhotos();
        }
    }

    /**
     * Saves the picture at the output size; with no sticker placed it tells the user and saves
     * nothing.
     */
    @Override
    protected void onSave() {
        if (!stickerView.hasStickers()) {
            Toast.makeText(this, R.string.msg_pls_add_sticker, Toast.LENGTH_LONG).show();
            return;
        }
        // createBitmap maps each sticker's bounds from the on-screen background rect to this
        // output size.
        new SaveImageTask(this, stickerView.createBitmap(getOutputWidth(), getOutputHeight()), false, this).execute();
    }

    /**
     * Defaults to the decoded background's size, which may be smaller than the file because it was
     * decoded for the screen.
     */
    protected int getOutputWidth() {
        return stickerView.getBackgroundBitmap().getWidth();
    }

    protected int getOutputHeight() {
        return stickerView.getBackgroundBitmap().getHeight();
    }

}
