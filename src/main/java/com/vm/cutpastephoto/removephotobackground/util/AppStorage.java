package com.vm.cutpastephoto.removephotobackground.util;

import android.os.Environment;

import com.vm.cutpastephoto.removephotobackground.paste.PhotoItem;

import java.util.ArrayList;

/**
 * Where the cuts live, the paste list's shared items and the width of the smart cut's edge band.
 */
public class AppStorage {

    public static final String cutPhotoFolderPath = Environment.getExternalStorageDirectory().toString() + "/CutPastePhotos/Cuts/";

    public static final ArrayList<PhotoItem> photoItems = new ArrayList<PhotoItem>();

    /**
     * Width in pixels of the unknown band that the smart cut draws along the outline.
     */
    public static int strokeWidth = 30;
}
