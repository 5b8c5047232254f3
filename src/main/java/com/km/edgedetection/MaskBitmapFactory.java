package com.km.edgedetection;

import android.graphics.Bitmap;

/**
 * Builds the smart cut's mask bitmap from EdgeMaskBuilder.computeMask's pixels.
 */
public class MaskBitmapFactory {

    public static Bitmap createMask(Bitmap original, Bitmap edgeBitmap) {
        // computeMask recycles edgeBitmap, so its size is read first
        int width = edgeBitmap.getWidth();
        int height = edgeBitmap.getHeight();
        int[] pixels = EdgeMaskBuilder.computeMask(original, edgeBitmap);
        Bitmap mask = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        mask.setPixels(pixels, 0, width, 0, 0, width, height);
        return mask;
    }
}
