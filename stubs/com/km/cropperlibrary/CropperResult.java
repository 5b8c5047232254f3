/* Stand-in for the cropper library's result holder (the library is not served). */
package com.km.cropperlibrary;

import android.graphics.Bitmap;

public class CropperResult {
    public static Bitmap croppedBitmap;
}
