/*
 * Fetches a URL with GET on a new thread per call, with 10 s connect and read timeouts, and reads
 * the whole body as UTF-8. It posts exactly one callback to the main looper: onSuccess with the
 * body for a 200 response, otherwise onFail with "HTTP <code>" or the exception's text. The
 * listener therefore never runs on the request thread.
 */
package com.fenvirix.appunion.sdk.nativemsg;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * GET requests to the ad server (ad lists and reports), made off the main thread; the listener is
 * called on the main thread.
 */
public class HttpServer {
    private static final HttpServer INSTANCE = new HttpServer();
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    public static HttpServer getInstance() {
        return INSTANCE;
    }

    public interface RequestResultListener {
        void onFail(String errorMsg);

        void onSuccess(String data);
    }

    public void report2Server(Context context, final String url, final RequestResultListener listener) {
        new Thread(() -> {
            String data = null;
            String error;
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setConnectTimeout(10000);
                connection.setReadTimeout(10000);
                int code = connection.getResponseCode();
                // Only 200 counts; a 200 with an empty body still succeeds, with "".
                if (code == HttpURLConnection.HTTP_OK) {
                    try (InputStream in = connection.getInputStream()) {
                        ByteArrayOutputStream out = new ByteArrayOutputStream();
                        byte[] buffer = new byte[4096];
                        for (int n; (n = in.read(buffer)) != -1; ) {
                            out.write(buffer, 0, n);
                        }
                        data = new String(out.toByteArray(), StandardCharsets.UTF_8);
                    }
                }
                // Set on success too, but unused then, because data is non-null.
                error = "HTTP " + code;
                connection.disconnect();
            } catch (Exception e) {
                error = e.toString();
            }
            final String result = data;
            final String errorMsg = error;
            mHandler.post(() -> {
                // Success is decided by the body, not the code: for example, a 404 leaves data
                // null and gives onFail("HTTP 404").
                if (result != null) {
                    listener.onSuccess(result);
                } else {
                    listener.onFail(errorMsg);
                }
            });
        }).start();
    }
}
