package com.km.edgedetection;

import android.graphics.Color;

/**
 * The pixel rules of the smart cut, in plain Java.
 */
public class EdgeDetectionNative {

    public static final float FOREGROUND = 1f;
    public static final float BACKGROUND = -1f;
    public static final float UNKNOWN = 0f;

    /**
     * Labels each pixel of drawEdgePath's picture: green (inside the outline) foreground, red
     * (outside) background, the yellow band and anything else unknown.
     */
    public static float[] createSideArrFromRG(int[] pixels) {
        float[] labels = new float[pixels.length];
        for (int i = 0; i < pixels.length; i++) {
            boolean red = Color.red(pixels[i]) > 127;
            boolean green = Color.green(pixels[i]) > 127;
            if (Color.alpha(pixels[i]) == 0 || red == green) {
                labels[i] = UNKNOWN;
            } else {
                labels[i] = green ? FOREGROUND : BACKGROUND;
            }
        }
        return labels;
    }

    /**
     * ARGB pixels: opaque white where the label is foreground, transparent elsewhere.
     */
    public static int[] getMask(float[] labels) {
        int[] mask = new int[labels.length];
        for (int i = 0; i < labels.length; i++) {
            mask[i] = labels[i] > 0 ? Color.WHITE : Color.TRANSPARENT;
        }
        return mask;
    }
}
