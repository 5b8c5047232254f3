/*
 * Stand-in for the cropper library's screen (the library is not served). It crops the largest
 * centred region of the asked aspect (ASPECT_WIDTH : ASPECT_HEIGHT) out of the picture in the data
 * Uri, leaves it in CropperResult.croppedBitmap and returns RESULT_OK, without asking the user.
 */
package com.km.cropperlibrary;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;

import java.io.InputStream;

public class CropperLibMainActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CropperResult.croppedBitmap = null;
        int aspectWidth = Math.max(1, getIntent().getIntExtra("ASPECT_WIDTH", 1));
        int aspectHeight = Math.max(1, getIntent().getIntExtra("ASPECT_HEIGHT", 1));
        Bitmap source = null;
        try {
            InputStream in = getContentResolver().openInputStream(getIntent().getData());
            source = BitmapFactory.decodeStream(in);
            in.close();
        } catch (Exception e) {
            source = null;
        }
        if (source == null) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        CropperResult.croppedBitmap = crop(source, aspectWidth, aspectHeight);
        setResult(RESULT_OK);
        finish();
    }

    public static Bitmap crop(Bitmap source, int aspectWidth, int aspectHeight) {
        int width = source.getWidth();
        int height = source.getHeight();
        if ((long) width * aspectHeight > (long) height * aspectWidth) {
            width = (int) ((long) height * aspectWidth / aspectHeight);
        } else {
            height = (int) ((long) width * aspectHeight / aspectWidth);
        }
        return Bitmap.createBitmap(source, (source.getWidth() - width) / 2, (source.getHeight() - height) / 2,
                Math.max(1, width), Math.max(1, height));
    }
}
