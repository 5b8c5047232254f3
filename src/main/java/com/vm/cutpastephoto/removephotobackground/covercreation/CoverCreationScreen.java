/*
 * Extends the paste screen with a fixed output size taken from the "width" and "height" extras,
 * 1080 by 1080 when absent. The canvas starts plain white and the texture panel opens at once.
 * Every chosen background is scaled to the canvas aspect before it is shown, and the saved image
 * uses the requested size.
 */
package com.vm.cutpastephoto.removephotobackground.covercreation;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.View;

import com.vm.cutpastephoto.removephotobackground.R;
import com.vm.cutpastephoto.removephotobackground.fragments.TextureFragment;
import com.vm.cutpastephoto.removephotobackground.paste.PasteActivity;

/**
 * A canvas of "width" x "height" ("title" on the bar): its background from the texture panel,
 * cuts from the paste list as stickers, saved at exactly that size.
 */
public class CoverCreationScreen extends PasteActivity implements TextureFragment.TextureListener {
    /**
     * Each array is a width-then-height pair in pixels.
     */
    public static int[] facebookCoverSize = {820, 312};
    public static int[] twitterCoverSize = {1500, 500};
    public static int[] linkedinCoverSize = {1584, 396};
    public static int[] whatsappCoverSize = {500, 500};
    public static int[] youtubeCoverSize = {2560, 1440};

    private static final int SQUARE_SIZE = 1080;
    /**
     * The background is kept at most this many pixels on its longer side.
     */
    private static final int BACKGROUND_MAX_SIDE = 1024;

    private int width;
    private int height;

    @Override
    protected void setupScreen() {
        width = getIntent().getIntExtra("width", SQUARE_SIZE);
        height = getIntent().getIntExtra("height", SQUARE_SIZE);
        String title = getIntent().getStringExtra("title");
        getSupportActionBar().setTitle(title != null ? title : getString(R.string.title_collage));
        // A 1x1 white bitmap is enough, because setCanvasBackground stretches it to the canvas
        // aspect.
        setCanvasBackground(TextureFragment.createColorBitmap(1, 1, Color.WHITE));
        View backgroundButton = findViewById(R.id.button_background);
        backgroundButton.setVisibility(View.VISIBLE);
        backgroundButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTexturePanel();
            }
        });
        showTexturePanel();
    }

    private void showTexturePanel() {
        TextureFragment texturePanel = new TextureFragment();
        // The panel is given the canvas size so it can work with that aspect.
        texturePanel.setAspectRatio(width, height);
        showPanel(texturePanel);
    }

    /**
     * Shows the bitmap as the canvas, stretched to the canvas's aspect.
     */
    private void setCanvasBackground(Bitmap bitmap) {
        // The scale caps the longer side at 1024 and never enlarges. For 2560x1440 the scale is
        // 1024/2560 = 0.4, giving 1024x576. For 820x312 the cap does not apply, so the size stays
        // 820x312. Math.max(1, ...) keeps each side at least one pixel.
        float scale = Math.min(1f, BACKGROUND_MAX_SIDE * 1f / Math.max(width, height));
        stickerView.setBackgroundBitmap(Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(width * scale)),
                Math.max(1, Math.round(height * scale)), true));
    }

    @Override
    public void onCategorySelected(int color) {
        // The int received here is used as a drawable resource id and decoded into the background.
        setCanvasBackground(BitmapFactory.decodeResource(getResources(), color));
    }

    @Override
    public void onTextureColorChosen(int color) {
        // Picking a colour only closes the panel. The background itself changes through
        // onBackgroundSelected or onCategorySelected.
        closePanel();
    }

    @Override
    public void onCancelled() {
        closePanel();
    }

    @Override
    public void onBackgroundSelected(Bitmap bitmap) {
        setCanvasBackground(bitmap);
    }

    @Override
    protected int getOutputWidth() {
        // The saved size comes from the canvas fields, not the background bitmap, which
        // setCanvasBackground may have shrunk.
        return width;
    }

    @Override
    protected int getOutputHeight() {
        return height;
    }
}
