/*
 * Loads the photo named by the "url" extra and shows it with one button per row of FILTERS. A tap
 * runs applyFilter over the unfiltered photo and shows the result, and save hands the last result
 * to SaveImageTask. When the photo can't be loaded, a message is shown and the screen closes.
 */
package com.vm.cutpastephoto.removephotobackground.filters;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.vm.cutpastephoto.removephotobackground.R;
import com.vm.cutpastephoto.removephotobackground.smartblend.BitmapLoader;
import com.vm.cutpastephoto.removephotobackground.utility.EditorActivity;
import com.vm.cutpastephoto.removephotobackground.utility.SaveImageTask;


/**
 * The photo in "url" with a strip of colour filters; a tap applies one, save opens the share screen.
 */
public class FilterActivity extends EditorActivity {
    /**
     * 4 x 5 colour matrices, as android.graphics.ColorMatrix lays them out.
     */
    public static final float[][] FILTERS = {
            {0.213f, 0.715f, 0.072f, 0, 0, 0.213f, 0.715f, 0.072f, 0, 0, 0.213f, 0.715f, 0.072f, 0, 0, 0, 0, 0, 1, 0},
            {0.393f, 0.769f, 0.189f, 0, 0, 0.349f, 0.686f, 0.168f, 0, 0, 0.272f, 0.534f, 0.131f, 0, 0, 0, 0, 0, 1, 0},
            {-1, 0, 0, 0, 255, 0, -1, 0, 0, 255, 0, 0, -1, 0, 255, 0, 0, 0, 1, 0},
            {1, 0, 0, 0, 40, 0, 1, 0, 0, 40, 0, 0, 1, 0, 40, 0, 0, 0, 1, 0}
    };
    /**
     * Label for each filter, matched to FILTERS by index, so the two arrays must have the same
     * length.
     */
    private static final int[] FILTER_NAMES = {R.string.label_filter_grey, R.string.label_filter_sepia,
            R.string.label_filter_invert, R.string.label_filter_brighter};

    /**
     * Never replaced after loading, so each filter starts again from the unfiltered photo.
     */
    private Bitmap original;
    /**
     * The bitmap that onSave writes.
     */
    private Bitmap filtered;
    private ImageView imageView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentWithToolbar(R.layout.activity_filter, R.string.title_filters);
        String url = getIntent().getStringExtra("url");
        original = url == null ? null : BitmapLoader.forScreen(this).loadBitmap(url, true);
        if (original == null) {
            Toast.makeText(this, R.string.unable_to_load, Toast.LENGTH_LONG).show();
            finish();
            // finish does not stop onCreate, so the return keeps the rest from running on a null
            // photo.
            return;
        }
        // Lets save work before any filter is chosen; the unfiltered photo is written then.
        filtered = original;
        imageView = findViewById(R.id.image_filter);
        imageView.setImageBitmap(original);
        LinearLayout strip = findViewById(R.id.filter_strip);
        for (int i = 0; i < FILTERS.length; i++) {
            // A final copy of the loop index for the click listener to capture.
            final int index = i;
            Button button = new Button(this);
            button.setText(FILTER_NAMES[i]);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Filters replace one another instead of stacking, because the source is
                    // always the unfiltered photo.
                    filtered = applyFilter(original, FILTERS[index]);
                    imageView.setImageBitmap(filtered);
                }
            });
            strip.addView(button);
        }
    }

    /**
     * Each pixel through the colour matrix, as ColorMatrixColorFilter would, clamped to 0-255.
     */
    public static Bitmap applyFilter(Bitmap source, float[] m) {
        // Reads every pixel into one int array of width * height entries and writes the result to
        // a new ARGB_8888 bitmap, leaving the source unchanged.
        int width = source.getWidth();
        int height = source.getHeight();
        int[] pixels = new int[width * height];
        source.getPixels(pixels, 0, width, 0, 0, width, height);
        for (int i = 0; i < pixels.length; i++) {
            int r = Color.red(pixels[i]);
            int g = Color.green(pixels[i]);
            int b = Color.blue(pixels[i]);
            int a = Color.alpha(pixels[i]);
            // Color.argb takes alpha first, so the alpha row m[15..19] comes first, then red
            // m[0..4], green m[5..9] and blue m[10..14]. Each row multiplies r, g, b and a and
            // adds its fifth entry.
            pixels[i] = Color.argb(clamp(m[15] * r + m[16] * g + m[17] * b + m[18] * a + m[19]),
                    clamp(m[0] * r + m[1] * g + m[2] * b + m[3] * a + m[4]),
                    clamp(m[5] * r + m[6] * g + m[7] * b + m[8] * a + m[9]),
                    clamp(m[10] * r + m[11] * g + m[12] * b + m[13] * a + m[14]));
        }
        Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        result.setPixels(pixels, 0, width, 0, 0, width, height);
        return result;
    }

    private static int clamp(float value) {
        // Rounds, then bounds the value, so 255.6 becomes 255 and -3.2 becomes 0.
        return Math.max(0, Math.min(255, Math.round(value)));
    }

    @Override
    protected void onSave() {
        // Saves the bitmap on screen, which is the unfiltered photo when no filter was tapped.
        new SaveImageTask(this, filtered, false, this).execute();
    }

}
