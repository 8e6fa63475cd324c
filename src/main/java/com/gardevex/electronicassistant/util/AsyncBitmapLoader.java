package com.gardevex.electronicassistant.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/**
 * Loads images off the UI thread and keeps each one by its id.
 */
public class AsyncBitmapLoader {
	private final Map<Integer, Bitmap> imageCache = new HashMap<Integer, Bitmap>();
	private final Handler handler = new Handler(Looper.getMainLooper());

	public interface ImageCallBack {
		void imageLoad(ImageView imageView, Bitmap bitmap);
	}

	/**
	 * Returns the bitmap already loaded for id; otherwise returns null, loads it from url in the
	 * background and hands it to callBack on the UI thread.
	 */
	public Bitmap loadBitmap(final int id, final ImageView imageView, final String url,
			final ImageCallBack callBack) {
		synchronized (imageCache) {
			if (imageCache.containsKey(id)) {
				return imageCache.get(id);
			}
		}
		new Thread(new Runnable() {
			public void run() {
				final Bitmap bitmap = download(url);
				if (bitmap == null) {
					return;
				}
				synchronized (imageCache) {
					imageCache.put(id, bitmap);
				}
				handler.post(new Runnable() {
					public void run() {
						callBack.imageLoad(imageView, bitmap);
					}
				});
			}
		}).start();
		return null;
	}

	private static Bitmap download(String url) {
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(30000);
			InputStream is = conn.getInputStream();
			Bitmap bitmap = BitmapFactory.decodeStream(is);
			is.close();
			return bitmap;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}
