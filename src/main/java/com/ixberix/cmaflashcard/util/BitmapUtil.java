/*
 * Loads images from the app's assets by path and keeps each decoded Bitmap in a map keyed by that
 * path, so repeated requests return the same object. destoryAll recycles every cached bitmap and
 * empties the map.
 */
package com.ixberix.cmaflashcard.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

/**
 * 图片缓存：按 assets 路径读取图片
 */
public class BitmapUtil {

	private Context context;
	private HashMap<String, Bitmap> cache = new HashMap<String, Bitmap>();

	public BitmapUtil(Context context) {
		this.context = context;
	}

	public Bitmap getBitmap(String path) {
		// A cached entry is returned without reading assets. A null decode result is stored too,
		// but get still returns null for it, so that path is read again on the next call.
		Bitmap bitmap = cache.get(path);
		if (bitmap == null) {
			try {
				InputStream is = context.getAssets().open(path);
				bitmap = BitmapFactory.decodeStream(is);
				is.close();
				cache.put(path, bitmap);
			} catch (IOException e) {
				Log.d("getBitmap", e.toString());
			}
		}
		return bitmap;
	}

	/** 清理所有缓存 */
	public void destoryAll() {
		for (Bitmap bitmap : cache.values()) {
			// Skips null entries and bitmaps that are already recycled.
			if (bitmap != null && !bitmap.isRecycled()) {
				bitmap.recycle();
			}
		}
		cache.clear();
	}
}
