/*
 * Starts one new thread per load, which fetches and decodes the image, then sets it on the main
 * thread only if the view still carries the same URL as its tag. A failed fetch leaves the view as
 * it was.
 */
package cn.tallavo.bmconfig.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches an image URL on a thread of its own and shows it in the view on the main thread. A GIF
 * shows its first frame.
 */
public class ImageLoader {
    /**
     * Bound to the main looper, so the posted runnable may touch the view.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    public static void load(Context context, String url, ImageView view) {
        load(context, url, view, false);
    }

    public static void load(Context context, final String url, final ImageView view, boolean isGif) {
        // An empty URL or a null view does nothing, and the view's tag stays as it was.
        if (TextUtils.isEmpty(url) || view == null) {
            return;
        }
        // Set before the thread starts, so a later load into the same view replaces the tag and
        // this load's result is dropped.
        view.setTag(url);
        new Thread("image " + url) {
            @Override
            public void run() {
                final Bitmap bitmap = fetch(url);
                // Nothing is posted when fetch fails, so the view keeps whatever it showed.
                if (bitmap != null) {
                    MAIN.post(new Runnable() {
                        @Override
                        public void run() {
                            // A view reused for another URL meanwhile keeps the newer image.
                            if (url.equals(view.getTag())) {
                                view.setImageBitmap(bitmap);
                            }
                        }
                    });
                }
            }
        }.start();
    }

    static Bitmap fetch(String url) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            try (InputStream in = connection.getInputStream()) {
                // Returns null for data it cannot decode, and for a GIF it gives just the first
                // frame.
                return BitmapFactory.decodeStream(in);
            }
        } catch (Exception e) {
            // Any failure, including an HTTP error status that makes getInputStream throw, gives
            // null.
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
