/*
 * Loads images into views from a file cache, falling back to a web fetch. init must run first, as
 * it creates the static FileCache. load shows the cached bitmap when decodeFile yields one;
 * otherwise it shows the wait icon and starts a WebTask, whose callback shows and caches the
 * bitmap when the code is 0 and a bitmap came back, or logs the failure.
 */
package com.evvalor.tools;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.widget.ImageView;

import java.io.File;

public class ImageLoader {

	private static int iconLoading = android.R.drawable.stat_notify_sync_noanim;
	private static FileCache fileCache;

	public static void init(Context context, String path) {
		fileCache = new FileCache(context, path);
	}

	/**
	 * Caches the bitmap under uri, so load shows it without a fetch.
	 */
	public static void store(String uri, Bitmap bitmap) {
		fileCache.store(uri, bitmap);
	}

	public static void setWaitIcon(int resource) {
		iconLoading = resource;
	}

	public static void load(final Context context, final String uri, final ImageView view) {
		File f = fileCache.getFile(uri);
		Bitmap bitmap = Pictures.decodeFile(f);
		if (f != null && bitmap != null) {
			view.setImageBitmap(bitmap);
			view.invalidate();
			return;
		} else {
			view.setImageResource(iconLoading);
			view.invalidate();
			new WebTask(context, uri, new ResultCallback<Bitmap>() {
				@Override
				public void onResult(int code, Bitmap bitmap) {
					if (code == 0 && bitmap != null) {
						view.setImageBitmap(bitmap);
						fileCache.store(uri, bitmap);
					} else
						Log.e("+++", "LoadBitmap failed. Code:" + code + " data:" + bitmap);
				}
			}, 1).execute();
		}
	}
}
