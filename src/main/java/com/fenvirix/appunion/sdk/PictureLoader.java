/*
 * Downloads and decodes one image per call on a new thread, then posts the result to the main
 * looper so the listener may touch views. Any failure, whether a non-200 status, an exception or
 * data that does not decode, reaches the listener as onFail rather than as an exception.
 */
package com.fenvirix.appunion.sdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches an image off the main thread and answers on the main thread.
 */
public class PictureLoader {
    public Context mContext;

    public PictureLoader(Context context) {
        mContext = context;
    }

    public interface PicLoadListener {
        void onLoaded(Bitmap bitmap);

        void onFail();
    }

    public void getPicture(final String url, final PicLoadListener listener) {
        // Bound to the main looper, not the caller's, so getPicture may be called from any thread.
        final Handler handler = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            Bitmap bitmap = null;
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                // Any status other than 200 leaves bitmap null, which ends in onFail.
                if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    try (InputStream in = connection.getInputStream()) {
                        // Returns null for bytes that are not an image, which also ends in onFail.
                        bitmap = BitmapFactory.decodeStream(in);
                    }
                }
                connection.disconnect();
            } catch (Exception e) {
                e.printStackTrace();
            }
            final Bitmap result = bitmap;
            handler.post(() -> {
                if (result != null) {
                    listener.onLoaded(result);
                } else {
                    listener.onFail();
                }
            });
        }).start();
    }
}
