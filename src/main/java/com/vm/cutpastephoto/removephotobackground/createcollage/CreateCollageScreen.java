/*
 * Reuses the cover screen's setup and sizing, then relabels the paste button. Pasting is replaced
 * with a photo picker: the picked "path" becomes a sticker, and a non-null "licence" is stored.
 * The order matters: the parent's setup runs before the relabel, and the parent sees every result
 * first.
 */
package com.vm.cutpastephoto.removephotobackground.createcollage;

import android.content.Intent;
import android.widget.Button;

import com.vm.cutpastephoto.removephotobackground.R;
import com.vm.cutpastephoto.removephotobackground.covercreation.CoverCreationScreen;
import com.vm.cutpastephoto.removephotobackground.gallerywithflicker.GalleryTabsPagerActivity;

/**
 * The cover screen on a square canvas, with photos from the picker as the stickers.
 */
public class CreateCollageScreen extends CoverCreationScreen {
    private static final int PICK_PHOTO = 300;

    @Override
    protected void setupScreen() {
        // The parent's setup must run first; it sets the size, title and white background that the
        // relabel builds on.
        super.setupScreen();
        ((Button) findViewById(R.id.button_paste)).setText(R.string.label_add_photo);
    }

    @Override
    protected void onPasteClicked() {
        Intent intent = new Intent(this, GalleryTabsPagerActivity.class);
        intent.putExtra("isCutSelected", false);
        intent.putExtra("title", getString(R.string.title_choose_photo_to_collage));
        // The picker is asked for a photo rather than a cut; its result comes back under
        // PICK_PHOTO.
        startActivityForResult(intent, PICK_PHOTO);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The parent runs first, so its own results are still handled.
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == PICK_PHOTO && resultCode == RESULT_OK && data != null) {
            addStickerFromPath(data.getStringExtra("path"));
            if (data.getStringExtra("licence") != null) {
                licence = data.getStringExtra("licence");
                // Asks for the options menu to be rebuilt after the licence changes.
                invalidateOptionsMenu();
            }
        }
    }
}
