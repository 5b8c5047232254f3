package com.vm.cutpastephoto.removephotobackground.smartblend;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.util.LruCache;

/**
 * Thumbnails of width x height by path, kept until release().
 */
public class ThumbnailCache {
	private final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(32);

	public ThumbnailCache(Context context, int width, int height) {
	}

	public void release() {
		cache.evictAll();
	}
}
