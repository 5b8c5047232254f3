/*
 * Loads the photo in "url", lets the user outline the subject on CutView, and on save builds the
 * cut with cutOut, then hands it to SaveImageTask. The task calls shareImage back, which either
 * returns the path or shows a toast, then closes the screen. The cut style, the outline colour and
 * the magnifier setting come from ColorPrefs. A refine session is detected by the photo lying in
 * the cut folder.
 */
package com.vm.cutpastephoto.removephotobackground.cut;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.km.edgedetection.EdgeMaskBuilder;
import com.vm.cutpastephoto.removephotobackground.R;
import com.vm.cutpastephoto.removephotobackground.fragments.InstructionFragment;
import com.vm.cutpastephoto.removephotobackground.smartblend.BitmapLoader;
import com.vm.cutpastephoto.removephotobackground.util.AppStorage;
import com.vm.cutpastephoto.removephotobackground.utility.ColorPrefs;
import com.vm.cutpastephoto.removephotobackground.utility.EditorActivity;
import com.vm.cutpastephoto.removephotobackground.utility.SaveImageTask;

import java.io.File;

/**
 * Cuts the subject out of the photo in "url" in the cut style of the settings and saves the cut
 * as a PNG in the cut folder. With "result_return" the cut's "path" goes back to the caller.
 */
public class CutPhotoScreen extends EditorActivity implements CutView.TouchListener {
    /**
     * Outlines narrower or lower than this many photo pixels are too small to cut.
     */
    static final int MIN_CUT_SIZE = 8;
    /**
     * The magnifier shows up to an 80x80-pixel square of the photo around the touch.
     */
    private static final int MAGNIFY_RADIUS = 40;

    private CutView cutView;
    private ImageView magnifier;
    private Bitmap photo;
    private int cutStyle;
    private boolean magnify;
    private InstructionFragment instructionFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentWithToolbar(R.layout.activity_cut_photo, R.string.label_cut_photo);

        String url = getIntent().getStringExtra("url");
        // The loaded bitmap's pixels are the coordinate space for the outline, the magnifier and
        // the cut.
        photo = url == null ? null : BitmapLoader.forScreen(this).loadBitmap(url, true);
        if (photo == null) {
            Toast.makeText(this, R.string.unable_to_load, Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        cutStyle = ColorPrefs.getCutStyle(this);
        // A photo already in the cut folder counts as a refine, which selects the advanced-edit
        // magnify preference instead of the cut one.
        boolean isRefine = url.startsWith(AppStorage.cutPhotoFolderPath);
        magnify = isRefine ? ColorPrefs.isMagnifyAdvEditEnabled(this) : ColorPrefs.isMagnifyCutEnabled(this);
        int outlineColor = ColorPrefs.getCutColor(this);
        cutView = findViewById(R.id.cut_view);
        cutView.setBitmap(photo);
        cutView.setCutStyle(cutStyle);
        // A stored colour of 0 is fully transparent and would draw an invisible outline, so white
        // is used instead.
        cutView.setOutlineColor(outlineColor == 0 ? Color.WHITE : outlineColor);
        cutView.setTouchListener(this);
        magnifier = findViewById(R.id.magnifier);

        if (ColorPrefs.isScreenHintsEnabled(this)) {
            // After recreation the fragment manager has restored the hint already.
            instructionFragment = (InstructionFragment) getSupportFragmentManager().findFragmentById(R.id.instruction_container);
            if (instructionFragment == null) {
                instructionFragment = InstructionFragment.newInstance();
                getSupportFragmentManager().beginTransaction().add(R.id.instruction_container, instructionFragment).commit();
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The hint is shown only once the fragment has its view.
        if (instructionFragment != null && instructionFragment.getView() != null) {
            instructionFragment.showHint(cutStyle);
        }
    }

    @Override
    public void onTouchPoint(float bitmapX, float bitmapY, boolean touching) {
        if (!magnify || !touching) {
            magnifier.setVisibility(View.GONE);
            return;
        }
        // A square around the touch, in photo pixels. Touching at (10, 300) gives (-30, 260, 50,
        // 340).
        Rect area = new Rect((int) bitmapX - MAGNIFY_RADIUS, (int) bitmapY - MAGNIFY_RADIUS,
                (int) bitmapX + MAGNIFY_RADIUS, (int) bitmapY + MAGNIFY_RADIUS);
        // intersect clips the square to the photo; the example becomes (0, 260, 50, 340), a 50x80
        // crop. A square that lies wholly outside the photo hides the magnifier.
        if (!area.intersect(0, 0, photo.getWidth(), photo.getHeight())) {
            magnifier.setVisibility(View.GONE);
            return;
        }
        // A new cropped bitmap is made on every touch event.
        magnifier.setImageBitmap(Bitmap.createBitmap(photo, area.left, area.top, area.width(), area.height()));
        magnifier.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onSave() {
        saveCut();
    }

    /**
     * Saves the marked subject; an outline too small to cut tells the user and saves nothing.
     */
    public void saveCut() {
        Bitmap cut = cutOut(photo, cutView, cutStyle);
        if (cut == null) {
            Toast.makeText(this, R.string.msg_cut_too_small, Toast.LENGTH_LONG).show();
            // The outline is cleared so the user can draw again.
            cutView.reset();
            return;
        }
        new SaveImageTask(this, cut, true, this).execute();
    }

    /**
     * The photo transparent outside the outline and cropped to its bounds; the smart style has
     * its mask refined by EdgeMaskBuilder. Null when the outline is too small.
     */
    static Bitmap cutOut(Bitmap photo, CutView outline, int cutStyle) {
        Rect bounds = outline.getBounds();
        // An outline 7 pixels wide, for example, returns null.
        if (bounds.width() < MIN_CUT_SIZE || bounds.height() < MIN_CUT_SIZE) {
            return null;
        }
        if (cutStyle == 0) {
            // copy(..., true) gives a mutable ARGB_8888 copy, so the photo shown in cutView is not
            // altered.
            return EdgeMaskBuilder.convertImage(photo.copy(Bitmap.Config.ARGB_8888, true), outline.getOutline(), bounds);
        }
        int width = bounds.width();
        int height = bounds.height();
        int[] pixels = new int[width * height];
        // A stride of width reads just the bounds region into a packed array.
        photo.getPixels(pixels, 0, width, bounds.left, bounds.top, width, height);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // Each pixel is tested at its centre. Pixel (3, 4) of bounds starting at (100, 50)
                // is tested at (103.5, 54.5).
                if (!outline.isInside(bounds.left + x + 0.5f, bounds.top + y + 0.5f)) {
                    pixels[y * width + x] = Color.TRANSPARENT;
                }
            }
        }
        // The cut is exactly the size of the bounds, so the output is already cropped.
        Bitmap cut = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        cut.setPixels(pixels, 0, width, 0, 0, width, height);
        return cut;
    }

    @Override
    public void shareImage(File saveFile) {
        // With result_return the caller receives the saved file's path under "path". Otherwise the
        // user only gets a toast.
        if (getIntent().getBooleanExtra("result_return", false)) {
            Intent result = new Intent();
            result.putExtra("path", saveFile.getPath());
            setResult(RESULT_OK, result);
        } else {
            Toast.makeText(this, R.string.msg_cut_saved, Toast.LENGTH_LONG).show();
        }
        // The screen closes in both cases, after the save has finished.
        finish();
    }
}
