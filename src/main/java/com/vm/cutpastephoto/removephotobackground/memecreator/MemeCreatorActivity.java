/*
 * Drives the meme screen. On a fresh start it adds the drawing controls fragment and sends the
 * user to the gallery picker. It then loads the returned photo into MemeView, or finishes the
 * screen when none comes back. Caption edits, brush size and colour, undo and redo all pass
 * straight to MemeView. Saving hands MemeView's rendered bitmap to SaveImageTask.
 */
package com.vm.cutpastephoto.removephotobackground.memecreator;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.Toast;

import afzkl.development.colorpickerview.dialog.ColorPickerDialog;

import com.vm.cutpastephoto.removephotobackground.R;
import com.vm.cutpastephoto.removephotobackground.fragments.DrawFragment;
import com.vm.cutpastephoto.removephotobackground.gallerywithflicker.GalleryTabsPagerActivity;
import com.vm.cutpastephoto.removephotobackground.smartblend.BitmapLoader;
import com.vm.cutpastephoto.removephotobackground.utility.EditorActivity;
import com.vm.cutpastephoto.removephotobackground.utility.SaveImageTask;


/**
 * A photo from the picker with a meme caption and drawing on it (DrawFragment's brush, colour,
 * undo and redo); save opens the share screen.
 */
public class MemeCreatorActivity extends EditorActivity implements DrawFragment.DrawListener {
    /**
     * Request code that ties the picker's result to onActivityResult.
     */
    private static final int PICK_PHOTO = 1;

    private MemeView memeView;
    private ColorPickerDialog colorDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentWithToolbar(R.layout.activity_meme, R.string.title_meme);
        memeView = findViewById(R.id.meme_view);
        EditText caption = findViewById(R.id.edittext_caption);
        caption.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Each edit resends the whole text, and MemeView splits it into a top and a bottom
                // line at the first newline.
                memeView.setCaption(s.toString());
            }
        });
        // Only on a first start: after recreation the fragment manager restores DrawFragment, so
        // no second copy is added and the picker is not reopened.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.draw_container, new DrawFragment()).commit();
            Intent intent = new Intent(this, GalleryTabsPagerActivity.class);
            // False here, where PasteActivity asks for a photo to cut with true.
            intent.putExtra("isCutSelected", false);
            intent.putExtra("title", getString(R.string.choose_photo_title));
            startActivityForResult(intent, PICK_PHOTO);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != PICK_PHOTO) {
            return;
        }
        Bitmap photo = null;
        // A cancelled pick, missing data or a file BitmapLoader cannot decode all leave photo
        // null, and the screen closes with a message because the meme has nothing to draw on.
        if (resultCode == RESULT_OK && data != null && data.getStringExtra("path") != null) {
            // Decoded at most at screen size and fitted inside it.
            photo = BitmapLoader.forScreen(this).loadBitmap(data.getStringExtra("path"), true);
            licence = data.getStringExtra("licence");
            // Rebuilds the options menu once the licence is known.
            invalidateOptionsMenu();
        }
        if (photo == null) {
            Toast.makeText(this, R.string.msg_no_photo, Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        memeView.setPhoto(photo);
    }

    @Override
    public void setBrushSize(int size) {
        memeView.setBrushSize(size);
    }

    @Override
    public void onColorClicked() {
        // The dialog opens on the current colour; only OK applies the picked colour, and cancel
        // leaves the old one.
        colorDialog = new ColorPickerDialog(this, memeView.getBrushColor());
        colorDialog.setTitle(getString(R.string.msg_pickcolor));
        colorDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(android.R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                memeView.setBrushColor(colorDialog.getColor());
            }
        });
        colorDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(android.R.string.cancel), (DialogInterface.OnClickListener) null);
        colorDialog.show();
    }

    @Override
    public void onUndoClicked() {
        memeView.undo();
    }

    @Override
    public void onRedoClicked() {
        memeView.redo();
    }

    @Override
    protected void onSave() {
        if (memeView.hasPhoto()) {
            // Saving without a photo does nothing; render draws on a copy, so the photo on screen
            // is not changed.
            new SaveImageTask(this, memeView.render(), false, this).execute();
        }
    }

}
