package com.vm.cutpastephoto.removephotobackground.stickerview;

import com.vm.cutpastephoto.removephotobackground.R;

/**
 * The texture and colour swatches the background panel offers, as drawable ids.
 */
public class StickerColors {
    public static final int[] CATEGORY_COLORS = {
            R.drawable.texture_01, R.drawable.texture_02, R.drawable.texture_03, R.drawable.texture_04,
            R.drawable.texture_05, R.drawable.texture_06, R.drawable.texture_07, R.drawable.texture_08
    };
}
